/*
 * Completes a song recording. It sets playState to 2, resets the record controls, and turns the
 * PCM capture into a WAV file. Then it either plays the take back, sending it for pronunciation
 * scoring first when the sentence asks, or shows that there is no recording. Shared state sits on
 * owner.outer and is written from this job's thread and from UI Runnables. The first two Runnables
 * recheck destroyed before touching the screen.
 */
package app.ui.audio.tasks.song;

import android.view.View;

import app.media.audio.wav.WavConverter;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.columns.song.songMain;

import java.io.IOException;

public class SongRecordTask implements AudioPlayer.Job {
    public final songMain.RecordClickListener owner;
    public final String fileBase;
    public final songMain.SentenceInfo sentence;
    public final String tag;

    public SongRecordTask(songMain.RecordClickListener owner, String fileBase, songMain.SentenceInfo sentence, String tag) {
        this.owner = owner;
        this.fileBase = fileBase;
        this.sentence = sentence;
        this.tag = tag;
    }

    @Override
    public void execute() {
        // A destroyed owner stops the job before any file work.
        if (owner.outer.destroyed) return;
        owner.outer.playState = 2;
        owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked because the activity can be torn down between posting this Runnable
                // and running it.
                if (owner.outer.destroyed) return;
                owner.outer.updateProgress(owner.outer.recordDuration, owner.outer.recordDuration);
                owner.outer.recordText.setText("点击录音");
                owner.outer.recordIcon.setImageLevel(1);
            }
        });

        String audioPcmFile = AudioFiles.buildPath(new StringBuilder(), fileBase, "_out.pcm");
        String audioWavFile = fileBase + ".wav";
        // Reads fileBase + "_out.pcm" and writes fileBase + ".wav". fileExists below decides whether
        // usable audio came out.
        WavConverter.convert(audioPcmFile, audioWavFile, true);
        // Success is judged only by the WAV file existing at the expected path.
        if (AudioFiles.fileExists(audioWavFile)) {
            if (sentence.scoreMode > 0) {
                // Scoring happens only for a scoreMode above zero. pendingRecordId is read when
                // the listener is built, so the score is tied to the record pending at this
                // moment.
                new AudioFileConverter(sentence.audioName, tag, audioWavFile, owner.outer.unitInfo._id, "pcm", owner.outer.new PronunciationScoreListener(owner.outer.pendingRecordId));
            }
            final String wavPath = audioWavFile;
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (owner.outer.destroyed) return;
                    owner.outer.playState = 3;
                    if (sentence.scoreMode > 0) {
                        owner.outer.scoreProgress.setVisibility(View.VISIBLE);
                        owner.outer.scoreText.setText("");
                    }
                    // The player may still hold an earlier clip, so it is reset before the new
                    // path is set.
                    owner.outer.audioPlayer.reset();
                    try {
                        owner.outer.audioPlayer.setDataSource(wavPath);
                        owner.outer.audioPlayer.prepare();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        // An unreadable recording is not started; it reads as no recording.
                        owner.outer.playState = 0;
                        owner.outer.playRecordText.setText("无录音");
                        owner.outer.playRecordIcon.setImageLevel(0);
                        return;
                    }
                    // playback starts only after prepare succeeded, and the label then offers
                    // stopping.
                    owner.outer.audioPlayer.start();
                    owner.outer.playRecordText.setText("点击停止");
                    owner.outer.playRecordIcon.setImageLevel(0);
                }
            });
        }
        else {
            // playState goes to 0 both here and when prepare fails, each time together with the
            // no-recording label.
            owner.outer.playState = 0;
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.outer.playRecordText.setText("无录音");
                    owner.outer.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }

}
