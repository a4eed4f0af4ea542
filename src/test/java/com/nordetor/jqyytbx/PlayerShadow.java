/*
 * Stands in for Robolectric's MediaPlayer shadow so that playback speed set by the app can be read
 * back. Parameters start at speed 1.
 */
package com.nordetor.jqyytbx;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's media player keeps its playback parameters (Robolectric's answers none).
 */
@Implements(MediaPlayer.class)
public class PlayerShadow extends ShadowMediaPlayer {
    public PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // Keeps the very object passed in; getPlaybackParams returns it unchanged.
        this.params = params;
    }
}
