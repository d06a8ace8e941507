// Stand-in for SnappyDB's DB (the served SnappyDB needs native code that cannot load here): a
// small key-value store in a folder, one file per key (the file name is the key's UTF-8 bytes in
// hex), each value written with Java serialization.
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

public class DB {

    private final File dir;

    DB(File dir) {
        this.dir = dir;
    }

    public synchronized boolean isOpen() {
        return dir.isDirectory();
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return fileFor(key).isFile();
    }

    public synchronized void del(String key) throws SnappydbException {
        File file = fileFor(key);
        if (file.exists() && !file.delete()) {
            throw new SnappydbException("Cannot delete key " + key);
        }
    }

    public synchronized void put(String key, Serializable value) throws SnappydbException {
        write(key, value);
    }

    public synchronized void put(String key, Object[] value) throws SnappydbException {
        write(key, value);
    }

    public synchronized <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException {
        Object value = read(key);
        if (!className.isInstance(value)) {
            throw new SnappydbException("Value of key " + key + " is not a " + className.getName());
        }
        return className.cast(value);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Serializable> T[] getArray(String key, Class<T> className) throws SnappydbException {
        Object value = read(key);
        if (!(value instanceof Object[])) {
            throw new SnappydbException("Value of key " + key + " is not an array");
        }
        Object[] values = (Object[]) value;
        T[] result = (T[]) Array.newInstance(className, values.length);
        try {
            System.arraycopy(values, 0, result, 0, values.length);
        } catch (ArrayStoreException e) {
            throw new SnappydbException("Value of key " + key + " is not an array of " + className.getName(), e);
        }
        return result;
    }

    private void write(String key, Object value) throws SnappydbException {
        if (value == null) {
            throw new SnappydbException("Value of key " + key + " must not be null");
        }
        File file = fileFor(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            // Values are stored with Java serialization, so every object in a value's graph must
            // be Serializable. SnappyDB itself serializes with Kryo into LevelDB, so a value that
            // SnappyDB stores may fail here with a NotSerializableException, which is wrapped in
            // SnappydbException.
            out.writeObject(value);
        } catch (IOException e) {
            tmp.delete();
            throw new SnappydbException("Cannot write key " + key, e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new SnappydbException("Cannot write key " + key);
        }
    }

    private Object read(String key) throws SnappydbException {
        File file = fileFor(key);
        if (!file.isFile()) {
            throw new SnappydbException("Key " + key + " not found");
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("Cannot read key " + key, e);
        }
    }

    private File fileFor(String key) throws SnappydbException {
        if (key == null || key.isEmpty()) {
            throw new SnappydbException("Key must not be empty");
        }
        StringBuilder name = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            name.append(String.format("%02x", b));
        }
        return new File(dir, name.toString());
    }
}
