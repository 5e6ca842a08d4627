/*
 * Lets the user pick files and hand them to SenderService for sending, either from another app's
 * ACTION_SEND share or through its own file browser. A launch with an intent action resolves the
 * shared stream to a file and starts the service at once. A plain launch shows an explorer rooted
 * at the writable entries of /mnt. There, DirectoryBrowser lists the directory on top of
 * directoryStack, with folder names in the drawer and file names in the main list; taps navigate
 * or preview images, and long presses build the selectedFiles path list that the send button
 * passes to the service. Views live in static fields, with the static activity, so the static
 * updateProgress and showSendResult can reach them without an instance.
 */
package com.example.om.pccontroller.ftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class Send extends AppCompatActivity {

    /**
     * Directories opened so far, as File objects. The top is the directory listed now and the base
     * of every path built from a row's name; the stack is empty while the /mnt root list is shown.
     */
    Stack directoryStack = new Stack();
    /**
     * Static like the views below so the static methods can reach them. It is assigned in
     * onCreate, and showSendResult does nothing while it is still null.
     */
    public static ProgressBar downloadProgressBar;
    Handler uiHandler = new Handler();
    static long fileSizeMb = 0;
    static FrameLayout downloadingContainer, noticeContainer;
    View imagePreviewView;
    static Menu optionsMenu;
    public static View downloadingProgressView;
    static FloatingActionButton sendButton;
    static TextView fileNameText;
    static ActionBar actionBar;
    /**
     * True once a long press has selected a file; from then on, taps on files toggle their
     * selection instead of previewing them.
     */
    boolean selectionMode = false;
    /**
     * Paths of the chosen files, each built as the current directory plus "/" plus the name. The
     * send button hands this same Vector to SenderService.
     */
    public static Vector selectedFiles = new Vector();
    static View failMessageView;
    ListView fileListView, folderListView;
    // empty until a folder is opened, so that the sort menu has nothing to sort at the root
    Vector fileNames = new Vector(), folderNames;
    /**
     * Index in the file list of the image shown in the preview; the next and previous buttons
     * search from it.
     */
    int selectedPosition;
    /**
     * Filled in the explorer branch of onCreate before any FileListAdapter exists, because the
     * adapter's thumbnail size is computed from it when the adapter is constructed.
     */
    private DisplayMetrics metrics;
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    /**
     * Latest created instance; the static showSendResult uses it as the dialog's context.
     */
    private static Send activity;

    /**
     * Compares canonical paths, so links and ".." segments are resolved before the prefix test.
     * Appending the separator stops a sibling such as dataDir plus "-x" from matching. If either
     * path can't be resolved, it returns true, which makes onCreate skip the file.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * shows the result of a send: a success dialog when no files remain, otherwise the failure notice
     */
    public static void showSendResult() {
        if (downloadProgressBar != null) {
            downloadingContainer.removeAllViews();
            // An empty send list, the one that the service was given, is read as every file having
            // been sent. Anything left over shows the failure notice and brings the send button back.
            if (SenderService.filePaths.size() == 0) {
                downloadingContainer.setVisibility(View.GONE);
                new AlertDialog.Builder(activity).setMessage("files sent Successfully").show();
                actionBar.setTitle("PC Controller");
            } else {
                downloadingContainer.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                failMessageView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noticeContainer.removeAllViews();
                        noticeContainer.setVisibility(View.GONE);
                    }
                });
                noticeContainer.addView(failMessageView);
                noticeContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the file label and bar value on the shared progress view. Any exception, such as from a
     * view not yet assigned, is swallowed so the caller carries on.
     */
    public static void updateProgress(int progress, String fileName) {

        try {
            fileNameText.setText(fileName);
            downloadProgressBar.setProgress(progress);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Each path either pops one directory and relists the new top, or falls to the default
        // back handling once the stack is empty, so the /mnt root list is never shown again.
        // Example: with [/mnt/sdcard, /mnt/sdcard/DCIM], back pops DCIM and lists /mnt/sdcard, and
        // a second back empties the stack and leaves. Exceptions are swallowed.
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                if (directoryStack.empty()) {
                    super.onBackPressed();
                } else {
                    directoryStack.pop();
                    if (directoryStack.empty()) {
                        // Leaving while the drawer is open also drops the selection.
                        selectedFiles.removeAllElements();
                        super.onBackPressed();
                    } else {
                        DirectoryBrowser browser = new DirectoryBrowser();
                        File file = (File) directoryStack.peek();
                        browser.listDirectory(file);
                    }

                }
            } else if (selectionMode) {
                // In selection mode, the first back only cancels the selection; relisting the same
                // directory rebuilds its rows from the now empty selection.
                selectionMode = false;
                sendButton.setVisibility(View.GONE);
                actionBar.setTitle("PC Controller");
                selectedFiles.removeAllElements();
                DirectoryBrowser browser = new DirectoryBrowser();
                File file = (File) directoryStack.peek();
                browser.listDirectory(file);
            } else {

                if (directoryStack.empty()) {
                    super.onBackPressed();
                } else {

                    directoryStack.pop();
                    if (directoryStack.empty()) {
                        super.onBackPressed();
                    } else {
                        DirectoryBrowser browser = new DirectoryBrowser();
                        File file = (File) directoryStack.peek();
                        browser.listDirectory(file);
                    }

                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent sendIntent = getIntent();
        activity = this;

        // The preview and fail views are inflated once and reused. A view can have only one
        // parent, so each is taken out of its container before it is added again.
        imagePreviewView = getLayoutInflater().inflate(R.layout.image_file_explorer, null);
        // An empty listener makes the view clickable, so taps on the overlay are consumed instead
        // of reaching the list beneath; the containers below get the same treatment.
        imagePreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        downloadingProgressView = getLayoutInflater().inflate(R.layout.downloading_progress, null);
        failMessageView = getLayoutInflater().inflate(R.layout.sending_fail_message, null);
        failMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Both branches fill these two, so updateProgress can write to them however the activity
        // was started.
        downloadProgressBar = (ProgressBar) downloadingProgressView.findViewById(R.id.progressBar);
        fileNameText = (TextView) downloadingProgressView.findViewById(R.id.downloadingFileName);

        /*obtain file path from the intent sent by other app*/

        if (sendIntent.getAction() != null) {
            // Any action takes this branch, but only ACTION_SEND sends anything. No content view
            // is set and the explorer's static views are not assigned here. The prompt view is
            // added to the window and removed again before the method returns.
            final WindowManager manager = getWindowManager();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            final View promptView = getLayoutInflater().inflate(R.layout.choose_ip, null);
            manager.addView(promptView, params);
            SharedPreferences recentIpPreference = getSharedPreferences("ip", Context.MODE_PRIVATE);
            // The address last stored under "myIP" in the "ip" preferences, or "localhost" if none
            // was stored.
            String recentIp = recentIpPreference.getString("myIP", "localhost");
            if (sendIntent.getAction().equals(Intent.ACTION_SEND)) {
                Uri uri = sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                // A file link gives its own file; a content link's data is copied to a file first.
                File file = Storage.getSharedFile(this, uri);
                // Nothing is sent when the link can't be resolved to a file or the file lies in
                // the app's own data directory.
                if (file != null && !isInAppDataDir(file)) {
                    Intent serviceIntent = new Intent(getApplicationContext(), SenderService.class);
                    serviceIntent.putExtra("ip", recentIp);
                    serviceIntent.putExtra("name", file.getAbsolutePath());
                    fileNameText.setText(file.getName());
                    // Whole mebibytes, truncated by integer division: 5,767,168 bytes gives 5, and
                    // anything under 1,048,576 bytes gives 0.
                    fileSizeMb = file.length() / (1024 * 1024);
                    startService(serviceIntent);
                }
            }
            manager.removeView(promptView);

        } else {
            setContentView(R.layout.file_explorer);
            sendButton = (FloatingActionButton) findViewById(R.id.floatingSendButton);
            sendButton.setVisibility(View.GONE);
            downloadingContainer = (FrameLayout) findViewById(R.id.downloadingCont);
            downloadingContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            noticeContainer = (FrameLayout) findViewById(R.id.noticeCont);
            noticeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            /*set to full screen*/
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Toolbar toolbar = (Toolbar) findViewById(R.id.receiver_toolbar);
            WindowManager manager = getWindowManager();
            metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_directory);

            // The toggle ties the toolbar's home button to the drawer, and syncState draws its
            // icon for the drawer's current state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
            navigationView = (NavigationView) findViewById(R.id.nav_directory);
            // Drawer list for the current directory's subfolders. It starts with one placeholder
            // row and is inserted at index 1 of the navigation view's children.
            folderListView = new ListView(this);
            String[] txt = {"Folders here"};
            ArrayAdapter folderListAdapter = new ArrayAdapter(this, R.layout.simple_list_view_format, txt);
            folderListView.setAdapter(folderListAdapter);
            navigationView.addView(folderListView, 1);

            // Runs on each explorer start, before anything is listed.
            WifiSetup.enableHotspot(this.getApplicationContext());
            final File src;
            src = new File("/mnt");
            fileListView = (ListView) findViewById(R.id.file_list);

            // Only entries this process can write to are offered at the root.
            File[] rootEntries = src.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.canWrite();
                        }
                    });
            // listFiles returns null when /mnt cannot be read
            ArrayAdapter root_dir_adapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_list_view_format, rootEntries == null ? new File[0] : rootEntries);
            // Root rows hold File objects, shown by their toString path, while rows inside a
            // directory hold String names; the click handlers differ to match.
            fileListView.setAdapter(root_dir_adapter);
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only directories react here. Opening one pushes it, and showFiles then
                    // replaces this adapter and this listener.
                    File file = (File) fileListView.getItemAtPosition(position);
                    if (file.isDirectory()) {
                        directoryStack.push(file);
                        DirectoryBrowser browser = new DirectoryBrowser();
                        browser.listDirectory(file);
                    }
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.address_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starts a new static selection so a new instance, including one made by recreate(), starts
        // empty, while a send under way keeps the list that it was given.
        selectedFiles = new Vector();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.refresh) {
            // Rebuilds the activity. onDestroy resets the selection, and the new instance starts
            // with an empty directoryStack at the /mnt root.
            recreate();
        } else if (item.getItemId() == R.id.sortSize) {
            // Sorts the shown names in place, largest first: for 300 and 100 bytes, signum(-300 +
            // 100) is -1, so the 300-byte file comes first. Each comparison rebuilds both paths
            // from the top of directoryStack and reads the lengths again.
            Collections.sort(fileNames, new Comparator() {
                public int compareBySize(String o1, String o2) {
                    File f1 = new File(directoryStack.peek() + "/" + o1);
                    File f2 = new File(directoryStack.peek() + "/" + o2);
                    return Long.signum(-f1.length() + f2.length());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareBySize((String) lhs, (String) rhs);
                }
            });
            ((ArrayAdapter) fileListView.getAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.sortName) {
            // String.compareTo is case-sensitive, so "B.txt" sorts before "a.txt". FileListAdapter
            // was built on this same Vector, so the in-place sort shows once the adapter is
            // notified.
            Collections.sort(fileNames, new Comparator() {
                public int compareByName(String o1, String o2) {
                    return o1.compareTo(o2);
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByName((String) lhs, (String) rhs);
                }
            });
            ((ArrayAdapter) fileListView.getAdapter()).notifyDataSetChanged();
        } else if (item.getItemId() == R.id.sortModified) {
            // Sorts newest first. Both branches give the same order; Long.compare exists only from
            // KitKat, so older versions subtract and take the sign.
            Collections.sort(fileNames, new Comparator() {
                public int compareByModified(String o1, String o2) {
                    File f1 = new File(directoryStack.peek() + "/" + o1);
                    File f2 = new File(directoryStack.peek() + "/" + o2);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    else
                        return Long.signum(-f1.lastModified() + f2.lastModified());

                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByModified((String) lhs, (String) rhs);
                }
            });
            ((ArrayAdapter) fileListView.getAdapter()).notifyDataSetChanged();
        }
        // Every item, handled or not, is also passed to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Main-list adapter over the fileNames Vector current when it is built. Layout resource 0 is
     * never inflated, because getView builds every row itself.
     */
    class FileListAdapter extends ArrayAdapter {

        /**
         * 50 dp converted to pixels; at density 2.0 that is 100.
         */
        int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);

        public FileListAdapter(Context context) {
            super(context, 0, fileNames);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call builds a new row and ignores convertView, so rows are not recycled. The
            // row builder receives the selection list and the directory stack along with the name.
            String fileName = "" + fileNames.get(position);
            convertView = FileItemView.createFileView(activity, fileName, thumbSize, selectedFiles, directoryStack);
            return convertView;
        }
    }

    /**
     * Lists a directory into the two lists and wires the handlers for their rows. Callers push the
     * directory on directoryStack first, because the handlers build every path from its top.
     */
    class DirectoryBrowser {

        /**
         * Anything that isn't a directory is ignored, and any exception is printed.
         */
        public void listDirectory(File file) {
            try {
                if (file.isDirectory()) {
                    showFiles(file.listFiles());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void showFiles(File[] files) {
            // A null array from listFiles, as for an unreadable directory, leaves the previous
            // listing in place.
            if (files != null) {
                // Fresh Vectors each time, so the old adapter keeps its old list while the sort
                // menu works on the new one.
                fileNames = new Vector();
                folderNames = new Vector();
                try {
                    // Subfolders go to the drawer list and everything else to the main list, so
                    // inside a directory, navigation happens through the drawer. File names keep
                    // the order listFiles gave; only folder names are sorted here.
                    for (File file : files) {
                        if (file.isDirectory()) {
                            folderNames.add(file.getName());
                        } else {
                            fileNames.add(file.getName());
                        }
                    }
                    Collections.sort(folderNames, new Comparator() {
                        public int compareByName(String o1, String o2) {
                            return o1.compareTo(o2);
                        }

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByName((String) lhs, (String) rhs);
                        }
                    });

                    FileListAdapter fileListAdapter = new FileListAdapter(Send.this);
                    fileListView.setAdapter(fileListAdapter);
                    fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The path is built from the directory on top of the stack and the
                            // tapped name. The position is kept for the preview's next and
                            // previous buttons.
                            File file = new File(directoryStack.peek() + "/" + fileListView.getItemAtPosition(position));
                            selectedPosition = position;
                            final String fileName = fileListView.getItemAtPosition(position).toString();

                            // Checks run in order: directory, then selection mode, then image
                            // suffix, then the hint. In selection mode, images are therefore
                            // toggled instead of previewed.
                            if (file.isDirectory()) {
                                directoryStack.push(file);
                                DirectoryBrowser browser = new DirectoryBrowser();
                                browser.listDirectory(file);
                            } else if (selectionMode) {

                                // Toggles the path: a selected one is removed and its row cleared,
                                // and dropping the last one hides the send button and leaves
                                // selection mode.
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
                                if (selectedFiles.size() > 0)
                                    actionBar.setTitle(selectedFiles.size() + "");
                                else
                                    actionBar.setTitle("PC Controller");
                            } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".JPEG") || fileName.endsWith(".PNG") || fileName.endsWith(".gif") || fileName.endsWith(".JPG")) {

                                // Decodes a downsampled bitmap on a background thread and shows it
                                // in the preview overlay. Names are matched by suffix against
                                // seven fixed spellings, so "a.JPG" opens here but "a.Jpg" or
                                // "a.GIF" falls through to the hint toast.
                                class ThumbnailLoader extends AsyncTask {

                                    protected Bitmap decodeThumbnail(Object... files) {

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.outHeight = 550;
                                        options.outWidth = 550;
                                        // The first decode only reads the image's size into
                                        // options. The bitmap it returns is null, and the 550
                                        // values set above are overwritten.
                                        options.inJustDecodeBounds = true;
                                        Bitmap bitmap = BitmapFactory.decodeFile(((File) files[0]).getAbsolutePath(), options);
                                        int height = options.outHeight;
                                        int width = options.outWidth;
                                        int factor = 1;
                                        // Halves both sides until both fit within 550, doubling
                                        // the sample size each time. For example, 4000x3000
                                        // becomes 2000x1500, then 1000x750, then 500x375, giving
                                        // 8.
                                        while (height > 550 || width > 550) {
                                            height /= 2;
                                            width /= 2;
                                            factor *= 2;
                                        }
                                        options.inJustDecodeBounds = false;
                                        options.inSampleSize = factor;
                                        // Decodes again at 1/factor of each side; the result is
                                        // null if the file can't be decoded.
                                        bitmap = BitmapFactory.decodeFile(((File) files[0]).getAbsolutePath(), options);
                                        return bitmap;
                                    }

                                    @Override
                                    protected Object doInBackground(Object[] params) {

                                        return decodeThumbnail(params);
                                    }


                                    @Override
                                    protected void onPostExecute(Object bitmap) {
                                        // onPostExecute runs on the UI thread, so the views can be
                                        // changed here.
                                        showThumbnail((Bitmap) bitmap);
                                    }

                                    protected void showThumbnail(Bitmap bitmap) {
                                        // The shared preview view may still be in the container
                                        // from an earlier image. Clearing the container first
                                        // matters because adding a view that still has a parent
                                        // throws.
                                        noticeContainer.removeAllViews();
                                        noticeContainer.setVisibility(View.VISIBLE);
                                        ImageView imageFile = (ImageView) imagePreviewView.findViewById(R.id.thumb);
                                        imageFile.setImageBitmap(bitmap);
                                        View closeImagePreview = imagePreviewView.findViewById(R.id.close);
                                        View nextImage = imagePreviewView.findViewById(R.id.right);
                                        View previousImage = imagePreviewView.findViewById(R.id.left);
                                        closeImagePreview.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                noticeContainer.removeAllViews();
                                                noticeContainer.setVisibility(View.GONE);
                                            }
                                        });
                                        previousImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Scans backwards from the name before the shown
                                                // image, down to the first name, to the first one with
                                                // an image extension, loads it and leaves
                                                // selectedPosition on it. An index past the end of a
                                                // list listed since is pulled back into range.
                                                int position = Math.min(selectedPosition, fileNames.size());
                                                while (position > 0) {
                                                    position--;

                                                    final String prevfileName = (String) fileListView.getItemAtPosition(position);
                                                    if (prevfileName.endsWith(".png") || prevfileName.endsWith(".jpg") || prevfileName.endsWith(".jpeg") || prevfileName.endsWith(".JPEG") || prevfileName.endsWith(".PNG") || prevfileName.endsWith(".gif") || prevfileName.endsWith(".JPG")) {

                                                        // Each image needs a new loader, since an AsyncTask
                                                        // instance can be executed only once.
                                                        new ThumbnailLoader().execute(new File(directoryStack.peek() + "/" + fileListView.getItemAtPosition(position)));

                                                        selectedPosition = position;
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                        nextImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Scans forward from the name after the shown image
                                                // to the next image name, loads it and leaves
                                                // selectedPosition on it. It stops at the end of
                                                // fileNames.
                                                int position = selectedPosition;
                                                // With selectedPosition on the last index, the loop
                                                // doesn't run and the preview stays as it is.
                                                while (position < fileNames.size() - 1) {
                                                    position++;

                                                    final String nextFileName = (String) fileListView.getItemAtPosition(position);
                                                    if (nextFileName.endsWith(".png") || nextFileName.endsWith(".jpg") || nextFileName.endsWith(".jpeg") || nextFileName.endsWith(".JPEG") || nextFileName.endsWith(".PNG") || nextFileName.endsWith(".gif") || nextFileName.endsWith(".JPG")) {

                                                        new ThumbnailLoader().execute(new File(directoryStack.peek() + "/" + fileListView.getItemAtPosition(position)));

                                                        selectedPosition = position;
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                        noticeContainer.addView(imagePreviewView);
                                    }
                                }

                                // Loads the tapped image; the next and previous buttons start
                                // their own tasks later.
                                ThumbnailLoader loader = new ThumbnailLoader();
                                loader.execute(file);
                            } else {

                                Toast.makeText(Send.this, "Long Press to send file", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                            sendButton.setVisibility(View.VISIBLE);
                            final Object fileName = fileListView.getItemAtPosition(position);
                            if (!(new File(directoryStack.peek() + "/" + fileName)).isDirectory()) {
                                // The first long press enters selection mode and sets the send
                                // button's listener, which keeps this row's name as the progress
                                // label.
                                if (selectionMode == false) {
                                    selectionMode = true;
                                    view.setBackgroundColor(Color.parseColor("#ddbbaa"));
                                    sendButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The address comes from the "IP" extra of the intent
                                            // that started this activity, null if it has none, not
                                            // from the stored preference the share branch reads.
                                            Intent sendIntent = new Intent(Send.this, SenderService.class);
                                            sendIntent.putExtra("ip", getIntent().getStringExtra("IP"));
                                            // The service gets this same Vector, not a copy, and
                                            // showSendResult later reads its size. onDestroy swaps
                                            // selectedFiles for a new Vector and leaves this one
                                            // with the service.
                                            SenderService.filePaths = selectedFiles;
                                            fileNameText.setText(fileName.toString());
                                            downloadProgressBar.setProgress(1);
                                            downloadingContainer.setVisibility(View.VISIBLE);
                                            // showSendResult empties this container, so the
                                            // progress view can be added again on the next send.
                                            downloadingContainer.addView(downloadingProgressView);
                                            startService(sendIntent);
                                            // Selection mode ends, but the paths stay in
                                            // selectedFiles, which the service now holds.
                                            sendButton.setVisibility(View.GONE);
                                            selectionMode = false;
                                        }
                                    });
                                    // The contains check keeps a path from being added twice when
                                    // the same row is long-pressed again.
                                    if (!selectedFiles.contains(directoryStack.peek() + "/" + fileName))
                                        selectedFiles.add(directoryStack.peek() + "/" + fileName);
                                    actionBar.setTitle(selectedFiles.size() + "");
                                } else {
                                    if (!selectedFiles.contains(directoryStack.peek() + "/" + fileName))
                                        selectedFiles.add(directoryStack.peek() + "/" + fileName);
                                    view.setBackgroundColor(Color.parseColor("#ddbbaa"));
                                    actionBar.setTitle(selectedFiles.size() + "");
                                }
                            } else {
                                new AlertDialog.Builder(Send.this)
                                        .setMessage("Sorry,Can't send Directory")
                                        .show();
                            }
                            // Returning true marks the long press as handled, so no ordinary click
                            // follows it.
                            return true;
                        }
                    });

                    // The drawer list now shows this directory's sorted subfolders in place of the
                    // placeholder row.
                    ArrayAdapter folderListAdapter = new ArrayAdapter(Send.this, R.layout.simple_list_view_format, folderNames);
                    folderListView.setAdapter(folderListAdapter);
                    folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Same navigation as a directory row in the main list: push the
                            // folder, then list it.
                            File file = new File(directoryStack.peek() + "/" + folderListView.getItemAtPosition(position));
                            if (file.isDirectory()) {
                                directoryStack.push(file);
                                DirectoryBrowser browser = new DirectoryBrowser();
                                browser.listDirectory(file);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
