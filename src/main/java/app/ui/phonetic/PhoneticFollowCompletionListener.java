/*
 * Completion handler for follow audio that puts the play icon back when a clip ends. It does not
 * clear follow.playingView.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticFollow;

public class PhoneticFollowCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView imageView;
    public final PhoneticFollow follow;

    public PhoneticFollowCompletionListener(PhoneticFollow follow, ImageView imageView) {
        this.follow = follow;
        this.imageView = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!this.follow.released && this.imageView != null) {
            // Mirrors PhoneticFollowPreparedListener: the hf_iv view gets ic_playdd, and any other
            // view gets ic_play_accent.
            this.imageView.setImageResource(this.imageView.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
        }
    }
}
