package app.ui.common.listeners.letter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.letter.LetterMain;

/**
 * 播放录音完成的监听器实现类。
 */
public class RecordCompletionListener implements android.media.MediaPlayer.OnCompletionListener{
    public final LetterMain activity;
    public final String fileBase;

    public RecordCompletionListener(LetterMain activity, String fileBase) {
        this.activity = activity;
        this.fileBase = fileBase;
    }

    @Override
    public void onCompletion(android.media.MediaPlayer p) {
        // Completion can arrive after the screen is destroyed; nothing is touched then.
        if (activity.destroyed) return;
        if (activity.recordPlayer == null) return;
        activity.recordPlayer.reset();
        // State 0 is the only state in which PlayRecordClickListener accepts a click.
        activity.recordState = 0;
        activity.recordButton.setImageResource(R.drawable.ic_record);
        activity.resetIcon(activity.playRecordButton);
        activity.recordFinished = true;
        //已评分时恢复提示文字
        if (activity.scored) {
            activity.recordHintText.setText(fileBase);
        }
    }
}
