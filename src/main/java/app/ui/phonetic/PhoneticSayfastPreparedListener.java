/*
 * Prepared handler for say-fast audio. It starts playback and records the tapped view as
 * sayfast.playingView, which PhoneticSayfastErrorListener later reads.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticSayfast;

public class PhoneticSayfastPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView imageView;
    public final PhoneticSayfast sayfast;

    public PhoneticSayfastPreparedListener(PhoneticSayfast sayfast, ImageView imageView) {
        this.sayfast = sayfast;
        this.imageView = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        this.sayfast.playingView = this.imageView;
        // The pause icon is always ic_pausedd here, whatever the view's id.
        this.sayfast.playingView.setImageResource(R.drawable.ic_pausedd);
    }
}
