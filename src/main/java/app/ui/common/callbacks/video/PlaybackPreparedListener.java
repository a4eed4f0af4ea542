/*
 * Once the video is prepared, records its size on the video view, starts it and seeks to any saved
 * nonzero position. It then restarts the countdown that hides the controls and shows the duration.
 * Finally it starts a tick that sends message 1 to the activity's handler every second.
 */
package app.ui.common.callbacks.video;

import android.media.MediaPlayer;

import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayOnActivity activity;
    // The tick of the last prepare: a new prepare replaces it, and it ends with the activity.
    public Timer timer;

    public PlaybackPreparedListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.videoWidth = mp.getVideoWidth();
        activity.videoView.videoHeight = mp.getVideoHeight();
        activity.videoView.start();
        int position = activity.seekPosition;
        if (position != 0) {
            activity.videoView.seekTo(position);
        }
        // Removing the pending hide first keeps only one of them, so each prepare restarts the
        // 5000 ms wait instead of stacking posts.
        activity.handler.removeCallbacks(activity.hideControlsTask);
        activity.handler.postDelayed(activity.hideControlsTask, 5000L);
        activity.durationText.setText(activity.formatTime(activity.videoView.getDuration()));
        if (timer != null) timer.cancel();
        // The task cancels its own timer through tickTimer, not through the field, which a later
        // prepare may have replaced.
        final Timer tickTimer = timer = new Timer();
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    tickTimer.cancel();
                    return;
                }
                activity.handler.sendEmptyMessage(1);
            }
        }, 0L, 1000L);
    }
}
