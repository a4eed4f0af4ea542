/*
 * Prepared handler for main-screen audio. It starts playback and shows a pause icon, using the
 * same view split as PhoneticMainCompletionListener.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticMain;

public class PhoneticMainPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView imageView;
    public final PhoneticMain main;

    public PhoneticMainPreparedListener(PhoneticMain main, ImageView imageView) {
        this.main = main;
        this.imageView = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        // The accent pause icon is used for followView, readView or sayfastView, and ic_pausedd
        // for any other view.
        this.imageView.setImageResource((this.imageView == this.main.followView || this.imageView == this.main.readView || this.imageView == this.main.sayfastView) ? R.drawable.ic_pause_accent : R.drawable.ic_pausedd);
    }
}
