/*
 * When the animation it listens to ends, hides the activity's bottom bar with GONE, so the bar
 * also stops taking layout space.
 */
package app.ui.common.callbacks.video;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;

public class AudioGenerateTask extends FilmPlayOnActivity.AnimationEndListener {
    public final FilmPlayOnActivity activity;

    public AudioGenerateTask(FilmPlayOnActivity activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.bottomBar.setVisibility(View.GONE);
    }
}
