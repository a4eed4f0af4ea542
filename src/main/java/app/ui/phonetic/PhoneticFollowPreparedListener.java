/*
 * Prepared handler for follow audio. It starts playback and records the tapped view as
 * follow.playingView, so that PhoneticFollowErrorListener can restore that view's icon.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticFollow;

public class PhoneticFollowPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView imageView;
    public final PhoneticFollow follow;

    public PhoneticFollowPreparedListener(PhoneticFollow follow, ImageView imageView) {
        this.follow = follow;
        this.imageView = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // With a null view, playback still starts, and playingView keeps its previous value.
        if (this.imageView != null) {
            this.follow.playingView = this.imageView;
            // hf_iv gets ic_pausedd, and any other view gets ic_pause_accent.
            this.imageView.setImageResource(this.imageView.getId() == R.id.hf_iv ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);
        }
    }
}
