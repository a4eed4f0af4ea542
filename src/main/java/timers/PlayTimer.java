/*
 * A CountDownTimer bound to a TextbookMain screen. Each tick reads the screen's player and updates
 * its time text and seek bar. The finish stops playback and may start the next sentence.
 */
package timers;

import android.os.CountDownTimer;

import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

import java.util.Locale;

/**
 * Drives a textbook sentence's playback: the progress text and bar follow the player; at the end
 * playback stops and, when reading on is set outside read-along, the next sentence plays.
 */
public class PlayTimer extends CountDownTimer {
    public final TextbookMain main;

    public PlayTimer(TextbookMain main, long millis, int tickMillis) {
        super(millis, tickMillis);
        this.main = main;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (main.mediaPlayer == null) return;
        // The position is counted from the sentence start, so 75,250 ms is shown as 1:15.250.
        int position = main.mediaPlayer.getCurrentPosition() - main.startMillis;
        main.progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", position / 60000, position / 1000 % 60, position % 1000));
        main.audioSeekBar.setProgress(position);
    }

    @Override
    public void onFinish() {
        if (main.destroyed) return;
        main.stopPlayback();
        // The pronunciation button's tag must hold a Boolean for this cast. When the tag is true,
        // the next sentence is not played.
        if (main.readTextContinue && !(boolean) main.pronunButton.getTag()) TextbookMain.playSentence(main, main.currentIndex + 1);
    }
}
