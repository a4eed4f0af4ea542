/*
 * Plays back the saved recording at filePath on click, but only while LetterMain is idle
 * (recordState 0) and the file exists. If preparing the player fails, it restores the idle
 * recording UI instead.
 */
package app.ui.common.listeners.letter;

import android.view.View;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.letter.LetterMain;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 播放录音点击的监听器实现类。
 */
public class PlayRecordClickListener implements android.view.View.OnClickListener {
    public final LetterMain letterMain;
    public final String filePath;

    public PlayRecordClickListener(LetterMain letterMain, String filePath) {
        this.letterMain = letterMain;
        this.filePath = filePath;
    }

    @Override
    public void onClick(View v) {
        // Any non-zero state, such as 3 during playback, makes the click do nothing.
        if (letterMain.recordState != 0) return;
        if (letterMain.recordPlayer == null) return;
        // 检查文件是否存在
        File file = new File(filePath);
        if (!file.exists()) return;
        // The state is set to 3 before preparing, and the catch block sets it back to 0 if
        // preparing fails.
        letterMain.recordState = 3;
        if (letterMain.recordPlayer.isPlaying()) letterMain.recordPlayer.stop();
        try {
            letterMain.recordPlayer.reset();
            letterMain.recordPlayer.setDataSource(filePath);
            letterMain.recordPlayer.prepare();
        }
        catch(IOException ex)
        {
                                letterMain.recordButton.setImageResource(R.drawable.ic_record);
                                letterMain.resetIcon(letterMain.playRecordButton);
                                letterMain.recordFinished=true;
                                letterMain.recordState = 0;
                                // With recordSeconds 10 the hint reads "点击录音，10秒后自动结束";
                                // Locale.CHINESE fixes how the number is formatted.
                                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", letterMain.recordSeconds);
                                letterMain.recordHintText.setText(hint);
                                return;
        }
        letterMain.playRecordButton.setImageLevel(0);
        letterMain.recordPlayer.start();
    }
}
