package com.example.om.pccontroller.storage;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Stack;
import java.util.Vector;

public class Storage {
    public static Vector<File> selectedFiles = new Vector<>();
    public static Vector<File> selectedFolders = new Vector<>();
    public static Stack backStack = new Stack();
    public static Stack forwardStack = new Stack();

    public static String getDownloadPath(Context ctx) {
        return ctx.getSharedPreferences("ip", Context.MODE_PRIVATE).getString(
                "downloadpath", Environment.getExternalStorageDirectory()
                        + "/pccontroller/");
    }

    public static Vector<String> getConnectedDevices(Context cx) {
        Vector<String> data = new Vector<>();
        try {

            BufferedReader buffer = new BufferedReader(new FileReader(new File(
                    "/proc/net/arp")));
            buffer.readLine();
            String line = null;
            while ((line = buffer.readLine()) != null) {
                int index = line.indexOf(" ");
                String ip = line.substring(0, index);
                data.add(ip);
            }
        } catch (Exception e) {
            Toast.makeText(cx, "no connected device found", Toast.LENGTH_SHORT).show();
        }
        return data;
    }
}
