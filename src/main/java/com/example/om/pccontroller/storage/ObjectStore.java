/*
 * Saves and loads one Java-serialized object per file path, printing errors rather than throwing,
 * so reads always return a value and failed writes pass silently.
 */
package com.example.om.pccontroller.storage;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStore {
    /**
     * Returns defaultValue when the file is missing, unreadable or holds an incompatible class;
     * casting the result is left to the caller.
     */
    public static Object readObject(String file, Object defaultValue) {
        Object result = defaultValue;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            ObjectInputStream input = new ObjectInputStream(stream);
            result = input.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(stream);
        }
        return result;
    }

    public static void writeObject(String file, Object obj) {
        FileOutputStream stream = null;
        try {
            // Opening the stream truncates any earlier file, so a write that fails midway leaves a
            // broken file, which readObject then answers with its default.
            stream = new FileOutputStream(file);
            ObjectOutputStream output = new ObjectOutputStream(stream);
            output.writeObject(obj);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(stream);
        }
    }

    /**
     * Accepts null, so the finally blocks can call it even when opening the stream failed.
     */
    private static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
