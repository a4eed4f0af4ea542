/*
 * Handles the end of video playback. Unless the activity is already finishing, it resets the play
 * button, the time text and the progress bar to their start state, then closes the activity.
 */
package app.rhyme.player;

import android.media.MediaPlayer;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * Listener for the media video completion
 */
public class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayPortrait player;

    public PlayerCompletionListener(final com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait player) {
        this.player = player;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // An activity that is already closing gets no view updates and no second finish call.
        if (player.isFinishing()) {
            return;
        }
        player.playButton.setImageResource(R.drawable.video_btn_down);
        player.timeText.setText("00:00");
        player.progressBar.setProgress(0);

        player.finish();
    }
}
