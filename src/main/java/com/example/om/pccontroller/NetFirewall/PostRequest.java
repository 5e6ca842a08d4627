/*
 * Posts form data to a URL on a background thread and reports the outcome, through a Toast or an
 * alert dialog, on the thread that called send. The reply body is read only for an HTTP 200
 * answer; any exception leaves it empty. A reply containing "success" shows the caller's message;
 * anything else shows a fixed unreachable-server message. Feedback appears only when the given
 * view is a ProgressBar, which is hidden first.
 */
package com.example.om.pccontroller.NetFirewall;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PostRequest
{
    public enum FeedbackMode
    {
        /**
         * Toast shows a short toast; MessDialog shows a cancelable dialog with an ok button;
         * either carries the same message.
         */
        Toast, MessDialog
    }

    public static void send(final Context cx, final String formData,
                            final String url, final View androidFeedback,
                            final String androidMess, final FeedbackMode mode)
    {
        // Created on the calling thread, so send must be called from a thread with a Looper,
        // normally the UI thread; the feedback runnable then runs there.
        final Handler handler = new Handler();
        new Thread()
        {
            public void run()
            {
                // stays empty when the server can't be reached or answers with an error
                String reply = "";
                try
                {
                    URL postUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    // The form data goes out unchanged as UTF-8 bytes, for example a=1&b=2;
                    // encoding its keys and values is up to the caller.
                    os.write(formData.getBytes("utf-8"));
                    os.flush();
                    os.close();
                    // Asking for the response code completes the request; any other code, such as
                    // 404, keeps reply empty.
                    if (200 == connection.getResponseCode())
                    {
                        // Lines are joined without their breaks, which is enough for the substring
                        // test below.
                        reply = new TextFileReader().readStream(connection.getInputStream());
                    }
                    connection.disconnect();
                } catch (MalformedURLException e)
                {
                } catch (IOException e)
                {
                } catch (Exception e)
                {
                }
                final String response = reply;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (androidFeedback instanceof ProgressBar)
                        {
                            androidFeedback.setVisibility(View.INVISIBLE);
                            // Matches anywhere in the body, so a reply such as
                            // {"status":"success"} passes, while the empty reply left by a failure
                            // never does.
                            if (response.contains("success"))
                            {
                                if (mode == FeedbackMode.Toast)
                                {
                                    Toast.makeText(cx, androidMess, Toast.LENGTH_SHORT).show();
                                } else if (mode == FeedbackMode.MessDialog)
                                {
                                    new AlertDialog.Builder(cx).setCancelable(true)
                                            .setPositiveButton("ok", null)
                                            .setMessage(androidMess).show();
                                }
                            } else
                            {
                                if (mode == FeedbackMode.Toast)
                                {
                                    Toast.makeText(cx, "Sorry, Unable to reach server", Toast.LENGTH_SHORT).show();
                                } else if (mode == FeedbackMode.MessDialog)
                                {
                                    new AlertDialog.Builder(cx).setPositiveButton("ok", null)
                                            .setCancelable(true)
                                            .setMessage("Sorry, Unable to reach server").show();
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }
}
