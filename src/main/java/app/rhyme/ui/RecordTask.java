package app.rhyme.ui;

import android.view.View;

import base.net.api.task.AudioFileConverter;
import app.ui.main.audio.AudioRecorder;
import app.ui.main.task.AudioGenerateTask;
import app.util.io.file.AudioFiles;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

import java.io.IOException;

/**
 * Runs when a recording is finished: converts the PCM output to WAV, optionally submits it for scoring
 * and plays it back.
 */
public class RecordTask implements AudioRecorder.Job {

    public final com.nordetor.jqyytbx.columns.rhyme.RecordClick outer;
    public final String basePath;
    public final com.nordetor.jqyytbx.columns.rhyme.Sentence state;
    public final String fileName;

    public RecordTask(final com.nordetor.jqyytbx.columns.rhyme.RecordClick outer, final String basePath, final com.nordetor.jqyytbx.columns.rhyme.Sentence state, final String fileName) {
        this.outer = outer;
        this.basePath = basePath;
        this.state = state;
        this.fileName = fileName;
    }

    @Override
    public void execute() {
        // Each UI runnable below rechecks cancelled, because cancellation can happen between
        // posting and running.
        if (outer.main.cancelled) {
            return;
        }

        // playState moves to 2 here, to 0 when no WAV exists, and to 3 once playback starts.
        outer.main.playState = 2;

        outer.main.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (outer.main.cancelled) {
                    return;
                }

                // Passing recordDuration as both values shows the progress as complete.
                outer.main.updateProgressText(outer.main.recordDuration, outer.main.recordDuration);

                // set the record button to "start"
                outer.main.recordText.setText("点击录音");
                outer.main.recordIcon.setImageLevel(1);
            }
        });

        // For basePath "a/b" this reads "a/b_out.pcm" and writes "a/b.wav".
        final String pcmFilePath = AudioFiles.concat(new StringBuilder(), basePath, "_out.pcm");
        final String wavFilePath = basePath + ".wav";

        // convert to wav format
        WavConverter.pcmToWav(pcmFilePath, wavFilePath, true);
        // Only the presence of the WAV file is checked after conversion.
        if (!AudioFiles.fileExists(wavFilePath)) {
            // no valid recording file for this sentence
            outer.main.playState = 0;
            outer.main.playRecordText.setText("无录音");
            outer.main.playRecordIcon.setImageLevel(0);
            return;
        }

        // A scoring request is sent only when scorable is positive. The callback takes
        // pendingRequestTag as it is at submission.
        if (state.scorable > 0) {
            new AudioFileConverter(state.pinyin,
                    fileName,
                    wavFilePath,
                    AudioGenerateTask.evalConfig,
                    "pcm",
                    outer.main.new ConvertCallback(outer.main.pendingRequestTag));
        }

        outer.main.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (outer.main.cancelled) {
                    return;
                }

                outer.main.playState = 3;

                // Same scorable test as above, so the score spinner appears only when a scoring
                // request was sent.
                if (state.scorable > 0) {
                    outer.main.scoreProgress.setVisibility(View.VISIBLE);
                    outer.main.scoreText.setText("");
                }

                // reset() returns the player to idle so a new data source can be set after an
                // earlier one.
                outer.main.audioPlayer.reset();
                try {
                    outer.main.audioPlayer.setDataSource(wavFilePath);
                    outer.main.audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outer.main.audioPlayer.start();

                // update the button to "stop"
                outer.main.playRecordText.setText("点击停止");
                outer.main.playRecordIcon.setImageLevel(0);
            }
        });
    }
}
