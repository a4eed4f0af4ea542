package app.rhyme.player;

import android.media.MediaPlayer;

import com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listener for the media video preparation. When the video is ready, get the proper width and height to the display.
 */
public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayPortrait activity;
    // The tick of the last prepare: a new prepare replaces it, and it ends with the activity.
    public Timer timer;

    public PreparedListener(final FilmPlayPortrait activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The video size is known only once the media is prepared, so it is passed to the view
        // before playback starts.
        activity.videoView.setVideoWidth(mp.getVideoWidth());
        activity.videoView.setVideoHeight(mp.getVideoHeight());
        activity.videoView.start();
        // A seekPosition of 0 means playback starts from the beginning without a seek.
        if (activity.seekPosition != 0) {
            activity.videoView.seekTo(activity.seekPosition);
        }

        // start timer to hide controls
        activity.handler.removeCallbacks(activity.hideRunnable);
        activity.handler.postDelayed(activity.hideRunnable, 5000L);

        activity.durationText.setText(activity.formatTime(activity.videoView.getDuration()));

        // post a tick message to the handler every second
        if (timer != null) timer.cancel();
        final Timer tickTimer = timer = new Timer();
        // The TimerTask runs off the UI thread, so it sends message 1 through the handler: first
        // at once, then every 1000 ms.
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    tickTimer.cancel();
                    return;
                }
                activity.handler.sendEmptyMessage(1);
            }

        }, 0, 1000);
    }
}
