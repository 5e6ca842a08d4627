/*
 * Tests file transfer with PcServer. Send lists the test's /mnt folder, long presses pick files,
 * and the send button hands them to SenderService, which the test runs itself with
 * runSenderService. Files shared from another app go to the address stored as "myIP". Receive
 * lists the PC's shared folder, downloads files into the download folder and opens them. Each
 * transfer test compares the received bytes with the originals, and the failure tests run with no
 * PcServer listening or close it midway.
 */
package com.example.om.pccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.example.om.pccontroller.ftp.Receive;
import com.example.om.pccontroller.ftp.Send;
import com.example.om.pccontroller.mob2mob.MobSend;
import com.example.om.pccontroller.storage.Storage;
import com.umesh.om.pccontroller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class PcFilesTest extends AppTest {
    Send browseToMnt(String ip) {
        // This screen reads the address under "IP", in capitals.
        Send send = Robolectric.buildActivity(Send.class, new Intent().putExtra("IP", ip)).setup().get();
        // The root list shows folders, among them the test's /mnt folder, as File items.
        click((ListView) send.findViewById(R.id.file_list), mnt);
        return send;
    }

    @Test
    public void filesLongPressedUnderMntReachThePc() throws Exception {
        startPc();
        // At 300000 bytes, the second file takes several 64 KB chunks in SenderService, while the
        // others fit in one.
        File one = write(new File(mnt, "one.txt"), 1000), two = write(new File(mnt, "two.bin"), 300000);
        // an archive that is no app: it is listed and sent like any file
        File broken = write(new File(mnt, "broken.apk"), 500);
        File replaced = write(new File(mnt, "replaced"), 1);
        Send send = browseToMnt("127.0.0.1");
        ListView list = send.findViewById(R.id.file_list);
        // the list holds files only: a file that became a folder after it was listed
        replaced.delete();
        replaced.mkdir();
        longClick(list, "replaced");
        assertTrue(shown("Sorry,Can't send Directory"));
        longClick(list, "one.txt");
        longClick(list, "two.bin");
        longClick(list, "broken.apk");
        // Pressing send only starts the service. Robolectric records started services without
        // running them, so runSenderService runs it.
        send.findViewById(R.id.floatingSendButton).performClick();
        runSenderService();
        // The success dialog appears once the service posts its result to the main looper.
        waitFor("the result", () -> shown("files sent Successfully"));
        assertSameBytes(one, new File(pcFolder, "one.txt"));
        assertSameBytes(two, new File(pcFolder, "two.bin"));
        assertSameBytes(broken, new File(pcFolder, "broken.apk"));
    }

    @Test
    public void sortMenuOrdersTheFolderBySize() throws Exception {
        write(new File(mnt, "small"), 1);
        write(new File(mnt, "middle"), 1000);
        write(new File(mnt, "big"), 300000);
        Send send = Robolectric.buildActivity(Send.class, new Intent().putExtra("IP", "127.0.0.1")).setup().get();
        // at the root no folder is open yet: nothing to sort
        shadowOf(send).clickMenuItem(R.id.sortSize);
        click((ListView) send.findViewById(R.id.file_list), mnt);
        shadowOf(send).clickMenuItem(R.id.sortSize);
        Adapter files = ((ListView) send.findViewById(R.id.file_list)).getAdapter();
        // Largest first: 300000 bytes, then 1000, then 1.
        assertEquals(Arrays.asList("big", "middle", "small"), Arrays.asList(files.getItem(0), files.getItem(1), files.getItem(2)));
    }

    @Test
    public void unreachablePcLeavesTheFailureNotice() throws Exception {
        write(new File(mnt, "one.txt"), 10);
        Send send = browseToMnt("127.0.0.1");
        longClick((ListView) send.findViewById(R.id.file_list), "one.txt");
        send.findViewById(R.id.floatingSendButton).performClick();
        runSenderService();
        FrameLayout notice = send.findViewById(R.id.noticeCont);
        // The failure notice is a single view in the notice container, and it carries a close
        // button.
        waitFor("the failure notice", () -> notice.getVisibility() == View.VISIBLE && notice.getChildCount() == 1);
        assertTrue(notice.getChildAt(0).findViewById(R.id.close) != null);
        // The send button is shown again, so the send can be retried.
        assertEquals(View.VISIBLE, send.findViewById(R.id.floatingSendButton).getVisibility());
    }

    @Test
    public void fileSharedFromAnotherAppGoesToTheLastPcPicked() throws Exception {
        startPc();
        File shared = write(new File(mnt, "photo.jpg"), 5000);
        File linked = write(new File(mnt, "notes.txt"), 700);
        Uri content = Uri.parse("content://com.example.files/shared/notes.txt");
        // No file sits behind the content URI; the resolver hands out the linked file's stream
        // when the app opens it.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(linked);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // No device is picked in this test, so the address is stored directly where picking one
        // would store it.
        app.getSharedPreferences("ip", 0).edit().putString("myIP", "127.0.0.1").commit();
        for (Class<? extends Activity> screen : Arrays.asList(Send.class, MobSend.class)) {
            // Each screen gets a file URI and a content URI, and each share starts one
            // SenderService run.
            for (Uri stream : Arrays.asList(Uri.fromFile(shared), content)) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, stream);
                Robolectric.buildActivity(screen, share).setup();
                runSenderService();
            }
            for (File file : Arrays.asList(shared, linked)) {
                // The file arrives on the PC under its own name.
                File received = new File(pcFolder, file.getName());
                waitFor("the shared file", () -> received.length() == file.length());
                assertSameBytes(file, received);
                // Deleted so that the next screen's loop waits for a fresh copy instead of finding
                // this one.
                received.delete();
            }
            // nothing shared: nothing sent, and the prompt leaves the window
            Activity empty = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_SEND)).setup().get();
            // No service was started for the empty share.
            assertNull(shadowOf(app).getNextStartedService());
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(empty.getWindowManager())).getViews()) {
                // No window still holds the device list view.
                assertNull(view.findViewById(R.id.DevCont));
            }
        }
    }

    Receive receiveFrom(String ip) {
        return Robolectric.buildActivity(Receive.class, new Intent().putExtra("IP", ip)).setup().get();
    }

    /** picks the PC's shared folder among its drives, then waits for the list of its files */
    ListView openSharedFolder(Receive receive) throws Exception {
        ListView list = receive.findViewById(R.id.file_list);
        // The drive list is expected to show the folder's canonical path, so the comparison uses
        // that form.
        String drive = pcFolder.getCanonicalPath();
        waitFor("the drives", () -> list.getAdapter().getCount() == 1 && drive.equals(list.getAdapter().getItem(0)));
        click(list, drive);
        return list;
    }

    void download(ListView list, File file, File saved) throws Exception {
        // Rows are matched by the file's full path as a String.
        int at = position(list.getAdapter(), file.getPath());
        // The row view is built from the adapter and its download icon is clicked, instead of the
        // row itself.
        list.getAdapter().getView(at, null, list).findViewById(R.id.download_icon).performClick();
        // The download counts as done when the saved copy reaches the full length, and then its
        // bytes are compared.
        waitFor("the download of " + file, () -> saved.length() == file.length());
        assertSameBytes(file, saved);
    }

    @Test
    public void filesFromThePcAreSavedInTheDownloadFolderAndOpened() throws Exception {
        startPc();
        // Files are written under the canonical path, so their paths match what the listing shows.
        File report = write(new File(pcFolder.getCanonicalFile(), "report.pdf"), 200000);
        File apk = write(new File(pcFolder.getCanonicalFile(), "game.apk"), 3000);
        Receive receive = receiveFrom("127.0.0.1");
        ListView list = openSharedFolder(receive);
        // Exactly two entries, because the folder holds only these files.
        waitFor("the files", () -> list.getAdapter().getCount() == 2);
        String downloads = Storage.getDownloadPath(receive);
        download(list, report, new File(downloads, "report.pdf"));
        waitFor("the saved notice", () -> shown("File successfully Saved."));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        // The saved dialog's positive button opens the file in a viewer.
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected URI is built from the download path joined with "/report.pdf".
        assertEquals(Uri.fromFile(new File(downloads + "/report.pdf")), open.getData());
        // An .apk is saved in the download folder's "apps" subfolder instead of its top level.
        download(list, apk, new File(downloads, "apps/game.apk"));
    }

    @Test
    public void emptyFolderAndUnreachablePcAreReported() throws Exception {
        startPc();
        File empty = new File(pcFolder.getCanonicalFile(), "empty");
        empty.mkdir();
        Receive receive = receiveFrom("127.0.0.1");
        openSharedFolder(receive);
        // The folder list is the second child of the directory panel.
        ListView folders = (ListView) ((android.view.ViewGroup) receive.findViewById(R.id.nav_directory)).getChildAt(1);
        waitFor("the folders", () -> folders.getAdapter().getCount() == 1 && empty.getPath().equals(folders.getAdapter().getItem(0)));
        click(folders, empty.getPath());
        waitFor("the empty folder notice", () -> shown("It is empty disk"));

        // Closing the PC and clearing the field keeps the cleanup after the test from closing it a
        // second time.
        pc.close();
        pc = null;
        receiveFrom("127.0.0.1");
        // A new Receive screen finds nothing listening and reports the connection error.
        waitFor("the connection error", () -> shown("Connection error"));
    }
}
