/*
 * Completion handler for a read-screen list item. It restores the item's play icon, marks its
 * AudioInfo as not playing, and refreshes the list.
 */
package app.ui.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import app.audio.model.AudioInfo;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.phonetic.PhoneticRead;

public class PhoneticReadCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView imageView;
    public final PhoneticRead read;
    public final AudioInfo audioInfo;

    public PhoneticReadCompletionListener(PhoneticRead read, ImageView imageView, AudioInfo audioInfo) {
        this.read = read;
        this.imageView = imageView;
        this.audioInfo = audioInfo;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!this.read.released) {
            this.imageView.setImageResource(R.drawable.ic_playdd);
            // The flag is cleared before notifyDataSetChanged, so rows rebound by the adapter
            // already see the item as stopped.
            this.audioInfo.playing=false;
            this.read.adapter.notifyDataSetChanged();
        }
    }
}
