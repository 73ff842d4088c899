/*
 * Drives the CPU cool-down screen under Robolectric against a fake process table. setUp resets the
 * shared OptimizerState flags and seeds four processes, and open() builds the activity and waits
 * until its clean button shows. Each test then reads rows, the button label and the temperature
 * text, or clicks through dialogs and checks the started intents, toasts and killed processes. The
 * selection lives in the static OptimizerState.selectedProcesses map, so assertions read it
 * directly. open() must run before any row helper, because it sets controller, activity and list.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class CpuCoolDownActivityTest {
    private ActivityController<CpuCoolDownActivity> controller;
    private CpuCoolDownActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Static state outlives a test in the same JVM, so the fake process table and the flags
        // are reset before each test seeds its own processes.
        ProcessMemoryShadow.clear();
        OptimizerState.cleanDoneShown = false;
        OptimizerState.refreshNeeded = false;
        // Arguments come in triples of pid, process name and memory in KB; 51200 KB and 102400 KB
        // are the 50 MB and 100 MB shown for mail and game.
        ProcessMemoryShadow.runProcesses(
                1001, "com.example.mail", 51200,
                1002, "com.example.game", 102400,
                1003, "com.android.systemui", 20480,
                1004, "com.valvorio.mobileoptimizerlite:remote", 10240);
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(CpuCoolDownActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.app_check_list);
        // Rows are read only once the clean button is visible; populateItems then lays out the
        // list's children so that getChildAt can find them.
        StartTest.waitUntil(() -> activity.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE);
        shadowOf(list).populateItems();
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    private String buttonText() {
        return ((Button) activity.findViewById(R.id.clean_btn)).getText().toString();
    }

    private Dialog clickRow(int position) {
        // The clicked view, its position and an id equal to the position go to the list's item
        // click listener; the dialog it opens is the latest one Robolectric recorded.
        list.performItemClick(row(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Robolectric runs on the host JVM, so these files are read from the machine running the
     * tests, and the temperature assertions branch on whether that machine has a thermal zone.
     */
    static boolean hasThermalZone() {
        return new File("/sys/class/thermal/thermal_zone0/temp").canRead()
                || new File("/sys/devices/virtual/thermal/thermal_zone0/temp").canRead();
    }

    @Test
    public void scanListsSelectableProcessesAndTogglesChangeTheTotal() throws Exception {
        open();
        // Four processes are seeded but only mail and game are listed; systemui and the app's own
        // ":remote" process are left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("mail", ((TextView) row(0).findViewById(R.id.app_name)).getText().toString());
        assertEquals("50.0 MB", ((TextView) row(0).findViewById(R.id.app_memory)).getText().toString());
        assertEquals("game", ((TextView) row(1).findViewById(R.id.app_name)).getText().toString());
        assertEquals("100.0 MB", ((TextView) row(1).findViewById(R.id.app_memory)).getText().toString());
        assertTrue(((CheckBox) row(0).findViewById(R.id.checkfile)).isChecked());
        assertEquals(2, OptimizerState.selectedProcesses.size());
        // With every listed process selected the label is "Cool down"; once the selection changes
        // it shows "Free memory" with the selected total: 100 MB without mail, then 150 MB (50 +
        // 100) after ticking it again.
        assertEquals("Cool down", buttonText());

        row(0).findViewById(R.id.checkfile).performClick();
        assertFalse(OptimizerState.selectedProcesses.containsKey(1001));
        assertEquals("Free memory   (100 MB)", buttonText());
        row(0).findViewById(R.id.checkfile).performClick();
        assertEquals("com.example.mail", OptimizerState.selectedProcesses.get(1001));
        assertEquals("Free memory   (150 MB)", buttonText());

        String temperature = ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
        if (hasThermalZone()) {
            assertTrue(temperature.matches("\\d+ °C"));
        } else {
            assertEquals("CPU cooler", temperature);
        }
    }

    @Test
    public void scanSelectsOnTheMainThreadWhereTogglesDo() throws Exception {
        // From the scan's first memory query on, every write to the selection is checked.
        final java.util.ArrayList<String> offMainThread = new java.util.ArrayList<String>();
        // The map is swapped in at the first memory query, so only writes made during the scan and
        // later are checked; any put from a thread other than the main looper records the process
        // name.
        ProcessMemoryShadow.onNextQuery = () -> OptimizerState.selectedProcesses = new java.util.HashMap<Integer, String>() {
            @Override
            public String put(Integer pid, String name) {
                if (Looper.myLooper() != Looper.getMainLooper()) offMainThread.add(name);
                return super.put(pid, name);
            }
        };
        open();
        assertEquals(2, OptimizerState.selectedProcesses.size());
        // 51200 + 102400 KB is 153600 KB, which is 150 MB.
        assertEquals(150, Math.round(CpuCoolDownActivity.totalMemoryMb));
        assertEquals(Arrays.asList(), offMainThread);
    }

    @Test
    public void storedExclusionListReplacesTheBuiltInOne() throws Exception {
        // Only "com.example.game" is stored, so game drops out and systemui, left out by default,
        // now appears; the app's own process stays hidden either way.
        AppUtils.saveList(new java.util.ArrayList<String>(Arrays.asList("com.example.game")), 
                org.robolectric.RuntimeEnvironment.getApplication(), "exception_list");
        open();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("mail", ((TextView) row(0).findViewById(R.id.app_name)).getText().toString());
        assertEquals("systemui", ((TextView) row(1).findViewById(R.id.app_name)).getText().toString());
    }

    @Test
    public void rowDialogFreesTheProcessOrOpensAppInfo() throws Exception {
        open();
        Dialog dialog = clickRow(1);
        assertEquals("game", ((TextView) dialog.findViewById(R.id.app_name)).getText().toString());
        dialog.findViewById(R.id.free).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(((CheckBox) row(1).findViewById(R.id.checkfile)).isChecked());
        assertFalse(OptimizerState.selectedProcesses.containsKey(1002));
        // Freeing from the dialog unticks the row at once, while the kill and the removal of the
        // row are checked only after the main looper's clock has moved on two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("com.example.game"), ProcessMemoryShadow.killed);
        assertEquals(1, list.getAdapter().getCount());

        dialog = clickRow(0);
        dialog.findViewById(R.id.app_info).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.mail", details.getDataString());
        // Opening app info and then stopping the screen starts the overlay service, with "0"
        // stored as the overlay message list.
        controller.pause().stop();
        assertEquals(OverlayWindowService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("0"), AppUtils.loadList(activity, "overlay_mess"));
    }

    @Test
    public void coolDownOpensFinishScreenOrAsksForASelection() throws Exception {
        open();
        activity.findViewById(R.id.clean_btn).performClick();
        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanFinishActivity.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra("coolDownCpu", false));
        String shown = ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
        // Without a thermal zone the extra is expected to be 0; otherwise it is the number parsed
        // from the shown "N °C" text.
        int temperature = hasThermalZone() ? Integer.parseInt(shown.replace(" °C", "")) : 0;
        assertEquals(temperature, finish.getIntExtra("cpuTemperature", -1));
        assertTrue(activity.isFinishing());

        // A second activity is built in the same test and replaces controller, activity and list;
        // unticking both rows leaves no selection, so the click only shows the toast.
        open();
        row(0).findViewById(R.id.checkfile).performClick();
        row(1).findViewById(R.id.checkfile).performClick();
        activity.findViewById(R.id.clean_btn).performClick();
        assertEquals("Please select at least one item", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void justCooledDownShowsDoneButton() throws Exception {
        // A cool-down time stored ten seconds earlier makes the screen show its just-optimized
        // state with no rows, and its button then only finishes the activity.
        AppUtils.setLongPref(org.robolectric.RuntimeEnvironment.getApplication(), "cpu_cooldown",
                System.currentTimeMillis() - 10000);
        open();
        assertEquals("Just optimized", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Done", buttonText());
        assertEquals(0, list.getChildCount());
        activity.findViewById(R.id.clean_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
