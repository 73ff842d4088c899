/*
 * Adds three circle views behind the layout's children and drives each with scale and fade
 * animators that repeat forever and play together. Each circle starts a third of the cycle after
 * the one before it. All the circle views share one paint, which is set before any of them is
 * added. A second call to startRippleAnimation returns at once, because animatorSet is then
 * non-null.
 */
package com.valvorio.mobileoptimizerlite.addons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.valvorio.mobileoptimizerlite.R;

import java.util.ArrayList;

/**
 * A layout that draws circles growing and fading behind its children, repeating, once
 * startRippleAnimation is called.
 */
public class RippleBackground extends RelativeLayout {
    /**
     * With 3 circles and a 3000 ms cycle, the circles start at 0, 1000 and 2000 ms.
     */
    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;
    private Paint paint;
    private AnimatorSet animatorSet;

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRippleAnimation() {
        if (animatorSet != null) {
            return;
        }
        // RippleView.onDraw reads this shared paint, so it must exist before the first circle is
        // attached.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.ripple));
        // The circle starts at 80 dp; at density 2 that is 160 px, and it grows to 640 px at the
        // 4x end scale.
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView ripple = new RippleView(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.addRule(CENTER_IN_PARENT);
            // Index 0 keeps the circles behind the children.
            addView(ripple, 0, params);
            // Multiplying before dividing keeps the long math exact: i = 1 gives 3000 / 3 = 1000
            // ms, and i = 2 gives 2000 ms.
            long delay = i * RIPPLE_DURATION / RIPPLE_COUNT;
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "scaleX", 1f, 4f), delay));
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "scaleY", 1f, 4f), delay));
            // Alpha falls from 1 to 0 over the same cycle as the scale, so each circle has faded
            // out by the time it reaches 4x.
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f), delay));
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    /**
     * The start delay applies only before the first run. Because every animator shares the same
     * duration and repeats forever, the first offsets hold for every later cycle.
     */
    private ObjectAnimator repeating(ObjectAnimator animator, long delay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(RIPPLE_DURATION);
        animator.setStartDelay(delay);
        return animator;
    }

    private class RippleView extends View {

        RippleView(Context context) {
            super(context);
            // A circle stays invisible until its alpha animator begins, so a circle still waiting
            // out its delay does not show as a full disc.
            setAlpha(0f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the shorter side, and the centre sits at (radius, radius), the
            // middle of the square 80 dp view.
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
        }
    }
}
