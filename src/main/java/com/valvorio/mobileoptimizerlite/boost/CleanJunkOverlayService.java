/*
 * On creation it inflates a full-screen overlay window, hides the overlay's OK button, and starts
 * checking the shared OptimizerState.cleanDonePending flag every 500 ms. onDestroy cancels the
 * check and removes the window. If building or adding the window throws, the exception goes to
 * Firebase crash reporting. The check still starts in that case, so the finish broadcast and
 * stopSelf happen anyway.
 */
package com.valvorio.mobileoptimizerlite.boost;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.mobileoptimizerlite.OptimizerState;
import com.valvorio.mobileoptimizerlite.R;

/**
 * Started service that covers the screen with a "cleaning" overlay while OptimizeActivity's
 * CleanTask runs. When the clean has finished it broadcasts valvorio.CLEAN_JUNK_FINISHED and stops;
 * a tap on the overlay broadcasts valvorio.OPTIMIZE_STOP.
 */
public class CleanJunkOverlayService extends Service {
    private WindowManager windowManager;
    private View overlayView;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is made in onCreate, so finishCheck runs on the main thread.
        handler = new Handler();
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.overlay_1, null);
            ((TextView) overlayView.findViewById(R.id.dMessage)).setText(R.string.cleaning);
            overlayView.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            overlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendBroadcast(new Intent("valvorio.OPTIMIZE_STOP").setPackage(getPackageName()));
                }
            });
            // FLAG_NOT_FOCUSABLE keeps key input away from the overlay while it still receives
            // touches. MATCH_PARENT together with FLAG_LAYOUT_IN_SCREEN and FLAG_FULLSCREEN makes
            // it cover the whole display.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlayView, params);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
        handler.postDelayed(finishCheck, 500);
    }

    // Polls for the end of the clean, which CleanTask marks with cleanDonePending.
    private Runnable finishCheck = new Runnable() {
        @Override
        public void run() {
            // The flag is only read here and never reset by this service.
            if (OptimizerState.cleanDonePending) {
                sendBroadcast(new Intent("valvorio.CLEAN_JUNK_FINISHED").setPackage(getPackageName()));
                // stopSelf leads to onDestroy, which removes the overlay.
                stopSelf();
            } else {
                // While the clean is still running, the check posts itself again for another 500
                // ms.
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removing the pending check stops a late run from broadcasting after the service is gone.
        handler.removeCallbacks(finishCheck);
        try {
            // A view with no parent was never added, so removal is skipped. Any exception thrown
            // during removal is swallowed.
            if (overlayView != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
