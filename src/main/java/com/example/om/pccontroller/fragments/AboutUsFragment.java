/*
 * Shows an about page in a WebView in two stages. The built-in HTML is loaded at once, and a
 * background thread then downloads the current page into aboutUs.dat in the app's files directory.
 * A Handler made on the main thread posts a reload from that file, so the WebView is only touched
 * on the main thread. The cached file stays between visits, so a failed download still shows the
 * last copy that was saved.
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

import com.example.om.pccontroller.NetFirewall.TextFileReader;
import com.umesh.om.pccontroller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AboutUsFragment extends Fragment {

	/**
	 * Set at the start of onCreateView and used to reach the application's files directory.
	 */
	Context activity;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		// Inflated without a parent, so the layout's root is not attached to any container here.
		final View mesgView = inflater.inflate(R.layout.aboutus, null, false);
		final WebView info = (WebView) mesgView.findViewById(R.id.abtusWeb);
		info.setBackgroundColor(getResources().getColor(R.color.white));
		// A scale of 0 leaves the WebView at its default zoom, and the wide viewport lets the
		// page's viewport meta tag set the width.
		info.setInitialScale(0);
		info.getSettings().setUseWideViewPort(true);
		// This built-in page stays on screen when no cached copy exists and the download fails.
		info.loadData(
				"<html><head><style>body,html{padding:0px;margin:0px;}</style></head><body bgcolor=\"#efefef\"><meta name='viewport' content='width=device-width, user-scalable=yes'/>"
				+ "<div style='text-align:justify'>"
				+ "<div style='background-color:#ffffff;border-radius:2px;margin:5px 0px 5px 0px;padding:5px;'>We are a team whose main aim is to deliver good quality and secure software products [ SOA (Distributed), Desktop, Mobile, WebApps]."
				+ "\n"
				+ "Our team have sound Technical, Designing, and algorithmic Skills "
				+ "we have IITs passed out team members"
				+" .\n</div>"
				+ "<div style='background-color:#ffffff;border-radius:2px;margin:5px 0px 5px 0px;padding:5px;'>We provide the best solution for Management and Promotion of business.\nWe also offer Testing of softwares which needs a lot of processing on large data sets.\nWe are also providing true and transparent SURVEY with ADVERTISING services area wise.\nWe have over 500 users from foreign countries and over 18000 users from Mathura district.\nWe offer News publishing in Mathura district.</div></div>"
				+ "<div style='background-color:#ffffff;border-radius:2px;margin:5px 0px 5px 0px;padding:5px;'>what we are known for:<br>"
				+ "<ul>"
				+ "<li>Software products</li>"
				+ "<li>Quality </li>"
				+ "<li>Security</li>"
				+ "<li>Performance @ large Data sets</li>"
				+ "<li>Advertising [Bussiness promotion] </li>" 
				+ "<li>Surveys</li>" 
				+ "<li>Media</li>" 
				+ "</ul>" 
				+ "</div>"
				+ "<div style='background-color:#ffffff;border-radius:2px;margin:5px 0px 5px 0px;padding:5px;'>Our main motive is to keep our users happy and connected with  us forever.<br><br>" 
				+ "<b>Contact us:</b>" 
				+ "<ul>"
				+ "<li>Mob: +91-0000000000</li>"
				+ "<li>Email: team@appserver.example</li>"
				+ "</ul>"
				+ "</div>" 
				+ "</div>"
				+ "</body>" 
				+ "</html>",
				"text/html;charset=utf-8", "utf-8");

		// Constructed here on the main thread, so anything posted to it from the download thread
		// runs on the main thread.
		final Handler handler = new Handler();
		final File aboutFile = new File(activity.getApplicationContext().getFilesDir() + "/aboutUs.dat");
		// fetch the latest page into the local cache, then show the cached copy
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL("http://www.appserver.example//pcc/AboutUs");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Only a 200 response replaces the cache, and the file is opened only after
					// the whole body is read. Other codes and any exception leave the previous
					// file untouched.
					if (conn.getResponseCode() == 200) {
						TextFileReader reader = new TextFileReader();
						String text = reader.readStream(conn.getInputStream());
						FileOutputStream fos = new FileOutputStream(aboutFile);
						fos.write(text.getBytes("utf8"));
						fos.flush();
						fos.close();
					}
				} catch (Exception e) {
				}
				// This check runs even after a failed download, so an older cached copy still
				// replaces the built-in page.
				if (aboutFile.exists()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String str = TextFileReader.readFile(aboutFile.getAbsolutePath());
							// The charset matches the UTF-8 bytes written above.
							info.loadData(str, "text/html;charset=utf8", "utf8");
						}
					});
				}
			}
		}.start();
		return mesgView;
	}

}
