package app.ui.common.listeners.letter;

import app.util.audio.files.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.audio.model.RecordState;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.letter.LetterMain;

import java.io.IOException;

/**
 * Runs when the recording's conversion is done: wraps the PCM output as WAV, hands it to
 * AudioFileConverter, then plays it back on the UI thread.
 */
public class ConvertAndPlayCallback implements AudioPlayer.Job {
    public final LetterMain.RecordClickListener outer;
    public final String baseName;
    public final String filePath;

    public ConvertAndPlayCallback(LetterMain.RecordClickListener outer, String baseName,String filePath) {
        this.outer = outer;
        this.baseName = baseName;
        this.filePath=filePath;
    }

    @Override
    public void execute() {
        if (outer.letterMain.activity.isFinishing()) return;
        if (outer.letterMain.destroyed) return;
        //转换为wav
        String pcm=AudioFiles.buildPath(new StringBuilder(), baseName, "_out.pcm");
        String wav=baseName+".wav";
        WavConverter.convert(pcm, wav,true);
        final String wavPath = wav;
        outer.letterMain.recordState = 2;
        outer.letterMain.scored=false;  //恢复评分状态为未评分
        outer.letterMain.recordFinished=false;
        boolean exist = AudioFiles.fileExists(wav);
        // With no WAV file, nothing is scored or played, but recordState is already 2 and scored
        // is already cleared.
        if (!exist) return;
        // Capture the item now; if the user moves to another item before the runnable runs,
        // playback is dropped.
        final int itemIndex=outer.letterMain.currentItem.id;
        new AudioFileConverter(outer.letterMain.wordText.getText().toString(),filePath,wav,
                Integer.parseInt(RecordState.unitId),"pcm",outer.letterMain.new ScoreListener(itemIndex));
        outer.letterMain.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (outer.letterMain.activity.isFinishing()) return;
                if (outer.letterMain.destroyed) return;
                if (outer.letterMain.currentItem.id!=itemIndex) return;
                outer.letterMain.recordState = 3;
                outer.letterMain.recordHintText.setText("正在播放您的录音。");
                // The player is stopped and reset because setDataSource is only accepted by an
                // idle player.
                if (outer.letterMain.recordPlayer.isPlaying()) {
                    outer.letterMain.recordPlayer.stop();
                }
                outer.letterMain.recordPlayer.reset();
                try {
                    outer.letterMain.recordPlayer.setDataSource(wavPath);
                    outer.letterMain.recordPlayer.prepare();
                }catch(IOException ex){
                    ex.printStackTrace();
                }
                if (!outer.letterMain.recordPlayer.isPlaying()) {
                    outer.letterMain.lastAudioViewId = R.id.tvPlayrecordText;
                    outer.letterMain.recordPlayer.start();
                }
            }
        });
    }
}
