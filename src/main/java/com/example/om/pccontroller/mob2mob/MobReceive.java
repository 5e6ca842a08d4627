/*
 * An Android screen that turns on the phone's hotspot and waits on TCP port 5678 for another phone
 * to push a batch of files, saving each one to the download folder. A background thread accepts
 * senders one after another, reads a header with the file count, then reads a name, a length and
 * that many bytes for each file. Progress goes to the screen through a Handler bound to the main
 * thread. Any error stops the listener and closes the screen, and onDestroy closes the shared
 * server socket and turns the hotspot off.
 */
package com.example.om.pccontroller.mob2mob;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.om.pccontroller.storage.Storage;
import com.example.om.pccontroller.util.WifiSetup;
import com.umesh.om.pccontroller.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class MobReceive extends AppCompatActivity {
    /**
     * Opened by the receiving thread and closed by onDestroy, so both threads use it.
     */
    private ServerSocket serverSocket;
    /**
     * Created while the activity is built on the main thread, so every posted Runnable runs on the
     * UI thread in the order it was posted.
     */
    Handler handler = new Handler();
    String logTag = "MobRec";
    private ReceiveThread receiveThread;
    /**
     * Set to the message shown after each finished batch; a later batch replaces the reference.
     */
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mob_receive);
        // 7200 degrees over 150000 ms is 20 full turns in 150 seconds, at a steady speed because
        // of the linear interpolator.
        findViewById(R.id.scanner).animate().rotationBy(7200).setInterpolator(new LinearInterpolator()).setDuration(150000);
        WifiSetup.enableHotspot(this);

        receiveThread = new ReceiveThread(handler);
        receiveThread.start();
    }

    @Override
    protected void onDestroy() {
        try {
            // interrupt alone does not wake a thread blocked in accept; closing the server socket
            // below makes accept throw, which ends the thread through its catch block.
            receiveThread.interrupt();
            // the server socket is made on the receiving thread, which may not have got so far
            if (serverSocket != null)
                serverSocket.close();
            WifiSetup.disableHotspot(this);
        } catch (Exception e) {}
        super.onDestroy();
    }

    class ReceiveThread extends Thread {
        Socket clientSocket;
        Handler handler;
        /**
         * Looked up when the thread is built in onCreate, after setContentView, so the view
         * already exists.
         */
        TextView countView = (TextView)findViewById(R.id.countReceiveFiles);
        LinearLayout fileContainer;
        public ReceiveThread(Handler handler) {
            this.handler = handler;

        }
        @Override
        public void run() {
            try {
                WifiSetup.enableHotspot(MobReceive.this);
                serverSocket = new ServerSocket(5678);
                while(true) {
                    // Senders are served one at a time; another connection waits until this batch
                    // is done.
                    clientSocket = serverSocket.accept();

                    final DataInputStream dis = new DataInputStream(clientSocket.getInputStream());
                    String receiving = dis.readLine();
                    final int fileCount;
                    if(receiving == null || receiving.equals("Testing"))
                    {
                        // connection check, or a sender that sent nothing; wait for the next sender
                        clientSocket.close();
                        continue;
                    }
                    else
                        fileCount = Integer.parseInt(receiving.substring(5));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.scannerContainer).setVisibility(View.GONE);
                            // fileContainer is set here, and the per-file posts below are queued
                            // after this one, so it is set before they use it.
                            fileContainer = (LinearLayout)findViewById(R.id.receivedFileContainer);
                            countView.setText("Receiving "+fileCount+" files");
                            findViewById(R.id.receivedFileScrollView).setVisibility(View.VISIBLE);
                        }
                    });
                    for (int cycle = 0; cycle < fileCount; cycle++) {

                        File myFile;
                        int bytesRead;
                        byte[] buffer = new byte[4096];

                        // Each file comes as a name line, then an eight-byte big-endian length,
                        // then exactly that many bytes.
                        final String fileName = dis.readLine();
                        long size = dis.readLong();
                        // keep only the last path segment so the sender cannot write outside the save folder
                        String safeName = new File(fileName.trim()).getName();

                        String saveDirectory = Storage.getDownloadPath(MobReceive.this);

                        // If creating the file throws, the save directory is made and the path is
                        // rebuilt with a separator; the output stream below creates the file in
                        // either case.
                        try {
                            myFile = new File(saveDirectory + safeName);
                            myFile.createNewFile();
                        } catch (Exception e) {
                            File dir = new File(saveDirectory);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            myFile = new File(dir + "/" + safeName);
                        }

                        FileOutputStream fos = new FileOutputStream(myFile);

                        try {
                            // Each read is capped at the bytes still owed, so the next file's
                            // header is never consumed; for example, a size of 10000 reads 4096,
                            // 4096, then 1808.
                            while (size > 0
                                    && (bytesRead = dis.read(buffer, 0, (int) Math
                                            .min(size, buffer.length))) > 0) {
                                size -= bytesRead;
                                fos.write(buffer, 0, bytesRead);
                                fos.flush();

                            }
                        } finally {
                            fos.close();
                        }
                        if (size > 0) {
                            // the sender stopped before the whole file came: it is not saved
                            myFile.delete();
                            throw new EOFException(fileName + " ended early");
                        }
                        // Only the names of files that arrived in full are listed, each with a
                        // success icon.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv = new TextView(MobReceive.this);
                                tv.setText(fileName);
                                tv.setPadding(15,15,15,15);
                                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.success), null);
                                fileContainer.addView(tv);
                            }
                        });
                    }
                    try{
                        // After the batch the loop goes back to accept, so later senders can push
                        // more files.
                        clientSocket.close();
                    }catch(Exception ex){}
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Queued after every per-file post, so it shows only once all the
                            // names are listed.
                            countView.setText(fileCount + " files saved successfully");
                            dialog=new AlertDialog.Builder(MobReceive.this).setMessage("file Successfully downloaded").show();
                        }
                    });
                }
            } catch (final Exception e) {
                // Any failure, such as a bad header, a file that ended early or a closed server
                // socket, stops the whole listener and not just the current transfer, and the
                // activity is then closed on the UI thread.
                Log.i(logTag, e.toString());
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MobReceive.this.finish();
                    }
                });
            }

        }
    }
}
