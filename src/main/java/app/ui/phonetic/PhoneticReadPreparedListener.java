/*
 * Prepared handler for read-screen audio that starts playback once the player is ready and shows
 * ic_pausedd. It does not touch AudioInfo.playing.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticRead;

public class PhoneticReadPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView imageView;

    public PhoneticReadPreparedListener(PhoneticRead read, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        this.imageView.setImageResource(R.drawable.ic_pausedd);
    }
}
