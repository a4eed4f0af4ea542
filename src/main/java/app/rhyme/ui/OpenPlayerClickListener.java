/*
 * Opens the full video player activity for the fragment's current video. It passes the title, the
 * video path and, once playback has moved past 0, the current position. While the fragment's
 * suppressTicker flag is set, clicks do nothing.
 */
package app.rhyme.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;
import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;

/**
 * Listener for the media video item, opening video view.
 */
public class OpenPlayerClickListener implements View.OnClickListener {

    public final rhymeMain fragment;
    public final String title;

    public OpenPlayerClickListener(final rhymeMain fragment, final String title) {
        this.fragment = fragment;
        this.title = title;
    }

    @Override
    public void onClick(final View v) {
        // This listener sets the flag just before launching, so a second click cannot open the
        // player twice.
        if (fragment.suppressTicker) {
            return;
        }

        // make sure the media is valid
        if (TextUtils.isEmpty(fragment.videoView.videoPath)) {
            // An empty or null path returns before the flag is set, so a later click can still try
            // again.
            return;
        }

        fragment.suppressTicker = true;

        final Intent intent = new Intent(fragment.activity, FilmPlayOnActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", fragment.videoView.videoPath);

        // pass the current playback position along
        if (fragment.videoView.getCurrentPosition() > 0) {
            // A position of 0 or less sends no "time" extra, and the player then gets no start
            // offset.
            intent.putExtra("time", fragment.videoView.getCurrentPosition());
        }

        // Request code 11 tags this launch, so the result delivered back to the fragment can be
        // matched to it.
        fragment.startActivityForResult(intent, 11);
    }
}
