/*
 * Toggles textbook playback from one button: a tap while the shared player runs stops it,
 * otherwise it plays the current sentence.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

/**
 * Play / stop: stops what plays, else plays the current sentence (the first when none).
 */
public class PlayAudioClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PlayAudioClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        // A currentIndex of -1 (nothing chosen) becomes 0, so the first sentence plays.
        if (main.mediaPlayer.isPlaying()) main.stopPlayback();
        else TextbookMain.playSentence(main, main.currentIndex < 0 ? 0 : main.currentIndex);
    }
}
