/*
 * Focuses the list view reached through the owner's record listener, then selects the row at that
 * listener's stored position.
 */
package app.jalvonia.settings;

import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaPageSelector;

public class NestedSelectionRunnable implements Runnable {
    public final JalvoniaPageSelector owner;

    public NestedSelectionRunnable(JalvoniaPageSelector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.recordListener.main.listView.requestFocusFromTouch();
        owner.recordListener.main.listView.setSelection(owner.recordListener.position);
    }
}
