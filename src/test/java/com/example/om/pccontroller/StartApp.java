/*
 * Launches the package's launcher activity and lets its queued and background work run for about
 * three seconds. It then prints the visible view tree, one line per view with its id name and text
 * or page, indented two spaces per level.
 */
package com.example.om.pccontroller;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would, under Robolectric (the app's host here), and prints the
 * screen it opens. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the launch intent, so the same screen opens as from the
        // launcher.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // 30 rounds of idle() followed by 100 ms sleeps give the screen about 3 seconds of real
        // time to load before it is printed.
        for (int i = 0; i < 30; i++) {
            AppTest.idle();
            Thread.sleep(100);
        }
        System.out.println("Started " + launch.getComponent().getClassName() + ":");
        print(home.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id have an id of at most 0 and no resource name to look up, so they
        // print no #name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and edit fields are TextViews too, so their text prints as well.
        String content = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " page: " + AppTest.page(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + content);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
