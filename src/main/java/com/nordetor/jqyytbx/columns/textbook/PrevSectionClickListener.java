/*
 * Steps the textbook view back one section. From the first shown sentence's index it finds the
 * sentence before it in the unit's full list, walks back to the start of that sentence's section,
 * and refills sectionSentences in place. It then resets the selection and playback state and
 * refreshes the adapter.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

import java.util.ArrayList;

import model.SentenceInfo;

/**
 * Shows the section before the current one (the unit's sentences run section by section); the
 * button hides on the first section.
 */
public class PrevSectionClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PrevSectionClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        main.activity.playClickSound();
        if (main.sectionSentences.size() == 0) return;
        // Sentence indexes are positions in m_textlist, so the previous section ends just before
        // the first shown sentence; e.g. shown 5..9 gives end 4.
        int end = ((SentenceInfo) main.sectionSentences.get(0)).index - 1;
        if (end < 0) return;
        main.stopPlayback();
        ArrayList<SentenceInfo> all = main.unitInfo.m_textlist;
        int sectionId = all.get(end).sectionId;
        // Walks back while the sentence before has the same sectionId; e.g. sectionIds 1,1,2,2
        // with end 1 stop at start 0.
        int start = end;
        while (start > 0 && all.get(start - 1).sectionId == sectionId) start--;
        main.sectionSentences.clear();
        for (int i = start; i <= end; i++) {
            // New sentences take the current detail and text mode, so the adapter draws them like
            // the rest.
            all.get(i).showDetail = main.showTextDetail;
            all.get(i).showMode = main.showTextMode;
            main.sectionSentences.add(all.get(i));
        }
        main.sectionTitleView.setText(all.get(start).sectionTitle);
        // A start of 0 means the first section, so the back button hides.
        main.prevButton.setVisibility(start > 0 ? View.VISIBLE : View.INVISIBLE);
        main.nextButton.setVisibility(View.VISIBLE);
        // Selection and audio id are cleared because the old indexes belong to the section just
        // left.
        main.currentIndex = -1;
        main.audioId = -1;
        main.playingView = null;
        main.adapter.notifyDataSetChanged();
    }
}
