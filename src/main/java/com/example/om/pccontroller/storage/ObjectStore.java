package com.example.om.pccontroller.storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStore {
    public static Object readObject(String file, Object defaultValue) {
        Object result = defaultValue;
        try {
            ObjectInputStream input = new ObjectInputStream(
                    new FileInputStream(file));
            result = input.readObject();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void writeObject(String file, Object obj) {
        try {
            ObjectOutputStream output = new ObjectOutputStream(
                    new FileOutputStream(file));
            output.writeObject(obj);
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
