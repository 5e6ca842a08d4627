/*
 * Lets the user browse writable storage under /mnt, pick files and hand them to SenderService. It
 * also forwards a single file shared from another app straight to that service. onCreate either
 * sends the shared file or builds the browser. FileLister fills the main list and the drawer's
 * folder list from the directory on top of directoryStack, and long-presses collect full paths
 * into the static selectedFiles. The send button opens the Wi-Fi scan notice, and startSending
 * later gives that same Vector to SenderService.filePaths. Progress and the end of a send come
 * back through the static updateProgress and onSendFinished, which reach the screen through static
 * view fields that only the browser's onCreate sets.
 */
package com.example.om.pccontroller.mob2mob;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.om.pccontroller.receivers.WifiScanResultReceiver;
import com.example.om.pccontroller.services.SenderService;
import com.example.om.pccontroller.storage.Storage;
import com.example.om.pccontroller.ui.FileItemView;
import com.example.om.pccontroller.util.WifiSetup;
import com.umesh.om.pccontroller.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

/**
 * The static view fields let callers with no instance at hand update the screen. They stay null
 * until the browser layout has been built, and the share path of onCreate never builds it.
 */
public class MobSend extends AppCompatActivity {

    /**
     * Whole megabytes of the last shared file, by integer division: a 5,500,000-byte file gives 5,
     * and anything under 1,048,576 bytes gives 0.
     */
    static long fileSizeMb = 0;
    /**
     * Holds full paths built as directory + "/" + name. Membership is by string equality, so the
     * same file reached twice is added once. startSending passes this very Vector to
     * SenderService, so its contents after a send are what onSendFinished inspects.
     */
    private static Vector selectedFiles = new Vector();
    /**
     * Also serves as the marker that the browser UI exists: onSendFinished touches the containers
     * only when this is non-null.
     */
    public static ProgressBar progressBar;
    public static FrameLayout noticeContainer;
    public static FrameLayout downloadContainer;
    public static View downloadView;
    public static TextView downloadFileNameView;
    public static FloatingActionButton sendButton;
    public static View failView;
    DrawerLayout drawerLayout;
    ListView fileList;
    ListView folderList;
    // empty until a folder is opened, so that the sort menu has nothing to sort at the root
    Vector fileNames = new Vector(), folderNames;
    Handler handler = new Handler();
    /**
     * Holds File objects for the directories opened so far, with the one on screen on top. /mnt
     * itself is never pushed, so the stack is empty while the root list shows, and every name in
     * the lists is resolved against peek().
     */
    Stack directoryStack = new Stack();
    Menu optionsMenu;
    NavigationView navigationView;
    SharedPreferences prefs;
    /**
     * True from the first long-press on a file until the selection is emptied, sent or cancelled
     * with back. While it is true, a tap toggles a file instead of previewing it.
     */
    boolean selectionMode = false;
    View imagePreviewView;
    /**
     * Position in the file list of the image being previewed; the left and right buttons start
     * their search from here.
     */
    int previewIndex;
    private WifiScanResultReceiver wifiReceiver;
    /**
     * Dialog built around the scanning view. It is kept static so onSendFinished can dismiss it
     * even when the browser views were never built.
     */
    static private Dialog progressDialog;
    static ActionBar actionBar;
    DisplayMetrics displayMetrics;
    /**
     * Set in the browser's onCreate and used as the Context for dialogs and file item views; the
     * most recently created instance wins.
     */
    private static MobSend activeInstance;

    /**
     * Success is judged only by whether SenderService.filePaths is empty. If it is, a success
     * dialog shows and the title resets. Otherwise the failure notice replaces whatever the notice
     * container held, and the send button comes back.
     */
    public static void onSendFinished() {
        if (progressBar != null) {
            downloadContainer.setVisibility(View.GONE);
            downloadContainer.removeAllViews();
            // the list that the service was given: it holds what was not sent
            if (SenderService.filePaths.size() == 0) {
                noticeContainer.setVisibility(View.GONE);
                new AlertDialog.Builder(activeInstance).setMessage("All files sent Successfully").show();
                actionBar.setTitle("PC Controller");
            } else {
                sendButton.setVisibility(View.VISIBLE);
                // The close listener is wired on every failure because the same failView instance
                // is reused each time.
                failView.findViewById(R.id.close).setOnClickListener(new View.
                        OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noticeContainer.setVisibility(View.GONE);
                        noticeContainer.removeAllViews();
                    }
                });
                // Emptying the container first matters: adding a view that still has a parent
                // throws, and failView may still sit in this container from an earlier failure.
                noticeContainer.removeAllViews();
                noticeContainer.addView(failView);
            }
        }
        // This sits outside the progressBar check, so a dialog is dismissed even when no browser
        // views exist.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Any failure, such as the static views still being null, is swallowed. Progress reported
     * before the browser exists is therefore dropped without effect.
     */
    public static void updateProgress(int value, String fileName) {
        try {
            downloadFileNameView.setText(fileName);
            progressBar.setProgress(value);
        } catch (Exception e) {
        }
    }

    /**
     * Needs a non-empty selection, because the first selected path names the file in the download
     * view. The bar is reset to 1 and the send button is hidden until onSendFinished shows it
     * again.
     */
    static public void startSending(Context context, String ip) {
        progressBar.setProgress(1);
        downloadContainer.setVisibility(View.VISIBLE);
        downloadContainer.removeAllViews();
        ((TextView) downloadView.findViewById(R.id.downloadingFileName)).setText
                (new File("" + selectedFiles.get(0)).getName());
        downloadContainer.addView(downloadView);
        sendButton.setVisibility(View.GONE);
        Intent intent = new Intent(context, SenderService.class
        );
        intent.putExtra("ip", ip);
        intent.putExtra("sms", "");
        // Hands over the reference, not a copy: the service and this class share one Vector until
        // onDestroy assigns a new one here.
        SenderService.filePaths = selectedFiles;
        context.startService(intent);
    }

    /**
     * The receiver is re-created on each scan and stored, so that the stop button and onDestroy
     * can unregister it.
     */
    public void startWifiScan(WifiManager wifi) {
        // a rescan replaces the scan before it
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // empty catch absorbs this on the first scan.
            unregisterReceiver(wifiReceiver);
        } catch (Exception notRegistered) {
        }
        wifiReceiver = new WifiScanResultReceiver(this);
        wifiReceiver.setNoticeContainer(noticeContainer);
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifi.startScan();
    }

    /**
     * Replaces the notice content with a freshly inflated scanning view, then prepares Wi-Fi and
     * starts a scan whose results go to WifiScanResultReceiver.
     */
    public void showScanDialog() {
        View scannerView = getLayoutInflater().inflate(R.layout.scanning_receiver, null);
        final ImageView scanningImageView = (ImageView) scannerView.findViewById(R.id.scanner);
        noticeContainer.removeAllViews();
        noticeContainer.setVisibility(View.VISIBLE);
        noticeContainer.addView(scannerView);
        // Rescan re-runs this whole method: it inflates a new view and, through startWifiScan,
        // swaps in a new receiver.
        scannerView.findViewById(R.id.rescan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanDialog();
            }
        });
        scannerView.findViewById(R.id.stopScanning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeContainer.setVisibility(View.GONE);
                noticeContainer.removeAllViews();
                // Stopping hides the notice and unregisters the receiver. The field keeps its
                // value, so onDestroy will try again and relies on its catch.
                unregisterReceiver(wifiReceiver);
            }
        });
        progressDialog = new AlertDialog.Builder(this).setView(scannerView)
                .setCancelable(false).create();
        // A turn of 720 degrees over 8000 ms with a linear interpolator is two full turns at an
        // even 90 degrees per second.
        scanningImageView.animate().setDuration(8000).setInterpolator
                (new LinearInterpolator()).rotationBy(720);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The steps run in order: the hotspot call, then enabling Wi-Fi if it is off, then the
        // scan. An exception skips the remaining steps and leaves the scanning view on screen with
        // no scan running.
        try {
            WifiSetup.disableHotspot(this);
            if (!wifi.isWifiEnabled())
                wifi.setWifiEnabled(true);
            startWifiScan(wifi);
        } catch (Exception e) {

        }
    }

    /**
     * Back is handled in priority order. An open drawer comes first, then selection mode, then
     * climbing one directory. Popping the last stacked directory leaves the activity instead of
     * showing /mnt again.
     */
    @Override
    public void onBackPressed() {
        try {
            // With the drawer open and /mnt/sdcard and /mnt/sdcard/DCIM stacked, back pops DCIM
            // and lists /mnt/sdcard. With a single stacked directory it clears the selection and
            // exits.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                if (directoryStack.empty()) {
                    super.onBackPressed();
                } else {
                    directoryStack.pop();
                    if (directoryStack.empty()) {
                        selectedFiles.removeAllElements();
                        super.onBackPressed();
                    } else {
                        new FileLister().listDirectory((File) directoryStack.peek());
                    }
                }
            } else if (selectionMode) {
                selectionMode = false;
                sendButton.setVisibility(View.GONE);
                actionBar.setTitle("PC Controller");
                selectedFiles.removeAllElements();
                new FileLister().listDirectory((File) directoryStack.peek());
            } else {
                if (directoryStack.empty()) {
                    super.onBackPressed();
                } else {
                    directoryStack.pop();
                    if (directoryStack.empty()) {
                        super.onBackPressed();
                    } else {
                        new FileLister().listDirectory((File) directoryStack.peek());
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * An intent that carries an action takes the share path and sets up no views. Any other start
     * builds the browser layout and wires the static views that the static methods rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        prefs = getSharedPreferences("ip", Context.MODE_PRIVATE);
        if (intent.getAction() != null) {
            WindowManager manager = getWindowManager();
            displayMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(displayMetrics);
            // The prompt is attached through the window manager while a shared file is sent.
            View promptView = getLayoutInflater().inflate(R.layout.choose_ip, null);
            manager.addView(promptView, new WindowManager.LayoutParams(WindowManager.LayoutParams.
                    MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            // The target address is the saved myIP preference, or localhost when none has been
            // stored.
            final String ip = getSharedPreferences("ip", Context.MODE_PRIVATE).getString("myIP", "localhost");
            if (intent.getAction().equals(Intent.ACTION_SEND)) {
                Uri path = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                final File file = Storage.getSharedFile(this, path);
                // Skips files that could not be resolved and files inside the app's own data
                // directory.
                if (file != null && !isInsideAppData(file)) {
                    Intent serviceIntent = new Intent(getApplicationContext(), SenderService.class);
                    serviceIntent.putExtra("ip", ip);
                    serviceIntent.putExtra("name", file.getAbsolutePath());
                    MobSend.fileSizeMb = (file.length() / (1024 * 1024));
                    startService(serviceIntent);
                }
            }
            manager.removeView(promptView);
        } else {
            setContentView(R.layout.file_explorer);
            sendButton = (FloatingActionButton) findViewById(R.id.floatingSendButton);
            sendButton.setVisibility(View.GONE);
            noticeContainer = (FrameLayout) findViewById(R.id.noticeCont);
            noticeContainer.setOnClickListener(new View.
                    OnClickListener() {
                //Ignore onclick listener.It is intended to prevent the click from
                //propagating to the background.
                @Override
                public void onClick(View v) {

                }
            });
            // The preview, failure and download views are inflated once here and reused. Their
            // empty click listeners keep taps from reaching the list underneath.
            imagePreviewView = getLayoutInflater().inflate(R.layout.image_file_explorer, null);
            imagePreviewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            failView = getLayoutInflater().inflate(R.layout.mob_sending_fail_message, null);
            failView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            downloadContainer = (FrameLayout) findViewById(R.id.downloadingCont);
            downloadView = getLayoutInflater().inflate(R.layout.downloading_progress, null);
            progressBar = (ProgressBar) downloadView.findViewById(R.id.progressBar);
            downloadFileNameView = (TextView) downloadView.findViewById(R.id.downloadingFileName);
            // displayMetrics must be set before any FileListAdapter is built, because the adapter
            // computes itemWidth from it at construction.
            WindowManager manager = getWindowManager();
            displayMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(displayMetrics);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.
                    LayoutParams.FLAG_FULLSCREEN);

            Toolbar toolbar = (Toolbar) findViewById(R.id.receiver_toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_directory);
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();

            navigationView = (NavigationView) findViewById(R.id.nav_directory);
            folderList = new ListView(this);
            ArrayAdapter<String> folderNamesAdapter = new ArrayAdapter<String>(
                    this, R.layout.simple_list_view_format, new String[]{"Folders here"});
            folderList.setAdapter(folderNamesAdapter);
            // The root list shows only the entries of /mnt that the app can write to. They are
            // File objects, so each row shows the path that File.toString gives.
            String DIRECTORY_NAME = "/mnt/";
            navigationView.addView(folderList, 1);
            activeInstance = MobSend.this;
            File FILES_PATH = new File(DIRECTORY_NAME);
            fileList = (ListView) findViewById(R.id.file_list);
            File[] entries = FILES_PATH.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.canWrite();
                }
            });
            // listFiles returns null when /mnt cannot be read
            ArrayAdapter<File> adapter = new ArrayAdapter<File>(getApplicationContext(),
                    R.layout.simple_list_view_format, entries == null ? new File[0] : entries);

            fileList.setAdapter(adapter);
            // A root tap pushes the chosen directory before listing it, because every later
            // listener resolves names against the top of the stack.
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File directory = (File) fileList.getItemAtPosition(position);
                    if (directory.isDirectory()) {
                        directoryStack.push(directory);
                        new FileLister().listDirectory(directory);
                    }
                }
            });
        }
    }

    /**
     * Compares canonical paths, so links and .. segments are resolved first. With base /a/b,
     * /a/b/c gives true and /a/bc gives false, because the separator is appended before the prefix
     * test. An IOException counts as inside, so a file whose path cannot be resolved is not sent.
     */
    private boolean isInsideAppData(File file) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.address_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Swapping the Vector comes before unregisterReceiver inside the same try, so the swap still
     * happens when unregistering throws. It is skipped entirely when no scan was ever started.
     */
    @Override
    protected void onDestroy() {
        if (wifiReceiver != null) {
            try {
                // a new list for the next selection: a send under way keeps the one it was given
                selectedFiles = new Vector();
                unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // recreate() builds a new instance whose directoryStack starts empty, so the listing goes
        // back to /mnt.
        if (item.getItemId() == R.id.refresh) {
            recreate();
        } else if (item.getItemId() == R.id.sortSize) {
            // Sorts fileNames in place. The current FileListAdapter was built on this same Vector,
            // so notifyDataSetChanged shows the new order; assigning a new Vector would leave the
            // list as it was. Largest comes first: lengths 10 and 30 give signum(20) = 1, placing
            // the 10-byte file after. signum keeps a long difference from being cut down to int.
            Collections.sort(fileNames, new Comparator() {
                public int compare(Object a, Object b) {
                    String fileName1 = (String) a;
                    String fileName2 = (String) b;
                    final File file1 = new File(directoryStack.peek() + "/" + fileName1);
                    final File file2 = new File(directoryStack.peek() + "/" + fileName2);
                    return Long.signum(-file1.length() + file2.length());
                }
            });
            ((ArrayAdapter) fileList.getAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.sortName) {
            // String.compareTo orders by char code, so uppercase names come before lowercase ones:
            // B.txt sorts ahead of a.txt.
            Collections.sort(fileNames, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((String) a).compareTo((String) b);
                }
            });
            ((ArrayAdapter) fileList.getAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.sortModified) {
            // Newest first, because the arguments are swapped. The branch below gives the same
            // order without Long.compare, which is used only from KitKat on.
            Collections.sort(fileNames, new Comparator() {
                public int compare(Object a, Object b) {
                    String fileName1 = (String) a;
                    String fileName2 = (String) b;
                    int order;
                    final File file1 = new File(directoryStack.peek() + "/" + fileName1);
                    final File file2 = new File(directoryStack.peek() + "/" + fileName2);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        order = Long.compare(file2.lastModified(), file1.lastModified());
                    }
                    else {
                        order = file2.lastModified() > file1.lastModified() ? 1
                                : (file2.lastModified() < file1.lastModified() ? -1 : 0);
                    }
                    return order;
                }
            });
            ((ArrayAdapter) fileList.getAdapter()).notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each row anew through FileItemView, ignoring the recycled view. It passes the shared
     * selection and the directory stack along with the name.
     */
    class FileListAdapter extends ArrayAdapter {
        /**
         * 50 dp converted to pixels with the screen density: at density 2.0 this gives 100.
         */
        int itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

        public FileListAdapter(Context context) {
            // Wraps whatever Vector fileNames refers to at construction. Each showFiles assigns a
            // new Vector, so each listing needs a new adapter.
            super(context, 0, fileNames);
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String fileName = "" + fileNames.get(position);
            return FileItemView.createFileView(activeInstance, fileName, itemWidth, selectedFiles, directoryStack);
        }
    }

    class FileLister {
        /**
         * Anything that is not a directory is ignored. A directory that cannot be read gives a
         * null array, which showFiles skips, so the previous listing stays on screen.
         */
        public void listDirectory(File currentDirectory) {
            try {
                if (currentDirectory.isDirectory()) {
                    showFiles(currentDirectory.listFiles());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Splits entries into files for the main list and folders for the drawer, and sorts both
         * by name. It then rewires every listener on the two lists for the new listing.
         */
        protected void showFiles(File[] files) {
            if (files != null) {
                fileNames = new Vector();
                folderNames = new Vector();
                try {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            folderNames.add(file.getName());
                        } else {
                            fileNames.add(file.getName());
                        }
                    }
                    // Created before sorting, but it shares the Vector, so it shows the sorted
                    // order.
                    FileListAdapter adapter = new FileListAdapter(MobSend.this);
                    Collections.sort(folderNames, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((String) o1).compareTo((String)o2);
                        }
                    });
                    Collections.sort(fileNames, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((String) o1).compareTo((String)o2);
                        }
                    });
                    fileList.setAdapter(adapter);
                    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            String fileName = fileList.getItemAtPosition(position).toString();
                            // Recorded before the type check, so a preview that follows starts its
                            // left and right search from this position.
                            previewIndex = position;
                            // Names are resolved against the top of the stack, which is the
                            // directory this list shows.
                            final File file = new File(directoryStack.peek() + "/" + fileName);
                            if (file.isDirectory()) {
                                directoryStack.push(file);
                                new FileLister().listDirectory(file);
                            } else {
                                // In selection mode a tap toggles the file. Removing the last
                                // selected path also ends the mode and hides the send button. The
                                // title shows the count, for example 3 after three files.
                                if (selectionMode) {
                                    if (selectedFiles.contains(directoryStack.peek() + "/" + fileName)) {
                                        selectedFiles.remove(directoryStack.peek() + "/" + fileName);
                                        view.setBackgroundColor(Color.TRANSPARENT);
                                        if (selectedFiles.isEmpty()) {
                                            sendButton.setVisibility(View.GONE);
                                            selectionMode = false;
                                        }
                                    } else {
                                        selectedFiles.add(directoryStack.peek() + "/" + fileName);
                                        view.setBackgroundColor(Color.parseColor("#ddbbaa"));
                                    }
                                    if (selectedFiles.size() > 0) {
                                        actionBar.setTitle("" + selectedFiles.size());
                                    } else {
                                        actionBar.setTitle("PC Controller");
                                    }
                                } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")
                                        || fileName.endsWith(".JPEG") || fileName.endsWith(".PNG") || fileName.endsWith(".gif")
                                        || fileName.endsWith(".GIF") || fileName.endsWith(".JPG")) {
                                    // Decodes the image off the UI thread in doInBackground and
                                    // shows it in onPostExecute, which runs on the UI thread.
                                    class ThumbnailLoader extends AsyncTask {
                                        protected Bitmap decodeThumbnail(Object... params) {
                                            int IMAGE_MAX_SIZE = 550;
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.outHeight = IMAGE_MAX_SIZE;
                                            options.outWidth = IMAGE_MAX_SIZE;
                                            // The first pass reads only the dimensions and
                                            // allocates no pixels.
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(((File) params[0]).getAbsolutePath(), options);
                                            int scale = 1;
                                            int height = options.outHeight, width = options.outWidth;
                                            // Halves until both sides fit in 550. A 4000x3000
                                            // image goes to 2000x1500, then 1000x750, then
                                            // 500x375, which gives inSampleSize 8.
                                            while (height > IMAGE_MAX_SIZE || width >
                                                    IMAGE_MAX_SIZE) {
                                                height /= 2;
                                                width /= 2;
                                                scale *= 2;
                                            }
                                            options.inJustDecodeBounds = false;
                                            options.inSampleSize = scale;
                                            return BitmapFactory.decodeFile(((File) params[0]).
                                                    getAbsolutePath(), options);
                                        }

                                        /**
                                         * Reuses the single imagePreviewView: the container is
                                         * emptied before the view is added back, and the buttons
                                         * are rewired on every call.
                                         */
                                        protected void showThumbnail(Bitmap image) {
                                            noticeContainer.removeAllViews();
                                            noticeContainer.setVisibility(View.VISIBLE);
                                            ((ImageView) imagePreviewView.findViewById
                                                    (R.id.thumb)).setImageBitmap(image);
                                            imagePreviewView.findViewById(R.id.close).
                                                    setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            noticeContainer.removeAllViews();
                                                            noticeContainer.setVisibility(View.GONE);
                                                        }
                                                    });
                                            // Steps back from previewIndex, skipping names without
                                            // an image suffix. previewIndex moves only when an
                                            // image is found, so at the first image the button
                                            // does nothing.
                                            imagePreviewView.findViewById(R.id.left).
                                                    setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // from the name before the shown image
                                                            int index = Math.min(previewIndex, fileNames.size());
                                                            while (index > 0) {
                                                                --index;
                                                                String imageName = (String) fileList.
                                                                        getItemAtPosition(index);
                                                                if (!imageName.endsWith(".png") &&
                                                                        !imageName.endsWith(".jpg") &&
                                                                        !imageName.endsWith(".jpeg") &&
                                                                        !imageName.endsWith(".JPEG") &&
                                                                        !imageName.endsWith(".PNG") &&
                                                                        !imageName.endsWith(".gif") &&
                                                                        !imageName.endsWith(".JPG")) {
                                                                    continue;
                                                                }
                                                                new ThumbnailLoader().execute(new File(directoryStack.peek() + "/" +
                                                                        fileList.getItemAtPosition(index)));
                                                                previewIndex = index;
                                                                break;
                                                            }
                                                        }
                                                    });
                                            // With names a.txt, b.png, c.jpg and previewIndex 1,
                                            // the search checks index 2, loads c.jpg and sets
                                            // previewIndex to 2. A second press finds no index
                                            // below size - 1 and does nothing.
                                            imagePreviewView.findViewById(R.id.right).
                                                    setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // from the name after the shown image
                                                            int index = previewIndex;
                                                            while (index < fileNames.size() - 1) {
                                                                ++index;
                                                                String imageName = (String) fileList.
                                                                        getItemAtPosition(index);
                                                                if (!imageName.endsWith(".png") &&
                                                                        !imageName.endsWith(".jpg") &&
                                                                        !imageName.endsWith(".jpeg") &&
                                                                        !imageName.endsWith(".JPEG") &&
                                                                        !imageName.endsWith(".PNG") &&
                                                                        !imageName.endsWith(".gif") &&
                                                                        !imageName.endsWith(".JPG")) {
                                                                    continue;
                                                                }
                                                                new ThumbnailLoader().execute(new File(directoryStack.peek() + "/" +
                                                                        fileList.getItemAtPosition(index)));
                                                                previewIndex = index;
                                                                break;
                                                            }
                                                        }
                                                    });
                                            noticeContainer.addView(imagePreviewView);
                                        }

                                        @Override
                                        protected Object doInBackground(Object[] params) {
                                            return decodeThumbnail(params);
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            showThumbnail((Bitmap) o);
                                        }
                                    }
                                    // Each load uses a new task, because an AsyncTask instance can
                                    // be executed only once.
                                    new ThumbnailLoader().execute(file);
                                } else {
                                    // Outside selection mode, a tap on a file that is not an image
                                    // only shows this hint.
                                    Toast.makeText(MobSend.this, "Long Press to send file",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    // A long-press starts or extends a selection, and only files can be selected.
                    // Paths already selected are not added twice. Returning true consumes the
                    // press, so the tap listener does not also fire.
                    fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            sendButton.setVisibility(View.VISIBLE);
                            Object fileName = fileList.getItemAtPosition(position);
                            if (!(new File(directoryStack.peek() + "/" + fileName).isDirectory())) {
                                if (!selectionMode) {
                                    selectionMode = true;
                                    view.setBackgroundColor(Color.parseColor("#ddbbaa"));
                                    // The send button is wired on the first selection. It hides
                                    // itself, opens the scan notice and ends selection mode, while
                                    // selectedFiles keeps the chosen paths for startSending.
                                    sendButton.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    sendButton.setVisibility(View.GONE);
                                                    showScanDialog();
                                                    selectionMode = false;
                                                }
                                            });
                                    if (!selectedFiles.contains(directoryStack.peek() + "/" + fileName))
                                        selectedFiles.add(directoryStack.peek() + "/" + fileName);
                                    actionBar.setTitle("" + selectedFiles.size());
                                } else {
                                    if (!selectedFiles.contains(directoryStack.peek() + "/" + fileName))
                                        selectedFiles.add(directoryStack.peek() + "/" + fileName);
                                    view.setBackgroundColor(Color.parseColor("#ddbbaa"));
                                    actionBar.setTitle("" + selectedFiles.size());
                                }
                            } else {
                                new AlertDialog.Builder(MobSend.this).
                                        setMessage("Sorry,Can't send Directory").show();
                            }
                            return true;
                        }
                    });
                    // The drawer lists this directory's subfolders. Picking one pushes it and
                    // lists it, the same way as the main list.
                    ArrayAdapter folderNamesAdapter = new ArrayAdapter(MobSend.this,
                            R.layout.simple_list_view_format, folderNames);
                    folderList.setAdapter(folderNamesAdapter);
                    folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            File subDirectory = new File(directoryStack.peek() + "/" + folderList.getItemAtPosition(position));
                            if (subDirectory.isDirectory()) {
                                directoryStack.push(subDirectory);
                                new FileLister().listDirectory(subDirectory);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
