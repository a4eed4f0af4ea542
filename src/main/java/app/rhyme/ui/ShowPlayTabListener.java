/*
 * Selects the intro tab. The intro tab is drawn in white on the dark primary colour and the intro
 * text is shown. The lyric tab goes back to dark text on white, and the sentence list is set to
 * GONE.
 */
package app.rhyme.ui;

import android.view.View;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

/**
 * Switches to the intro tab: highlights it, shows the intro and hides the sentence list.
 */
public class ShowPlayTabListener implements View.OnClickListener {

    public final rhymeMain fragment;

    public ShowPlayTabListener(final rhymeMain fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.introTab.setTextColor(fragment.getResources().getColor(R.color.colorWhite));
        fragment.introTab.setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimaryDark));
        fragment.introText.setVisibility(View.VISIBLE);

        fragment.lyricTab.setTextColor(fragment.getResources().getColor(R.color.colorLightBlack));
        fragment.lyricTab.setBackgroundColor(fragment.getResources().getColor(R.color.colorWhite));
        // After a click only one of the intro text and the sentence list is visible.
        fragment.sentenceList.setVisibility(View.GONE);
    }
}
