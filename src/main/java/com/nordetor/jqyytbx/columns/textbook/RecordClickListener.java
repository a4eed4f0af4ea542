/*
 * Starts or ends a read-along take. During a take it cancels the countdown and stops the recorder;
 * otherwise it asks for the microphone with request code 9, which TextbookRecordPermission checks
 * before recording.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.Manifest;
import android.view.View;

/**
 * The record button: during a take it ends it (the recording is then scored), else it asks for
 * the microphone and starts one.
 */
public class RecordClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public RecordClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        if (main.recording == 1) {
            // The countdown is cancelled so it does not keep running after the take is ended by
            // hand.
            if (main.fadeTimer != null) {
                main.fadeTimer.cancel();
                main.fadeTimer = null;
            }
            if (main.recorder != null) main.recorder.stop();
            return;
        }
        main.activity.requestPermissionsWithRationale(9, new TextbookRecordPermission(main), Manifest.permission.RECORD_AUDIO);
    }
}
