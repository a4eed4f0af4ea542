/*
 * Seek bar listener for TextbookMain, where progress is milliseconds into the current sentence.
 * Dragging updates the time label, and releasing seeks the player and plays on from there.
 */
package com.nordetor.jqyytbx.columns.pattern;

import android.widget.SeekBar;

import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

import java.util.Locale;

/**
 * The textbook sentence's seek bar (kind 2, the only kind): dragging shows the time, releasing
 * plays on from there.
 */
public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final TextbookMain main;

    public ProgressSeekListener(int kind, TextbookMain main) {
        this.kind = kind;
        this.main = main;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label, since RecordTimer sets the progress on its own. For
        // example, 65432 shows as 1:05.432.
        if (fromUser) main.progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", progress / 60000, progress / 1000 % 60, progress % 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // Seeks relative to the sentence start. startPlayback gets the remaining length, so
        // duration 4000 at 1500 leaves 2500.
        main.mediaPlayer.seekTo(main.startMillis + progress);
        main.startPlayback(main.durationMs - progress);
    }
}
