/*
 * Plays back the user's own take of the current sentence. It builds the WAV path that
 * RecordListener writes, loads that file into the shared MediaPlayer and starts playback through
 * TextbookMain.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.application.MainApp;

import java.io.IOException;

/**
 * Plays the user's recording of the current read-along sentence, whole.
 */
public class PlayRecordClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PlayRecordClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        // Ignored while a take is being recorded (recording == 1), because the WAV only exists
        // after RecordListener converts the take.
        if (main.recording == 1) return;
        // Same name RecordListener produces, e.g. user 42 and sentence 7 give
        // <audioBasePath>42_7.wav.
        String path = main.audioBasePath + MainApp.settings.userId + "_" + main.audioId + ".wav";
        if (!AudioFiles.fileExists(path)) return;
        main.stopPlayback();
        // reset puts the player back into the idle state, so setDataSource can be called again.
        main.mediaPlayer.reset();
        try {
            main.currentAudioPath = path;
            main.mediaPlayer.setDataSource(path);
            main.mediaPlayer.prepare();
        } catch (IOException e) {
            // On a load failure the method returns and playback is not started.
            e.printStackTrace();
            return;
        }
        main.startPlayback(main.showDuration(0, 0));
    }
}
