/*
 * Sends a batch of files over one TCP connection on a worker thread, then reports the end to
 * MobSend or Send on the main thread and stops itself. onStartCommand picks the batch: either a
 * single shared file named in the intent, or the static filePaths list that an activity fills
 * beforehand. The "sms" extra sends progress and results to the phone screen instead of the PC
 * screen. sendFiles streams the header, name, size and bytes, and reportProgress posts percentages
 * to the chosen screen.
 */
package com.example.om.pccontroller.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.example.om.pccontroller.ftp.Send;
import com.example.om.pccontroller.mob2mob.MobSend;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Sends files to a PC or to another phone listening on port 5678: one line with the word "files"
 * and the file count, then for each file its name line, its size as a long and its bytes.
 */
public class SenderService extends Service {
    /**
     * Paths of the files to send, shared with the activity that fills it. Each file is removed once
     * sent, so whatever is left when the send ends has failed.
     */
    public static Vector filePaths = new Vector();

    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // a file shared from another app comes alone under "name"; its screen shows no progress
        final String sharedFile = intent.getStringExtra("name");
        final boolean toPhone = intent.hasExtra("sms");
        // The shared file goes into its own list, so filePaths and any entries still pending in it
        // stay untouched.
        final Vector files = sharedFile == null ? filePaths : new Vector();
        if (sharedFile != null) {
            files.add(sharedFile);
        }
        new Thread() {
            @Override
            public void run() {
                sendFiles(intent.getStringExtra("ip"), files, sharedFile == null, toPhone);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sharedFile == null) {
                            if (toPhone) {
                                MobSend.onSendFinished();
                            } else {
                                Send.showSendResult();
                            }
                        }
                        // Stopping with this startId leaves the service running if a later start
                        // is still in progress.
                        stopSelf(startId);
                    }
                });
            }
        }.start();
        // The system does not restart the service after killing it, so an interrupted batch is not
        // sent again.
        return START_NOT_STICKY;
    }

    void sendFiles(String ip, Vector files, boolean showProgress, boolean toPhone) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, 5678), 5000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The loop runs over a snapshot array, so removing sent paths from the shared vector
            // does not disturb it.
            Object[] paths = files.toArray();
            // For example, three files give the header line "files3".
            out.writeBytes("files" + paths.length + "\n");
            byte[] buffer = new byte[64 * 1024];
            for (Object path : paths) {
                File file = new File(path.toString());
                InputStream in = new FileInputStream(file);
                long size = file.length(), sent = 0;
                out.writeBytes(file.getName() + "\n");
                out.writeLong(size);
                int count;
                // Each read is capped at the bytes still owed, so no more than the announced size
                // is written even if the file grows meanwhile. An empty file sends its size 0 and
                // no bytes, and never reaches the percentage division.
                while (sent < size && (count = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent))) > 0) {
                    out.write(buffer, 0, count);
                    sent += count;
                    if (showProgress) {
                        // For example, a 300000-byte file reports 65536*100/300000 = 21 percent
                        // after its first 65536-byte chunk.
                        reportProgress((int) (sent * 100 / size), file.getName(), toPhone);
                    }
                }
                in.close();
                out.flush();
                // A path is removed only after its bytes are flushed, so an exception leaves this
                // file and all later ones in the vector.
                files.remove(path);
            }
            // the receiver closes the connection once it has read every file
            socket.shutdownOutput();
            // Waits up to 10 seconds for the receiver to close. The read returns at end of stream,
            // and a timeout lands in the catch below.
            socket.setSoTimeout(10000);
            socket.getInputStream().read();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called on the worker thread but posts to the main looper, because updateProgress changes the
     * screen.
     */
    void reportProgress(final int percent, final String name, final boolean toPhone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toPhone) {
                    MobSend.updateProgress(percent, name);
                } else {
                    Send.updateProgress(percent, name);
                }
            }
        });
    }
}
