/*
 * Ends a pattern recording. It converts the captured PCM to WAV, clears the owner's recording and
 * playing flags, hands any recording on for processing, and then plays it on the UI thread. State
 * is shared through owner.outer: state becomes 2 after conversion, 3 once playback is set up, and
 * 0 if the file cannot be prepared.
 */
package app.ui.audio.tasks.pattern;

import base.net.api.task.AudioPlayer;
import base.net.api.task.AudioFileConverter;
import app.util.audio.files.AudioFiles;
import app.media.wav.convert.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.pattern.patternMain;

import java.io.IOException;

public class PatternPlayTask implements AudioPlayer.Job {
    public final patternMain.PatternOwner owner;
    public final String fileBase;
    public final String tag;

    public PatternPlayTask(patternMain.PatternOwner owner, String fileBase, String tag) {
        this.owner = owner;
        this.fileBase = fileBase;
        this.tag = tag;
    }

    @Override
    public void execute() {
        if (owner.outer.activity.isFinishing() || owner.outer.finished) return;
        // 1. WAV 转换
        String audioPcmFile = AudioFiles.buildPath(new StringBuilder(), fileBase, "_out.pcm");
        String audioWavFile = fileBase + ".wav";
        WavConverter.convert(audioPcmFile, audioWavFile, true);
        // These flags are reset even when no audio came out, so a failed take still leaves the
        // owner marked as neither recording nor playing.
        owner.outer.state = 2;
        owner.outer.recording = false;
        owner.outer.playing = false;
        // With no audio the job stops here, no text on screen changes, and state stays at 2.
        if (!AudioFiles.hasAudio(audioWavFile)) {
            return;
        }
        // 2. 处理录音文件
        new AudioFileConverter(owner.outer.recordSentence.audioName, tag, audioWavFile, 0, "pcm", owner.outer.new PatternRecordCallback(null));
        // 3. 回到主线程播放
        final String wavPath = audioWavFile;
        owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.outer.activity.isFinishing() || owner.outer.finished) return;
                owner.outer.state = 3;
                owner.outer.statusText.setText("正在播放您的录音。");
                // Any clip still playing is stopped before the reset, so the new recording
                // replaces it.
                if (owner.outer.player.isPlaying()) {
                    owner.outer.player.stop();
                }
                owner.outer.player.reset();
                try {
                    owner.outer.player.setDataSource(wavPath);
                    owner.outer.player.prepare();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    // An unreadable recording is not started.
                    owner.outer.state = 0;
                    return;
                }
                // currentView marks the play-record control as the active one just before playback
                // begins.
                if (!owner.outer.player.isPlaying()) {
                    owner.outer.currentView = R.id.rlPlayRecord;
                    owner.outer.player.start();
                }
            }
        });
    }
}
