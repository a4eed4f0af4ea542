/*
 * When its animation ends, hides the player's controls view with GONE, so the controls no longer
 * take layout space or receive touches.
 */
package app.ui.common.callbacks.video;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;

public class ControlsHideAnimationListener extends FilmPlayOnActivity.AnimationEndListener {
    public final FilmPlayOnActivity activity;

    public ControlsHideAnimationListener(FilmPlayOnActivity activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.controlsView.setVisibility(View.GONE);
    }
}
