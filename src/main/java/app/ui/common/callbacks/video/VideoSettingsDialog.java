/*
 * Shows a modal dialog for video playback settings: shown text mode, original or recorded sound,
 * whether reading continues, and what happens when playback completes. The constructor inflates
 * the layout, checks the controls that match the passed values, and wires listeners that keep the
 * four public fields in step with the user's choices. show() then displays the dialog. Both
 * buttons route to onClick: OK writes the fields to shared preferences and reports result 1 to the
 * SettingsListener, and Cancel reports result 0.
 */
package app.ui.common.callbacks.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

public class VideoSettingsDialog implements View.OnClickListener {
    public final Dialog dialog;
    public final View view;
    public final Context context;
    public final SettingsListener listener;

    /**
     * Working copies of the settings: they start as the constructor arguments, follow the user's
     * picks, and are saved only on OK.
     */
    public int textMode;
    public int onCompleteMode;
    public boolean originalSound;
    public boolean continueRead;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            // The keys must match those the players read the settings back with.
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("VideoShowTextMode", this.textMode);
            editor.putInt("OnCompleteMode", this.onCompleteMode);
            editor.putBoolean("VideoOriginalSound", this.originalSound);
            editor.putBoolean("VideoReadTextContinue", this.continueRead);
            // apply() writes in the background; the listener gets the same values straight from
            // the fields without waiting for that write.
            editor.apply();
            this.listener.onSettingsChanged(1, this.textMode, this.originalSound, this.continueRead, this.onCompleteMode);
            this.dialog.dismiss();
        }
        // After OK's dismiss on the UI thread the dialog is no longer showing, so only Cancel
        // reaches this branch. It reports result 0 with zeroed values, not the user's picks.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.listener.onSettingsChanged(0, 0, false, false, 0);
            this.dialog.dismiss();
        }
    }

    public VideoSettingsDialog(Context context, SettingsListener listener, int textMode, boolean originalSound, boolean continueRead, int onCompleteMode) {
        this.context = context;
        this.listener = listener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button okBtn = view.findViewById(R.id.btOK);
        Button cancelBtn = view.findViewById(R.id.btCancel);

        RadioGroup textRg = view.findViewById(R.id.rgText);
        RadioGroup voiceRg = view.findViewById(R.id.rgVoice);
        RadioGroup onCompleteRg = view.findViewById(R.id.rgOnComplete);
        CheckBox continueCb = view.findViewById(R.id.cbContinue);

        this.textMode = textMode;
        this.onCompleteMode = onCompleteMode;
        this.originalSound = originalSound;
        this.continueRead = continueRead;

        // textMode 1 checks rbEn, 2 checks rbZh, and any other value checks rbENZH.
        int checked = R.id.rbENZH;
        if (textMode == 1) {
            checked = R.id.rbEn;
        } else if (textMode == 2) {
            checked = R.id.rbZh;
        }
        textRg.check(checked);
        // onCompleteMode 1 checks rbRecycle, 2 checks rbPlayNext, and anything else checks rbStop.
        int onCompleteChecked = R.id.rbStop;
        if (onCompleteMode == 1) {
            onCompleteChecked = R.id.rbRecycle;
        } else if (onCompleteMode == 2) {
            onCompleteChecked = R.id.rbPlayNext;
        }
        onCompleteRg.check(onCompleteChecked);
        voiceRg.check(!originalSound ? R.id.rbRecord : R.id.rbOrigin);
        continueCb.setChecked(continueRead);

        // The listeners are attached after the initial checks, so those checks do not fire them. A
        // passed value outside 0 to 2, say 5, stays in the field and is saved on OK unless the
        // user picks in that group.
        textRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbEn) {
                    VideoSettingsDialog.this.textMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    VideoSettingsDialog.this.textMode = 2;
                } else {
                    VideoSettingsDialog.this.textMode = 0;
                }
            }
        });

        onCompleteRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbRecycle) {
                    VideoSettingsDialog.this.onCompleteMode = 1;
                } else if (checkedId == R.id.rbPlayNext) {
                    VideoSettingsDialog.this.onCompleteMode = 2;
                } else {
                    VideoSettingsDialog.this.onCompleteMode = 0;
                }
            }
        });

        voiceRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any choice other than rbOrigin sets originalSound to false.
                VideoSettingsDialog.this.originalSound = checkedId == R.id.rbOrigin;
            }
        });

        continueCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSettingsDialog.this.continueRead = isChecked;
            }
        });

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    public void show() {
        // Without a window, nothing is shown.
        if (this.dialog != null && this.dialog.getWindow() != null) {
            this.dialog.getWindow().setContentView(this.view);
            // -2 is WRAP_CONTENT. The width is 88% of the screen width: for 1000, the width is 880.
            this.dialog.getWindow().setLayout(((int) (MainApp.screenWidth * 0.88d)), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The dialog is not cancelable, so back or an outside touch cannot close it. OK and
            // Cancel are the only ways out, and each one calls the listener.
            this.dialog.setCancelable(false);
            this.dialog.show();
        }
    }

    public interface SettingsListener {
        // result is 1 when confirmed, 0 when cancelled
        void onSettingsChanged(int result, int textMode, boolean originalSound, boolean continueRead, int onCompleteMode);
    }
}
