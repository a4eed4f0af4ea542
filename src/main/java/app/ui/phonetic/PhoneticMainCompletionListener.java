/*
 * Completion handler for audio on the main phonetic screen. It restores a play icon whose style
 * depends on which view started the clip.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticMain;

public class PhoneticMainCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView imageView;
    public final PhoneticMain main;

    public PhoneticMainCompletionListener(PhoneticMain main, ImageView imageView) {
        this.main = main;
        this.imageView = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!this.main.released) {
            // Views are matched by identity. followView, readView and sayfastView get
            // ic_play_accent, and every other view gets ic_playdd.
            this.imageView.setImageResource((this.imageView == this.main.followView || this.imageView == this.main.readView || this.imageView == this.main.sayfastView) ? R.drawable.ic_play_accent : R.drawable.ic_playdd);
        }
    }
}
