/*
 * Serves two purposes: it sends the feedback form and it lists others' feedback. Sending goes
 * through PostRequest.send with a progress bar and a thank-you message. The list follows the same
 * cache-then-download pattern as the other fragments, using a plain Thread plus a Handler that was
 * made on the main thread.
 */
package com.example.om.pccontroller.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.example.om.pccontroller.NetFirewall.PostRequest;
import com.example.om.pccontroller.NetFirewall.TextFileReader;
import com.umesh.om.pccontroller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackFragment extends Fragment{

	Context activity;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		final View feedbackView = inflater.inflate(R.layout.feedback, container, false);
		feedbackView.findViewById(R.id.finBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText feedbackText = (EditText) feedbackView.findViewById(R.id.fdbkTxt);
				EditText user = (EditText) feedbackView.findViewById(R.id.user);
				// Appending "" turns the Editable into a String, which is then trimmed.
				String feedback = feedbackText.getText()+"";
				feedback = feedback.trim();
				String usrNm = user.getText()+"";
				usrNm = usrNm.trim();
				// A name or message that is empty after trimming is rejected with a toast, and
				// nothing is sent.
				if(feedback.isEmpty() || usrNm.isEmpty()){
					Toast.makeText(activity, "Enter valid Information", Toast.LENGTH_SHORT).show();
				}
				else{
					try{
						// The body is form-encoded. The ml, mob and unm fields are sent empty, the
						// name is encoded with the platform default charset and the message with
						// UTF-8. The progress bar, thank-you text and dialog mode are handed to
						// PostRequest.
						PostRequest.send(activity, "nm="+URLEncoder.encode(usrNm)+"&ml=&mob=&unm=&mess="+URLEncoder.encode(feedback, "UTF-8"), "http://www.appserver.example//SavePccFeedback", feedbackView.findViewById(R.id.pBar), "Thank you "+usrNm+", for your valuable feedback\n Changes will reflect after restart Feedback page" , PostRequest.FeedbackMode.MessDialog);	
					}catch(Exception e){
					}
					// The progress bar is shown after send returns, whether or not it threw.
					feedbackView.findViewById(R.id.pBar).setVisibility(View.VISIBLE);
				}
			}
		});
		final WebView othersWebView = (WebView) feedbackView.findViewById(R.id.othersFeedback);
		othersWebView.loadData("<center>Please wait, loading others feedback</center>", "text/html;charset=utf8", "utf-8");
		final File file = new File(activity.getApplicationContext().getFilesDir() + "/feedback.dat");
		final Handler handler = new Handler();
		if (file.exists()) {
			String str = TextFileReader.readFile(file.getAbsolutePath());
			othersWebView.loadData(str, "text/html;charset=utf8", "utf8");
		}
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL("http://www.appserver.example//PCCGetFeedback");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					if (conn.getResponseCode() == 200) {
						TextFileReader reader = new TextFileReader();
						String text = reader.readStream(conn.getInputStream());
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(text.getBytes("utf8"));
						fos.flush();
						fos.close();
					}
				} catch (Exception e) {
				}
				// The reload is posted whether or not the download succeeded, so it shows either
				// the fresh file or the older cached one.
				handler.post(new Runnable() {
					@Override
					public void run() {
						String str = TextFileReader.readFile(file.getAbsolutePath());
						othersWebView.loadData(str, "text/html;charset=utf8", "utf8");
					}
				});
			}
		}.start();

		return feedbackView;
	}

}
