/*
 * Exercises the home screen. setUp clears the clean flags shared through OptimizerState, fixes the
 * reported memory and builds a resumed MainActivity. Tests then click views found by id or by
 * exact text, send touch, key and back events, and check the side menu, started intents, toasts
 * and the memory readout. The menu counts as open only while its close area is in the view tree,
 * and memory changes reach the screen only through the shadowed ActivityManager that setMemory
 * configures.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        OptimizerState.cleanDonePending = false;
        OptimizerState.cleanResultReady = false;
        OptimizerState.cleanedState = false;
        OptimizerState.cleanDoneShown = false;
        // Memory must be set before the activity is built so that its first readout uses these
        // values.
        setMemory(3000, 1200);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void setMemory(long totalMb, long availableMb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Megabytes become the byte counts that MemoryInfo holds; for example, 3000 MB is
        // 3145728000 bytes.
        memory.totalMem = totalMb * 1024 * 1024;
        memory.availMem = availableMb * 1024 * 1024;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    public static View viewWithText(android.app.Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        // findViewsWithText matches contained text without regard to case, so the loop keeps only
        // a view whose text equals the argument; it returns null when none does.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private boolean menuOpen() {
        // The menu counts as open exactly while this view is attached under the activity's window.
        return activity.findViewById(R.id.right_padding_menu) != null;
    }

    private void openMenu() {
        viewWithText(activity, "Menu").performClick();
        assertTrue(menuOpen());
    }

    private void swipe(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up event comes 100 ms later at another x, so the
        // gesture is a horizontal move of toX - fromX pixels while y changes by only 10.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 310, 0));
    }

    @Test
    public void sideMenuOpensBelowTitleBarAndCloses() {
        assertFalse(menuOpen());
        openMenu();
        View menu = (View) activity.findViewById(R.id.right_padding_menu).getParent();
        int titleHeight = activity.findViewById(R.id.maintitlebar).getMeasuredHeight();
        assertTrue(titleHeight > 0);
        // The menu panel sits below the title bar: its top margin equals the bar's measured
        // height.
        assertEquals(titleHeight, ((RelativeLayout.LayoutParams) menu.getLayoutParams()).topMargin);

        activity.findViewById(R.id.right_padding_menu).performClick();
        assertFalse(menuOpen());

        // The menu key toggles it too.
        View decor = activity.getWindow().getDecorView();
        // A down and an up together make one press of the menu key, which opens the closed menu.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(menuOpen());

        // A left-to-right move leaves it open; a right-to-left swipe closes it.
        swipe(100, 400);
        assertTrue(menuOpen());
        swipe(400, 100);
        assertFalse(menuOpen());

        openMenu();
        // With the menu open, back only closes it and does not finish the screen.
        activity.onBackPressed();
        assertFalse(menuOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sideMenuItemsOpenTheirTargetsAndCloseTheMenu() {
        openMenu();
        activity.findViewById(R.id.menu_settings).performClick();
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menuOpen());

        openMenu();
        activity.findViewById(R.id.menu_about).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The about dialog is checked only by part of its message.
        assertTrue(shadowOf(about).getMessage().toString().contains("Cleans junk files"));
        assertFalse(menuOpen());

        openMenu();
        activity.findViewById(R.id.menu_five_star).performClick();
        // The rating item opens the store details page for the app's own package.
        assertEquals("market://details?id=com.valvorio.mobileoptimizerlite",
                shadowOf(activity).getNextStartedActivity().getDataString());

        openMenu();
        activity.findViewById(R.id.menu_feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        openMenu();
        activity.findViewById(R.id.menu_policy).performClick();
        // Only the end of the policy address is checked.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("privacy-policy-v7.html"));

        openMenu();
        activity.findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so its text is read from the inner intent in
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.valvorio.mobileoptimizerlite"));
        assertFalse(menuOpen());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        activity.onBackPressed();
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After two seconds the first tap no longer counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms is past the two-second window, so this press starts a new window instead of
        // exiting, and the next press within it finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchMessageIsShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("show_message", "Welcome back");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The "show_message" extra of the launch intent appears as the message of an alert dialog.
        assertEquals("Welcome back", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        activity.findViewById(R.id.optimize_btn).performClick();
        assertEquals(OptimizeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Buttons without an id used here are found by their exact label.
        viewWithText(activity, "Battery tips").performClick();
        assertEquals(BatteryTipsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        viewWithText(activity, "CPU cooler").performClick();
        assertEquals(CpuCoolDownActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        viewWithText(activity, "Settings").performClick();
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedCleanShowsDoneRippleUntilNextResume() {
        View content = activity.findViewById(R.id.content);
        View done = activity.findViewById(R.id.content2);
        assertEquals(View.VISIBLE, content.getVisibility());

        // Only one of the two flags: nothing changes.
        OptimizerState.cleanDonePending = true;
        controller.pause().resume();
        // cleanDonePending alone leaves the done view hidden; it and cleanResultReady must both be
        // set.
        assertEquals(View.INVISIBLE, done.getVisibility());

        OptimizerState.cleanResultReady = true;
        controller.pause().resume();
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.INVISIBLE, content.getVisibility());
        // Showing the done view clears cleanDonePending, so a later resume goes back to the normal
        // content.
        assertFalse(OptimizerState.cleanDonePending);

        activity.findViewById(R.id.doneCleaning).performClick();
        // The done button marks the result as shown and opens the cooler screen.
        assertTrue(OptimizerState.cleanDoneShown);
        assertEquals(CpuCoolDownActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().resume();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.INVISIBLE, done.getVisibility());
    }

    @Test
    public void memoryRefreshEveryFiveSecondsStopsOnPause() throws Exception {
        TextView memoryText = activity.findViewById(R.id.memory_usage_text);
        StartTest.waitFor(memoryText);
        StartTest.waitFor((TextView) activity.findViewById(R.id.storage_usage_text));
        // Used memory is total minus available: 3000 - 1200 = 1800 MB, and 1800 / 1024 gives 1.76
        // GB; 3000 / 1024 gives 2.93 GB.
        assertEquals("1.76 GB/2.93 GB", memoryText.getText().toString());

        setMemory(3000, 600);
        // Five seconds of main looper time bring a refresh that picks up the new values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2.34 GB/2.93 GB", memoryText.getText().toString());
        // 2400 of 3000 MB used gives 80 percent.
        assertEquals(80, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());

        // After pause the refresh stops, so ten more seconds with 1500 MB free leave the old text.
        controller.pause();
        setMemory(3000, 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("2.34 GB/2.93 GB", memoryText.getText().toString());
    }
}
