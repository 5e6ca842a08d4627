/*
 * Shows the FAQ in a WebView. A placeholder is loaded first, then any cached faq.dat is read on
 * the main thread. An AsyncTask downloads a fresh copy into that file in doInBackground, and
 * onPostExecute, which runs on the main thread afterwards, reloads the page from the file.
 */
package com.example.om.pccontroller.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.om.pccontroller.NetFirewall.TextFileReader;
import com.umesh.om.pccontroller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FaqFragment extends Fragment {

	Context activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		View view = inflater.inflate(R.layout.faq, container, false);
		final WebView webView = (WebView) view.findViewById(R.id.faqWebView);
		webView.loadData("<center>Please wait, loading Frequently Asked Questions</center>", "text/html;charset=utf8",
				"utf-8");

		final File faqFile = new File(activity.getApplicationContext().getFilesDir() + "/faq.dat");
		// On the first visit there is no cache, so the placeholder stays until the download
		// finishes.
		if (faqFile.exists()) {
			String str = TextFileReader.readFile(faqFile.getAbsolutePath());
			webView.loadData(str, "text/html;charset=utf8", "utf8");
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// If the download failed, this reloads the older cached file, or leaves the
				// placeholder when none exists.
				if (faqFile.exists()) {
					String str = TextFileReader.readFile(faqFile.getAbsolutePath());
					webView.loadData(str, "text/html;charset=utf8", "utf8");
				}
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					URL url = new URL("http://www.appserver.example//PCCGetFAQ");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// A response other than 200 or an exception leaves the cache as it was. The
					// file is opened only after the whole body is in memory.
					if (conn.getResponseCode() == 200) {
						TextFileReader reader = new TextFileReader();
						String text = reader.readStream(conn.getInputStream());
						FileOutputStream fos = new FileOutputStream(faqFile);
						fos.write(text.getBytes("utf8"));
						fos.flush();
						fos.close();
					}
				} catch (Exception e) {
				}
				return null;
			}

		}.execute();
		return view;
	}

}
