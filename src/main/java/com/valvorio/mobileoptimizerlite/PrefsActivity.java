/*
 * Shows the settings screen, where three rows toggle boolean preferences (vibration, analytics and
 * ads) and other rows open dialogs. Each toggle reads the stored value, flips it and swaps the
 * row's right-hand drawable, while onCreate draws the first state from the same preference with
 * the same default of true. As on the home screen, analytics opt-out is applied in onCreate when
 * the preference is off, and start and stop are reported only while it is on. Back navigation and
 * goBack share one exit transition.
 */
package com.valvorio.mobileoptimizerlite;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class PrefsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_activity);

        //Obtain the shared Tracker instance.
        try {
            ((AppOptimizerLite) getApplication()).getTracker(AppOptimizerLite.TrackerName.APP_TRACKER);
            // This block can only switch opt-out on, and only when the analytics preference is off
            // and the library is not yet opted out.
            if(!AppUtils.getBooleanPref(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()){
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        }catch (Exception ex){}

        ((TextView)findViewById(R.id.textView_1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Reading the stored value on each tap keeps icon and preference in step: true
                    // becomes false with checkbox_1, false becomes true with checkbox_2.
                    if(AppUtils.getBooleanPref(PrefsActivity.this, "enable_vibration", true)){
                        ((TextView)findViewById(R.id.textView_1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                        AppUtils.setBooleanPref(PrefsActivity.this, "enable_vibration", false);
                    }else{
                        ((TextView)findViewById(R.id.textView_1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                        AppUtils.setBooleanPref(PrefsActivity.this, "enable_vibration", true);
                    }
                }catch(Exception ex){}
            }
        });

        // The first icon uses the same mapping as the click handler, with true as the default for
        // a missing preference.
        if(AppUtils.getBooleanPref(PrefsActivity.this, "enable_vibration", true)){
            ((TextView)findViewById(R.id.textView_1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
        }else{
            ((TextView)findViewById(R.id.textView_1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
        }

        ((TextView)findViewById(R.id.textView_6)).setText(Html.fromHtml(getString(R.string.experience_program)+"<br><small>" + getString(R.string.experience_program_desc)+ "</small>"));
        // Analytics defaults to on; this sets only the icon.
        if(AppUtils.getBooleanPref(PrefsActivity.this, "analytics", true)){
            ((TextView)findViewById(R.id.textView_6)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
        }else{
            ((TextView)findViewById(R.id.textView_6)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
        }
        ((TextView)findViewById(R.id.textView_6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(AppUtils.getBooleanPref(PrefsActivity.this, "analytics", true)){
                        ((TextView)findViewById(R.id.textView_6)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
                        // Only the preference is written; the library's opt-out changes when an
                        // activity's onCreate next reads it.
                        AppUtils.setBooleanPref(PrefsActivity.this, "analytics", false);
                    }else{
                        ((TextView)findViewById(R.id.textView_6)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
                        AppUtils.setBooleanPref(PrefsActivity.this, "analytics", true);
                    }
                }catch(Exception ex){}
            }
        });

        if(AppUtils.getBooleanPref(PrefsActivity.this, "ads", true)){
            ((TextView)findViewById(R.id.textView_62)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
        }else{
            ((TextView)findViewById(R.id.textView_62)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
        }
        ((TextView)findViewById(R.id.textView_62)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(AppUtils.getBooleanPref(PrefsActivity.this, "ads", true)){
                        ((TextView)findViewById(R.id.textView_62)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
                        AppUtils.setBooleanPref(PrefsActivity.this, "ads", false);
                        // Turning ads off also shows a dialog asking for a restart; turning them
                        // on shows nothing.
                        AppUtils.showMessageDialog(PrefsActivity.this, "Ads are disabled. Restart the app.", false);
                    }else{
                        ((TextView)findViewById(R.id.textView_62)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
                        AppUtils.setBooleanPref(PrefsActivity.this, "ads", true);
                    }
                }catch(Exception ex){}
            }
        });

        ((TextView)findViewById(R.id.textView_7)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the view can still deliver
                // its click on release.
                AppUtils.showAdUnlockDialog(PrefsActivity.this);
                return false;
            }
        });

    }

    /**
     * Shared click handler that switches on the view id; unlisted ids do nothing and dialog
     * failures are ignored.
     */
    public void onClick(final View view) {
        try{
            switch(view.getId()){
                case R.id.textView_61:
                    AppUtils.showMessageDialog(this, getString(R.string.disclaimermessage), false);
                    break;

                case R.id.textView_7:
                    AppUtils.showLongTextDialog(this);
                    break;
            }
        }catch(Exception ex){}
    }

    /**
     * Both exits use the same transition pair; overridePendingTransition has to follow finish or
     * the back handling to apply to that exit.
     */
    public void goBack(View view){
        finish();
        overridePendingTransition (R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition (R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reporting runs only while the analytics preference is on.
        if(AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        if(AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        super.onStop();
    }

}
