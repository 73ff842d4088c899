/*
 * Checks, under Robolectric, that the overlay service shows the message picked by an index stored
 * under "overlay_mess", and that tapping OK or the background hides the overlay and stops the
 * service. show() stores the index, creates a new service and returns the newest window view.
 * message() reads the dMessage text from that view. Every show() call replaces the controller,
 * service and windows fields, so assertions after it apply to the latest service only.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayWindowServiceTest {
    private ServiceController<OverlayWindowService> controller;
    private OverlayWindowService service;
    private ShadowWindowManagerImpl windows;

    private View show(String index) {
        Context context = RuntimeEnvironment.getApplication();
        if (index != null) {
            // A null index skips the save. Robolectric gives each test a fresh application, so in
            // that case nothing is stored at all.
            AppUtils.saveList(new ArrayList<String>(Arrays.asList(index)), context, "overlay_mess");
        }
        controller = Robolectric.buildService(OverlayWindowService.class).create();
        service = controller.get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        windows = Shadow.extract(windowManager);
        List<View> views = windows.getViews();
        // Services created earlier in the same test may still hold windows. The last view in the
        // list is the one this new service just added.
        return views.get(views.size() - 1);
    }

    private String message(String index) {
        return ((TextView) show(index).findViewById(R.id.dMessage)).getText().toString();
    }

    @Test
    public void showsTheStoredMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // Indexes "0" to "4" each map to one string resource, in this order.
        assertEquals(context.getString(R.string.tap_on_force_stop), message("0"));
        // From Android 6.0 on, the second clear-cache text.
        assertEquals(context.getString(R.string.tap_on_clear_cache_2), message("1"));
        assertEquals(context.getString(R.string.ask_for_accessibility_cache), message("2"));
        assertEquals(context.getString(R.string.ask_for_accessibility_hibernate), message("3"));
        assertEquals(context.getString(R.string.ask_to_clean_internal_cache), message("4"));
    }

    @Test
    public void missingOrBadIndexShowsTheFirstMessage() {
        String first = RuntimeEnvironment.getApplication().getString(R.string.tap_on_force_stop);
        assertEquals(first, message(null));
        // A non-numeric index ("x") and one past the five known messages ("7") both fall back to
        // index 0's text.
        assertEquals(first, message("x"));
        assertEquals(first, message("7"));
    }

    @Test
    public void okOrBackgroundTapClosesTheOverlay() {
        View overlay = show("0");
        overlay.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // isStoppedBySelf is true only when the service called stopSelf, so closing the overlay
        // also ends the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The stopped service leaves no window behind.
        controller.destroy();
        assertFalse(windows.getViews().contains(overlay));

        // The second round uses another index and taps the background layout instead of the OK
        // button.
        overlay = show("2");
        overlay.findViewById(R.id.overlay_layout_1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
