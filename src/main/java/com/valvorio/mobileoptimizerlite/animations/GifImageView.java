/*
 * Decodes a raw GIF resource into a Movie and measures the view to the movie's size. Each draw
 * picks the frame from the time elapsed since the first draw, then invalidates so drawing
 * continues. A failed decode leaves movie null; the view then measures as a plain View and draws
 * nothing.
 */
package com.valvorio.mobileoptimizerlite.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource in a loop.
 */
public class GifImageView extends View {
    private Movie movie;
    /**
     * Zero means playback has not started; the first onDraw after a load stores the current time
     * here.
     */
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int resId) {
        try {
            movie = Movie.decodeStream(getResources().openRawResource(resId));
        } catch (Exception e) {
            movie = null;
        }
        // Resetting the start makes a newly set GIF play from its first frame. requestLayout is
        // needed because the new movie can change the measured size.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                    resolveSize(movie.height(), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A movie that reports no duration loops over 1000 ms. For example, with a duration of 800
        // and 2000 ms elapsed, the frame shown is the one at 400 ms.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        movie.draw(canvas, 0, 0);
        // Draws the next frame as soon as this one is shown.
        invalidate();
    }
}
