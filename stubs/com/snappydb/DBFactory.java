// Replacement for SnappyDB's factory: opens the key-value store kept in the app's files folder.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {
    public static DB open(Context context) throws SnappydbException {
        File dir = new File(context.getFilesDir(), "snappydb");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new SnappydbException(new java.io.IOException("cannot create " + dir));
        return new DB(dir);
    }
}
