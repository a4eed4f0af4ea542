/*
 * Receives the score from a line's record dialog through RecordDialog.Host. It finds the dialogue
 * line in JalvoniaMain by the position held in the RecordClickListener. A negative score or a
 * destroyed screen leaves the line untouched. Otherwise the line is updated, the adapter is
 * refreshed and the scroll is posted so it runs after the list lays out.
 */
package com.nordetor.jqyytbx.columns.jalvonia;

import app.jalvonia.settings.NestedSelectionRunnable;
import app.jalvonia.settings.RecordDialog;

/**
 * The page's side of a line's record dialog: when the dialog closes after a scored take, the line
 * becomes the user's (shown on the right, played from the recording), shows its stars (more than
 * 30, 60 and 80 points light one, two and three) and offers record-again; the list scrolls to it.
 */
public class JalvoniaPageSelector implements RecordDialog.Host {
    public final JalvoniaMain.RecordClickListener recordListener;

    public JalvoniaPageSelector(JalvoniaMain.RecordClickListener recordListener) {
        this.recordListener = recordListener;
    }

    @Override
    public void onScore(double score) {
        JalvoniaMain main = recordListener.main;
        if (score < 0 || main.destroyed) return;
        JalvoniaMain.DialogueItem item = main.section.dialogdatalist.get(recordListener.position);
        item.itemType = 0;
        // Each bound is strict. For example, 85 gives 3 stars, 61 gives 2, exactly 60 gives 1, and
        // exactly 30 gives 0.
        item.starCount = score > 80 ? 3 : score > 60 ? 2 : score > 30 ? 1 : 0;
        item.recordState = 2;
        main.dialogueAdapter.notifyDataSetChanged();
        main.listView.post(new NestedSelectionRunnable(this));
    }
}
