/*
 * Handles the next-section button: it plays the click sound, then TextbookMain's static
 * loadNextSection moves the screen's shared state on.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.view.View;

public class NextSectionClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public NextSectionClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        main.activity.playClickSound();
        TextbookMain.loadNextSection(main);
    }
}
