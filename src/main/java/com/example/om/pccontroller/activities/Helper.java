/*
 * Shows one of four screens picked by the "Task" intent extra: a how-to-use web page, a feedback
 * layout, an About page built in code, or settings for pointer sensitivity and the download
 * folder. The extra is matched by substring in a fixed order, so the first matching branch wins,
 * and a task matching none leaves the activity without content. Every start first opens or creates
 * the private "feedback_res" database and its response table. The how-to-use page is shown from a
 * cached file, refreshed on a background thread and reloaded on the main thread through a Handler.
 */
package com.example.om.pccontroller.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.om.pccontroller.NetFirewall.TextFileReader;
import com.umesh.om.pccontroller.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Helper extends Activity {
    /**
     * Opened on every start, whatever the task.
     */
    SQLiteDatabase feedbackDb;
    /**
     * The "ip" preferences file; it is set only in the Settings branch, where it holds the
     * download path.
     */
    private SharedPreferences prefs;

    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        View container;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.feedbackDb = getApplication().openOrCreateDatabase("feedback_res", MODE_PRIVATE, null);
        // Creates the table only when it is missing, so repeated starts keep earlier rows.
        this.feedbackDb.execSQL("create table if not exists response(what TEXT,seen Number)");
        String task = getIntent().getStringExtra("Task");
        // contains rather than equals, so any extra holding "HOWTOUSE" picks this screen.
        if (task.contains("HOWTOUSE")) {
            container = getLayoutInflater().inflate(R.layout.how_to_use, null);
            setContentView(container);
            final WebView webView = (WebView) findViewById(R.id.howToUseWebView);
            webView.setWebChromeClient(new WebChromeClient());
            // the page comes over plain HTTP, so no script in it may run
            webView.getSettings().setJavaScriptEnabled(false);
            // Cache of the last fetched page in the app's private files directory; it survives
            // restarts, so the page can be shown before the network answers.
            final File dataFile = new File(getApplicationContext().getFilesDir() + "/how-to-use.dat");
            // Created on the main thread, so posts from the download thread run there, where the
            // WebView may be touched.
            final Handler handler = new Handler();
            // The cached copy is shown at once when it exists; on a first run the view stays empty
            // until the download ends.
            if (dataFile.exists()) {
                webView.loadData(TextFileReader.readFile(dataFile.getAbsolutePath()), "text/html;charset=utf8", "utf8");
            }
            new Thread() {
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.pcc-help.example//pcc/HowToUse").openConnection();
                        // Only a 200 response rewrites the cache; any other status or exception
                        // leaves the old file as it was.
                        if (connection.getResponseCode() == 200) {
                            String fetchedData = new TextFileReader().readStream(connection.getInputStream());
                            // FileOutputStream truncates the file, so the new page replaces the
                            // old one completely.
                            FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
                            fileOutputStream.write(fetchedData.getBytes("utf8"));
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                    } catch (Exception e) {
                    }
                    // The reload is posted whether or not the download worked, so the view always
                    // ends up showing whatever the cache then holds.
                    handler.post(new Runnable() {
                        public void run() {
                            webView.loadData(TextFileReader.readFile(dataFile.getAbsolutePath()), "text/html;charset=utf8", "utf8");
                        }
                    });
                }
            }.start();
        } else if (task.contains("feedback")) {
            this.feedbackDb = getApplication().openOrCreateDatabase("feedback_res", MODE_PRIVATE, null);
            container = getLayoutInflater().inflate(R.layout.feedback, null);
            setContentView(container);
        } else if (task.contains("About")) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.setBackgroundResource(R.color.abt_dev);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView imageView = new ImageView(this);
            // Converts 200 dp to pixels for the square image slot; at a density of 2.0 this is 400
            // px.
            int requiredSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0f, getResources().getDisplayMetrics());
            linearLayout.addView(imageView, requiredSpace, requiredSpace);
            WebView aboutWebView = new WebView(this);
            aboutWebView.setBackgroundColor(getResources().getColor(R.color.abt_dev));
            // Fixed inline HTML loaded straight into the view; no network request is made for this
            // screen.
            aboutWebView.loadData("<div style=\"text-align:justify\">        This is Alex Carter, final year student pursuing B.Tech in C.S.E from Sample Institute.        I am very active student and always ready to implement what I learn. I have designed several Web-Sites for        colleges &amp; organizations.I never focus at marks, I always study to do things practically not to score more. I enjoy coding.        I like peaceful environment and I am a reticent person.Currently I have focus at android operating system and        it\u2019s application development. I have knowledge of c, c++ ,c#, but sound knowledge of java language &amp; OOPs.        I worked as <b>Java &amp; Android Trainer</b> at <b>Microsoft Technology Association</b>. I worked at several projects for my college and organization attached to Mycollege.        <br><br>link for Some of my projects are:        https://play.google.com/store/apps/details?id=com.example.pccontroller <br>College App: Available shortly.<br>       <a href=\"http://news-one.example/article\">Times of india</a><br> <a href=\"http://news-two.example/article\">Dainik Jagaran</a><br>     <a href=\"http://video.example/watch\">Zee news</a><br>    <a href=\"http://news-three.example/video\">ANI</a>        </div>", "text/html;charset=utf-8", "utf-8");
            linearLayout.addView(aboutWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The ScrollView lets the page scroll when it is taller than the screen.
            scrollView.addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(scrollView);
        } else if (task.contains("Settings")) {
            this.prefs = getSharedPreferences("ip", MODE_PRIVATE);
            container = getLayoutInflater().inflate(R.layout.settings, null);
            setContentView(container);
            final SeekBar sense=(SeekBar) findViewById(R.id.sense);
            // Shows 0 when "sense" was never saved; PCController keeps its default of 1 in that
            // case.
            sense.setProgress(ChooseTask.preferences.getInt("sense", 0));
            container.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {               public void onClick(View view) {
                    // A zero setting is not saved, so the earlier value stays; the activity closes
                    // either way.
                    if(sense.getProgress()>0){
                        ChooseTask.preferences.edit().putInt("sense",sense.getProgress()).commit();
                    }
                    Helper.this.finish();
                }
            });
            TextView browsePath = (TextView) findViewById(R.id.browsePath);
            // Shows "internal/pccontroller/" until a folder has been chosen.
            browsePath.setText(this.prefs.getString("downloadpath", "internal/pccontroller/"));
            browsePath.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Offers only the entries directly under /mnt that this app can write to.
                    File[] files = new File("/mnt").listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            return file.canWrite();
                        }
                    });
                    // listFiles returns null when the directory cannot be read
                    if (files == null) {
                        files = new File[0];
                    }
                    ListView listView = new ListView(Helper.this);
                    // ArrayAdapter shows each File through its toString, which is its path.
                    listView.setAdapter(new ArrayAdapter(Helper.this, R.layout.simple_list_view_format, files));
                    final AlertDialog alertDialog = new AlertDialog.Builder(Helper.this).setCancelable(true).setView(listView).create();
                    alertDialog.show();
                    // A final copy for the listener, which cannot capture files because files is
                    // reassigned above.
                    final File[] fList = files;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                            File item = fList[pos];
                            // Stores the chosen folder plus "/pccontroller/": picking /mnt/sdcard
                            // saves /mnt/sdcard/pccontroller/. The folder itself is not created
                            // here.
                            prefs.edit().putString("downloadpath",item.getAbsolutePath()+"/pccontroller/").commit();
                            alertDialog.dismiss();
                            Toast.makeText(Helper.this, "Now Files will be saved in\n" + item.getAbsolutePath()+"/pccontroller/", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }
}
