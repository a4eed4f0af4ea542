/*
 * Focuses the owner's list view and selects its first row, index 0.
 */
package app.jalvonia.settings;

public class ResetSelectionRunnable implements Runnable {
    public final JalvoniaRoleCallback owner;

    public ResetSelectionRunnable(JalvoniaRoleCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.main.listView.requestFocusFromTouch();
        owner.main.listView.setSelection(0);
    }
}
