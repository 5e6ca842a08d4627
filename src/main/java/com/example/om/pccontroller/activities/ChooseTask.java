/*
 * Home screen activity that shows a home web page, cached in the app's files folder and refreshed
 * from a server in the background. It also offers a navigation drawer to feedback, settings, help
 * and about pages, and buttons that open remote control, phone-to-phone sharing and PC file
 * sharing. Remote control and PC sharing both go through showDevicePopup, which turns on the
 * hotspot, lists devices from the ARP table and stores the chosen address under myIP in the ip
 * preferences before starting the next screen. onCreate must set up the layout, web view,
 * preferences and popup container before setupHomeActions, which relies on them.
 */
package com.example.om.pccontroller.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.om.pccontroller.NetFirewall.TextFileReader;
import com.example.om.pccontroller.ftp.Receive;
import com.example.om.pccontroller.ftp.Send;
import com.example.om.pccontroller.mob2mob.MobReceive;
import com.example.om.pccontroller.mob2mob.MobSend;
import com.example.om.pccontroller.storage.Storage;
import com.example.om.pccontroller.util.WifiSetup;
import com.umesh.om.pccontroller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ChooseTask extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    Context activityContext;
    /**
     * Static so other classes can reach this activity's private preferences; it is reassigned on
     * every onCreate.
     */
    public static SharedPreferences preferences;
    private DrawerLayout drawerLayout;
    /**
     * Static and not assigned in this class; hideProgress needs it set before it is called.
     */
    static ProgressDialog progressDialog;
    /**
     * The shared ip preferences, holding the last chosen address under myIP and the download
     * folder under downloadpath.
     */
    SharedPreferences ipPreferences;
    WebView webView;
    View homeView;
    int retryCount = 0;

    public static void hideProgress() {
        progressDialog.hide();
    }

    /**
     * share 0 lists devices for remote control, where a tap starts PCController. Any other value
     * lists them for file sharing, where a tap swaps the list for upload and download choices that
     * start Send or Receive. Each call inflates and adds a fresh list, so the container must be
     * emptied before calling again, as the close and reload handlers do.
     */
    private void showDevicePopup(final int share) {
        // Enables the hotspot on every call, including each reload.
        WifiSetup.enableHotspot(ChooseTask.this);
        popUpContainer.animate().scaleX(0).scaleY(0).setDuration(500);
        popUpContainer.setVisibility(View.VISIBLE);
        popUpContainer.animate().scaleX(1).scaleY(1).setDuration(200);
        // Read once per call; an empty list shows a reload row instead of addresses.
        final Vector<String> data = Storage.getConnectedDevices(ChooseTask.this);
        View view = getLayoutInflater().inflate(R.layout.choose_ip, null);
        if (share == 0) {
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popUpContainer.animate().scaleX(0).scaleY(0).setDuration(200);
                    popUpContainer.setVisibility(View.GONE);
                    popUpContainer.removeAllViews();
                }
            });
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.DevCont);
            for (final String ip : data) {
                TextView ipView = new TextView(ChooseTask.this);
                ipView.setPadding(15, 15, 15, 15);
                ipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                ipView.setTypeface(Typeface.DEFAULT_BOLD);
                ipView.setTextColor(Color.WHITE);
                ipView.setText(ip);
                ipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // commit writes synchronously, so the address is stored before the next
                        // screen starts.
                        ipPreferences.edit().putString("myIP", ip).commit();
                        Intent intent = new Intent(getApplication(), PCController.class);
                        // Passed under the key ip here, but under IP for Send and Receive below,
                        // so each key must match what its screen reads.
                        intent.putExtra("ip", ip);
                        startActivity(intent);
                        popUpContainer.setVisibility(View.GONE);
                        popUpContainer.removeAllViews();
                    }
                });
                layout.addView(ipView);
            }
            // Tapping the reload row hides and empties the popup, then calls this method again,
            // which re-reads the ARP table and rebuilds the list.
            if (data.size() < 1) {
                TextView ipView = new TextView(ChooseTask.this);
                ipView.setPadding(15, 15, 15, 15);
                ipView.setTextColor(Color.WHITE);
                ipView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.reload), null);
                ipView.setText("No device found, Please make sure\n1.Wifi-hotspot is turned on\n2. PC is connected with wifi\n\n");
                ipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popUpContainer.setVisibility(View.GONE);
                        popUpContainer.removeAllViews();
                        showDevicePopup(0);
                    }
                });
                layout.addView(ipView);
            }
            popUpContainer.addView(view);
        } else {
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popUpContainer.animate().scaleX(0).scaleY(0).setDuration(300);
                    popUpContainer.setVisibility(View.GONE);
                    popUpContainer.removeAllViews();
                }
            });
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.DevCont);
            for (final String ip : data) {
                TextView ipView = new TextView(ChooseTask.this);
                ipView.setPadding(15, 15, 15, 15);
                ipView.setTypeface(Typeface.DEFAULT_BOLD);
                ipView.setTextColor(Color.WHITE);
                ipView.setText(ip);
                ipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ipPreferences.edit().putString("myIP", ip).commit();
                        // Replaces the device list with the share options inside the same popup,
                        // so the container stays open.
                        layout.removeAllViews();
                        View optionsView = getLayoutInflater().inflate(R.layout.pc_share_options, null);
                        optionsView.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), Send.class);
                                intent.putExtra("IP", ip);
                                startActivity(intent);
                                popUpContainer.setVisibility(View.GONE);
                                popUpContainer.removeAllViews();
                            }
                        });
                        optionsView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), Receive.class);
                                intent.putExtra("IP", ip);
                                startActivity(intent);
                                popUpContainer.setVisibility(View.GONE);
                                popUpContainer.removeAllViews();
                            }
                        });
                        layout.addView(optionsView);
                    }
                });
                layout.addView(ipView);
            }
            if (data.size() < 1) {
                TextView ipView = new TextView(ChooseTask.this);
                ipView.setPadding(15, 15, 15, 15);
                ipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                ipView.setTextColor(Color.WHITE);
                ipView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.reload), null);
                ipView.setText("No device found, Please make sure\n1.Wifi-hotspot is turned on\n2. PC is connected with wifi\n\n");
                ipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the remote-control reload, the container stays visible while it
                        // is emptied and refilled.
                        popUpContainer.removeAllViews();
                        showDevicePopup(1);
                    }
                });
                layout.addView(ipView);
            }
            popUpContainer.addView(view);
        }
    }

    /**
     * Wires the three home buttons and shows the cached home page at once. It then downloads a
     * fresh copy on a worker thread, saves it over the cache file and reloads the web view on the
     * UI thread through handler.
     */
    private void setupHomeActions() {
        findViewById(R.id.pccontroller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDevicePopup(0);
            }
        });
        findViewById(R.id.mobShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a new two-choice dialog on each tap; each choice starts its screen
                // directly.
                View choiceView = getLayoutInflater().inflate(R.layout.mob_share_options, null);
                choiceView.findViewById(R.id.mobSend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChooseTask.this, MobSend.class);
                        startActivity(intent);
                    }
                });
                choiceView.findViewById(R.id.mobRec).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChooseTask.this, MobReceive.class);
                        startActivity(intent);
                    }
                });
                new AlertDialog.Builder(ChooseTask.this).setCancelable(true).setView(choiceView).show();
            }
        });
        findViewById(R.id.pcShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDevicePopup(1);
            }
        });
        // Cache of the last downloaded home page; on first start it is absent, so the web view
        // stays empty until the download succeeds.
        File homePageFile = new File(getApplicationContext().getFilesDir() + "/homePage.dat");
        final Handler handler = new Handler();
        if (homePageFile.exists())
        {
            webView.loadData(TextFileReader.readFile(homePageFile.getAbsolutePath()), "text/html;charset=utf8", "utf8");
        }
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    final File f = new File(getApplicationContext().getFilesDir() + "/homePage.dat");
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://www.app-home.example//pcc/AppIndex.jsp").openConnection();
                    // Only a 200 answer rewrites the cache; otherwise the file already on disk is
                    // loaded again.
                    if(200==connection.getResponseCode())
                    {
                        // The page is stored with its line breaks removed by readStream.
                        String content=new TextFileReader().readStream(connection.getInputStream());
                        FileOutputStream fos=new FileOutputStream(f);
                        fos.write(content.getBytes("utf8"));
                        fos.flush();
                        fos.close();
                    }
                    // The web view is touched only on the UI thread, through the handler created
                    // there.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            webView.loadData(TextFileReader.readFile(f.getAbsolutePath()), "text/html;charset=utf8", "utf8");
                        }
                    });
                } catch(Exception e){}
            }
        }.start();
    }

    /**
     * Overloads the activity's finish(); "Yes" opens the feedback screen and leaves this one open,
     * while "No" calls the no-argument finish to close the activity.
     */
    public void finish(View v) {
        new AlertDialog.Builder(ChooseTask.this).setMessage("Dear User,\n\nDid you face any problem in this session?").setTitle("Feedback").setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getApplicationContext(), SecAct.class);
                intent.putExtra("sel", "feedback");
                startActivity(intent);
            }
        }).setNeutralButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).show();
    }

    /**
     * Overlay that holds the device popup; showDevicePopup fills it, and its close and tap
     * handlers empty it.
     */
    FrameLayout popUpContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // Kept as the content view, so the findViewById calls below search the homepage layout.
        homeView = getLayoutInflater().inflate(R.layout.homepage, null);
        setContentView(homeView);
        webView = (WebView) findViewById(R.id.homeWebView);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        // the page comes over plain HTTP, so no script in it may run
        settings.setJavaScriptEnabled(false);
        settings.setAppCacheEnabled(true);
        preferences = getPreferences(MODE_PRIVATE);
        ipPreferences = getSharedPreferences("ip", MODE_PRIVATE);
        popUpContainer = (FrameLayout) findViewById(R.id.popUpContainer);
        // An empty click listener makes the overlay consume taps, so taps outside the popup card
        // do not reach the home buttons underneath.
        popUpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.home_drawer);
        // Links the drawer to the toolbar's menu button; syncState draws the icon for the drawer's
        // current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.home_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Writes the default folder only once, so a folder chosen later is kept;
        // Storage.getDownloadPath falls back to the same path.
        if (!ipPreferences.contains("downloadpath")) {
            ipPreferences.edit().putString("downloadpath", Environment.getExternalStorageDirectory() + "/pccontroller/").commit();
        }
        // Runs last, since it uses webView and the views found above.
        setupHomeActions();
    }

    @Override
    protected void onDestroy() {
        // Shown whenever the activity is destroyed, before the superclass teardown.
        Toast.makeText(activityContext, "Please share your views in Feedback, to help us for Next Version", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // SecAct gets a sel extra naming its page and Helper gets a Task extra, while the download
        // item opens a link in an outside viewer; the drawer closes in every case, and returning
        // true marks the item as handled.
        int id = menuItem.getItemId();
        if (id == R.id.nav_fdbk) {
            Intent intent = new Intent(this, SecAct.class);
            intent.putExtra("sel", "feedback");
            startActivity(intent);
        } else if (id == R.id.nav_down) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.downloads.example/apk/PCControllerver2.7z")));
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(getApplicationContext(), Helper.class);
            intent.putExtra("Task", "Settings");
            startActivity(intent);
        } else if (id == R.id.nav_use) {
            Intent intent = new Intent(getApplicationContext(), Helper.class);
            intent.putExtra("Task", "HOWTOUSE");
            startActivity(intent);
        } else if (id == R.id.nav_aboutus) {
            Intent intent = new Intent(this, SecAct.class);
            intent.putExtra("sel", "aboutUs");
            startActivity(intent);
        } else if (id == R.id.nav_faq) {
            Intent intent = new Intent(this, SecAct.class);
            intent.putExtra("sel", "faq");
            startActivity(intent);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
