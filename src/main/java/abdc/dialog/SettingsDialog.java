/*
 * Shows a settings dialog with two switches for the letter-sound and word-animation options,
 * preset from the constructor flags. Switch changes only update the two public fields. Nothing is
 * saved until OK, which writes both flags to the application's private preference file and closes
 * the dialog; every other button just closes it. show() must be called to display the dialog.
 */
package abdc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

// 设置选项对话框
public class SettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final View contentView;
    /**
     * Mirrors the letter-sound switch; it is persisted only when OK is pressed, so a cancelled
     * dialog leaves the stored value unchanged.
     */
    public boolean letterSoundEnabled;
    /**
     * Mirrors the word-animation switch, with the same save-on-OK rule as letterSoundEnabled.
     */
    public boolean wordAnimateEnabled;

    public SettingsDialog(Context cxt, boolean lsEnabled, boolean waEnabled) {
        context = cxt;
        // 创建对话框
        contentView = View.inflate(cxt, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(cxt, R.style.DialogTools);
        // 获取设置选项对话框的各个控件
        Button btOK = contentView.findViewById(R.id.btOK);
        Button btCancel = contentView.findViewById(R.id.btCancel);
        Switch swLetterSound = contentView.findViewById(R.id.swLetterSound);
        Switch swWordAnimate = contentView.findViewById(R.id.swWordAnimate);
        // 载入语音提示和动效演示的启用标志
        letterSoundEnabled = lsEnabled;
        wordAnimateEnabled = waEnabled;
        swLetterSound.setChecked(letterSoundEnabled);
        swWordAnimate.setChecked(wordAnimateEnabled);
        // 部署两个控件的选择监听器
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                letterSoundEnabled = isChecked;
            }
        });
        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wordAnimateEnabled = isChecked;
            }
        });
        // 为按钮增加监听器
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    public void show() {
        dialog.setContentView(contentView);
        // 宽度为屏幕宽度的88%，高度自适应
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btOK:
                // 将设置参数写回系统设置文件
                SharedPreferences settings = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("AbdcLetterSound", letterSoundEnabled);
                editor.putBoolean("AbdcWordAnimate", wordAnimateEnabled);
                // apply() writes in the background and does not report failures.
                editor.apply();
                // 退出系统设置对话框
                dialog.dismiss();
                break;
            default:
                break;
        }
        // Reached for every button, so Cancel, which has no case of its own, closes the dialog
        // without saving.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
