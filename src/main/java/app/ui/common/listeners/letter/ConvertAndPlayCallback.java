/*
 * Handles a finished letter recording by converting the raw PCM output to WAV and resetting the
 * recording flags. It then creates an AudioFileConverter with a ScoreListener for the current item
 * and posts playback of the WAV to the UI thread. Work stops, both here and in the posted
 * Runnable, if the activity is finishing or LetterMain is destroyed.
 */
package app.ui.common.listeners.letter;

import app.util.audio.files.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.audio.model.RecordState;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.letter.LetterMain;

import java.io.IOException;

public class ConvertAndPlayCallback implements AudioPlayer.Job {
    public final LetterMain.RecordClickListener listener;
    public final String basePath;
    public final String audioKey;

    public ConvertAndPlayCallback(LetterMain.RecordClickListener listener, String basePath,String audioKey) {
        this.listener = listener;
        this.basePath = basePath;
        this.audioKey=audioKey;
    }

    @Override
    public void execute() {
        if (listener.letterMain.activity.isFinishing()) return;
        if (listener.letterMain.destroyed) return;
        //转换为wav
        String pcm=AudioFiles.buildPath(new StringBuilder(), basePath, "_out.pcm");
        String wav=basePath+".wav";
        WavConverter.convert(pcm, wav,true);
        final String wavPath = wav;
        // These flags are set before the existence check, so they change even when no WAV file
        // results.
        listener.letterMain.recordState = 2;
        listener.letterMain.scored=false;  //恢复评分状态为未评分
        listener.letterMain.recordFinished=false;
        if (!AudioFiles.fileExists(wav)) return;
        // The item id is captured so the posted playback can skip itself if the user has moved to
        // another item in the meantime.
        final int itemId=listener.letterMain.currentItem.id;
        // Integer.parseInt throws NumberFormatException if RecordState.unitId is not a decimal
        // integer, which ends execute before playback is posted.
        new AudioFileConverter(listener.letterMain.wordText.getText().toString(),audioKey,wav,
                Integer.parseInt(RecordState.unitId),"pcm",listener.letterMain.new ScoreListener(itemId));
        listener.letterMain.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener.letterMain.activity.isFinishing()) return;
                if (listener.letterMain.destroyed) return;
                if (listener.letterMain.currentItem.id!=itemId) return;
                // State 3 marks playback of the user's recording, the same value
                // PlayRecordClickListener sets.
                listener.letterMain.recordState = 3;
                listener.letterMain.recordHintText.setText("正在播放您的录音。");
                if (listener.letterMain.recordPlayer.isPlaying()) {
                    listener.letterMain.recordPlayer.stop();
                }
                listener.letterMain.recordPlayer.reset();
                try {
                    listener.letterMain.recordPlayer.setDataSource(wavPath);
                    listener.letterMain.recordPlayer.prepare();
                }catch(IOException ex){
                    ex.printStackTrace();
                }
                if (!listener.letterMain.recordPlayer.isPlaying()) {
                    listener.letterMain.lastAudioViewId = R.id.tvPlayrecordText;
                    listener.letterMain.recordPlayer.start();
                }
            }
        });
    }
}
