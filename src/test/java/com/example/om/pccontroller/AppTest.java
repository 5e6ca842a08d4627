/*
 * Base class for the Robolectric tests. Before each test it creates a fresh folder under /mnt,
 * plus a temporary folder that PcServer serves as the PC's share; after each test it closes
 * whatever PcServer or WebSite the test started and deletes both folders. Tests start those
 * servers on demand and drive the UI through the click helpers. They call waitFor whenever a
 * background thread must post a result to the main looper before the next assertion.
 */
package com.example.om.pccontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.om.pccontroller.services.SenderService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.PcServer;
import stubs.WebSite;

/** What the tests share: a folder under /mnt (the file browsers' root), the two stand-ins, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected File mnt;
    protected File pcFolder;
    protected PcServer pc;
    protected WebSite site;

    @Before
    public void createFolders() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // nanoTime keeps each test's folder name distinct, so leftovers from an aborted run don't
        // collide with it.
        mnt = new File("/mnt/pcc-test-" + System.nanoTime());
        pcFolder = Files.createTempDirectory("pc-share").toFile();
        // Creating a folder under /mnt needs root permissions on the machine running the tests.
        if (!mnt.mkdirs()) fail("can't write /mnt: run the tests as root");
    }

    @After
    public void stopStandIns() throws IOException {
        if (pc != null) pc.close();
        // stopSite is called instead of site.stop so that the field is cleared too.
        if (site != null) stopSite();
        delete(mnt);
        delete(pcFolder);
    }

    protected void startPc() throws IOException {
        pc = new PcServer(pcFolder).start();
    }

    /** the web site stand-in, with this JVM's HTTP pointed at it as a proxy */
    protected void startSite() throws IOException {
        // Serves the files under stubs/site; site.port() is read back for the proxy setting below.
        site = new WebSite(new File("stubs/site"), 0);
        // These system properties route this JVM's plain HTTP through the site as a proxy,
        // whatever host the app asks for.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + site.port());
    }

    /**
     * The proxy properties stay set after the site stops.
     */
    protected void stopSite() {
        site.stop();
        site = null;
    }

    protected static File write(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable, so two files of the same size always
        // get identical bytes.
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** runs the main looper, where background threads post their results, until the condition holds */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds. The condition is checked right after each idle, so a
        // condition that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** whether a dialog with this message has been shown */
    protected static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that have no standard message view are skipped.
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (text != null && text.getText().toString().equals(message)) return true;
        }
        return false;
    }

    protected static String page(View webView) {
        ShadowWebView.LoadData loaded = shadowOf((WebView) webView).getLastLoadData();
        // Returns an empty string when nothing was loaded yet, so waitFor conditions can compare
        // without a null check.
        return loaded == null ? "" : loaded.data;
    }

    static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** starts SenderService from the intent that the app sent, as the system would */
    protected void runSenderService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Passes start id 1, which SenderService later uses to stop itself.
        Robolectric.buildService(SenderService.class, intent).create().startCommand(0, 1);
    }

    protected static int position(Adapter adapter, Object item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching uses equals, so callers must pass items of the adapter's own type, for
            // instance a File or a String path.
            if (adapter.getItem(i).equals(item)) return i;
        }
        throw new AssertionError(item + " is not listed");
    }

    protected static void click(AdapterView<?> list, Object item) {
        int at = position(list.getAdapter(), item);
        // The row view is built fresh from the adapter, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
    }

    protected static void longClick(AdapterView<?> list, Object item) {
        int at = position(list.getAdapter(), item);
        // Calls the long-click listener directly, so a list with no such listener fails here with
        // a NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, at);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which is where the recursion
        // stops.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
