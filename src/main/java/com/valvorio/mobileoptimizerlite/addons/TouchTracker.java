package com.valvorio.mobileoptimizerlite.addons;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Watches the touches of a screen and reports a right-to-left swipe as menu action 3, which closes
 * the side menu.
 */
public class TouchTracker {

    public interface MenuCallback {
        void onMenuDismissed();

        void onMenuAction(int action);
    }

    private MenuCallback callback;
    // Shortest horizontal travel, in pixels, that counts as a swipe.
    private float minSwipe;
    private float downX, downY;

    public TouchTracker(Context context, MenuCallback callback) {
        this.callback = callback;
        this.minSwipe = 50 * context.getResources().getDisplayMetrics().density;
    }

    public void processTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = downX - event.getX();
                // A mostly horizontal move to the left.
                if (dx > minSwipe && dx > Math.abs(event.getY() - downY)) {
                    callback.onMenuAction(3);
                }
                break;
        }
    }
}
