/*
 * Checks the home screen, ChooseTask. The launcher intent must open it with the toolbar, drawer
 * and three action buttons, and its home page must come from WebSite and be cached. The device
 * popup must list the ARP table's addresses, and the drawer's download entry must open a browser.
 * The exit button's dialog must either open the feedback screen or finish the activity.
 */
package com.example.om.pccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.om.pccontroller.activities.ChooseTask;
import com.example.om.pccontroller.activities.PCController;
import com.example.om.pccontroller.activities.SecAct;
import com.umesh.om.pccontroller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTest {
    ChooseTask home() {
        // Asserting the launch intent's class proves that ChooseTask is the activity the launcher
        // opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ChooseTask.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseTask.class, launch).setup().get();
    }

    @Test
    public void launcherOpensTheHomeScreenWithTheSitesPage() throws Exception {
        startSite();
        ChooseTask home = home();
        assertTrue(home.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(home.findViewById(R.id.home_drawer) instanceof DrawerLayout);
        for (int action : new int[]{R.id.pccontroller, R.id.mobShare, R.id.pcShare}) {
            assertTrue(home.findViewById(action).isShown());
        }
        // The cache file under the app's files folder must hold exactly the trimmed page.
        File cache = new File(home.getFilesDir(), "homePage.dat");
        String expected = new String(Files.readAllBytes(new File("stubs/site/AppIndex.jsp").toPath())).trim();
        // The page arrives from a background fetch, so the check repeats until the web view's last
        // loaded data matches.
        waitFor("the home page", () -> page(home.findViewById(R.id.homeWebView)).equals(expected));
        // the page comes over plain HTTP: no script in it runs
        assertFalse(((WebView) home.findViewById(R.id.homeWebView)).getSettings().getJavaScriptEnabled());
        assertEquals(expected, new String(Files.readAllBytes(cache.toPath())));
    }

    @Test
    public void devicePopupListsTheArpTableAndPickingOneOpensTheTrackpad() throws Exception {
        // Reads the same ARP table of the host running the tests, so the expected list depends on
        // that machine.
        List<String> lines = Files.readAllLines(new File("/proc/net/arp").toPath()), arp = new ArrayList<>();
        // The first line is the column header; each address is the text up to the first space.
        for (String line : lines.subList(1, lines.size())) {
            arp.add(line.substring(0, line.indexOf(' ')));
        }
        ChooseTask home = home();
        home.findViewById(R.id.pccontroller).performClick();
        LinearLayout devices = home.findViewById(R.id.DevCont);
        // With an empty table, the popup shows a single notice; tapping it scans again, and the
        // notice comes back.
        if (arp.isEmpty()) {
            TextView none = (TextView) devices.getChildAt(0);
            assertTrue(none.getText().toString().startsWith("No device found"));
            none.performClick();
            assertTrue(((TextView) ((LinearLayout) home.findViewById(R.id.DevCont)).getChildAt(0)).getText().toString().startsWith("No device found"));
            return;
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < devices.getChildCount(); i++) {
            shown.add(((TextView) devices.getChildAt(i)).getText().toString());
        }
        assertEquals(arp, shown);
        devices.getChildAt(0).performClick();
        Intent started = nextActivity();
        assertEquals(PCController.class.getName(), started.getComponent().getClassName());
        assertEquals(arp.get(0), started.getStringExtra("ip"));
        // The picked address is stored under "myIP" in the "ip" preferences, which is where a file
        // shared from another app is later sent.
        assertEquals(arp.get(0), app.getSharedPreferences("ip", 0).getString("myIP", null));
        // Picking a device also hides the popup.
        assertEquals(View.GONE, home.findViewById(R.id.popUpContainer).getVisibility());
    }

    @Test
    public void drawerDownloadItemOpensTheLinkInABrowser() {
        ChooseTask home = home();
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_down, 0);
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.downloads.example/apk/PCControllerver2.7z", browser.getDataString());
    }

    @Test
    public void exitAsksForFeedback() {
        ChooseTask home = home();
        home.findViewById(R.id.exit).performClick();
        assertTrue(shown("Dear User,\n\nDid you face any problem in this session?"));
        // The negative button leads to the feedback screen, and the neutral button pressed below
        // finishes the home screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, before the started activity is checked.
        idle();
        Intent feedback = nextActivity();
        assertEquals(SecAct.class.getName(), feedback.getComponent().getClassName());
        assertEquals("feedback", feedback.getStringExtra("sel"));

        // The dialog is opened a second time because the first one closed when its button was
        // pressed.
        home.findViewById(R.id.exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(home.isFinishing());
    }
}
