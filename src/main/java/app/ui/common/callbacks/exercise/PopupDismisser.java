/*
 * Closes the exercise unit's popup if one is set and clears the field, so running it again does
 * nothing.
 */
package app.ui.common.callbacks.exercise;

import android.widget.PopupWindow;

import com.nordetor.jqyytbx.columns.exercise.exerUnit;

public class PopupDismisser implements Runnable {
    public final exerUnit unit;

    public PopupDismisser(exerUnit unit) {
        this.unit = unit;
    }

    @Override
    public void run() {
        if (unit.popupWindow != null) {
            unit.popupWindow.dismiss();
            unit.popupWindow = null;
        }
    }
}
