/*
 * Restores the idle recording state when the recording player finishes. It resets the player, sets
 * recordState to 0, puts back the record and play icons, and marks the recording as finished.
 */
package app.ui.common.listeners.letter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.letter.LetterMain;

/**
 * 播放录音完成的监听器实现类。
 */
public class RecordCompletionListener implements android.media.MediaPlayer.OnCompletionListener{
    public final LetterMain letterMain;
    public final String hintText;

    public RecordCompletionListener(LetterMain letterMain, String hintText) {
        this.letterMain = letterMain;
        this.hintText = hintText;
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        // Nothing is done once LetterMain is destroyed or its player is gone, since the views and
        // the player may no longer be usable.
        if (letterMain.destroyed) return;
        if (letterMain.recordPlayer == null) return;
        letterMain.recordPlayer.reset();
        letterMain.recordState = 0;
        letterMain.recordButton.setImageResource(R.drawable.ic_record);
        letterMain.resetIcon(letterMain.playRecordButton);
        letterMain.recordFinished = true;
        //已评分时恢复提示文字
        if (letterMain.scored) {
            letterMain.recordHintText.setText(hintText);
        }
    }
}
