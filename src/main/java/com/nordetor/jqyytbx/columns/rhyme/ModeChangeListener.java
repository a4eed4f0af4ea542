/*
 * Receives the outcome of the settings dialog that SettingsClickListener opens, and applies it to
 * the rhymeMain screen reached through owner.outer. A non-zero result copies the sound,
 * continue-reading and completion choices into rhymeMain. A changed text mode is also pushed to
 * the sentences, and the sentence adapter is refreshed.
 */
package com.nordetor.jqyytbx.columns.rhyme;

import app.ui.common.callbacks.video.VideoSettingsDialog;

import com.nordetor.jqyytbx.R;

public class ModeChangeListener implements VideoSettingsDialog.SettingsListener {
    public final SettingsClickListener owner;
    public ModeChangeListener(SettingsClickListener parent) {
        owner = parent;
    }

    @Override
    public void onSettingsChanged(int result, int textMode, boolean originalSound, boolean continueRead, int onCompleteMode) {
        // Runs before the result check, so the icon turns gray again even when nothing was
        // changed.
        owner.button.setCompoundDrawablesWithIntrinsicBounds(null, owner.outer.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        if (result == 0) return;
        // A zero result has already returned, leaving every rhymeMain setting as it was.
        owner.outer.originalSound = originalSound;
        owner.outer.completeMode = onCompleteMode;
        owner.outer.readTextContinue = continueRead;
        if (textMode != owner.outer.showTextMode) {
            owner.outer.showTextMode = textMode;
            // Only the first sentenceCount entries are updated, so sentenceCount must not exceed
            // the size of sentences.
            for (int i = 0; i < owner.outer.sentenceCount; i++)
                owner.outer.sentences.get(i).textMode = owner.outer.showTextMode;
            // Redraws the visible sentence rows so they use the new text mode.
            owner.outer.sentenceAdapter.notifyDataSetChanged();
        }
    }
}
