package com.example.om.pccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.om.pccontroller.activities.ChooseTask;
import com.example.om.pccontroller.mob2mob.MobReceive;
import com.example.om.pccontroller.mob2mob.MobSend;
import com.example.om.pccontroller.services.SenderService;
import com.example.om.pccontroller.storage.Storage;
import com.umesh.om.pccontroller.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

public class PhoneShareTest extends AppTest {
    /**
     * Set only by openReceiver, so it stays null in a test that never opens a receiver.
     */
    ActivityController<MobReceive> receiver;

    @After
    public void closeReceiver() {
        // The null check covers tests without a receiver, such as
        // sendingWithNoReceiverListeningShowsTheFailView; otherwise the receiver's lifecycle is
        // run down in order after every test, whatever its outcome.
        if (receiver != null) receiver.pause().stop().destroy();
    }

    /** home, Mobile Share, then the choice that opens the given screen */
    Intent fromHome(int choice) {
        ChooseTask home = Robolectric.setupActivity(ChooseTask.class);
        home.findViewById(R.id.mobShare).performClick();
        // The choice is looked up in the dialog that the Mobile Share click just opened, so this
        // step must follow the click above.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
        // The activity is later built from this intent, so it starts as the dialog choice would
        // start it.
        return nextActivity();
    }

    MobReceive openReceiver() {
        receiver = Robolectric.buildActivity(MobReceive.class, fromHome(R.id.mobRec)).setup();
        waitFor("the receiver to listen", () -> {
            try (Socket probe = new Socket("127.0.0.1", 5678)) {
                new PrintWriter(probe.getOutputStream(), true).println("Testing");
                return true;
            } catch (Exception e) {
                // A refused connection or any other exception counts as not yet listening.
                return false;
            }
        });
        return receiver.get();
    }

    /**
     * Waits for the count text, for example "2 files saved successfully" for two files, then
     * checks that the list holds exactly one row per file. Row i must show files[i]'s name, so the
     * order given must be the send order. The file of that name in the download folder must have
     * the same bytes.
     */
    void assertReceived(MobReceive phone, File... files) throws Exception {
        waitFor("the files", () -> ((TextView) phone.findViewById(R.id.countReceiveFiles)).getText()
                .equals(files.length + " files saved successfully"));
        LinearLayout listed = phone.findViewById(R.id.receivedFileContainer);
        assertEquals(files.length, listed.getChildCount());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i].getName(), ((TextView) listed.getChildAt(i)).getText().toString());
            assertSameBytes(files[i], new File(Storage.getDownloadPath(phone), files[i].getName()));
        }
    }

    @Test
    public void receiverSavesAndListsWhatASenderSends() throws Exception {
        MobReceive phone = openReceiver();
        idle();
        // Nothing has been received yet, so the count text is still empty.
        assertEquals("", ((TextView) phone.findViewById(R.id.countReceiveFiles)).getText().toString());
        // The download folder is absent or empty here, so the byte checks later can pass only on
        // files from this test.
        assertTrue(!new File(Storage.getDownloadPath(phone)).exists() || new File(Storage.getDownloadPath(phone)).list().length == 0);
        File one = write(new File(mnt, "one.jpg"), 70000), two = write(new File(mnt, "two.txt"), 12);
        // SenderService reports to MobSend's screen, as when MobSend starts it
        Robolectric.buildActivity(MobSend.class).setup();
        // The paths go in before the service starts, in the order that assertReceived expects them
        // back.
        SenderService.filePaths = new Vector<>(Arrays.asList(one.getPath(), two.getPath()));
        // The ip extra points the service at the receiver opened above.
        app.startService(new Intent(app, SenderService.class).putExtra("ip", "127.0.0.1").putExtra("sms", ""));
        runSenderService();
        assertReceived(phone, one, two);

        // a sender that stops before the whole file came: nothing saved under its name, the screen closes
        try (Socket sender = new Socket("127.0.0.1", 5678)) {
            DataOutputStream out = new DataOutputStream(sender.getOutputStream());
            // A hand-made header announces one file, named cut.bin.
            out.writeBytes("files1\ncut.bin\n");
            // The header declares 1000 bytes, but only 10 follow before the socket closes, leaving
            // 990 bytes unsent.
            out.writeLong(1000);
            out.write(new byte[10]);
        }
        // Finishing is the only sign the receiver gives of the cut transfer.
        waitFor("the receiver to close", phone::isFinishing);
        assertFalse(new File(Storage.getDownloadPath(phone), "cut.bin").exists());
        // The two rows from the earlier send remain, so the cut file added no row.
        assertEquals(2, ((LinearLayout) phone.findViewById(R.id.receivedFileContainer)).getChildCount());
    }

    /** MobSend from home, with two files under /mnt long-pressed and the send button pressed */
    MobSend selectAndSend(File... files) {
        // Built from the intent that the dialog's send choice produced.
        MobSend sender = Robolectric.buildActivity(MobSend.class, fromHome(R.id.mobSend)).setup().get();
        ListView list = sender.findViewById(R.id.file_list);
        // at the root no folder is open yet: nothing to sort
        shadowOf(sender).clickMenuItem(R.id.sortName);
        // Opens the mnt folder, then long-presses each file by name to select it.
        click(list, mnt);
        for (File file : files) longClick(list, file.getName());
        sender.findViewById(R.id.floatingSendButton).performClick();
        return sender;
    }

    /** the system's part: scan results with one receiver among other networks, joined at 127.0.0.1 */
    void scanFindsAReceiver(MobSend sender) {
        WifiManager wifi = (WifiManager) sender.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("pcc-Ann", "00:11:22:33:44:66", "[ESS]", -50, 2437)));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The broadcast makes whatever listens for scan results read the list set above, and
        // idle() lets that work run.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** picks the only receiver listed, then starts the service that the pick asked for */
    void pickReceiver(MobSend sender) {
        ViewGroup list = (ViewGroup) ((FrameLayout) sender.findViewById(R.id.noticeCont)).getChildAt(0);
        // Of the two networks scanned, only pcc-Ann is listed; HomeNet must be left out.
        assertEquals(1, list.getChildCount());
        assertEquals("pcc-Ann", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        // Only peeks, so the started service stays recorded for runSenderService to run.
        waitFor("the send to start", () -> shadowOf(app).peekNextStartedService() != null);
    }

    @Test
    public void senderScansPicksAReceiverAndSendsToIt() throws Exception {
        MobReceive phone = openReceiver();
        File one = write(new File(mnt, "one.jpg"), 70000), two = write(new File(mnt, "two.txt"), 12);
        MobSend sender = selectAndSend(one, two);
        FrameLayout notice = sender.findViewById(R.id.noticeCont);
        // The count of registered receivers is taken before the rescan, to compare against after
        // stopping.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        notice.findViewById(R.id.rescan).performClick();
        // After a rescan, the notice is still showing.
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.findViewById(R.id.stopScanning).performClick();
        assertEquals(View.GONE, notice.getVisibility());
        // the rescan replaced the first scan, and stopping ended the second
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());

        longClick((ListView) sender.findViewById(R.id.file_list), one.getName());
        sender.findViewById(R.id.floatingSendButton).performClick();
        scanFindsAReceiver(sender);
        pickReceiver(sender);
        // a refresh while the files go leaves them to the send
        shadowOf(sender).clickMenuItem(R.id.refresh);
        runSenderService();
        // The result text is waited for, and the files are checked only after it appears.
        waitFor("the result", () -> shown("All files sent Successfully"));
        assertReceived(phone, one, two);
    }

    @Test
    public void sendingWithNoReceiverListeningShowsTheFailView() throws Exception {
        // No receiver is opened, so nothing listens on 5678 when the service sends.
        File one = write(new File(mnt, "one.jpg"), 10);
        MobSend sender = selectAndSend(one);
        scanFindsAReceiver(sender);
        pickReceiver(sender);
        runSenderService();
        FrameLayout notice = sender.findViewById(R.id.noticeCont);
        // The fail view is recognised as the notice's single child holding a close button.
        waitFor("the fail view", () -> notice.getChildCount() == 1 && notice.getChildAt(0).findViewById(R.id.close) != null);
        // After the failure the send button is shown again.
        assertEquals(View.VISIBLE, sender.findViewById(R.id.floatingSendButton).getVisibility());
    }
}
