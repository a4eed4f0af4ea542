/*
 * Handles the next-sentence button. It plays the sentence after currentIndex, and in read-along
 * mode shows that sentence's score panel. Taps past the last sentence are ignored.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

import model.SentenceInfo;

public class NextSentenceClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public NextSentenceClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        int index = main.currentIndex + 1;
        // For example, with 5 sentences and currentIndex 4, index 5 is out of range and nothing
        // plays.
        if (index < 0 || index >= main.sectionSentences.size()) return;
        TextbookMain.playSentence(main, index);
        if ((boolean) main.pronunButton.getTag()) TextbookMain.showScore(main, (SentenceInfo) main.sectionSentences.get(index));
    }
}
