/*
 * Runs a full-screen video player. onCreate reads the URL, title and start position from the
 * intent and keeps the start in seekPosition. A main-looper Handler carries the progress refresh
 * (message 1) and the delayed hiding of the controls. Taps, the play button and the seek bar drive
 * the CustomVideoView directly. finish reports the reached position back, and onDestroy clears all
 * pending handler work.
 */
package com.nordetor.jqyytbx.columns.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.common.callbacks.video.AudioGenerateTask;
import app.ui.common.callbacks.video.ControlsHideAnimationListener;
import app.ui.common.callbacks.video.PlaybackCompletionListener;
import app.ui.common.callbacks.video.PlaybackPreparedListener;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.utilitis.CustomVideoView;

import java.util.Locale;

/**
 * Full-screen player: plays the extra "url" from the extra "time" (ms) with the title "title";
 * tapping the video shows the controls, which hide again after 5 s. On leaving it returns the
 * position it reached (ms) as the result extra "result".
 */
public class FilmPlayOnActivity extends AppCompatActivity {

    /** An animation listener that only cares about the end. */
    public abstract static class AnimationEndListener implements Animation.AnimationListener {
        /**
         * The Void parameter only shapes the constructor; null is its only possible value.
         */
        public AnimationEndListener(Void unused) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public CustomVideoView videoView;
    public View controlsView;
    public View bottomBar;
    public ImageView playButton;
    public TextView timeView;
    public TextView durationText;
    public SeekBar seekBar;
    /**
     * Start position in milliseconds from the "time" extra, 0 when it is absent.
     */
    public int seekPosition;
    /**
     * Main-looper handler for progress messages and the hide task.
     */
    public Handler handler;
    /**
     * Fades the controls out; posted 5 s after each tap.
     */
    public Runnable hideControlsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmplay);
        videoView = findViewById(R.id.vvFilm);
        controlsView = findViewById(R.id.llControls);
        bottomBar = findViewById(R.id.llBottomBar);
        playButton = findViewById(R.id.ivPlay);
        timeView = findViewById(R.id.tvTime);
        durationText = findViewById(R.id.tvDuration);
        seekBar = findViewById(R.id.sbFilm);
        ((TextView) findViewById(R.id.tvFilmTitle)).setText(getIntent().getStringExtra("title"));
        seekPosition = getIntent().getIntExtra("time", 0);

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 每秒刷新播放进度
                if (msg.what == 1 && videoView.mediaPlayer != null) {
                    // The refresh runs only once the player exists, so earlier messages do
                    // nothing.
                    seekBar.setMax(videoView.getDuration());
                    seekBar.setProgress(videoView.getCurrentPosition());
                    timeView.setText(formatTime(videoView.getCurrentPosition()));
                }
            }
        };
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                // Both bars fade from opaque to transparent over 300 ms, and each listener runs
                // when its fade ends.
                Animation fadeControls = new AlphaAnimation(1, 0);
                fadeControls.setDuration(300);
                fadeControls.setAnimationListener(new ControlsHideAnimationListener(FilmPlayOnActivity.this));
                controlsView.startAnimation(fadeControls);
                Animation fadeBar = new AlphaAnimation(1, 0);
                fadeBar.setDuration(300);
                fadeBar.setAnimationListener(new AudioGenerateTask(FilmPlayOnActivity.this));
                bottomBar.startAnimation(fadeBar);
            }
        };
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlsView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                // Removing the task first restarts the 5 s delay, so repeated taps keep the
                // controls up instead of stacking several hides.
                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, 5000L);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    // The icon is swapped to match the new play or pause state.
                    playButton.setImageResource(R.drawable.video_btn_down);
                } else {
                    videoView.start();
                    playButton.setImageResource(R.drawable.ic_pause);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by the refresh handler is ignored, so the two
                // do not feed each other.
                if (fromUser) videoView.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        videoView.setMyPreparedListener(new PlaybackPreparedListener(this));
        videoView.setOnCompletionListener(new PlaybackCompletionListener(this));
        // The path is set last, after every listener is attached.
        videoView.setVideoPath(getIntent().getStringExtra("url"));
    }

    public String formatTime(int millis) {
        // Whole seconds; e.g. 125400 ms gives "02:05". Minutes are not wrapped, so 3 h shows
        // "180:00".
        int seconds = millis / 1000;
        return String.format(Locale.CHINESE, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void finish() {
        // The result is set before super.finish so the caller receives the reached position in
        // milliseconds.
        setResult(RESULT_OK, new Intent().putExtra("result", videoView.getCurrentPosition()));
        super.finish();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, so no hide or refresh runs
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
