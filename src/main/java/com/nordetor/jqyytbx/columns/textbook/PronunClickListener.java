/*
 * Toggles read-along mode and keeps its state as a Boolean tag on pronunButton, which other
 * listeners read. Turning it on shows the panel and the current sentence's score. Turning it off
 * releases the recorder, cancels the countdown timer, clears the recording flag and hides the
 * panel.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

import model.SentenceInfo;

/**
 * Turns read-along on (shows the panel for the current sentence) or off (stops a take, hides it).
 */
public class PronunClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PronunClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        main.activity.playClickSound();
        // The tag must already hold a Boolean; a null tag would fail when it is unboxed.
        boolean on = !(boolean) main.pronunButton.getTag();
        main.pronunButton.setTag(on);
        if (on) {
            main.pronunLayout.setVisibility(View.VISIBLE);
            // Bounds check, because currentIndex is -1 when nothing is selected.
            if (main.currentIndex >= 0 && main.currentIndex < main.sectionSentences.size())
                TextbookMain.showScore(main, (SentenceInfo) main.sectionSentences.get(main.currentIndex));
        } else {
            if (main.recorder != null) main.recorder.release();
            if (main.fadeTimer != null) {
                main.fadeTimer.cancel();
                main.fadeTimer = null;
            }
            main.recording = 0;
            main.pronunLayout.setVisibility(View.GONE);
        }
    }
}
