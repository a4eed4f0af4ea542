/*
 * Receives the scoring result of a read-along take. A failure only shows the message, while a
 * success stores the score, comment and shield count on the current sentence and redraws it.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

import base.net.api.task.AudioFileConverter;

import model.SentenceInfo;

/**
 * The score of a read-along take: kept on the sentence (value, comment, shields) and shown.
 */
public class ProgressListener implements AudioFileConverter.ResultListener {
    public final TextbookMain main;

    public ProgressListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onScoreResult(int code, String score, int stars, String comment) {
        if (main.destroyed) return;
        main.scoreProgress.setVisibility(View.INVISIBLE);
        // A non-zero code or no selected sentence leaves every sentence untouched, and only the
        // comment text is shown.
        if (code != 0 || main.currentIndex < 0) {
            main.scoreText.setText(comment);
            return;
        }
        // The score goes to whichever sentence is current when the result arrives.
        SentenceInfo sentence = (SentenceInfo) main.sectionSentences.get(main.currentIndex);
        sentence.scoreValue = score;
        sentence.scoreComment = comment;
        sentence.shieldCount = stars;
        TextbookMain.showScore(main, sentence);
        main.adapter.notifyDataSetChanged();
    }
}
