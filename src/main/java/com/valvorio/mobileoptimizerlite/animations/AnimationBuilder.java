/*
 * Takes a target, duration, start delay and repeat count through chained setters. On start, it
 * runs one ObjectAnimator that takes scaleX and scaleY together from 1 to 1.2 and back to 1. The
 * defaults are 500 ms, no delay and no repeat.
 */
package com.valvorio.mobileoptimizerlite.animations;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Builds a short pulse on a view: it scales up and back.
 */
public class AnimationBuilder {
    private View target;
    private long duration = 500;
    private long delay;
    /**
     * This is a count of extra runs: repeat(2) plays the pulse three times.
     */
    private int repeat;

    public static AnimationBuilder create() {
        return new AnimationBuilder();
    }

    public AnimationBuilder target(View target) {
        this.target = target;
        return this;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder delay(long delay) {
        this.delay = delay;
        return this;
    }

    public AnimationBuilder repeat(int repeat) {
        this.repeat = repeat;
        return this;
    }

    public void start() {
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.2f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.2f, 1f));
        pulse.setDuration(duration);
        pulse.setStartDelay(delay);
        pulse.setRepeatCount(repeat);
        pulse.start();
    }
}
