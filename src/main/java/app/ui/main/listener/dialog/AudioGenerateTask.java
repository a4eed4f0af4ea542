/*
 * Turns a finished recording into something the word-record dialog can play back. It runs as an
 * AudioPlayer job, converts the "_out.pcm" file for filePrefix into a ".wav" beside it, and resets
 * the dialog's scoring flags. When the WAV exists it builds an AudioFileConverter for it, then
 * switches to the UI thread to load the file into the dialog's shared MediaPlayer and start it.
 * The dialog's state field goes to 2 here, then to 3 on the UI thread, and back to 0 if the player
 * cannot load the file.
 */
package app.ui.main.listener.dialog;

import app.audio.codec.wav.WavConverter;
import app.common.util.helper.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;

import com.nordetor.jqyytbx.R;

import java.io.IOException;

public class AudioGenerateTask implements AudioPlayer.Job {
     public final String filePrefix, audioKey;
     public final WordRecordDialog.RecordClickListener listener;

    public AudioGenerateTask(WordRecordDialog.RecordClickListener listener, String filePrefix, String audioKey) {
        this.listener = listener;
        this.filePrefix = filePrefix;
        this.audioKey = audioKey;
    }

    @Override
    public void convertAndPlay() {
        // Nothing is converted once the activity is finishing or the dialog has been destroyed.
        if (this.listener.dialog.activity.isFinishing() || this.listener.dialog.destroyed) {
            return;
        }
        // For prefix "/r/w1" this reads "/r/w1_out.pcm" and writes "/r/w1.wav".
        String pcmPath = AudioFiles.concat(new StringBuilder(), this.filePrefix, "_out.pcm");
        String wavPath = this.filePrefix + ".wav";
        WavConverter.convert(pcmPath, wavPath, true);

        WordRecordDialog recordDialog = this.listener.dialog;
        // These are set before the existence check, so a missing WAV leaves state at 2 with no
        // playback.
        recordDialog.state = 2;
        recordDialog.scored = false;
        recordDialog.playbackDone = false;
        if (AudioFiles.exists(wavPath)) {
            // Receives the edited word text, audioKey, the WAV path, the item's scored flag and
            // "pcm", with a listener created on the dialog.
            new AudioFileConverter(this.listener.dialog.wordText.getText().toString(), this.audioKey, wavPath, this.listener.dialog.item.scored, "pcm", this.listener.dialog.new ControlsHideAnimationListener(null));
            this.listener.dialog.activity.runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    // Checked again because the runnable runs later, and the dialog may be torn
                    // down in between.
                    if (AudioGenerateTask.this.listener.dialog.activity.isFinishing() || AudioGenerateTask.this.listener.dialog.destroyed) {
                        return;
                    }
                    WordRecordDialog recordDialog = AudioGenerateTask.this.listener.dialog;
                    recordDialog.state = 3;
                    recordDialog.recordHintText.setText("正在播放您的录音。");
                    // A clip still playing is stopped before reset, so the new recording does not
                    // overlap it.
                    if (AudioGenerateTask.this.listener.dialog.player.isPlaying()) {
                        AudioGenerateTask.this.listener.dialog.player.stop();
                    }
                    // reset returns the player to the idle state, which MediaPlayer requires
                    // before setDataSource.
                    AudioGenerateTask.this.listener.dialog.player.reset();
                    try {
                        AudioGenerateTask.this.listener.dialog.player.setDataSource(wavPath);
                        // prepare is synchronous, so once it returns without throwing the player
                        // can be started directly below.
                        AudioGenerateTask.this.listener.dialog.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Not playable: nothing starts and the dialog goes back to idle.
                        recordDialog.state = 0;
                        return;
                    }

                    if (!AudioGenerateTask.this.listener.dialog.player.isPlaying()) {
                        WordRecordDialog current = AudioGenerateTask.this.listener.dialog;
                        // Records the play-record text view as the last clicked control before
                        // playback starts.
                        current.lastClickedId = R.id.tvPlayrecordText;
                        current.player.start();
                    }

                }
            });
        }
    }

}
