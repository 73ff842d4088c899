/*
 * Robolectric tests of BatteryTipsActivity's seven-row tip list. They cover each row's name, state
 * icon and description for given brightness, time-out, Bluetooth, mobile data, Wi-Fi, location and
 * wallpaper settings. They also cover the row dialog's ignore checkbox and settings button, the
 * battery info row, and the Clean and Back buttons. open builds a new activity and waits for its
 * list to load. waitForList also waits out a reload by requiring an adapter different from the one
 * before.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperShadow.class)
public class BatteryTipsActivityTest {
    private Context context;
    private ActivityController<BatteryTipsActivity> controller;
    private BatteryTipsActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This static flag and the wallpaper shadow outlive each test, so they are reset here to
        // keep one test from affecting the next.
        OptimizerState.refreshTips = false;
        LiveWallpaperShadow.liveWallpaper = false;
        // Brightness 204 of 255 is 80 % and 60000 ms is 1 min. Together they produce no screen
        // tip.
        setScreen(204, 60000);
    }

    private void setScreen(int brightness, int timeoutMillis) {
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeoutMillis);
    }

    private void setMobileDataAndWifi(boolean mobileData, boolean wifi) {
        // Mobile data is read from the global "mobile_data" setting. Wi-Fi comes from the shadowed
        // ConnectivityManager, whose Wi-Fi NetworkInfo is connected or disconnected to match the
        // wifi argument.
        Settings.Global.putInt(context.getContentResolver(), "mobile_data", mobileData ? 1 : 0);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
    }

    private ListView open() throws Exception {
        // setup runs create, start and resume. Reassigning activity here means every helper after
        // this acts on the newest activity.
        controller = Robolectric.buildActivity(BatteryTipsActivity.class).setup();
        activity = controller.get();
        return waitForList(null);
    }

    // Waits for a load that binds an adapter other than previous and finishes.
    private ListView waitForList(final ListAdapter previous) throws Exception {
        final ListView list = activity.findViewById(R.id.battery_tips_list);
        // The load has finished when an adapter other than previous holds all 7 rows and the
        // progress loader is GONE. A null previous accepts the first adapter.
        StartTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter() != previous
                && list.getAdapter().getCount() == 7
                && activity.findViewById(R.id.progress_loader).getVisibility() == View.GONE);
        return list;
    }

    private View row(ListView list, int position) {
        // The row is built through the adapter with no convertView, so no layout pass of the
        // ListView is needed.
        return list.getAdapter().getView(position, null, list);
    }

    private String description(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tips_description)).getText().toString();
    }

    private int stateImage(ListView list, int position) {
        // The resource the background drawable was created from tells battery_tips_ok apart from
        // battery_tips_info.
        return shadowOf(row(list, position).findViewById(R.id.tips_image_info).getBackground()).getCreatedFromResId();
    }

    private Dialog clickRow(ListView list, int position) {
        View row = row(list, position);
        // The latest dialog is returned even if this click opened none.
        // batteryInfoRowOpensBatteryUsage relies on that to show that row 6 opens no dialog.
        list.performItemClick(row, position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsSevenTipsInOrderWithTheirState() throws Exception {
        // Brightness 230 is 90 % of 255 and 120000 ms is 2 min. Both pass the limits, so both
        // suggestions appear in row 0's description.
        setScreen(230, 120000);
        // Every setting is put in a state that raises a tip, so rows 0 to 5 expect the info icon
        // and a suggestion.
        BluetoothAdapter.getDefaultAdapter().enable();
        setMobileDataAndWifi(true, true);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LiveWallpaperShadow.liveWallpaper = true;

        ListView list = open();
        String[] names = {"Screen brightness", "Bluetooth", "Mobile data", "Wi-Fi", "GPS", "Live wallpaper", "Battery info"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(list, i).findViewById(R.id.tips_name)).getText().toString());
            // Only row 6, Battery info, is expected to show the ok icon here.
            assertEquals(i == 6 ? R.drawable.battery_tips_ok : R.drawable.battery_tips_info, stateImage(list, i));
        }
        assertEquals("Suggestion: Lower the brightness, Set the screen time-out to 1 minute or less", description(list, 0));
        assertEquals("Suggestion: Switch Bluetooth off", description(list, 1));
        assertEquals("Suggestion: Turn off Mobile data", description(list, 2));
        assertEquals("Suggestion: Keep Wi-Fi on during sleep", description(list, 3));
        assertEquals("Suggestion: Set location mode to battery saving", description(list, 4));
        assertEquals("Suggestion: Use a static wallpaper", description(list, 5));
        assertEquals("Find out what drains the battery", description(list, 6));
    }

    @Test
    public void brightnessTimeoutAndMobileDataRules() throws Exception {
        // At 80 % and 60 s nothing is flagged.
        setMobileDataAndWifi(true, false);
        ListView list = open();
        // 204 / 255 is exactly 0.8, shown as 80 %, and 60000 ms is shown as 1 min.
        assertEquals("Brightness: 80 % , Screen time-out: 1 min", description(list, 0));
        assertEquals(R.drawable.battery_tips_ok, stateImage(list, 0));
        // Mobile data without Wi-Fi is fine.
        assertEquals("Mobile data: on", description(list, 2));
        assertEquals(R.drawable.battery_tips_ok, stateImage(list, 2));

        // Raising only the brightness to 230 flags brightness alone.
        setScreen(230, 60000);
        list = open();
        assertEquals("Suggestion: Lower the brightness", description(list, 0));
        assertEquals(R.drawable.battery_tips_info, stateImage(list, 0));

        // 61000 ms is just over a minute, so only the time-out is flagged. With Wi-Fi connected,
        // mobile data becomes a tip too.
        setScreen(204, 61000);
        setMobileDataAndWifi(true, true);
        list = open();
        assertEquals("Suggestion: Set the screen time-out to 1 minute or less", description(list, 0));
        assertEquals(R.drawable.battery_tips_info, stateImage(list, 0));
        assertEquals("Suggestion: Turn off Mobile data", description(list, 2));
        assertEquals(R.drawable.battery_tips_info, stateImage(list, 2));
    }

    @Test
    public void ignoringATipReloadsItAsOk() throws Exception {
        setScreen(230, 120000);
        ListView list = open();
        Dialog dialog = clickRow(list, 0);
        assertTrue(dialog.isShowing());
        // The dialog message shows the current value, 230 of 255, as 90 %.
        assertTrue(((TextView) dialog.findViewById(R.id.dMessage)).getText().toString()
                .contains("Brightness: 90 %"));

        ((CheckBox) dialog.findViewById(R.id.ignore)).performClick();
        // Ticking the checkbox saves the preference at once, before the dialog is closed.
        assertTrue(AppUtils.getBooleanPref(activity, "ignore_brightness", false));
        ListAdapter before = list.getAdapter();
        // Closing with button2 reloads the list. With the ignore flag set, row 0 shows ok and the
        // plain values even though they are past the limits.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        list = waitForList(before);
        assertEquals(R.drawable.battery_tips_ok, stateImage(list, 0));
        assertEquals("Brightness: 90 % , Screen time-out: 2 min", description(list, 0));

        dialog = clickRow(list, 0);
        CheckBox ignore = dialog.findViewById(R.id.ignore);
        // The checkbox shows the saved preference. Unticking it must store false, and the true
        // default in the check proves the write happened.
        assertTrue(ignore.isChecked());
        ignore.performClick();
        assertFalse(AppUtils.getBooleanPref(activity, "ignore_brightness", true));
        before = list.getAdapter();
        dialog.findViewById(R.id.button2).performClick();
        list = waitForList(before);
        // Once the ignore flag is cleared, the reload flags the brightness row again.
        assertEquals(R.drawable.battery_tips_info, stateImage(list, 0));
    }

    @Test
    public void settingsButtonOpensTheRowsSettingsAndReloadsOnReturn() throws Exception {
        ListView list = open();
        // Each entry pairs a row with its settings action. Mobile data opens the general settings,
        // and Wi-Fi opens the Wi-Fi IP settings.
        String[] actions = {Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_IP_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Intent.ACTION_SET_WALLPAPER};
        for (int i = 0; i < actions.length; i++) {
            Dialog dialog = clickRow(list, i);
            dialog.findViewById(R.id.button1).performClick();
            assertFalse(dialog.isShowing());
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own intent.
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }

        // Coming back from settings reloads the list with what changed there.
        setScreen(255, 60000);
        ListAdapter before = list.getAdapter();
        // Leaving the activity and returning through restart and resume must reload the list.
        // Brightness 255 now raises the brightness tip.
        controller.pause().stop().restart().start().resume();
        list = waitForList(before);
        assertEquals("Suggestion: Lower the brightness", description(list, 0));
    }

    @Test
    public void batteryInfoRowOpensBatteryUsage() throws Exception {
        ListView list = open();
        Dialog before = ShadowDialog.getLatestDialog();
        // Row 6 opens no dialog, so the latest dialog is unchanged; it starts the battery usage
        // screen directly.
        assertEquals(before, clickRow(list, 6));
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cleanWithNothingSelectedAsksToSelect() throws Exception {
        open();
        // No row has been selected, so Clean shows a toast and leaves the activity open.
        MainActivityTest.viewWithText(activity, "Clean").performClick();
        assertEquals("Please select at least one item", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFinishesWithReverseSlide() throws Exception {
        open();
        MainActivityTest.viewWithText(activity, "Back").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.tr_from_left_to_right_2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // A new activity is opened because the first one is already finishing. The back key must
        // apply the same enter animation as the Back button.
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.tr_from_left_to_right_2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }
}
