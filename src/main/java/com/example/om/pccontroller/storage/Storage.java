/*
 * Holds static state shared across screens (the selected files and folders, and two untyped
 * stacks), together with three helpers. One reads the download folder, one turns a link shared by
 * another app into a local file, and one lists devices on the local network from the kernel ARP
 * table.
 */
package com.example.om.pccontroller.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class Storage {
    public static Vector<File> selectedFiles = new Vector<>();
    public static Vector<File> selectedFolders = new Vector<>();
    public static Stack backStack = new Stack();
    public static Stack forwardStack = new Stack();

    /**
     * Falls back to a pccontroller folder under external storage when the preference was never
     * written; ChooseTask.onCreate writes the same default on first start.
     */
    public static String getDownloadPath(Context ctx) {
        return ctx.getSharedPreferences("ip", Context.MODE_PRIVATE).getString(
                "downloadpath", Environment.getExternalStorageDirectory()
                        + "/pccontroller/");
    }

    /**
     * the file that another app shares: a file link's own file, or a content link's data copied
     * into the external cache under its name; null when nothing can be read
     */
    public static File getSharedFile(Context ctx, Uri stream) {
        if (stream == null) {
            return null;
        }
        // Any scheme other than content, such as a file link, is taken as a plain path, with no
        // copy made.
        if (!"content".equals(stream.getScheme())) {
            return new File(stream.getPath());
        }
        // Fallback name, used when the provider gives no display name.
        String name = stream.getLastPathSegment();
        Cursor cursor = ctx.getContentResolver().query(stream, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // getName drops any directory part, so a name like ../x still lands in the cache folder as
        // x; an earlier copy with the same name is overwritten.
        File copy = new File(ctx.getExternalCacheDir(), new File(name).getName());
        try {
            InputStream in = ctx.getContentResolver().openInputStream(stream);
            FileOutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[64 * 1024];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            return null;
        }
        return copy;
    }

    public static Vector<String> getConnectedDevices(Context cx) {
        Vector<String> data = new Vector<>();
        try {

            BufferedReader buffer = new BufferedReader(new FileReader(new File(
                    "/proc/net/arp")));
            // Skips the table's header row.
            buffer.readLine();
            String line = null;
            while ((line = buffer.readLine()) != null) {
                // The first space-separated field of each row is the device's IP address.
                int index = line.indexOf(" ");
                String ip = line.substring(0, index);
                data.add(ip);
            }
            buffer.close();
        } catch (Exception e) {
            // Any failure, such as an unreadable table, shows this toast and still returns the
            // addresses read so far.
            Toast.makeText(cx, "no connected device found", Toast.LENGTH_SHORT).show();
        }
        return data;
    }
}
