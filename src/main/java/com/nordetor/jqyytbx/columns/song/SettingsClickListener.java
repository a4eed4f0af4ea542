/*
 * Opens VideoSettingsDialog seeded with songMain's current settings. As the dialog's listener, it
 * writes the chosen values back into songMain's fields. The button icon is dimmed while the dialog
 * is open and restored when the dialog reports back. A changed text mode is copied onto every
 * sentence, and the list is redrawn.
 */
package com.nordetor.jqyytbx.columns.song;

import android.view.View;
import android.widget.Button;

import app.ui.common.callbacks.video.VideoSettingsDialog;

import com.nordetor.jqyytbx.R;

/**
 * Opens the video settings dialog for songMain and copies its result back.
 */
public class SettingsClickListener implements View.OnClickListener, VideoSettingsDialog.SettingsListener {
    public final songMain outer;
    public final Button button;
    public SettingsClickListener(songMain parent, Button b) {
        outer = parent;
        button = b;
    }
    @Override
    public void onClick(View v) {
        // Dimmed while the dialog is open. onSettingsChanged sets it back to gray.
        button.setCompoundDrawablesWithIntrinsicBounds(null, outer.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        VideoSettingsDialog dialog = new VideoSettingsDialog(outer.activity, this,
                outer.textShowMode, outer.originalSound, outer.continueReadText, outer.onCompleteMode);
        dialog.show();
    }

    @Override
    public void onSettingsChanged(int result, int textMode, boolean originalSound, boolean continueRead, int onCompleteMode) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, outer.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        // A zero result keeps songMain's settings as they were, though the icon has already been
        // restored above.
        if (result == 0) return;
        outer.originalSound = originalSound;
        outer.onCompleteMode = onCompleteMode;
        outer.continueReadText = continueRead;
        // Only a change of text mode needs the sentence rows updated and redrawn.
        if (textMode != outer.textShowMode) {
            outer.textShowMode = textMode;
            // The loop runs to sentenceCount, so sentences must hold at least that many rows.
            for (int i = 0; i < outer.sentenceCount; i++)
                outer.sentences.get(i).sentenceType = outer.textShowMode;
            outer.sentenceAdapter.notifyDataSetChanged();
        }
    }
}
