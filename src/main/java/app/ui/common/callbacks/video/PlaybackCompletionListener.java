/*
 * When the video finishes, resets the player screen and then closes the activity. The reset sets
 * the play button image, shows the time as "00:00" and puts the seek bar back at 0.
 */
package app.ui.common.callbacks.video;

import android.media.MediaPlayer;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayOnActivity activity;

    public PlaybackCompletionListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        activity.playButton.setImageResource(R.drawable.video_btn_down);
        activity.timeView.setText("00:00");
        activity.seekBar.setProgress(0);
        activity.finish();
    }
}
