/*
 * Opens the textbook settings dialog. It dims the button, builds a DictionaryHolder seeded with
 * TextbookMain's current speed, read time, text mode, sound, detail and continue settings, and
 * gives it a SettingsHandler that receives the same button.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.textbook.speech.dialog.settings.DictionaryHolder;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

/**
 * Opens the textbook settings dialog (speed, read-along time, text mode, voice, detail, reading
 * on), seeded with TextbookMain's values; the button is dimmed until the dialog answers.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final TextbookMain main;
    public final Button button;

    public SettingsClickListener(TextbookMain main, Button button) {
        this.main = main;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        main.activity.playClickSound();
        // The button shows its disabled icon while the dialog is open; the button is passed to
        // SettingsHandler below.
        button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        DictionaryHolder holder = new DictionaryHolder(main.activity, new TextbookMain.SettingsHandler(main, button), main.textSpeed,
                main.readTime, main.showTextMode, main.originalSound, main.showTextDetail, main.readTextContinue);
        holder.dialog.getWindow().setContentView(holder.view);
        // 88% of the screen width; e.g. 1080 px gives 950 px, since the cast drops the .4.
        holder.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so the dialog closes only through its own controls.
        holder.dialog.setCancelable(false);
        holder.dialog.show();
    }
}
