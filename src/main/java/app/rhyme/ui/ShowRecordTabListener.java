package app.rhyme.ui;

import android.view.View;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

/**
 * Switches to the lyric tab: highlights it, shows the sentence list and hides the intro.
 */
public class ShowRecordTabListener implements View.OnClickListener {

    public final rhymeMain activity;

    public ShowRecordTabListener(final rhymeMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // This listener mirrors ShowPlayTabListener with the two tabs swapped. Change the colors
        // in both listeners together.
        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.sentenceList.setVisibility(View.VISIBLE);

        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        // GONE rather than INVISIBLE, so the intro takes no layout space while the list shows.
        activity.introText.setVisibility(View.GONE);
    }
}
