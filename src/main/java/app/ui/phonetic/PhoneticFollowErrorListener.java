/*
 * Error handler for follow audio. It resets the player and restores the play icon on the view that
 * PhoneticFollowPreparedListener recorded as playing.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticFollow;

public class PhoneticFollowErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticFollow follow;

    public PhoneticFollowErrorListener(PhoneticFollow follow) {
        this.follow = follow;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (this.follow.released) {
            // Both paths return false, which under the MediaPlayer contract means the error is
            // unhandled and the completion listener also runs.
            return false;
        }
        player.reset();
        if (this.follow.playingView != null) {
            this.follow.playingView.setImageResource(this.follow.playingView.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            // Cleared so that a later error does not touch the same view again.
            this.follow.playingView = null;
        }
        return false;
    }
}
