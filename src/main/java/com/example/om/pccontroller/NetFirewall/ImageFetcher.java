/*
 * Requests an image from a host on TCP port 5678 by writing one request line, then decodes the
 * reply stream into a Bitmap on a background thread. The bitmap is posted to the handler's thread
 * and set on the target when the target is an ImageView. fetch starts a fresh copy per request, so
 * each copy owns its own socket and input fields. closeConnection releases them once the bitmap is
 * applied, or after a failure.
 */
package com.example.om.pccontroller.NetFirewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class ImageFetcher implements Runnable
{
    Object target;
    Handler handler;
    Context context;
    String request, host;
    Socket socket;
    InputStream input;

    public ImageFetcher(Object target, String host, Handler handler, Context context, String request)
    {
        this.target = target;
        this.host = host;
        this.context = context;
        this.handler = handler;
        this.request = request;
    }

    /**
     * Does nothing when input was never obtained, as when the socket could not connect, so it is
     * harmless to call from the failure path.
     */
    private void closeConnection()
    {
        if (input != null)
        {
            try
            {
                socket.close();
                input.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void fetch(String request)
    {
        this.request = request;
        new Thread(new ImageFetcher(target, host, handler, context, request)).start();
    }

    @Override
    public void run()
    {
        try
        {
            socket = new Socket(host, 5678);
            socket.setSoTimeout(2000); //2000 millis 2 sec
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println(request);
            input = socket.getInputStream();
            // Reads until the stream ends or the two-second read timeout trips; decodeStream
            // returns null for data it cannot decode, and that null is then passed to the view.
            final Bitmap bitmap = BitmapFactory.decodeStream(input);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (target instanceof ImageView)
                        {
                            ((ImageView) target).setImageBitmap(bitmap);
                        }
                        // Closes the socket and stream from the handler's thread, after the image
                        // has been handed to the view.
                        closeConnection();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            writer.close();
        } catch (Exception e)
        {
            closeConnection();
        }
    }
}
