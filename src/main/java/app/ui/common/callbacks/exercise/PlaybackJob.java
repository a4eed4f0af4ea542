/*
 * Runs after a spoken answer is recorded. It converts the recorded PCM to a WAV file, clears the
 * recorder's recording and busy flags, and hands the WAV with the typed answer to an
 * AudioFileConverter. Then, on the UI thread, it shows the scoring views and a scoring message and
 * plays the recording back. It does nothing once the activity is finishing or the exercise has
 * been stopped.
 */
package app.ui.common.callbacks.exercise;

import android.view.View;

import app.audio.common.files.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.media.common.convert.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.exercise.exerType8;

import java.io.IOException;

public class PlaybackJob implements AudioPlayer.Job {
    public final exerType8.Recorder recorder;
    public final String baseName;
    public final String target;

    public PlaybackJob(exerType8.Recorder recorder, String baseName, String target) {
        this.recorder = recorder;
        this.baseName = baseName;
        this.target = target;
    }

    @Override
    public void execute() {
        if (recorder.outer.activity.isFinishing() || recorder.outer.stopped) {
            return;
        }
        // File names come from baseName: for "a", the input is a_out.pcm and the output is a.wav.
        String input = baseName + "_out.pcm";
        String waveName = baseName + ".wav";

        WavConverter.convert(input, waveName, true);

        // State 2 and the cleared flags are set before the existence check, so they are reset even
        // when conversion produced no WAV.
        recorder.outer.state = 2;
        recorder.outer.recording = false;
        recorder.outer.busy = false;

        if (!AudioFiles.exists(waveName)) {
            return;
        }

        new AudioFileConverter(recorder.outer.answerView.getText().toString(), target, waveName, recorder.outer.item._id, "pcm", recorder.outer.new ConvertListener());

        recorder.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may finish or stop between posting this
                // Runnable and running it.
                if (recorder.outer.activity.isFinishing() || recorder.outer.stopped) {
                    return;
                }
                recorder.outer.progressView.setVisibility(View.VISIBLE);
                recorder.outer.resultView.setVisibility(View.VISIBLE);
                recorder.outer.recordButton.setVisibility(View.INVISIBLE);

                recorder.outer.statusView.setText("正在评分，请稍候...");

                recorder.outer.state = 3;

                recorder.outer.tipView.setText("正在播放您的录音。");

                if (recorder.outer.player.isPlaying()) {
                    recorder.outer.player.stop();
                }

                // reset() returns the player to its idle state, which setDataSource requires on a
                // player that has been used before.
                recorder.outer.player.reset();
                try {
                    recorder.outer.player.setDataSource(waveName);
                    recorder.outer.player.prepare();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                if (!recorder.outer.player.isPlaying()) {
                    recorder.outer.expectedId = R.id.tvPlayrecordText;
                    recorder.outer.player.start();
                }
            }
        });
    }
}
