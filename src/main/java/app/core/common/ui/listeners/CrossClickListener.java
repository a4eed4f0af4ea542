/*
 * Plays the click sound, records game type 1 in the shared current book and opens the game unit
 * list.
 */
package app.core.common.ui.listeners;

import android.view.View;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.games.gameHome;

/**
 * gameHome's entry to the crossword (game type 1): opens its unit list.
 */
public class CrossClickListener implements View.OnClickListener {
    public final gameHome home;

    public CrossClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        home.activity.playClickSound();
        // Set before navigating, so the value is already in place by the time the unit list screen
        // opens.
        MainApp.currentBook.gameType = 1;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
