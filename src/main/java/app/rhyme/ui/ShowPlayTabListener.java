package app.rhyme.ui;

import android.view.View;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

/**
 * Switches to the intro tab: highlights it, shows the intro and hides the sentence list.
 */
public class ShowPlayTabListener implements View.OnClickListener {

    public final rhymeMain activity;

    public ShowPlayTabListener(final rhymeMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // This listener mirrors ShowRecordTabListener with the two tabs swapped. Change the colors
        // in both listeners together.
        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.introText.setVisibility(View.VISIBLE);

        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        // GONE rather than INVISIBLE, so the list takes no layout space while the intro shows.
        activity.sentenceList.setVisibility(View.GONE);
    }
}
