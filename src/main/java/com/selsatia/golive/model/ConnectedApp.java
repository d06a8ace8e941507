package com.selsatia.golive.model;

/**
 * A third-party app offered in the connected apps dialog: its package name (used to launch it or
 * to open its store page) and the name shown in the list.
 */
public class ConnectedApp {

    private final String appId;
    private final String name;

    public ConnectedApp(String appId, String name) {
        this.appId = appId;
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ConnectedApp{appId='" + appId + "', name='" + name + "'}";
    }
}
