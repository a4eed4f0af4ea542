/*
 * Clears the segment's playing flag when its playback finishes and refreshes the whole list, so
 * the row's icon changes back.
 */
package app.core.common.listeners.huiben;

import android.media.MediaPlayer;

import app.audio.model.Page;

import com.nordetor.jqyytbx.columns.huiben.hbMain;

/**
 * The end of a line's own recording played back: the line shows the play icon again.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final hbMain.HbTextAdapter adapter;
    public final Page.Segment item;

    public CompletionListener(hbMain.HbTextAdapter adapter, Page.Segment item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only this segment's flag changes; the full refresh redraws every row.
        item.playing = false;
        adapter.notifyDataSetChanged();
    }
}
