/*
 * Completion handler for say-fast audio that shows ic_playdd when a clip ends, unless sayfast has
 * been released. It leaves playingView set.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticSayfast;

public class PhoneticSayfastCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView imageView;
    public final PhoneticSayfast sayfast;

    public PhoneticSayfastCompletionListener(PhoneticSayfast sayfast, ImageView imageView) {
        this.sayfast = sayfast;
        this.imageView = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (!this.sayfast.released) {
            this.imageView.setImageResource(R.drawable.ic_playdd);
        }
    }
}
