/*
 * Sets the activity's controls view to GONE when the animation it listens to ends, so the controls
 * stay on screen for the whole hide animation and only leave the layout afterwards.
 */
package app.rhyme.player;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * Listener for the player controls hide animation; hide the controls when animation ends.
 */
public class HideControlsAnimationListener extends com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait.AnimationListenerAdapter {
    public final FilmPlayPortrait activity;

    public HideControlsAnimationListener(final com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // GONE, unlike INVISIBLE, also frees the space the controls took in the layout.
        activity.controls.setVisibility(View.GONE);
    }
}
