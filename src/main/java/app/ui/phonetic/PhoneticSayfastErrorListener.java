/*
 * Error handler for say-fast audio. It resets the player so it can take a new source, and restores
 * the play icon on the view recorded as playing.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticSayfast;

public class PhoneticSayfastErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticSayfast sayfast;

    public PhoneticSayfastErrorListener(PhoneticSayfast sayfast) {
        this.sayfast = sayfast;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (this.sayfast.released) {
            // false is returned on both paths, so under the MediaPlayer contract the completion
            // listener also runs.
            return false;
        }

        player.reset();
        if (this.sayfast.playingView != null) {
            this.sayfast.playingView.setImageResource(this.sayfast.playingView.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            // Cleared so that a repeated error does not reach the same view.
            this.sayfast.playingView = null;
        }
        return false;
    }
}
