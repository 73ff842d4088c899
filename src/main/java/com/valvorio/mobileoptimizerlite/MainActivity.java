/*
 * Runs the home screen: onCreate applies analytics opt-out and shows any start-up message, every
 * touch goes to a TouchTracker whose callbacks can close the slide-in side menu, and menu and
 * button taps open other screens, dialogs or external intents. The side menu is held in sideMenu
 * only while attached; OnClickShowPrefs toggles it, and hideSideMenu, onBackPressed and
 * onMenuAction close it. A UsageMonitor is built on the first resume and is started or stopped
 * with each onResume and onPause. Back presses close the menu or share demo first, and otherwise
 * need a second press within two seconds to leave.
 */
package com.valvorio.mobileoptimizerlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.mobileoptimizerlite.addons.TouchTracker;

public class MainActivity extends Activity implements TouchTracker.MenuCallback {

    /**
     * Receives every touch from dispatchTouchEvent and reports back through the MenuCallback
     * methods below.
     */
    private TouchTracker touchTracker;
    /**
     * Created lazily in onResume and kept for the activity's life, so its progress counters
     * persist between resumes.
     */
    private UsageMonitor usageMonitor;
    /**
     * Non-null only while the side menu is inflated; hideSideMenu sets it back to null, so each
     * opening inflates a fresh layout.
     */
    private LinearLayout sideMenu;
    /**
     * True for two seconds after a first back press; see onBackPressed.
     */
    private boolean backPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Obtain the shared Tracker instance.
        try {
            ((AppOptimizerLite) getApplication()).getTracker(AppOptimizerLite.TrackerName.APP_TRACKER);
            // This block can only switch opt-out on, and only when the analytics preference
            // (default true) is off and the library is not already opted out; failures are
            // ignored.
            if(!AppUtils.getBooleanPref(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()){
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        }catch (Exception ex){}

        // A launch intent carrying a show_message extra has its bundle passed on for display;
        // missing extras are skipped and any failure is ignored.
        try{
            Bundle bundle = getIntent().getExtras();
            if(bundle != null){
                if(bundle.getString("show_message") != null){
                    AppUtils.showMessageFromBundle(MainActivity.this, bundle);
                }
            }
        }catch(Exception ex){}

        // The activity is both the context and the callback receiver.
        touchTracker = new TouchTracker(this, this);
        AppUtils.initMainScreen(MainActivity.this);
    }

    /**
     * Runs the side-menu item action by view id, then toggles the menu; a null view, as passed
     * from onCreateOptionsMenu, skips straight to the toggle. If the menu is open when an item
     * runs, the toggle below closes it after the action starts.
     */
    public void OnClickShowPrefs(View view){
        if(view != null){
            switch (view.getId()){
                case R.id.menu_settings:
                    Intent preferencesIntent = new Intent(this, PrefsActivity.class);
                    startActivity(preferencesIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    break;
                case R.id.menu_about:
                    AppUtils.showLongTextDialog(MainActivity.this);
                    break;
                case R.id.menu_five_star:
                    try{
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valvorio.mobileoptimizerlite"));
                        // NO_HISTORY keeps the store screen out of the back stack and
                        // CLEAR_WHEN_TASK_RESET drops it when the task is reset; if no app can
                        // open the URI, the exception is swallowed.
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(marketIntent);
                    }catch (Exception ex){}
                    break;
                case R.id.menu_feedback:
                    AppUtils.sendFeedbackEmail(MainActivity.this);
                    break;
                case R.id.menu_policy:
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://policy.example/policy/privacy-policy-v7.html"));
                        startActivity(browserIntent);
                    }catch (Exception ex){}
                    break;
                case R.id.menu_share:
                    AppUtils.shareApp(MainActivity.this, "https://play.google.com/store/apps/details?id=com.valvorio.mobileoptimizerlite", getString(R.string.app_name));
                    break;
            }
        }

        try{
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.maintitlebar);
            // Attached means open, so this call closes it and stops.
            if(sideMenu != null && sideMenu.getParent() != null){
                hideSideMenu();
                return;
            }
            sideMenu = (LinearLayout) View.inflate(this, R.layout.side_menu_1, null);
            RelativeLayout mainScreen = (RelativeLayout) findViewById(R.id.mainscreen);
            RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The top margin equals the title bar's measured height, so the full-size menu starts
            // just under the bar; an unmeasured bar gives a margin of 0.
            menuLayoutParams.setMargins(0, layout.getMeasuredHeight(), 0, 0);
            mainScreen.addView(sideMenu, menuLayoutParams);
            Animation slideToRight = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_300);
            sideMenu.startAnimation(slideToRight);
            // Looked up through the activity after addView; taps on this padding area close the
            // menu.
            LinearLayout rightSpace = (LinearLayout) findViewById(R.id.right_padding_menu);
            rightSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSideMenu();
                }
            });

        }catch(Exception e){

        }
    }

    public void OnClickSettings(View view){
        Intent preferencesIntent = new Intent(this, PrefsActivity.class);
        startActivity(preferencesIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void OnClickGift(View view){
    }

    public void OnClickBatteryTips(View view){
        Intent preferencesIntent = new Intent(this, BatteryTipsActivity.class);
        startActivity(preferencesIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void OnClickCPUCooler(View view){
        Intent preferencesIntent = new Intent(this, CpuCoolDownActivity.class);
        startActivity(preferencesIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Plays the slide-out animation and removes the menu view straight away, then clears the field
     * so the next toggle inflates a new menu; a failure still clears it.
     */
    private void hideSideMenu() {
        try{
            if(sideMenu != null && sideMenu.getParent() != null){
                Animation slideToLeft = AnimationUtils.loadAnimation(this, R.anim.tr_from_right_to_left_300);
                sideMenu.startAnimation(slideToLeft);
                ((ViewManager)sideMenu.getParent()).removeView(sideMenu);
                sideMenu = null;
            }
        }catch(Exception e){
            sideMenu = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the tracker first, then normal dispatch, whose result alone is
        // returned.
        touchTracker.processTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    // Callbacks from the TouchTracker
    @Override
    public void onMenuDismissed() {}

    @Override
    public void onMenuAction(int action) {
        switch (action) {
            // Action 3 closes the side menu
            case 3:{
                hideSideMenu();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try{
            // Back closes, in this order, an open side menu, then a shown share container, and
            // only then counts toward exit.
            if(sideMenu != null && sideMenu.getParent() != null){
                hideSideMenu();
            }else if(AppUtils.shareContainer != null && AppUtils.shareContainer.isShown){
                AppUtils.reshowShareDemo();
            }else if(backPressedOnce){
                super.onBackPressed();
            }else{
                // A second tap within two seconds exits
                backPressedOnce = true;
                Toast.makeText(MainActivity.this, getString(R.string.tap_again_to_exit), Toast.LENGTH_SHORT).show();
                // Clears the flag after 2000 ms on the main looper, so presses 1.5 s apart exit
                // while presses 3 s apart just show the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }catch (Exception ex){
            // If any step throws, the default back handling runs instead.
            super.onBackPressed();
        }
    }

    // The menu key toggles the side menu instead of an options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing null skips every item action and only toggles the side menu; returning false
        // shows no options menu.
        OnClickShowPrefs(null);
        return false;
    }

    // Nothing to do here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Only the first resume builds the monitor; later resumes reuse it.
            if(usageMonitor == null){
                usageMonitor = new UsageMonitor(MainActivity.this);
            }
            // startUpdates sets up views and timers on its first call only; updateRippleState runs
            // on each resume to show or reset the cleaning result.
            usageMonitor.startUpdates();
            usageMonitor.updateRippleState();
        }catch(Exception ex){}
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Removes the periodic memory refresh; a null monitor or other failure is ignored.
            usageMonitor.stopUpdates();
        }catch(Exception ex){}
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported only while the analytics preference, default true, is on.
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
