/*
 * Answers the result dialog's buttons for a gameLink game. It updates the shared RecordState and
 * then restarts the board or navigates away, and every action plays the click sound first.
 */
package common.app.base.dialog.result;

import app.audio.model.RecordState;
import app.audio.model.UnitInfo;
import app.core.common.AdLauncher;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.games.gameLink;

/**
 * What the link game's result dialog leads to: the same board again, the next level (level
 * mode) or the next unit, or back to the unit list. A locked next unit prompts purchase.
 */
public class GameResultHandler implements GameResultDialog.Listener {
    public final gameLink link;

    public GameResultHandler(gameLink link) {
        this.link = link;
    }

    @Override
    public void onAgain() {
        link.activity.playClickSound();
        link.restartGame();
    }

    @Override
    public void onNext() {
        link.activity.playClickSound();
        // When mode is -100, next only raises the level. Otherwise mode indexes RecordState.units
        // and next moves to the unit at mode + 1. If that unit's score is not positive, AdLauncher
        // is launched instead and mode and unitId stay unchanged.
        if (RecordState.mode == -100) {
            RecordState.level++;
        } else {
            UnitInfo unit = RecordState.units.get(RecordState.mode + 1);
            if (unit.score <= 0) {
                new AdLauncher(link.activity).launch();
                return;
            }
            RecordState.mode++;
            RecordState.unitId = String.valueOf(unit.unitId);
        }
        // restartGame runs after RecordState has changed, so the new board reads the new level or
        // unit.
        link.restartGame();
    }

    @Override
    public void onBack() {
        link.activity.playClickSound();
        link.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
