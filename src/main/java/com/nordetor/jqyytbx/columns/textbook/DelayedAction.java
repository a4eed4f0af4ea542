/*
 * A Runnable that TextbookMain posts to run later. It does nothing once the screen is destroyed.
 */
package com.nordetor.jqyytbx.columns.textbook;

/**
 * Work TextbookMain posts for later: kinds 0 and 1 play the first sentence (the loop mode's
 * auto-play), kind 2 closes the loading popup once the audio is in.
 */
public class DelayedAction implements Runnable {
    public final TextbookMain main;
    public final int kind;

    public DelayedAction(TextbookMain main, int kind) {
        this.main = main;
        this.kind = kind;
    }

    @Override
    public void run() {
        // It may run after the screen is gone, so it stops here in that case.
        if (main.destroyed) return;
        if (kind == 2) {
            if (main.popup != null) {
                main.popup.dismiss();
                main.popup = null;
            }
        } else {
            // Any kind other than 2 starts playback at sentence 0.
            TextbookMain.playSentence(main, 0);
        }
    }
}
