/*
 * Cycles an image view through drawable ids on a 500 ms timer posted to the view's own message
 * queue. setImages shows the first image and resets the index, start runs the timer only when
 * autoSwitch is set, and stop cancels it.
 */
package com.nordetor.jqyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its images one after another (every 500 ms while autoSwitch is on), from the first again
 * when loop is on.
 */
public class AutoSwitchImageView extends ImageView {
    public static final long INTERVAL_MS = 500;
    public int[] images = new int[0];
    public int current;
    public boolean autoSwitch;
    public boolean loop;
    public boolean running;
    /**
     * Each run shows the next image and reposts itself. Without loop it clears running on the last
     * image, so the sequence ends there instead of wrapping to index 0.
     */
    public final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!running || images.length == 0) return;
            if (current + 1 >= images.length && !loop) {
                running = false;
                return;
            }
            current = (current + 1) % images.length;
            setImageResource(images[current]);
            postDelayed(this, INTERVAL_MS);
        }
    };

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(int[] drawableIds) {
        images = drawableIds;
        current = 0;
        if (images.length > 0) setImageResource(images[0]);
    }

    public void start() {
        // Removing any pending run first means calling start twice never leaves two timers
        // posting.
        stop();
        running = autoSwitch;
        if (running) postDelayed(next, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        removeCallbacks(next);
    }
}
