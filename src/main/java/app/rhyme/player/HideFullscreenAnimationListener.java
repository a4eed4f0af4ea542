package app.rhyme.player;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * Listener for the player fullscreen bar hide animation; hide the fullscreen bar when animation ends.
 */
public class HideFullscreenAnimationListener extends com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait.AnimationListenerAdapter {
    public final FilmPlayPortrait activity;

    public HideFullscreenAnimationListener(final com.nordetor.jqyytbx.columns.wordvideo.FilmPlayPortrait activity) {
        // The adapter gets null; this class overrides only onAnimationEnd.
        super(null);
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // The bar is hidden only after the animation finishes, so it stays on screen during the
        // animation.
        activity.fullscreenBar.setVisibility(View.GONE);
    }
}
