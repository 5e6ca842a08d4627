/*
 * Checks the drawer's screens. The how-to-use, FAQ and about-us pages are fetched from WebSite,
 * saved to a cache file and shown from that cache once the site is down. Feedback is posted and
 * listed, and refused when its text is empty. Settings change the trackpad sensitivity and the
 * download folder, and the developers page shows built-in text. Each screen is opened through
 * fromDrawer, which replays the intent that the drawer item started.
 */
package com.example.om.pccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.example.om.pccontroller.activities.ChooseTask;
import com.example.om.pccontroller.activities.Helper;
import com.example.om.pccontroller.activities.PCController;
import com.example.om.pccontroller.activities.SecAct;
import com.example.om.pccontroller.storage.Storage;
import com.umesh.om.pccontroller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class PagesTest extends AppTest {
    /** opens the drawer item's screen from the home screen, as a tap on it would */
    Activity fromDrawer(int item) {
        ChooseTask home = Robolectric.setupActivity(ChooseTask.class);
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = nextActivity();
        // Drawer items start either Helper or SecAct; the class is read from the intent, so one
        // helper builds both.
        Class<? extends Activity> screen = intent.getComponent().getClassName().equals(Helper.class.getName()) ? Helper.class : SecAct.class;
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** the page is fetched, cached and shown; with the site down, the cached copy shows */
    void assertFetchedAndCached(int item, int webView, String cache, String sitePage) throws Exception {
        startSite();
        String expected = new String(Files.readAllBytes(new File("stubs/site", sitePage).toPath())).trim();
        Activity screen = fromDrawer(item);
        // Once the live page shows, the cache file must hold the same trimmed text.
        waitFor("the page", () -> page(screen.findViewById(webView)).equals(expected));
        assertEquals(expected, new String(Files.readAllBytes(new File(app.getFilesDir(), cache).toPath())));
        // With the site stopped, the proxy settings still point at its port, so fetches fail and
        // the fresh screen must fall back to the cache file.
        stopSite();
        Activity offline = fromDrawer(item);
        waitFor("the cached page", () -> page(offline.findViewById(webView)).equals(expected));
    }

    @Test
    public void howToUseIsFetchedAndCached() throws Exception {
        assertFetchedAndCached(R.id.nav_use, R.id.howToUseWebView, "how-to-use.dat", "HowToUse");
        // the page comes over plain HTTP: no script in it runs
        assertFalse(((WebView) fromDrawer(R.id.nav_use).findViewById(R.id.howToUseWebView)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void faqIsFetchedAndCached() throws Exception {
        assertFetchedAndCached(R.id.nav_faq, R.id.faqWebView, "faq.dat", "PCCGetFAQ");
    }

    @Test
    public void aboutUsShowsItsOwnPageThenTheFetchedOne() throws Exception {
        // Starting and then stopping the site leaves HTTP pointed at a closed port, so the
        // about-us screen has only its built-in page to show.
        startSite();
        stopSite();
        Activity screen = fromDrawer(R.id.nav_aboutus);
        assertTrue(page(screen.findViewById(R.id.abtusWeb)).contains("Contact us"));
        assertFetchedAndCached(R.id.nav_aboutus, R.id.abtusWeb, "aboutUs.dat", "AboutUs");
    }

    @Test
    public void feedbackIsPostedAndListed() throws Exception {
        startSite();
        // One entry is added to the site's list before the screen opens, and it must appear among
        // others' feedback with the name in bold.
        site.feedback.add(new String[]{"Bo", "works well"});
        Activity screen = fromDrawer(R.id.nav_fdbk);
        waitFor("others' feedback", () -> page(screen.findViewById(R.id.othersFeedback)).contains("<b>Bo</b>: works well"));
        ((EditText) screen.findViewById(R.id.user)).setText("Ann");
        ((EditText) screen.findViewById(R.id.fdbkTxt)).setText("Send & receive work");
        screen.findViewById(R.id.finBtn).performClick();
        waitFor("the thanks", () -> shown("Thank you Ann, for your valuable feedback\n Changes will reflect after restart Feedback page"));
        // The posted entry lands after the one added first, at index 1.
        assertEquals("Send & receive work", site.feedback.get(1)[1]);
        Activity reopened = fromDrawer(R.id.nav_fdbk);
        // The ampersand typed in the text comes back HTML-escaped in the listing.
        waitFor("the new entry", () -> page(reopened.findViewById(R.id.othersFeedback)).contains("<b>Ann</b>: Send &amp; receive work"));

        // with the site down, the wait ends in a notice
        stopSite();
        ((EditText) reopened.findViewById(R.id.user)).setText("Ann");
        ((EditText) reopened.findViewById(R.id.fdbkTxt)).setText("Still works");
        reopened.findViewById(R.id.finBtn).performClick();
        // The progress bar shows while the post is pending, and it must be hidden again once the
        // failure dialog appears.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pBar).getVisibility());
        waitFor("the failure notice", () -> shown("Sorry, Unable to reach server"));
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.pBar).getVisibility());
    }

    @Test
    public void emptyFeedbackIsNotPosted() throws Exception {
        startSite();
        Activity screen = fromDrawer(R.id.nav_fdbk);
        ((EditText) screen.findViewById(R.id.user)).setText("Ann");
        screen.findViewById(R.id.finBtn).performClick();
        assertEquals("Enter valid Information", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pBar).getVisibility());
        assertTrue(site.feedback.isEmpty());
    }

    @Test
    public void settingsSetTheSensitivityAndTheDownloadFolder() throws Exception {
        startPc();
        Activity settings = fromDrawer(R.id.nav_settings);
        ((SeekBar) settings.findViewById(R.id.sense)).setProgress(3);
        settings.findViewById(R.id.save).performClick();
        // Saving closes the settings screen.
        assertTrue(settings.isFinishing());
        PcControlTest.drag(Robolectric.buildActivity(PCController.class, new Intent().putExtra("ip", "127.0.0.1")).setup().get());
        waitFor("the scaled move", () -> pc.commands.contains("180.0,90.0"));

        settings = fromDrawer(R.id.nav_settings);
        settings.findViewById(R.id.browsePath).performClick();
        // The folder dialog lists the root's folders. Picking the test's /mnt folder sets the
        // download path to that folder plus "/pccontroller/".
        click(findList((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()), mnt);
        assertEquals(mnt.getAbsolutePath() + "/pccontroller/", Storage.getDownloadPath(app));
    }

    /**
     * Searches a view tree depth-first for its first ListView, returning null when there is none.
     */
    static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView list = child instanceof ListView ? (ListView) child
                    : child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void developersPageShowsItsOwnText() {
        Activity about = Robolectric.buildActivity(Helper.class, new Intent().putExtra("Task", "About")).setup().get();
        // The content view's first child is a column, and that column's first child group holds
        // the page's web view at index 1.
        ViewGroup column = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) ((ViewGroup) column.getChildAt(0)).getChildAt(1);
        // The text is checked in its HTML-escaped form.
        assertTrue(page(page).contains("Java &amp; Android Trainer"));
    }
}
