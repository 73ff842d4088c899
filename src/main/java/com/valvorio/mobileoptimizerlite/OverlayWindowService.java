/*
 * Builds a full-screen overlay view from a layout, picks its message by a saved index and adds it
 * through WindowManager when the service is created. Taps on the OK button or the background hide
 * the view and stop the service, after which onDestroy removes the window. Any failure while
 * building or adding it is reported at most once per process and stops the service.
 */
package com.valvorio.mobileoptimizerlite;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Started service that shows one full-screen instruction overlay. It stops itself when the OK
 * button or the background layout is tapped, and removes the overlay when destroyed.
 */
public class OverlayWindowService extends Service {
    @Override
    public IBinder onBind(Intent arg0){
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
    /**
     * Static, so it counts failures across every instance in the process.
     */
    private static int crashReportCount;
    private WindowManager windowManager;
    private View overlayView;

    @Override
    public void onCreate() {
        super.onCreate();

        try{
            windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            overlayView = inflater.inflate(R.layout.overlay_1, null);
            Button okBtn = (Button) overlayView.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the view clears it from the screen at once, before stopSelf leads to
                    // onDestroy removing the window.
                    overlayView.setVisibility(View.GONE);
                    stopSelf();
                }
            });
            RelativeLayout layout = (RelativeLayout) overlayView.findViewById(R.id.overlay_layout_1);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayView.setVisibility(View.GONE);
                    stopSelf();
                }
            });
            // Index 0 is the default: a missing or empty list or a non-numeric first entry leaves
            // i at 0, so the force-stop hint shows. Values 1 to 4 pick the other messages, and any
            // other number leaves the layout's own text.
            int i = 0;
            try{
                i = Integer.valueOf(AppUtils.loadList(OverlayWindowService.this, "overlay_mess").get(0));
            }catch(Exception ex){}
            if(i == 0) ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.tap_on_force_stop);
            // On API 23 (M) and above a different cache-clearing text is used.
            if(i == 1){
                //add cache clear message
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.tap_on_clear_cache_2);
                else ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.tap_on_clear_cache);
            }
            if(i == 2){
                //add accessibility dialog text
                ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.ask_for_accessibility_cache);
            }
            if(i == 3){
                //add accessibility dialog text for hibernate
                ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.ask_for_accessibility_hibernate);
            }
            if(i == 4){
                ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.ask_to_clean_internal_cache);
            }

            // Covers the whole screen. FLAG_NOT_FOCUSABLE sends key input to the window below. If
            // addView throws, the catch below reports the exception and stops the service.
            WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlayView, params1);


        }catch(Exception e){
            // Post-increment compares the old count, so the first failure (0 < 1) is reported and
            // later ones (1, 2, ...) are not.
            if(crashReportCount++ < 1){
                FirebaseCrash.report(e);
            }
            // Stopping here still leads to onDestroy, whose removeView on a view never added
            // throws and is ignored.
            stopSelf();
        }
    }

    // The overlay window goes with the service.
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Throws if the view was never added or windowManager is null; either case is ignored.
            windowManager.removeView(overlayView);
        }catch(Exception e){}
    }

}
