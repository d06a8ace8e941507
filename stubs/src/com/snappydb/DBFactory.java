// Stand-in for SnappyDB's DBFactory (the served SnappyDB needs native code that cannot load
// here): opens the stand-in DB, a folder <filesDir>/<name>/ with one file per key.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    private DBFactory() {
    }

    public static DB open(Context ctx, String dbName) throws SnappydbException {
        File dir = new File(ctx.getFilesDir(), dbName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("Cannot create database folder " + dir);
        }
        return new DB(dir);
    }
}
