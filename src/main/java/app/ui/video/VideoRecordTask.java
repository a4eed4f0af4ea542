/*
 * Once a recording has stopped, converts it to WAV, plays it back and, when the item is scored,
 * sends it off for a score. The host's state goes to 2 first, then to 3 or 0, depending on whether
 * the WAV exists and whether the player can prepare it. Every view change goes through the host
 * activity's runOnUiThread, because this job runs on the recorder's thread. All state, views and
 * the media player are shared through host.outer.
 */
package app.ui.video;

import android.view.View;

import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.media.audio.wav.WavConverter;
import app.util.io.files.AudioFiles;

import com.nordetor.jqyytbx.columns.video.videoMain;

import java.io.IOException;

public class VideoRecordTask implements AudioPlayer.Job {
    /**
     * Every screen field this job reads or changes is reached through host.outer.
     */
    public final videoMain.RecordClick host;
    public VideoRecordTask(videoMain.RecordClick recordClick, String base, videoMain.LyricItem item, String txt) { host = recordClick; baseName = base; settings = item; content = txt; }

    public final String baseName, content;
    public final videoMain.LyricItem settings;

    @Override
    public void recordAndPlay() {
        // State 2 is set here, on the recorder's thread, at once; the UI runnable below runs
        // later.
        host.outer.state = 2;
        host.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same index is passed as both bounds, so the range covers only the current
                // item.
                host.outer.setRange(host.outer.currentIndex, host.outer.currentIndex);
                host.outer.recordButtonText.setText("点击录音");
                host.outer.recordButtonIcon.setImageLevel(1);
            }
        });
        // The raw recording is read from baseName + "_out.pcm", and the converted file is written
        // to baseName + ".wav".
        String pcm = AudioFiles.buildPath(new StringBuilder(), baseName, "_out.pcm");
        String wav = baseName + ".wav";
        WavConverter.convert(pcm, wav, true);
        // This check chooses the branch, so a conversion that leaves no WAV file ends in the "no
        // recording" state.
        if (AudioFiles.exists(wav)) {
            // Only items with a positive duration are sent for scoring, with a RecordCallback that
            // reports to the host's resultHandler; the converter instance is not kept.
            if (settings.duration > 0) {
                new AudioFileConverter(settings.audioId, content, wav, host.outer.bookInfo._id, "pcm", host.outer.new RecordCallback(host.outer.resultHandler));
            }
            host.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // State 3 is set inside the UI runnable, so it always follows the state 2 set
                    // earlier.
                    host.outer.state = 3;
                    if (settings.duration > 0) {
                        host.outer.scoreLayout.setVisibility(View.VISIBLE);
                        host.outer.scoreText.setText("");
                    }
                    // MediaPlayer accepts a new data source only when it is idle, and reset
                    // returns it to that state.
                    host.outer.mediaPlayer.reset();
                    try {
                        host.outer.mediaPlayer.setDataSource(wav);
                        host.outer.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unreadable recording is not started; it reads as no recording.
                        host.outer.state = 0;
                        host.outer.recordStatusText.setText("无录音");
                        host.outer.recordStatusIcon.setImageLevel(0);
                        return;
                    }
                    // Playback starts only after prepare has succeeded.
                    host.outer.mediaPlayer.start();
                    host.outer.recordStatusText.setText("点击停止");
                    host.outer.recordStatusIcon.setImageLevel(0);
                }
            });
        } else {
            host.outer.state = 0;
            // This job runs on the recorder's thread, so the views are changed on the UI thread.
            host.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.outer.recordStatusText.setText("无录音");
                    host.outer.recordStatusIcon.setImageLevel(0);
                }
            });
        }
    }
}
