/*
 * Tests the settings screen. Three rows each flip a boolean preference, defaulting to true, and
 * swap their right-hand drawable. A newly built activity restores those values, and with analytics
 * off it opts Google Analytics out on create. Other rows open disclaimer, about and ad-unlock
 * dialogs, and Back finishes with a slide animation. Drawables are compared by the resource id
 * they were created from.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    private PrefsActivity activity;

    @Before
    public void setUp() {
        // The opt-out is set to false before the activity is built, so the opt-out seen later can
        // only come from the activity's create.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAppOptOut(false);
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
    }

    private int rightImage(int id) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // image.
        Drawable right = ((TextView) activity.findViewById(id)).getCompoundDrawables()[2];
        // Robolectric records the resource id each drawable was loaded from, which lets the test
        // compare against R.drawable ids.
        return shadowOf(right).getCreatedFromResId();
    }

    private boolean pref(String name) {
        // Reading with a default of true means a preference never written counts as on, which
        // matches the screen's starting state.
        return AppUtils.getBooleanPref(activity, name, true);
    }

    @Test
    public void rowsFlipTheirPreferenceAndImageAndKeepThemOnRestart() {
        // Vibration, analytics and ads start on.
        assertEquals(R.drawable.checkbox_2, rightImage(R.id.textView_1));
        assertEquals(R.drawable.toggle_btn_on, rightImage(R.id.textView_6));
        assertEquals(R.drawable.toggle_btn_on, rightImage(R.id.textView_62));

        activity.findViewById(R.id.textView_1).performClick();
        activity.findViewById(R.id.textView_6).performClick();
        activity.findViewById(R.id.textView_62).performClick();
        assertFalse(pref("enable_vibration"));
        assertFalse(pref("analytics"));
        assertFalse(pref("ads"));
        assertEquals(R.drawable.checkbox_1, rightImage(R.id.textView_1));
        assertEquals(R.drawable.toggle_btn_off, rightImage(R.id.textView_6));
        assertEquals(R.drawable.toggle_btn_off, rightImage(R.id.textView_62));
        // Without this, the on/off image checks could pass even if both toggles used the same
        // resource.
        assertNotEquals(R.drawable.toggle_btn_on, R.drawable.toggle_btn_off);
        // Switching ads off also shows a dialog with this fixed text.
        assertEquals("Ads are disabled. Restart the app.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A new screen reads the stored values, and analytics off opts out on create.
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        assertEquals(R.drawable.checkbox_1, rightImage(R.id.textView_1));
        assertEquals(R.drawable.toggle_btn_off, rightImage(R.id.textView_6));
        assertEquals(R.drawable.toggle_btn_off, rightImage(R.id.textView_62));
        // The fresh activity read analytics = false, so it set the app opt-out.
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());

        activity.findViewById(R.id.textView_1).performClick();
        activity.findViewById(R.id.textView_6).performClick();
        activity.findViewById(R.id.textView_62).performClick();
        assertTrue(pref("enable_vibration"));
        assertTrue(pref("analytics"));
        assertTrue(pref("ads"));
        assertEquals(R.drawable.checkbox_2, rightImage(R.id.textView_1));
        assertEquals(R.drawable.toggle_btn_on, rightImage(R.id.textView_62));
    }

    @Test
    public void disclaimerAboutAndAdUnlockDialogs() {
        // textView_61 opens the disclaimer and textView_7 opens a dialog titled with the app name.
        activity.findViewById(R.id.textView_61).performClick();
        assertEquals(activity.getString(R.string.disclaimermessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.findViewById(R.id.textView_7).performClick();
        assertEquals(activity.getString(R.string.app_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A long press on the same row shows the ad-unlock prompt instead. The ads preference is
        // still true until the prompt is accepted.
        activity.findViewById(R.id.textView_7).performLongClick();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ad_unlock), shadowOf(unlock).getMessage().toString());
        assertTrue(pref("ads"));
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's effect is checked only after the main looper has run its pending
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref("ads"));
    }

    @Test
    public void backFinishesWithReverseSlide() {
        MainActivityTest.viewWithText(activity, "Back").performClick();
        assertTrue(activity.isFinishing());
        // The enter animation passed to overridePendingTransition is the left-to-right slide.
        assertEquals(R.anim.tr_from_left_to_right_2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }
}
