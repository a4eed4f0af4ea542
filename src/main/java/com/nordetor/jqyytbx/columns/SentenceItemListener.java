/*
 * Handles a tap on a sentence row of TextbookMain. It plays the click sound and then plays the
 * tapped sentence by its list position. When the pronunciation button's tag is true, it also shows
 * that sentence's score panel.
 */
package com.nordetor.jqyytbx.columns;

import android.view.View;
import android.widget.AdapterView;

import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

import model.SentenceInfo;

/**
 * A tap on a textbook sentence (kind 13, the only kind): plays it, and in read-along shows its
 * score panel.
 */
public class SentenceItemListener implements AdapterView.OnItemClickListener {
    public final TextbookMain main;
    public final int kind;

    public SentenceItemListener(TextbookMain main, int kind) {
        this.main = main;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        main.activity.playClickSound();
        TextbookMain.playSentence(main, position);
        // The button's tag is cast to a Boolean, so the tag must be set before any row can be
        // tapped.
        if ((boolean) main.pronunButton.getTag()) TextbookMain.showScore(main, (SentenceInfo) main.sectionSentences.get(position));
    }
}
