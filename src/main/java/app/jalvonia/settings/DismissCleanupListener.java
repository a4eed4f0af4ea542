package app.jalvonia.settings;

import android.content.DialogInterface;

/**
 * Frees a RecordDialog's players and timers when it closes, then reports its score.
 */
public class DismissCleanupListener implements DialogInterface.OnDismissListener {

    public final RecordDialog role;

    public DismissCleanupListener(RecordDialog context) {
        this.role = context;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (role.dialog != null && role.dialog.getWindow() != null) {
            // Clearing dialog first makes any later dismiss call skip the cleanup and the score
            // report.
            role.dialog = null;
            if (role.samplePlayer != null) {
                if (role.samplePlayer.isPlaying()) {
                    role.samplePlayer.stop();
                }
                // Players are released and nulled so they are not used after release.
                role.samplePlayer.release();
                role.samplePlayer = null;
            }
            if (role.recordPlayer != null) {
                if (role.recordPlayer.isPlaying()) {
                    role.recordPlayer.stop();
                }
                role.recordPlayer.release();
                role.recordPlayer = null;
            }
            if (role.audioPlayer != null) {
                role.audioPlayer.release();
                role.audioPlayer = null;
            }
            if (role.recordTimer != null) {
                role.recordTimer.cancel();
                role.recordTimer = null;
            }
            if (role.playbackTimer != null) {
                role.playbackTimer.cancel();
            }

            // Hand the score of the finished recording back to the page.
            role.host.onScore(role.score);

        }
    }

}
