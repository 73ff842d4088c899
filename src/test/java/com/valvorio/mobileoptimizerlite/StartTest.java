/*
 * Starts the app the way its launcher does and checks the main screen. It fakes 3000 MiB of RAM
 * with 1200 free, and a data partition with a quarter of its blocks free. launch() resolves the
 * manifest's launcher activity by class name and brings it to resumed. waitFor() and waitUntil()
 * alternate short real sleeps with main-looper runs, so background work can post its results to
 * the UI. Other tests call launch() and waitUntil() as well.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Starts the app as its launcher does, with the memory and storage that the shadows report.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the manifest's launcher activity and runs the posted bar fills to their end. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns the intent for the manifest's launcher activity. Its
        // component class is loaded by name, so the test does not hard-code MainActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, passing along the
        // launcher intent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
        return controller.get();
    }

    static void waitFor(TextView text) throws InterruptedException {
        // First, one second of looper time runs any delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Then it polls up to 100 times at 20 ms each (about 2 s) until the text is non-empty,
        // running the looper each time so results posted from other threads are applied.
        for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final 100 ms pause and looper run let the remaining posts, such as the bar fills,
        // complete.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work goes on, until done holds (30 s at most). */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // 1500 tries of 20 ms each is the 30 s limit.
        for (int i = 0; i < 1500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails after the last try, the test fails here.
        assertTrue(done.call());
    }

    @Test
    public void launcherShowsMemoryAndStorageUse() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Used RAM is 3000 − 1200 = 1800 MiB, which is 1.76 GiB of 2.93 GiB and 60% of the total.
        memory.totalMem = 3000L * 1024 * 1024;
        memory.availMem = 1200L * 1024 * 1024;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 4096-byte blocks: 4,096,000,000 bytes in all, a quarter of them free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 250000, 250000);

        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getApplication() instanceof AppOptimizerLite);

        TextView memoryText = activity.findViewById(R.id.memory_usage_text);
        TextView storageText = activity.findViewById(R.id.storage_usage_text);
        waitFor(memoryText);
        waitFor(storageText);
        // Storage used is 750,000 × 4096 = 3,072,000,000 bytes, which is 2.86 GiB of 3.81 GiB and
        // 75% of the total.
        assertEquals("1.76 GB/2.93 GB", memoryText.getText().toString());
        assertEquals("2.86 GB/3.81 GB", storageText.getText().toString());
        assertEquals(60, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.progressBar2)).getProgress());
    }
}
