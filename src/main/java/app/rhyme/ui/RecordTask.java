/*
 * Finishes one recorded sentence. It sets the fragment's playState to 2, resets the record button
 * on the UI thread and converts the PCM output into a WAV file. If no WAV results, it shows that
 * there is no recording. Otherwise it starts a scoring request for scorable sentences and plays
 * the WAV back on the UI thread. playState moves to 0 when nothing can be played and to 3 once
 * playback is being set up. Each posted UI step checks destroyed again, because it may run after
 * the fragment is gone.
 */
package app.rhyme.ui;

import android.view.View;

import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.audio.model.RecordState;
import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

import java.io.IOException;

/**
 * Runs when a recording is finished: converts the PCM output to WAV, optionally submits it for scoring
 * and plays it back.
 */
public class RecordTask implements AudioPlayer.Job {

    public final rhymeMain.RecordClick outer;
    public final String basePath;
    public final rhymeMain.Sentence sentence;
    public final String fileName;

    public RecordTask(final rhymeMain.RecordClick outer, final String basePath, final rhymeMain.Sentence sentence, final String fileName) {
        this.outer = outer;
        this.basePath = basePath;
        this.sentence = sentence;
        this.fileName = fileName;
    }

    @Override
    public void execute() {
        // A destroyed fragment gets no state change and no file work.
        if (outer.main.destroyed) {
            return;
        }

        outer.main.playState = 2;

        outer.main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (outer.main.destroyed) {
                    return;
                }

                outer.main.updateProgressText(outer.main.recordDuration, outer.main.recordDuration);

                // set the record button to "start"
                outer.main.recordText.setText("点击录音");
                outer.main.recordIcon.setImageLevel(1);
            }
        });

        final String pcmFilePath = AudioFiles.buildPath(new StringBuilder(), basePath, "_out.pcm");
        // The WAV path is basePath plus ".wav", so "/x/s3" gives "/x/s3.wav". The same path is
        // later handed to the audio player.
        final String wavFilePath = basePath + ".wav";

        // convert to wav format
        WavConverter.convert(pcmFilePath, wavFilePath, true);
        // Whether the WAV file exists after conversion decides whether there is anything to score
        // or play.
        if (!AudioFiles.fileExists(wavFilePath)) {
            // no valid recording file for this sentence
            outer.main.playState = 0;
            // Views are changed on the UI thread; this job runs on the recorder's thread.
            outer.main.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outer.main.playRecordText.setText("无录音");
                    outer.main.playRecordIcon.setImageLevel(0);
                }
            });
            return;
        }

        // Only sentences with scorable above 0 are scored. The listener is built with the
        // fragment's current pendingRequestTag, which ties the result to that tag.
        if (sentence.scorable > 0) {
            new AudioFileConverter(sentence.pinyin,
                    fileName,
                    wavFilePath,
                    WavConverter.parseInt(RecordState.unitId, 0),
                    "pcm",
                    outer.main.new ScoreListener(outer.main.pendingRequestTag));
        }

        outer.main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment can be destroyed between posting this runnable and running it. The
                // check leaves the views and the player untouched in that case.
                if (outer.main.destroyed) {
                    return;
                }

                outer.main.playState = 3;

                if (sentence.scorable > 0) {
                    outer.main.scoreProgress.setVisibility(View.VISIBLE);
                    outer.main.scoreText.setText("");
                }

                // Resetting first drops any earlier clip before this WAV is loaded.
                outer.main.audioPlayer.reset();
                try {
                    outer.main.audioPlayer.setDataSource(wavFilePath);
                    outer.main.audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An unreadable recording is not started; it reads as no recording.
                    outer.main.playState = 0;
                    outer.main.playRecordText.setText("无录音");
                    outer.main.playRecordIcon.setImageLevel(0);
                    return;
                }
                // start() is reached only after setDataSource and prepare have both succeeded.
                outer.main.audioPlayer.start();

                // update the button to "stop"
                outer.main.playRecordText.setText("点击停止");
                outer.main.playRecordIcon.setImageLevel(0);
            }
        });
    }
}
