package app.word;

import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.media.audio.wav.WavConverter;
import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.word.WordRead;

import java.io.IOException;
import java.util.Locale;

/**
 * AudioPlayer job for word reading. It converts the recording to WAV, scores it against the word
 * shown in wordEnText and plays it back.
 */
public class WordRecordTask implements AudioPlayer.Job {
    public WordRecordTask(WordRead.RecordClickListener r, String base, String txt) { owner = r; baseName = base; content = txt; }

    public final WordRead.RecordClickListener owner;

    public final String baseName, content;

    @Override
    public void execute() {
        // Bail out before any file work or state change if the screen is closing or gone.
        if (owner.outer.activity.isFinishing() || owner.outer.destroyed)
            return;
        String pcm = AudioFiles.buildPath(new StringBuilder(), baseName, "_out.pcm");
        String wav = baseName + ".wav";
        WavConverter.convert(pcm, wav, true);
        // These flags are reset before the existence check, so they change even when no WAV was
        // produced.
        owner.outer.recordState = 2;
        owner.outer.scoreReceived = false;
        owner.outer.autoRecordReady = false;
        if (AudioFiles.fileExists(wav)) {
            // Unlike the video task, scoring is always requested here.
            new AudioFileConverter(owner.outer.wordEnText.getText().toString(), content, wav, owner.outer.unitInfo._id, "pcm", owner.outer.new ScoreListener());
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the screen may close between posting and running.
                    if (owner.outer.activity.isFinishing() || owner.outer.destroyed)
                        return;
                    owner.outer.recordState = 3;
                    owner.outer.recordText.setText("正在播放您的录音。");
                    // stop() then reset() brings the player back to idle, so the new data source
                    // can be set.
                    if (owner.outer.mediaPlayer.isPlaying()) {
                        owner.outer.mediaPlayer.stop();
                    }
                    owner.outer.mediaPlayer.reset();
                    try {
                        owner.outer.mediaPlayer.setDataSource(wav);
                        owner.outer.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Not playable: nothing starts and the page goes back to idle.
                        owner.outer.recordState = 0;
                        owner.outer.recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", owner.outer.recordSeconds));
                        return;
                    }
                    if (!owner.outer.mediaPlayer.isPlaying()) {
                        owner.outer.lastAudioId = R.id.tvPlayrecordText;
                        owner.outer.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
