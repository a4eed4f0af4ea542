/*
 * Completion handler for exercise audio that turns the given icon back into the accent play
 * drawable when a clip ends.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticExercise;

public class PhoneticExerciseCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView imageView;
    public final PhoneticExercise exercise;

    public PhoneticExerciseCompletionListener(PhoneticExercise exercise, ImageView imageView) {
        this.exercise = exercise;
        this.imageView = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Once the exercise's released flag is set, the view is left untouched.
        if (!this.exercise.released) {
            this.imageView.setImageResource(R.drawable.ic_play_accent);
        }
    }
}
