package com.example.om.pccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.example.om.pccontroller.ftp.Receive;
import com.example.om.pccontroller.ftp.Send;
import com.example.om.pccontroller.storage.Storage;
import com.umesh.om.pccontroller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class PcFilesTest extends AppTest {
    Send browseToMnt(String ip) {
        Send send = Robolectric.buildActivity(Send.class, new Intent().putExtra("IP", ip)).setup().get();
        click((ListView) send.findViewById(R.id.file_list), mnt);
        return send;
    }

    @Test
    public void filesLongPressedUnderMntReachThePc() throws Exception {
        startPc();
        File one = write(new File(mnt, "one.txt"), 1000), two = write(new File(mnt, "two.bin"), 300000);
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
        send.findViewById(R.id.floatingSendButton).performClick();
        runSenderService();
        waitFor("the result", () -> shown("files sent Successfully"));
        assertSameBytes(one, new File(pcFolder, "one.txt"));
        assertSameBytes(two, new File(pcFolder, "two.bin"));
    }

    @Test
    public void unreachablePcLeavesTheFailureNotice() throws Exception {
        write(new File(mnt, "one.txt"), 10);
        Send send = browseToMnt("127.0.0.1");
        longClick((ListView) send.findViewById(R.id.file_list), "one.txt");
        send.findViewById(R.id.floatingSendButton).performClick();
        runSenderService();
        FrameLayout notice = send.findViewById(R.id.noticeCont);
        waitFor("the failure notice", () -> notice.getVisibility() == View.VISIBLE && notice.getChildCount() == 1);
        assertTrue(notice.getChildAt(0).findViewById(R.id.close) != null);
        assertEquals(View.VISIBLE, send.findViewById(R.id.floatingSendButton).getVisibility());
    }

    @Test
    public void fileSharedFromAnotherAppGoesToTheLastPcPicked() throws Exception {
        startPc();
        File shared = write(new File(mnt, "photo.jpg"), 5000);
        app.getSharedPreferences("ip", 0).edit().putString("myIP", "127.0.0.1").commit();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Robolectric.buildActivity(Send.class, share).setup();
        runSenderService();
        File received = new File(pcFolder, "photo.jpg");
        waitFor("the shared file", () -> received.length() == shared.length());
        assertSameBytes(shared, received);
    }

    Receive receiveFrom(String ip) {
        return Robolectric.buildActivity(Receive.class, new Intent().putExtra("IP", ip)).setup().get();
    }

    /** picks the PC's shared folder among its drives, then waits for the list of its files */
    ListView openSharedFolder(Receive receive) throws Exception {
        ListView list = receive.findViewById(R.id.file_list);
        String drive = pcFolder.getCanonicalPath();
        waitFor("the drives", () -> list.getAdapter().getCount() == 1 && drive.equals(list.getAdapter().getItem(0)));
        click(list, drive);
        return list;
    }

    void download(ListView list, File file, File saved) throws Exception {
        int at = position(list.getAdapter(), file.getPath());
        list.getAdapter().getView(at, null, list).findViewById(R.id.download_icon).performClick();
        waitFor("the download of " + file, () -> saved.length() == file.length());
        assertSameBytes(file, saved);
    }

    @Test
    public void filesFromThePcAreSavedInTheDownloadFolderAndOpened() throws Exception {
        startPc();
        File report = write(new File(pcFolder.getCanonicalFile(), "report.pdf"), 200000);
        File apk = write(new File(pcFolder.getCanonicalFile(), "game.apk"), 3000);
        Receive receive = receiveFrom("127.0.0.1");
        ListView list = openSharedFolder(receive);
        waitFor("the files", () -> list.getAdapter().getCount() == 2);
        String downloads = Storage.getDownloadPath(receive);
        download(list, report, new File(downloads, "report.pdf"));
        waitFor("the saved notice", () -> shown("File successfully Saved."));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(downloads + "/report.pdf")), open.getData());
        download(list, apk, new File(downloads, "apps/game.apk"));
    }

    @Test
    public void emptyFolderAndUnreachablePcAreReported() throws Exception {
        startPc();
        File empty = new File(pcFolder.getCanonicalFile(), "empty");
        empty.mkdir();
        Receive receive = receiveFrom("127.0.0.1");
        openSharedFolder(receive);
        ListView folders = (ListView) ((android.view.ViewGroup) receive.findViewById(R.id.nav_directory)).getChildAt(1);
        waitFor("the folders", () -> folders.getAdapter().getCount() == 1 && empty.getPath().equals(folders.getAdapter().getItem(0)));
        click(folders, empty.getPath());
        waitFor("the empty folder notice", () -> shown("It is empty disk"));

        pc.close();
        pc = null;
        receiveFrom("127.0.0.1");
        waitFor("the connection error", () -> shown("Connection error"));
    }
}
