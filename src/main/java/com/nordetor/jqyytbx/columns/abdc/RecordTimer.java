/*
 * Drives TextbookMain's recording countdown. It ticks every 50 ms to show elapsed time on the
 * progress text and the seek bar, and stops the recorder when the time runs out.
 */
package com.nordetor.jqyytbx.columns.abdc;

import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

import java.util.Locale;

/**
 * The textbook read-along take's countdown: the progress follows the recording; at the end the
 * recorder stops, which runs its job.
 */
public class RecordTimer extends FadeTimer {
    public final TextbookMain main;
    public final long millis;

    public RecordTimer(TextbookMain main, long millis) {
        super(millis, 50);
        this.main = main;
        this.millis = millis;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Elapsed milliseconds. For example, millis 5000 with 3200 left gives 1800, shown as
        // 0:01.800.
        int position = (int) (millis - millisUntilFinished);
        main.progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", position / 60000, position / 1000 % 60, position % 1000));
        main.audioSeekBar.setProgress(position);
    }

    @Override
    public void onFinish() {
        // The screen's reference is cleared first, so the screen no longer sees a running timer.
        main.fadeTimer = null;
        if (main.recorder != null) main.recorder.stop();
    }
}
