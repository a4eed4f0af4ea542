/*
 * AudioPlayer job run after a recording: it turns the recorded PCM file into a WAV, hands that WAV
 * with the on-screen word and key to an AudioFileConverter, and plays the take back on the UI
 * thread. It shares state with the hbWordRead fragment through its listener: recordState becomes 2
 * once the WAV is built, 3 while playback runs, or 0 if the file cannot be prepared, and hasResult
 * and recordReady are cleared for the coming result.
 */
package app.audio.playback;

import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.media.audio.wav.WavConverter;
import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.huiben.hbWordRead;

import java.io.IOException;

public class PlayRecordAction implements AudioPlayer.Job {
    public final hbWordRead.RecordClickListener outer;
     public final String recordPath;
     public final String key;

     public PlayRecordAction(hbWordRead.RecordClickListener outer, String recordPath, String key) {
         this.outer = outer;
         this.recordPath = recordPath;
         this.key = key;
     }

     @Override
     public void execute() {
        // Check if activity is still valid before proceeding
        if (outer.fragment.activity.isFinishing() || outer.fragment.destroyed) {
            return;
        }

        // Both paths derive from recordPath; for "/x/rec1" the input is "/x/rec1_out.pcm" and the
        // output "/x/rec1.wav".
        final String pcmPath = new StringBuilder().append(recordPath).append("_out.pcm").toString();
        final String wavPath = new StringBuilder().append(recordPath).append(".wav").toString();
        WavConverter.convert(pcmPath, wavPath, true);
        // State is set before the existence check, so a conversion that wrote nothing still leaves
        // recordState at 2 with hasResult and recordReady false.
        outer.fragment.recordState = 2;
        outer.fragment.hasResult = false;
        outer.fragment.recordReady = false;

        boolean fileExists = AudioFiles.fileExists(wavPath);
        // With no WAV file there is nothing to send or play, so the job ends here.
        if (!fileExists) {
            return;
        }

        String wordText = outer.fragment.wordEnText.getText().toString();
        // The converter object is not kept; its outcome comes back only through the fragment's
        // ResultCallback.
        new AudioFileConverter(wordText, key, wavPath, 0, "pcm", outer.fragment.new ResultCallback());
        // View and player calls are posted to the UI thread, and the fragment is checked again
        // there because the screen may have closed since the first check.
        outer.fragment.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!outer.fragment.activity.isFinishing() && !outer.fragment.destroyed) {
                    outer.fragment.recordState = 3;
                    outer.fragment.recordStatusText.setText("正在播放您的录音。");

                    // 检查是否需要取消正在播放的语音
                    if (outer.fragment.mediaPlayer.isPlaying()) {
                        outer.fragment.mediaPlayer.stop();
                    }
                    // reset is needed before setDataSource whether or not the player was stopped
                    // above.
                    outer.fragment.mediaPlayer.reset();
                    try {
                        outer.fragment.mediaPlayer.setDataSource(wavPath);
                        outer.fragment.mediaPlayer.prepare();
                    } catch (IOException e) {
                      e.printStackTrace();
                      // Not playable: the take counts as played back, so the score restores the
                      // idle hint when it arrives.
                      outer.fragment.recordState = 0;
                      outer.fragment.recordReady = true;
                      return;
                    }
                    // Start only when nothing is playing; pendingAudioViewId is set to the
                    // play-record view first, marking it as the view whose audio is now starting.
                    if (!outer.fragment.mediaPlayer.isPlaying()) {
                        outer.fragment.pendingAudioViewId = R.id.rlPlayRecord;
                        outer.fragment.mediaPlayer.start();
                    }
                }
            }
        });
    }
}
