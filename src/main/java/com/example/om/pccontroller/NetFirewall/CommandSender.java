/*
 * Sends one text command line to a host on TCP port 5678 from a background thread. On any
 * connection or write failure, it shows the target view on the handler's thread, but only if the
 * target is a TextView. Callers keep one instance as a template and call send, which starts a
 * fresh copy, so each command runs on its own thread with its own socket.
 */
package com.example.om.pccontroller.NetFirewall;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.PrintWriter;
import java.net.Socket;

public class CommandSender implements Runnable
{
    Object target;
    Handler handler;
    String command, host;

    public CommandSender(String host, Handler handler, String command, Object target)
    {
        this.host = host;
        this.handler = handler;
        this.command = command;
        this.target = target;
    }

    /**
     * Returns at once; the started copy takes the values passed to its constructor, so later
     * changes to this instance do not affect it.
     */
    public void send(String command)
    {
        this.command = command;
        new Thread(new CommandSender(host, handler, command, target)).start();
    }

    @Override
    public void run()
    {
        try
        {
            Socket socket = new Socket(host, 5678);
            socket.setSoTimeout(2000); //2000 millis 2 sec
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println(command);
            writer.close();
        } catch (Exception e)
        {
            // Any target other than a TextView gets no feedback, so failures then pass silently.
            if (target instanceof TextView)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((TextView) target).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
