/*
 * Tests the results screen opened after an optimization. The int extra "ops" chooses the result: 3
 * is the junk-file result, 2 is hibernate, and 0 and 1 are memory boost. Shown sizes come from
 * static fields the tests set beforehand: OptimizeActivity.selectedTotalKb and
 * OptimizerState.releasedMemoryMb. sharedText() taps the share row and reads the text from the
 * send intent inside the chooser. The tests also check follow-up navigation, the failed native ad,
 * and both ways of going back.
 */
package com.valvorio.mobileoptimizerlite.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvorio.mobileoptimizerlite.CpuCoolDownActivity;
import com.valvorio.mobileoptimizerlite.MainActivityTest;
import com.valvorio.mobileoptimizerlite.OptimizeActivity;
import com.valvorio.mobileoptimizerlite.OptimizerState;
import com.valvorio.mobileoptimizerlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OKBoostedActivityTest {
    private OKBoostedActivity activity;

    /**
     * Each call builds a new activity and replaces the field, so later lookups use the newest
     * screen.
     */
    private void open(int ops) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OKBoostedActivity.class);
        intent.putExtra("ops", ops);
        activity = Robolectric.buildActivity(OKBoostedActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String sharedText() {
        activity.findViewById(R.id.rlayout31).performClick();
        // A chooser intent carries the real send intent in EXTRA_INTENT, and the shared text is in
        // that inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void junkResultShowsReleasedSizeAfterItsDelay() {
        // 300000 KB / 1024 = 292.97 MB, which is shown rounded as "293 MB".
        OptimizeActivity.selectedTotalKb = 300000;
        open(3);
        assertEquals(View.GONE, visibility(R.id.layout3));
        // The junk result stays hidden until 3.3 s of looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertEquals(View.VISIBLE, visibility(R.id.layout3));
        assertEquals(View.VISIBLE, visibility(R.id.rlayout22));
        assertEquals(View.VISIBLE, visibility(R.id.layout7));
        assertEquals("Clean junk files", text(R.id.titletext));
        assertEquals("293 MB", text(R.id.textView41));
        assertEquals("released", text(R.id.textView51));

        // Over 250 MB the share names the size; under it, the generic text.
        assertEquals("I cleared 293 MB of junk files with Mobile Optimizer Lite!", sharedText());
        // 256000 KB is exactly 250 MB, which is not over the limit, so the generic text is shared.
        // The size is read when sharing, not when the activity opens.
        OptimizeActivity.selectedTotalKb = 256000;
        assertEquals(activity.getString(R.string.delete_junk_free_space), sharedText());

        // The rlayout3 row starts the CPU cool-down screen.
        activity.findViewById(R.id.rlayout3).performClick();
        assertEquals(CpuCoolDownActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedNativeAdIsHiddenAndBackFinishes() {
        open(3);
        RelativeLayout adPlace = activity.findViewById(R.id.place_for_nativead_boost_memory);
        assertEquals(View.VISIBLE, adPlace.getVisibility());
        // Running the posted work lets the ad load end. After it, the ad's child view and the
        // loader are hidden, while the placeholder itself stays visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adPlace.getChildAt(0).getVisibility());
        assertEquals(View.GONE, visibility(R.id.progress_loader));

        MainActivityTest.viewWithText(activity, "Back").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.tr_from_left_to_right_2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        // Reopening checks that the system back key also finishes the activity, and that no
        // interstitial was counted along the way.
        open(3);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, OptimizerState.interstitialsShown);
    }

    @Test
    public void hibernateAndMemoryResults() {
        open(2);
        assertEquals("Hibernate", text(R.id.titletext));
        assertEquals("Battery life extended", text(R.id.textView4));
        assertEquals(View.VISIBLE, visibility(R.id.rlayout2));

        // Ops 0 and 1 share the title. Ops 0 shows the "RAM released" text.
        open(0);
        assertEquals("Memory boost", text(R.id.titletext));
        assertEquals("RAM released", text(R.id.textView4));

        // 123.6 MB is shown rounded as "124 MB".
        OptimizerState.releasedMemoryMb = 123.6;
        open(1);
        assertEquals("Memory boost", text(R.id.titletext));
        assertEquals("124 MB", text(R.id.textView41));
        assertEquals(View.VISIBLE, visibility(R.id.rlayout22));
    }
}
