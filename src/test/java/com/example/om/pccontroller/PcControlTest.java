/*
 * Drives the trackpad, PCController, against PcServer on 127.0.0.1. Touch gestures, the mouse and
 * scroll buttons and key presses must reach the PC as text commands, and an unreachable PC must
 * show the no-connection label. A long press on the screen button opens GuiMode, which must show
 * the PC's screen and forward taps and keys. Touch events are built by hand with
 * MotionEvent.obtain, and later advances the main looper's clock so that timing-based gestures
 * complete.
 */
package com.example.om.pccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.example.om.pccontroller.activities.ChooseTask;
import com.example.om.pccontroller.activities.GuiMode;
import com.example.om.pccontroller.activities.PCController;
import com.umesh.om.pccontroller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.PcServer;

public class PcControlTest extends AppTest {
    static PCController trackpad(String ip) {
        Robolectric.setupActivity(ChooseTask.class);
        return Robolectric.buildActivity(PCController.class, new Intent().putExtra("ip", ip)).setup().get();
    }

    static void touch(Activity activity, int action, long downTime, long eventTime, float x, float y) {
        // The final 0 is the meta state, meaning no modifier keys are held.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
    }

    static void later(long millis) {
        // Advances the main looper's clock by that many milliseconds and runs everything that
        // falls due, so delayed gesture handling fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** a one-finger drag by (60, 30) from (100, 200) */
    static void drag(Activity activity) {
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, down, 100, 200);
        touch(activity, MotionEvent.ACTION_MOVE, down, down + 20, 160, 230);
        touch(activity, MotionEvent.ACTION_UP, down, down + 40, 160, 230);
        // Half a second lets the gesture's delayed work finish before the next gesture starts.
        later(500);
    }

    @Test
    public void trackpadGesturesButtonsAndKeysReachThePc() throws Exception {
        startPc();
        PCController pad = trackpad("127.0.0.1");
        drag(pad);
        long down = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, down, down, 100, 200);
        // A 50 ms touch without movement makes a tap.
        touch(pad, MotionEvent.ACTION_UP, down, down + 50, 100, 200);
        later(500);
        down = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, down, down, 100, 200);
        // Holding for a second before lifting makes a long press.
        later(1000);
        touch(pad, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), 100, 200);
        for (int button : new int[]{R.id.Left, R.id.Right, R.id.up, R.id.down}) {
            pad.findViewById(button).performClick();
        }
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        shiftB(pad);
        // Only that each command arrived is checked, not their order.
        waitFor("the commands", () -> pc.commands.containsAll(Arrays.asList(
                "60.0,30.0", "mpress1024", "mdown1024", "mpress4096", "scrol-1", "scrol1", "kPress65", "kPress66")));
        assertCapsLockLeftOff();
        // The label stays hidden while the PC answers.
        assertEquals(View.GONE, pad.findViewById(R.id.noCon).getVisibility());
    }

    /** a capital B typed with Shift */
    static void shiftB(Activity activity) {
        // Down time and event time are both 0, and both the general and the left Shift flags are
        // set, as a left Shift key sets them.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0,
                KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
    }

    /** Caps Lock (20) is pressed once before the capital and once after it */
    void assertCapsLockLeftOff() {
        // The commands are copied first and counted on that copy; exactly two Caps Lock presses
        // leave Caps Lock as it was.
        waitFor("Caps Lock twice", () -> Collections.frequency(new ArrayList<>(pc.commands), "kPress20") == 2);
    }

    @Test
    public void unreachablePcShowsTheNoConnectionLabel() {
        // No PcServer is started, so nothing listens at the address and the click's send fails.
        PCController pad = trackpad("127.0.0.1");
        pad.findViewById(R.id.Right).performClick();
        waitFor("the no-connection label", () -> pad.findViewById(R.id.noCon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void longPressOnTheScreenButtonShowsThePcScreenAndTapsClickThere() throws Exception {
        startPc();
        PCController pad = trackpad("127.0.0.1");
        pad.findViewById(R.id.getFiles).performLongClick();
        Intent intent = nextActivity();
        assertEquals(GuiMode.class.getName(), intent.getComponent().getClassName());
        ActivityController<GuiMode> gui = Robolectric.buildActivity(GuiMode.class, intent).setup();
        try {
            ImageView screen = gui.get().findViewById(R.id.data);
            waitFor("the PC's screen", () -> screen.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) screen.getDrawable()).getBitmap().getWidth() == PcServer.WIDTH);
            // The screen image is requested with the "sendback" command.
            assertTrue(pc.commands.contains("sendback"));
            long down = SystemClock.uptimeMillis();
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 30, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 40, 30, 0));
            // A tap at (40, 30) on the image must be sent as "40.0:30.0".
            waitFor("the tap", () -> pc.commands.contains("40.0:30.0"));
            shiftB(gui.get());
            waitFor("the capital", () -> pc.commands.contains("kPress66"));
            assertCapsLockLeftOff();
        } finally {
            // Tearing GuiMode down in finally runs its teardown even when an assertion fails.
            gui.pause().stop().destroy();
        }
    }
}
