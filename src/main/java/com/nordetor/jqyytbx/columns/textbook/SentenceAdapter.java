/*
 * Binds the shown section's sentences to list rows using per-sentence flags that other listeners
 * set before calling notifyDataSetChanged. showMode picks which language lines are visible,
 * showDetail appends the word line, playing swaps the indicator icon, and shieldCount drives the
 * five-shield score strip. selectedIndex marks one row with a highlight background.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;

import java.util.ArrayList;

import model.SentenceInfo;

/**
 * The section's sentences: the English text, the Chinese one by text mode (0 both, 1 English,
 * 2 Chinese) with the word detail when shown, the selected row highlighted and its score shields.
 */
public class SentenceAdapter extends BaseAdapter {
    public final TextbookMain main;
    public final MainActivity activity;
    public final ArrayList items;
    /**
     * -1 means no row is highlighted.
     */
    public int selectedIndex = -1;
    /**
     * Shield views in order; shield i shows full when shieldCount > i.
     */
    public static final int[] SHIELDS = {R.id.ivShield1, R.id.ivShield2, R.id.ivShield3, R.id.ivShield4, R.id.ivShield5};

    public SentenceAdapter(TextbookMain main, MainActivity activity, ArrayList items) {
        this.main = main;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates a row only when no recycled row is given; because rows are reused, every
        // property below is set on each bind.
        if (view == null) view = activity.getLayoutInflater().inflate(R.layout.item_video, parent, false);
        SentenceInfo sentence = (SentenceInfo) items.get(position);
        TextView english = view.findViewById(R.id.tven);
        TextView chinese = view.findViewById(R.id.tvcn);
        english.setText(Html.fromHtml(sentence.englishText));
        // Word line only when detail is on and a word exists; e.g. wordText "apple" appends
        // "<br/>apple", its phonetic and its translation to the Chinese text.
        String detail = sentence.showDetail && sentence.wordText != null && sentence.wordText.length() > 0
                ? "<br/>" + sentence.wordText + " " + sentence.wordPhonetic + " " + sentence.wordTranslation : "";
        chinese.setText(Html.fromHtml(sentence.chineseText + detail));
        // Mode 2 hides English, mode 1 hides Chinese, and any other value shows both.
        english.setVisibility(sentence.showMode == 2 ? View.GONE : View.VISIBLE);
        chinese.setVisibility(sentence.showMode == 1 ? View.GONE : View.VISIBLE);
        english.setCompoundDrawablesWithIntrinsicBounds(sentence.playing ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator, 0, 0, 0);
        // Resource 0 clears the background, so a reused row loses an old highlight.
        view.setBackgroundResource(position == selectedIndex ? R.drawable.shape_wordquestion : 0);
        // A negative shieldCount means unscored: the strip is hidden but still keeps its space.
        view.findViewById(R.id.llScore).setVisibility(sentence.shieldCount >= 0 ? View.VISIBLE : View.INVISIBLE);
        // e.g. shieldCount 3 fills shields 1–3 and leaves 4–5 empty; the score text is then
        // emptied for unscored rows, so a recycled row shows no old value.
        for (int i = 0; i < SHIELDS.length; i++)
            ((ImageView) view.findViewById(SHIELDS[i])).setImageResource(sentence.shieldCount > i ? R.drawable.ic_shield_full_d : R.drawable.ic_shield_full_u);
        ((TextView) view.findViewById(R.id.tvScore)).setText(sentence.shieldCount >= 0 ? sentence.scoreValue : "");
        return view;
    }
}
