// Stand-in for Fabric's Logger (Fabric is not served): where Fabric writes its own log lines.
package io.fabric.sdk.android;

public interface Logger {

    void log(int priority, String tag, String msg, boolean forceLog);
}
