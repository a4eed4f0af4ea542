/*
 * Shows the pattern settings choices and keeps the user's picks in four fields. On OK it saves
 * them to the "YSMJFiles" preferences and reports them to the listener. The radio groups and
 * checkbox are first set from the current values. Their listeners then copy each change into the
 * fields, so the fields track what the user selects. A Cancel click while the dialog shows reports
 * code 0 with zeroed values.
 */
package app.ui.audio.tasks.pattern;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.pattern.FollowSettingsCallback;

/**
 * 设置对话框
 */
public class VideoSettingsDialog implements View.OnClickListener {

    /**
     * The listener passed in must also be a FollowSettingsCallback, because onClick casts it to
     * that type to report results.
     */
    public interface SettingsListener {
    }


    public final Context context;
    public final View view;
    public final Dialog dialog;
    public final SettingsListener listener;
    /**
     * textMode and completeMode hold the codes 0, 1 and 2 that the listeners below map to and from
     * radio ids.
     */
    public int textMode;
    public int completeMode;
    public boolean originalSound;
    public boolean continueReading;

    public VideoSettingsDialog(Context context, SettingsListener listener, int currentTextMode, boolean currentOriginalSound, boolean currentContinueReading, int currentPlayMode) {
        this.context = context;
        this.listener = listener;
        this.view = View.inflate(context, R.layout.dialog_videosettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        RadioGroup rgText = view.findViewById(R.id.rgText);
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = view.findViewById(R.id.cbContinue);
        RadioButton rbPlayNext = view.findViewById(R.id.rbPlayNext);
        // The play-next choice is hidden, yet a current mode of 2 still checks it. In that case
        // completeMode keeps 2 until another option is chosen.
        rbPlayNext.setVisibility(View.GONE);

        // The fields are set directly because the check() calls below run before any listener is
        // attached, so no change callback would fill them.
        this.textMode = currentTextMode;
        this.completeMode = currentPlayMode;
        this.originalSound = currentOriginalSound;
        this.continueReading = currentContinueReading;

        // 设置初始值
        rgText.check(currentTextMode == 1 ? R.id.rbEn : (currentTextMode == 2 ? R.id.rbZh : R.id.rbENZH));
        rgOnComplete.check(currentPlayMode == 1 ? R.id.rbRecycle : (currentPlayMode == 2 ? R.id.rbPlayNext : R.id.rbStop));
        rgVoice.check(currentOriginalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(currentContinueReading);

        // 设置监听器
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbEn or rbZh maps to 0, so picking rbENZH stores 0.
                textMode = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });

        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                completeMode = checkedId == R.id.rbRecycle ? 1 : (checkedId == R.id.rbPlayNext ? 2 : 0);
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                originalSound = (checkedId == R.id.rbOrigin);
            }
        });

        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueReading = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            // The four keys go into the application context's private preferences, and apply()
            // writes them in the background, so the listener is told before the write need finish.
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
            editor.putInt("PatternShowTextMode", textMode);
            editor.putInt("PatternCompleteMode", completeMode);
            editor.putBoolean("PatternOriginalSound", originalSound);
            editor.putBoolean("PatternReadTextContinue", continueReading);
            editor.apply();
            ((FollowSettingsCallback) listener).onSettingsChanged(1, textMode, originalSound, continueReading, completeMode);
            dialog.dismiss();
        }
        // The isShowing guard means a click arriving after the dialog has closed reports nothing.
        if (dialog != null && dialog.isShowing()) {
            ((FollowSettingsCallback) listener).onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }

}
