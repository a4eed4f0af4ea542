/*
 * Touch filter for TextbookMain's seek bar. Returning true consumes the touch, so the bar cannot
 * be dragged while recording is 1 or before the sentence audio is ready.
 */
package com.nordetor.jqyytbx.columns.exercise;

import android.view.MotionEvent;
import android.view.View;

import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

/**
 * Blocks the textbook seek bar (kind 5, the only kind) while recording or while no sentence is
 * loaded.
 */
public class SeekTouchListener implements View.OnTouchListener {
    public final int kind;
    public final TextbookMain main;

    public SeekTouchListener(int kind, TextbookMain main) {
        this.kind = kind;
        this.main = main;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return main.recording == 1 || !main.isAudioReady;
    }
}
