/*
 * Lets the user browse a PC's drives and folders over a plain TCP socket on port 5678 and download
 * files into the app's download directory. Each request opens a new socket to the host given in
 * the "IP" intent extra, writes one line starting with "root", half-closes output and reads the
 * reply. FileListTask does this in fetchListing off the UI thread and passes a status word to
 * showResult, which runs on the UI thread. The two phases share activity fields: the parsed
 * drives, files and dirs vectors, pathStack of visited folders, and storFile for the last
 * download. onCreate sets storageDir and the list views before it starts the first, drive-listing
 * request.
 */
package com.example.om.pccontroller.ftp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.om.pccontroller.UIComponents.TextIconView;
import com.example.om.pccontroller.storage.ObjectStore;
import com.example.om.pccontroller.storage.FileSelection;
import com.example.om.pccontroller.storage.Storage;
import com.example.om.pccontroller.util.WifiSetup;
import com.umesh.om.pccontroller.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Receive extends AppCompatActivity {
    /* Receive Activity is used for downloading the Files from PC/Linux
    and it will store the downloaded file at storage loaction
     */

    //history database with the Received table
    SQLiteDatabase historyDb;

    //Socket for connecting to Server
    Socket socket;

    /**
     * Base directory for saved files, taken from Storage.getDownloadPath in onCreate; apk files go
     * into its "apps" subfolder.
     */
    String storageDir;

    /**
     * downloads files from PC
     */
    class FileListTask extends AsyncTask {

        /**
         * fetches Listing of PC or Downloads Located file from PC
         * @param command list the files from PC or GET files from pc
         * @return "conerr" if error occured, "direrr" for an empty disk, "drives", "Success" or "downloaded"
         * on successful fetch, "Ok" otherwise
         */
        protected String fetchListing(String... command) {

            // Ends as one of "drives", "Ok", "downloaded", "Success", "direrr" or "conerr";
            // showResult picks its branch by matching these words with contains.
            String status;
            try {
                // A new connection is opened for every call, so requests never share a socket.
                socket = new Socket(getIntent().getStringExtra("IP"), 5678);
                OutputStreamWriter osr = new OutputStreamWriter(socket.getOutputStream());
                // An empty command means the root listing: the request is just "root" and the
                // reply is read as JSON arrays holding objects, one of which is keyed "DRIVES".
                if (command.length == 0) {
                    osr.write("root" + "\n");
                    osr.flush();
                    // Half-closing output tells the server the request line is complete while the
                    // socket can still read the reply.
                    socket.shutdownOutput();

                    //read Drives of PC from InputStream
                    InputStream is = socket.getInputStream();
                    JsonReader reader = new JsonReader(new InputStreamReader(is));
                    // Each pass reads one outer array and one object; if its first key is not
                    // "DRIVES", both are closed and reading moves to the next top-level value
                    // until the document ends.
                    while (reader.hasNext()) {

                        reader.beginArray();
                        reader.beginObject();

                        String name = reader.nextName();

                        // On "DRIVES", every element object whose first key is "NM" adds its
                        // string to drives, e.g. [{"DRIVES":[{"NM":"C:\\"},{"NM":"D:\\"}]}] fills
                        // drives with two entries.
                        if (name.equals("DRIVES")) {

                            drives = new Vector<>();
                            reader.beginArray();

                            while (reader.hasNext()) {

                                reader.beginObject();
                                if (reader.nextName().equals("NM")) {

                                    String drive = reader.nextString();
                                    drives.add(drive);

                                }
                                reader.endObject();
                            }
                            status = "drives";

                            reader.endArray();

                            // Returns before the close calls below; the finally block still closes
                            // the socket.
                            return status;

                        } else {
                            reader.endObject();

                            reader.endArray();

                            if (reader.peek().equals(JsonToken.END_DOCUMENT)) {
                                break;
                            }
                        }
                    }

                    is.close();
                    osr.close();
                    socket.close();
                    // Reached only when no "DRIVES" object appeared; showResult has no branch for
                    // "Ok", so it shows the connection error dialog.
                    status = "Ok";
                } else if (command[0].equalsIgnoreCase("download")) {

                    //command in format {"download", path of file}

                    try {

                        // Download request: "root" followed by the full remote path; the reply
                        // body is the raw file content until the server closes its side.
                        osr.write("root" + command[1] + "\n");
                        File f = new File(command[1]);

                        osr.flush();
                        // On Android File.getName splits only on '/', so a backslash path keeps
                        // its folders; the substring after the last backslash below strips them,
                        // e.g. "C:\\docs\\a.txt" gives "a.txt".
                        fileName = f.getName();
                        socket.shutdownOutput();

                        // The target folder is created on demand before the output file is opened
                        // inside it.
                        File dir = new File(storageDir);
                        if (!dir.exists())
                            dir.mkdirs();

                        //for storing apk files
                        if (!fileName.endsWith(".apk")) {
                            storFile = storageDir + "/" + fileName.substring(fileName.lastIndexOf("\\") + 1);
                        } else {
                            File apkfile = new File(storageDir + "/apps/");
                            if (!apkfile.exists())
                                apkfile.mkdirs();
                            storFile = storageDir + "/apps/" + fileName.substring(fileName.lastIndexOf("\\") + 1);
                        }

                        InputStream is = socket.getInputStream();
                        // An existing file with the same name is overwritten, since
                        // FileOutputStream opens in truncate mode.
                        FileOutputStream fos = new FileOutputStream(storFile);

                        int count;

                        //allocate a 1 MB buffer
                        byte[] buffer = new byte[1024 * 1024];

                        // Copies until read returns -1 once the server closes; each chunk is at
                        // most the 1 MB buffer size.
                        while ((count = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, count);
                            fos.flush();
                        }
                        fos.close();
                        status = "downloaded";
                    } catch (final Exception e) {
                        // This runs on the background thread, so the toast is posted to the UI
                        // handler; the status "Ok" then makes showResult show the generic
                        // connection error.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Receive.this, String.valueOf(e), Toast.LENGTH_SHORT).show();

                            }
                        });
                        status = "Ok";
                    }
                } else {
                    // command to list all the files and dirs located under the path "command[0]"
                    osr.write("root" + command[0] + "\n");
                    osr.flush();
                    socket.shutdownOutput();

                    // The whole reply is joined line by line without separators; it is either the
                    // literal "direrr" or a JSON array whose element 0 holds "FILES" and element 1
                    // holds "DIRS".
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line;
                    StringBuilder jsonString = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        jsonString.append(line);
                    }

                    if (jsonString.toString().equals("direrr")) {
                        // The path was pushed before this request, so popping here leaves
                        // pathStack on the last folder that listed.
                        pathStack.pop();
                        return "direrr";
                    }
                    JSONArray ja = new JSONArray(jsonString.toString());

                    JSONObject fileJson = ja.getJSONObject(0);
                    JSONArray f = fileJson.getJSONArray("FILES");

                    JSONObject dirJson = ja.getJSONObject(1);
                    JSONArray d = dirJson.getJSONArray("DIRS");


                    // Entries are read back from the re-serialised array, each an object keyed
                    // "NM", e.g. {"FILES":[{"NM":"C:\\a.txt"}]} adds "C:\\a.txt" to files.
                    JsonReader fr = new JsonReader(new StringReader(f.toString()));
                    fr.beginArray();

                    files = new Vector<>();

                    while (fr.hasNext()) {

                        fr.beginObject();
                        if (fr.nextName().equals("NM")) {

                            String filePath = fr.nextString();
                            files.add(filePath);
                        }
                        fr.endObject();
                        // Peeking for END_ARRAY ends the loop after the last element.
                        if (fr.peek().equals(JsonToken.END_ARRAY))
                            break;

                    }
                    fr.endArray();

                    osr.close();
                    socket.close();

                    JsonReader dr = new JsonReader(new StringReader(d.toString()));
                    dirs = new Vector<>();
                    dr.beginArray();
                    while (dr.hasNext()) {
                        dr.beginObject();
                        if (dr.nextName().equals("NM")) {
                            String dirPath = dr.nextString();
                            dirs.add(dirPath);
                        }
                        dr.endObject();
                        if (dr.peek().equals(JsonToken.END_ARRAY))
                            break;
                    }
                    dr.endArray();
                    osr.close();
                    socket.close();

                    status = "Success";
                }

            } catch (Exception e) {
                // Any failure in the root or listing branches, including malformed JSON, becomes
                // "conerr".
                Log.e("conerr", e.toString());
                status = "conerr";
            } finally {
                // every request has its own connection, whichever way it ends
                try {
                    // Errors from this final close are ignored.
                    socket.close();
                } catch (Exception e) {
                }
            }
            return status;
        }

        /**
         * shows the result of downloading request
         * @param result identifier that contain result of a Command
         */
        protected void showResult(String result) {
            // Any exception while building the UI is only printed, so the screen keeps its
            // previous content.
            try {
                if (progressDialog.isShowing())
                    progressDialog.hide();

                if (result.contains("drives")) {

                    ArrayAdapter<String> drivesAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_list_view_format, drives);
                    fileList.setAdapter(drivesAdapter);
                    // The listener removes itself after the first tap, so a second tap cannot
                    // start another listing before folder contents replace the drives; a drive is
                    // pushed on pathStack only if not already there.
                    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        //ListView UI at which drives are listed
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String path = (String) fileList.getItemAtPosition(position);
                            if(!pathStack.contains(path))
                                pathStack.push(path);
                            new FileListTask().execute(new String[]{path});
                            fileList.setOnItemClickListener(null);
                        }
                    });

                } else if (result.contains("Success")) {

                    //set data to ListViews..folderList(navigation drawer) adn FileList
                    ArrayAdapter<String> foldersAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_list_view_format, dirs);
                    // Tapping a folder in the drawer pushes it and lists it; the entry is popped
                    // again if the server answers "direrr".
                    folderList.setAdapter(foldersAdapter);
                    folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String dir = (String)folderList.getItemAtPosition(position);
                            pathStack.push(dir);
                            new FileListTask().execute(new String[]{dir});
                        }
                    });

                    // Files go into fileList through PathAdapter, which gives each row its own
                    // download icon.
                    PathAdapter pathAdapter = new PathAdapter(getApplicationContext(), files.toArray());
                    fileList.setAdapter(pathAdapter);

                } else if (result.contains("downloaded")) {

                    // storFile still holds the path set in fetchListing, which the Open button
                    // uses.
                    new AlertDialog.Builder(Receive.this)
                            .setMessage("File successfully Saved.")

                            .setTitle("Success")
                            .setNeutralButton("Ok", null)
                            .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // open the saved file with any app that can view it

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(storFile);
                                    intent.setDataAndType(Uri.fromFile(file), "*/*");
                                    Toast.makeText(Receive.this, "" + Uri.fromFile(file), Toast.LENGTH_SHORT).show();
                                    startActivity(intent);

                                }
                            }).show();
                } else if (result.contains("direrr")) {

                    // the listing starts again from the drives once the notice is read
                    new AlertDialog.Builder(Receive.this)
                            .setMessage("It is empty disk")
                            .setTitle("Error")
                            .setNeutralButton("Ok", null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // recreate rebuilds the activity, so onCreate runs again and
                                    // fetches the drives with an empty pathStack.
                                    Receive.this.recreate();
                                }
                            })
                            .show();

                } else if (result.contains("locerr")) {

                    new AlertDialog.Builder(Receive.this)
                            .setMessage("Check your Storage Location")
                            .setTitle("Error")
                            .setNeutralButton("Ok", null)
                            .show();

                } else {

                    // Every other status, including "conerr" and "Ok", ends here.
                    new AlertDialog.Builder(Receive.this)
                            .setMessage("Connection error")
                            .setTitle("Error")
                            .setNeutralButton("Ok", null)
                            .show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String[] given to execute, e.g. {"download", path}, {path} for a
            // listing or {} for the drives.
            String[] command = (String[]) params;
            return fetchListing(command);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, which is why showResult may touch the views directly.
            String result = (String) o;
            showResult(result);
        }
    }

    /**
     * custom Adapter that is used in ListViews when files are listed from server
     * its items have Icons associated with it.
     */
    private class PathAdapter extends ArrayAdapter {

        public PathAdapter(Context context, Object[] files) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, files);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String path = (String) getItem(position);
            ViewHolder holder;

            // Rows are recycled: a view is inflated only when none is offered, and its ViewHolder
            // is kept in the tag so later binds skip findViewById.
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.pc_download_file_format, null);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.fileName);
                holder.icon = (TextIconView) convertView.findViewById(R.id.download_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //set a onClick Listener to Download Icon so perform download action on Each Item displayed in List UI
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set again on every bind, so a recycled row downloads the
                    // item at its current position in fileList.
                    final String path = fileList.getItemAtPosition(position).toString();

                    //no download while the popup is open
                    if (!popUpOpen) {

                        // The recent list is read from "recent" in the app's files directory, the
                        // tapped path added, and written back before the download starts.
                        FileSelection recentFiles = (FileSelection) ObjectStore.readObject(getApplicationContext().getFilesDir() + "/recent", new FileSelection());

                        recentFiles.addFile(new File(path));

                        ObjectStore.writeObject(getApplicationContext().getFilesDir() + "/recent", recentFiles);

                        new FileListTask().execute(new String[]{"download", path});
                        // showResult hides this dialog when the task finishes.
                        progressDialog = ProgressDialog.show(Receive.this, "Download", "Downloading File: ");
                    }
                }
            });

            holder.label.setText(path);
            return convertView;
        }

    }

    /**
     * Holds the views of one inflated row for reuse.
     */
    static class ViewHolder {
        private TextView label;
        private TextIconView icon;
    }

    /**
     * Container for the download selection popup
     */
    static FrameLayout popUpContainer;

    /**
     * condition to check if a popup is open already. True if Pop is established and opened
     * UI so than it can be used to lock the Download Click
     * False otherwise.
     */
    boolean popUpOpen=false;
    /**
     * The popup view, inflated once in onCreate; its close button resets popUpOpen, clears
     * selectedItems and empties popUpContainer.
     */
    View downloadSelection;

    //items selected in the popup
    TreeSet<String> selectedItems = new TreeSet<>();

    //file name of file which is download currently
    String fileName;
    //where that file is saved
    String storFile;
    
    boolean busy=false;
    static long lastRefresh=0;

    //ListView contains files and directories
    ListView fileList;
    /**
     * Lives inside the navigation drawer and is built in code in onCreate, not from the layout.
     */
    ListView folderList;

    //path stack is FILO stack used to navigate
    Stack<String> pathStack= new Stack<>();

    //drives contains drive letter (like /mnt)
    //files contains files of particular folder at a instance
    //dirs contains sub folders contains in current folder
    Vector drives,files,dirs;

    /**
     * With an empty pathStack the activity closes as usual; otherwise the current folder is popped
     * and a listing is requested for what remains, or for the drives when nothing remains.
     */
    @Override public void onBackPressed(){
        if(pathStack.empty())
            super.onBackPressed();
        else {
            // Exceptions from the stack or the tasks are dropped silently.
            try{
                pathStack.pop();
                if(pathStack.isEmpty()){
                    new FileListTask().execute(new String[0]);
                }
                new FileListTask().execute(new String[]{pathStack.peek()});
            }catch(Exception e){
            }
        }
    }

    /**
     * Created on the UI thread, so runnables posted to it from the background task run on the UI
     * thread.
     */
    Handler   handler = new Handler();
    private ProgressDialog progressDialog;

    NavigationView navigationView;
    DrawerLayout drawerLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // files starts empty so it is not null before the first listing.
        files= new Vector();

        setContentView(R.layout.receive_explorer);

        // Static field, so the touch listener reaches it through the class.
        popUpContainer=(FrameLayout)findViewById(R.id.popUpContainer);
        popUpContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getYPrecision and getXPrecision give the precision of the event coordinates, and
                // returning false leaves the event unconsumed.
                Receive.popUpContainer.animate().translationY(event.getYPrecision()).translationX(event.getXPrecision());
                return false;
            }
        });

        downloadSelection=getLayoutInflater().inflate(R.layout.download_selection, null);
        downloadSelection.findViewById(R.id.close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popUpOpen=false;
                        selectedItems.clear();
                        popUpContainer.removeAllViews();
                        popUpContainer.setVisibility(View.GONE);
                    }
                }
        );

        // Opens or creates the private "history" database and ensures the Received table exists,
        // keyed by Name with a Counter; it stays open until onDestroy.
        historyDb=getApplication().openOrCreateDatabase("history",Context.MODE_PRIVATE,null);
        historyDb.execSQL("create table if not exists Received(Name varchar primary key,Counter integer)");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar=(Toolbar)findViewById(R.id.receiver_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout=(DrawerLayout)findViewById(R.id.drawer_directory);
        ActionBarDrawerToggle actionBarDrawerToggle=new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        navigationView=(NavigationView)findViewById(R.id.nav_directory);
        folderList= new ListView(this);
        // A single placeholder row until the first "Success" result replaces the adapter.
        PathAdapter pathAdapter = new PathAdapter(this, new String[]{"Folders here"});
        folderList.setAdapter(pathAdapter);
        navigationView.addView(folderList, 1);

        // Must be set before any download, as fetchListing builds the saved file path from it.
        storageDir= Storage.getDownloadPath(this);

        // Runs before the first request; it may open the wireless settings screen if the hotspot
        // can't start.
        WifiSetup.enableHotspot(this);

        // Cancelable so the user can dismiss it if the server never answers.
        progressDialog=ProgressDialog.show(this,"Fetching","Please wait");
        progressDialog.setCancelable(true);

        fileList=(ListView)findViewById(R.id.file_list);

        //Preset Text to show "loading Files"

        ArrayAdapter<String> loadingAdapter=new ArrayAdapter<>(getApplicationContext(),R.layout.simple_list_view_format,new String[] {"Loading Files"});
        fileList.setAdapter(loadingAdapter);
        FileListTask fl=new FileListTask();
        // The first request, with no command, lists the drives.
        fl.execute(new String[0]);
        }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        historyDb.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.address_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.refresh){
            // Refresh recreates the activity, repeating the whole startup including hotspot setup
            // and the drive listing.
            recreate();
        }
        return super.onOptionsItemSelected(item);
    }
}
