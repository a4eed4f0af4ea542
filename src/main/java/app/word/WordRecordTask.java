/*
 * After a word recording, converts the PCM output to WAV, resets the page's record flags, sends
 * the WAV for scoring and plays it back. The page is checked twice for finishing or destroyed:
 * once before any work, and again inside the UI runnable, which runs later. The page's state,
 * views and media player are all reached through owner.wordRead.
 */
package app.word;

import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.media.audio.wav.WavConverter;
import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.word.WordRead;

import java.io.IOException;
import java.util.Locale;

public class WordRecordTask implements AudioPlayer.Job {
    public WordRecordTask(WordRead.RecordClickListener listener, String base, String key) { owner = listener; basePath = base; audioKey = key; }

    public final WordRead.RecordClickListener owner;

    public final String basePath, audioKey;

    @Override
    public void execute() {
        // Bail out before any file work or state change if the screen is closing or gone.
        if (owner.wordRead.activity.isFinishing() || owner.wordRead.destroyed)
            return;
        // The PCM input is basePath + "_out.pcm", and the WAV output sits beside it as basePath +
        // ".wav".
        String pcm = AudioFiles.buildPath(new StringBuilder(), basePath, "_out.pcm");
        String wav = basePath + ".wav";
        WavConverter.convert(pcm, wav, true);
        // These flags are reset before the existence check. When no WAV exists, nothing further
        // happens, so recordState stays 2 and no view changes.
        owner.wordRead.recordState = 2;
        owner.wordRead.scoreReceived = false;
        owner.wordRead.autoRecordReady = false;
        if (AudioFiles.fileExists(wav)) {
            // The word text is read from wordEnText at this moment and sent with audioKey, the WAV
            // path and the unit id; a new ScoreListener receives the outcome.
            new AudioFileConverter(owner.wordRead.wordEnText.getText().toString(), audioKey, wav, owner.wordRead.unitInfo._id, "pcm", owner.wordRead.new ScoreListener());
            owner.wordRead.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page may have closed between posting this runnable and its running.
                    if (owner.wordRead.activity.isFinishing() || owner.wordRead.destroyed)
                        return;
                    owner.wordRead.recordState = 3;
                    owner.wordRead.recordText.setText("正在播放您的录音。");
                    if (owner.wordRead.mediaPlayer.isPlaying()) {
                        owner.wordRead.mediaPlayer.stop();
                    }
                    owner.wordRead.mediaPlayer.reset();
                    try {
                        owner.wordRead.mediaPlayer.setDataSource(wav);
                        owner.wordRead.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Not playable: nothing starts and the page goes back to idle.
                        owner.wordRead.recordState = 0;
                        // The idle prompt shows recordSeconds, so a value of 10 puts 10 into the
                        // text.
                        owner.wordRead.recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", owner.wordRead.recordSeconds));
                        return;
                    }
                    if (!owner.wordRead.mediaPlayer.isPlaying()) {
                        // lastAudioId is set just before start, so any code that reads it sees
                        // this view's id for the current playback.
                        owner.wordRead.lastAudioId = R.id.tvPlayrecordText;
                        owner.wordRead.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
