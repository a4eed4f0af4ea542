/*
 * Selects the lyric tab. The lyric tab is drawn in white on the dark primary colour and the
 * sentence list is shown. The intro tab goes back to dark text on white, and the intro text is set
 * to GONE.
 */
package app.rhyme.ui;

import android.view.View;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

/**
 * Switches to the lyric tab: highlights it, shows the sentence list and hides the intro.
 */
public class ShowRecordTabListener implements View.OnClickListener {

    public final rhymeMain fragment;

    public ShowRecordTabListener(final rhymeMain fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.lyricTab.setTextColor(fragment.getResources().getColor(R.color.colorWhite));
        fragment.lyricTab.setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimaryDark));
        fragment.sentenceList.setVisibility(View.VISIBLE);

        fragment.introTab.setTextColor(fragment.getResources().getColor(R.color.colorLightBlack));
        fragment.introTab.setBackgroundColor(fragment.getResources().getColor(R.color.colorWhite));
        // After a click only one of the sentence list and the intro text is visible.
        fragment.introText.setVisibility(View.GONE);
    }
}
