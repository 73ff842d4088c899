/*
 * Robolectric tests of CleanFinishActivity, with ProcessMemoryShadow recording which processes are
 * killed. setUp clears the shadow and the static OptimizerState fields the activity reads and
 * writes. The CPU cooler path, chosen by the coolDownCpu and cpuTemperature extras, must kill the
 * selected processes, clear the selection and store a cpu_cooldown time. It must also show either
 * the temperature drop or "Just optimized". A pending scan must kill the running apps except the
 * phone process and show the memory released.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class CleanFinishActivityTest {
    private CleanFinishActivity activity;

    @Before
    public void setUp() {
        ProcessMemoryShadow.clear();
        OptimizerState.releasedMemoryMb = 0;
        OptimizerState.scanPending = false;
        OptimizerState.selectedProcesses = new HashMap<Integer, String>();
    }

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(CleanFinishActivity.class, intent).setup().get();
        // The bottom buttons become visible once the activity has finished its work, so the checks
        // wait for them.
        StartTest.waitUntil(() -> activity.findViewById(R.id.buttons_bottom).getVisibility() == View.VISIBLE);
    }

    private Intent coolDown(int temperature) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanFinishActivity.class);
        intent.putExtra("coolDownCpu", true);
        intent.putExtra("cpuTemperature", temperature);
        return intent;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean vibrated() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow keeps the length of the last vibration, and the activity is expected
        // to vibrate for 100 ms.
        return shadowOf(vibrator).getMilliseconds() == 100;
    }

    @Test
    public void coolDownKillsTheSelectionAndShowsTheDrop() throws Exception {
        OptimizerState.selectedProcesses.put(1001, "com.example.mail");
        OptimizerState.selectedProcesses.put(1002, "com.example.game");
        // The stored cpu_cooldown time must be no earlier than this moment taken just before the
        // activity opens.
        long before = System.currentTimeMillis();
        // A cpuTemperature of 1000 must produce a drop shown as digits followed by °C, unlike the
        // 0 used in the next test.
        open(coolDown(1000));

        assertEquals(Arrays.asList("com.example.mail", "com.example.game"), ProcessMemoryShadow.killed);
        assertTrue(OptimizerState.selectedProcesses.isEmpty());
        // The selection is killed by package name and then emptied.
        assertTrue(AppUtils.getLongPref(activity, "cpu_cooldown", 0) >= before);
        assertEquals("CPU cooler", text(R.id.titletext));
        assertEquals("Temperature dropped by:", text(R.id.textView1));
        assertTrue(text(R.id.textView2).matches("\\d+ °C"));
        assertTrue(vibrated());

        activity.findViewById(R.id.share_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.done_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDropShowsJustOptimizedAndVibrationOffStaysStill() throws Exception {
        // With vibration turned off in the preferences, the vibrator shadow must record no 100 ms
        // vibration.
        AppUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "enable_vibration", false);
        long before = System.currentTimeMillis();
        open(coolDown(0));
        assertEquals("", text(R.id.textView1));
        assertEquals("Just optimized", text(R.id.textView2));
        assertTrue(AppUtils.getLongPref(activity, "cpu_cooldown", 0) >= before);
        assertFalse(vibrated());
    }

    @Test
    public void requestedScanKillsRunningAppsAndShowsReleasedMemory() throws Exception {
        // The values come in threes: process id, package and memory. The two apps killed give
        // 51200 + 102400 = 153600, which is 150 MB at 1024 per MB. The phone process's 20480 is
        // left out along with the process itself.
        ProcessMemoryShadow.runProcesses(
                1001, "com.example.mail", 51200,
                1002, "com.android.phone", 20480,
                1003, "com.example.game", 102400);
        OptimizerState.scanPending = true;
        open(new Intent(RuntimeEnvironment.getApplication(), CleanFinishActivity.class));

        // The activity consumes the pending scan flag, so it is false afterwards.
        assertFalse(OptimizerState.scanPending);
        assertEquals(Arrays.asList("com.example.mail", "com.example.game"), ProcessMemoryShadow.killed);
        assertEquals("Memory released:", text(R.id.textView1));
        assertEquals("150 MB", text(R.id.textView2));
    }
}
