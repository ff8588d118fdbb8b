// Replacement for SnappyDB's store: each key is one file of a serialised object, so values outlive the process.
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DB {
    private final File dir;

    DB(File dir) {
        this.dir = dir;
    }

    public void put(String key, Serializable value) throws SnappydbException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException(e);
        }
    }

    public <T> T getObject(String key, Class<T> type) throws SnappydbException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, key)))) {
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException(e);
        }
    }

    // Every call opens and closes its own file, so nothing stays open.
    public void close() throws SnappydbException {
    }
}
