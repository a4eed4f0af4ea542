/*
 * Ends playback when the shared MediaPlayer finishes a file, unless TextbookMain has already been
 * torn down.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.media.MediaPlayer;

/**
 * The end of a played file (a recording played whole) stops playback.
 */
public class PlayListener implements MediaPlayer.OnCompletionListener {
    public final TextbookMain main;

    public PlayListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The destroyed check keeps a completion that arrives after teardown from changing the
        // screen.
        if (!main.destroyed) main.stopPlayback();
    }
}
