/*
 * Opens the video settings dialog when the settings button is clicked, and disables the button's
 * look while the dialog is open. ModeChangeListener receives the dialog's answer.
 */
package com.nordetor.jqyytbx.columns.rhyme;

import android.view.View;
import android.widget.Button;

import app.ui.common.callbacks.video.VideoSettingsDialog;

import com.nordetor.jqyytbx.R;

public class SettingsClickListener implements View.OnClickListener {
    public final rhymeMain outer;
    public final Button button;
    public SettingsClickListener(rhymeMain parent, Button b) {
        outer = parent;
        button = b;
    }
    @Override
    public void onClick(View v) {
        // ModeChangeListener switches this disabled icon back to gray when the dialog reports.
        button.setCompoundDrawablesWithIntrinsicBounds(null, outer.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        // The dialog starts from the values rhymeMain currently holds. The listener gets this
        // object so it can reach both the button and rhymeMain.
        VideoSettingsDialog dialog = new VideoSettingsDialog(outer.activity, new ModeChangeListener(SettingsClickListener.this),
                outer.showTextMode, outer.originalSound, outer.readTextContinue, outer.completeMode);
        dialog.show();
    }
}
