/*
 * Wraps VideoView so its playback state can be read from outside. setVideoPath marks it preparing
 * and shows the loading bar. The prepared callback then stores the player and duration, hides the
 * bar, tracks buffering through info events and finally forwards to the listener set by
 * setMyPreparedListener. A seek after completion restarts playback, and measuring fits the view to
 * the videoWidth by videoHeight aspect.
 */
package com.nordetor.jqyytbx.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * A VideoView that keeps its player, duration and loading state where the screens can read them,
 * shows a loading bar while the media prepares, and sizes itself to videoWidth x videoHeight
 * (keeping that aspect inside the space it is given).
 */
public class CustomVideoView extends VideoView {
    public MediaPlayer mediaPlayer;
    public int duration;
    public int videoWidth;
    public int videoHeight;
    public boolean isPreparing;
    public boolean isBuffering;
    public boolean isCompleted;
    public String videoPath;
    public View loadingBar;
    public MediaPlayer.OnPreparedListener preparedListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The internal prepared callback is registered once here. Outside code gets its callback
        // through preparedListener, which runs last, after the state fields are already set.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                duration = mp.getDuration();
                isPreparing = false;
                showLoading(false);
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer player, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) isBuffering = true;
                        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) isBuffering = false;
                        return false;
                    }
                });
                if (preparedListener != null) preparedListener.onPrepared(mp);
            }
        });
    }

    // 重置播放状态
    public void init() {
        mediaPlayer = null;
        duration = 0;
        isPreparing = false;
        isBuffering = false;
        isCompleted = false;
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    /** The bar shown while media prepares; it takes the given visibility now. */
    public void setLoadingBar(View bar, int visibility) {
        loadingBar = bar;
        bar.setVisibility(visibility);
    }

    public void showLoading(boolean show) {
        if (loadingBar != null) loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        // The player is cleared before the new source prepares, so mediaPlayer stays null until
        // onPrepared fires for this path.
        mediaPlayer = null;
        isPreparing = true;
        isCompleted = false;
        showLoading(true);
        super.setVideoPath(path);
    }

    /** The screens replay a finished video by seeking in it: that starts it again. */
    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        // Only a video marked completed is restarted, and the flag is cleared before start. An
        // ordinary seek during playback leaves the play state as it is.
        if (isCompleted) {
            isCompleted = false;
            start();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and the video size when
        // the spec is UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Aspect ratios are compared by cross-multiplying. For a 1920x1080 video in a
            // 1000x1000 space, 1920*1000 > 1000*1080, so the height becomes 1000*1080/1920 = 562.
            // A taller video keeps the height and narrows the width instead.
            if (videoWidth * height > width * videoHeight) height = width * videoHeight / videoWidth;
            else width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }
}
