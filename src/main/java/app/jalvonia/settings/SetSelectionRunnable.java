/*
 * Focuses the owner's list view and selects the row index given at construction.
 */
package app.jalvonia.settings;

public class SetSelectionRunnable implements Runnable {
    public final JalvoniaRoleCallback owner;
    /**
     * Fixed when constructed, so every run selects the same row.
     */
    public final int position;

    public SetSelectionRunnable(JalvoniaRoleCallback owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void run() {
        owner.main.listView.requestFocusFromTouch();
        owner.main.listView.setSelection(position);
    }
}
