/*
 * Prepared handler for exercise audio that starts playback as soon as the player is ready and
 * shows the accent pause icon. It checks no released flag.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticExercise;

public class PhoneticExercisePreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView imageView;

    public PhoneticExercisePreparedListener(PhoneticExercise exercise, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        this.imageView.setImageResource(R.drawable.ic_pause_accent);
    }
}
