/*
 * Releases the media players and timers that a RecordDialog holds once its dialog is dismissed,
 * then passes the recording's score to the dialog's host page.
 */
package app.jalvonia.settings;

import android.content.DialogInterface;

public class DismissCleanupListener implements DialogInterface.OnDismissListener {

    public final RecordDialog recordDialog;

    public DismissCleanupListener(RecordDialog recordDialog) {
        this.recordDialog = recordDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog and window check makes the cleanup run once: the first pass sets
        // recordDialog.dialog to null, so a later dismiss event skips the whole block, score
        // callback included.
        if (recordDialog.dialog != null && recordDialog.dialog.getWindow() != null) {
            recordDialog.dialog = null;
            // Each player is stopped only while it is playing, then released and nulled so later
            // code cannot reuse a released player.
            if (recordDialog.samplePlayer != null) {
                if (recordDialog.samplePlayer.isPlaying()) {
                    recordDialog.samplePlayer.stop();
                }
                recordDialog.samplePlayer.release();
                recordDialog.samplePlayer = null;
            }
            if (recordDialog.recordPlayer != null) {
                if (recordDialog.recordPlayer.isPlaying()) {
                    recordDialog.recordPlayer.stop();
                }
                recordDialog.recordPlayer.release();
                recordDialog.recordPlayer = null;
            }
            if (recordDialog.audioPlayer != null) {
                recordDialog.audioPlayer.release();
                recordDialog.audioPlayer = null;
            }
            // Both timers are cancelled, but only the record timer reference is cleared here.
            if (recordDialog.recordTimer != null) {
                recordDialog.recordTimer.cancel();
                recordDialog.recordTimer = null;
            }
            if (recordDialog.playbackTimer != null) {
                recordDialog.playbackTimer.cancel();
            }

            // Hand the score of the finished recording back to the page.
            recordDialog.host.onScore(recordDialog.score);

        }
    }

}
