/*
 * Handles the microphone permission answer for request code 9. When permission is granted and a
 * sentence is chosen, it starts a read-along take: it sets the recording flag, stops playback, and
 * resets the icons and time labels to a readSeconds countdown. It then replaces any playback or
 * countdown timer with a RecordTimer and starts the shared recorder with RecordListener as its
 * finish job.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.content.pm.PackageManager;
import android.widget.Toast;

import base.net.api.task.AudioPlayer;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.abdc.RecordTimer;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.util.Locale;

/**
 * The microphone's answer for a read-along take: with it, records the chosen sentence for
 * readSeconds (userId_sentenceId), the countdown on the progress bar.
 */
public class TextbookRecordPermission implements BaseActivity.PermissionResultCallback {
    public final TextbookMain textbook;

    public TextbookRecordPermission(TextbookMain textbook) {
        this.textbook = textbook;
    }

    @Override
    public void onResult(int requestCode, int[] grantResults) {
        // Answers to other request codes are ignored.
        if (requestCode != 9) return;
        TextbookMain main = textbook;
        // An empty result array, as Android gives when the request is interrupted, counts as
        // denied.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(main.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
            return;
        }
        // An audioId of -1 means no sentence is selected, so nothing is recorded.
        if (main.audioId < 0) {
            Toast.makeText(main.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
            return;
        }
        // A read time under one second starts no take.
        if (main.readSeconds < 1) return;
        main.recording = 1;
        main.recorder = AudioPlayer.Holder.INSTANCE;
        main.stopPlayback();
        main.recordIcon.setImageLevel(0);
        main.playRecordIcon.setImageLevel(0);
        main.startTimeText.setText("0:00.000");
        main.progressText.setText("0:00.000");
        // End label from readSeconds; e.g. 75 gives 1:15.000.
        main.endTimeText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", main.readSeconds / 60, main.readSeconds % 60, 0));
        // The seek bar counts milliseconds; e.g. 15 s gives a max of 15000.
        main.audioSeekBar.setMax(main.readSeconds * 1000);
        main.audioSeekBar.setProgress(0);
        main.playButton.setImageResource(R.drawable.ic_pause);
        if (main.playTimer != null) {
            main.playTimer.cancel();
            main.playTimer = null;
        }
        if (main.fadeTimer != null) main.fadeTimer.cancel();
        main.fadeTimer = new RecordTimer(main, main.readSeconds * 1000L);
        main.fadeTimer.start();
        // The recorder gets the base path without an extension; RecordListener later reads
        // <base>_out.pcm from this same base.
        main.recorder.play(main.audioBasePath + MainApp.settings.userId + "_" + main.audioId, main.recordListener);
    }
}
