/*
 * Four colour resource ids, kept as one public static array for random index picks.
 */
package common.app.base.support;

import com.nordetor.jqyytbx.R;

/**
 * Backgrounds the link game picks from at random for each round.
 */
public class ColorPalette {
    public static final int[] colors = {R.color.gameBg1, R.color.gameBg2, R.color.gameBg3, R.color.gameBg4};
}
