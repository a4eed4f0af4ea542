/*
 * Finishes one follow-reading take. It sets the owner's playState to 2, resets the record controls
 * on the UI thread, and turns the raw PCM capture into a WAV file. If that file holds audio, it
 * optionally sends it for scoring and then plays it back. All state lives on owner.outer, which
 * this job writes from its own thread and from Runnables posted to the activity's UI thread.
 * playState ends at 3 once playback is set up, or at 0 when there is no usable recording.
 */
package app.ui.audio.tasks.pattern;

import android.view.View;

import base.net.api.task.AudioPlayer;
import base.net.api.task.AudioFileConverter;
import app.util.audio.files.AudioFiles;
import app.media.wav.convert.WavConverter;

import com.nordetor.jqyytbx.columns.pattern.patternFollow;

import java.io.IOException;

public class PatternFollowRecordTask implements AudioPlayer.Job {
    public final patternFollow.FollowOwner owner;
    public final String fileBase;
    public final patternFollow.FollowSentenceInfo settings;
    public final String tag;

    public PatternFollowRecordTask(patternFollow.FollowOwner owner, String fileBase, patternFollow.FollowSentenceInfo settings, String tag) {
        this.owner = owner;
        this.fileBase = fileBase;
        this.settings = settings;
        this.tag = tag;
    }

    @Override
    public void execute() {
        // A finished owner gets no conversion, scoring or playback at all.
        if (owner.outer.finished) return;
        owner.outer.playState = 2;
        owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.outer.updateProgress(owner.outer.currentIndex, owner.outer.currentIndex);
                owner.outer.recordText.setText("点击录音");
                owner.outer.recordIcon.setImageLevel(1);
            }
        });

        String audioPcmFile = AudioFiles.buildPath(new StringBuilder(), fileBase, "_out.pcm");
        // For a fileBase of "/x/s3" the WAV lands at "/x/s3.wav", and that same path goes to both
        // the scorer and the player.
        String audioWavFile = fileBase + ".wav";
        WavConverter.convert(audioPcmFile, audioWavFile, true);
        if (AudioFiles.hasAudio(audioWavFile)) {
            if (settings.scoreMode > 0) {
                // Scoring runs only when scoreMode is above zero. savedPosition is read now, when
                // the callback is built, so the score stays tied to the position current at this
                // moment.
                new AudioFileConverter(settings.audioName, tag, audioWavFile, owner.outer.unitInfo._id, "pcm", owner.outer.new FollowRecordCallback(owner.outer.savedPosition));
            }
            final String wavPath = audioWavFile;
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the screen may finish between posting this Runnable
                    // and running it.
                    if (owner.outer.finished) return;
                    owner.outer.playState = 3;
                    if (settings.scoreMode > 0) {
                        owner.outer.scoreProgress.setVisibility(View.VISIBLE);
                        owner.outer.scoreText.setText("");
                    }
                    // The player may still hold the previous clip, so it is reset before the new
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
                    owner.outer.audioPlayer.start();
                    owner.outer.playRecordText.setText("点击停止");
                    owner.outer.playRecordIcon.setImageLevel(0);
                }
            });
        }
        else {
            // playState is cleared here on the job's thread, before the label change is posted.
            owner.outer.playState = 0;
            // This job runs on the recorder's thread, so the views are changed on the UI thread.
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
