/*
 * Shows a reading-settings dialog: speech speed, follow-read pause, text display mode, voice
 * source, detail display and continuous reading. The constructor inflates the layout, seeds each
 * control from its arguments, and installs listeners that copy every change into the public
 * fields. OK saves those fields to the "YSMJFiles" preferences and passes them to the callback's
 * applySettings with mode 1. A click that leaves the dialog showing sends mode 0 with zeroed
 * values and dismisses it. The callback is cast to SettingsHandler at each call, so a Callback of
 * any other type throws ClassCastException there.
 */
package app.textbook.speech.dialog.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.textbook.TextbookMain.SettingsHandler;

import java.util.Locale;

public class DictionaryHolder implements View.OnClickListener
{
    //回调对象实际为 SettingsHandler，调用时需强制转换
    public interface Callback {
    }

    public final View view;
    public final Callback callback;
    public final Context context;
    public final Dialog dialog;

    /**
     * speed is stored in tenths, with 10 labelled 正常. The speed seek bar holds speed - 3.
     */
    public int speed;
    /**
     * readTime is the follow-read pause in seconds. Its seek bar holds readTime - 1.
     */
    public int readTime;
    /**
     * textMode 1 selects rbEn, 2 selects rbZh, and any other value selects rbENZH.
     */
    public int textMode;
    public boolean showDetail;
    public boolean originalSound;
    public boolean continueRead;

    public DictionaryHolder(Context context, Callback callback, int speed, int readTime, int mode, boolean originalSound, boolean showDetail, boolean continueRead) {
        this.context = context;
        this.callback = callback;
        this.view = View.inflate(context, R.layout.dialog_textsettings, null);
        this.dialog = new Dialog(this.context, R.style.DialogTools);

        Button btnOK = (Button) this.view.findViewById(R.id.btOK);
        Button btnCancel = (Button) this.view.findViewById(R.id.btCancel);

        SeekBar sbSpeed = (SeekBar) this.view.findViewById(R.id.sbSpeed);
        final TextView tvSpeed = (TextView) this.view.findViewById(R.id.tvSpeed);
        SeekBar sbTime =  this.view.findViewById(R.id.sbReadTime);
        final TextView tvTime =  this.view.findViewById(R.id.tvReadTime);

        RadioGroup rgTextMode = this.view.findViewById(R.id.rgText);
        RadioGroup rgVoice = this.view.findViewById(R.id.rgVoice);
        CheckBox cbShowDetail = (CheckBox) this.view.findViewById(R.id.cbDetail);
        CheckBox cbContinueRead = (CheckBox) this.view.findViewById(R.id.cbContinue);

        this.speed = speed;
        this.readTime = readTime;
        this.textMode = mode;
        this.originalSound = originalSound;
        this.showDetail = showDetail;
        this.continueRead = continueRead;

        // Progress is offset by 3, so progress 0 means speed 3. The label is speed/10 with one
        // decimal plus a band word for below 6, below 8, below 10, exactly 10, below 13, below 16,
        // and 16 or more. For example, speed 12 shows "语速：1.2 稍快".
        sbSpeed.setProgress(speed - 3);
        if (this.speed < 6) {
            tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 很慢").toString());
        } else if (this.speed < 8) {
            tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 较慢").toString());
        } else if (this.speed < 10) {
            tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 稍慢").toString());
        } else if (this.speed == 10) {
            tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 正常").toString());
        } else {
            if (this.speed < 13) {
                tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 稍快").toString());
            } else if (this.speed < 16) {
                tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 较快").toString());
            } else {
                tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)speed / 10.0)).append(" 很快").toString());
            }
        }
        // For example, readTime 3 gives progress 2 and the label "跟读预留时长：3秒".
        sbTime.setProgress(readTime - 1);
        tvTime.setText(String.format(Locale.CHINESE,"跟读预留时长：%d秒", readTime));
        // Any mode other than 1 or 2, including 0, checks rbENZH, matching the listener's fallback
        // below.
        rgTextMode.check(mode == 1 ? R.id.rbEn : (mode == 2 ? R.id.rbZh : R.id.rbENZH));
        rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbShowDetail.setChecked(showDetail);
        cbContinueRead.setChecked(continueRead);

        // The listener is attached after the initial setProgress, so seeding the bar does not
        // overwrite the fields.
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This reverses the offset: progress 7 gives speed 10, shown as "语速：1.0 正常".
                // fromUser is ignored, so programmatic changes update the field too.
                DictionaryHolder.this.speed = progress + 3;
                if (DictionaryHolder.this.speed < 6) {
                    tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 很慢").toString());
                } else if (DictionaryHolder.this.speed < 8) {
                    tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 较慢").toString());
                } else if (DictionaryHolder.this.speed < 10) {
                    tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 稍慢").toString());
                } else if (DictionaryHolder.this.speed == 10) {
                    tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 正常").toString());
                } else {
                    if (DictionaryHolder.this.speed < 13) {
                        tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 稍快").toString());
                    } else if (DictionaryHolder.this.speed < 16) {
                        tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 较快").toString());
                    } else {
                        tvSpeed.setText(AudioFiles.newBuilder(String.format(Locale.CHINESE,"语速：%.1f", (double)DictionaryHolder.this.speed / 10.0)).append(" 很快").toString());
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to a 1-second pause.
                DictionaryHolder.this.readTime = progress + 1;
                tvTime.setText(String.format(Locale.CHINESE,"跟读预留时长：%d秒", DictionaryHolder.this.readTime));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rgTextMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.rbEn) {
                    textMode = 1;
                } else if (id == R.id.rbZh) {
                    textMode = 2;
                } else {
                    // Any id other than rbEn or rbZh maps to 0, the same value the constructor
                    // maps to rbENZH.
                    textMode = 0;
                }
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rbOrigin counts as recorded voice.
                DictionaryHolder.this.originalSound = (checkedId == R.id.rbOrigin);
            }
        });
        cbShowDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DictionaryHolder.this.showDetail = (isChecked);
            }
        });
        cbContinueRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DictionaryHolder.this.continueRead = (isChecked);
            }
        });

        // Both buttons share onClick, which tells them apart by view id.
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    //点击确定：保存设置并通知回调，然后关闭对话框
    private void confirmDialog() {
        // apply() writes asynchronously, so the values are also passed directly to the callback
        // below.
        SharedPreferences mps = this.context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mps.edit();
        editor.putInt("TextSpeed", this.speed);
        editor.putInt("ReadTime", this.readTime);
        editor.putInt("ShowTextMode", this.textMode);
        editor.putBoolean("OriginalSound", this.originalSound);
        editor.putBoolean("ShowTextDetail", this.showDetail);
        editor.putBoolean("ReadTextContinue", this.continueRead);
        editor.apply();

        //通过回调函数来通信
        ((SettingsHandler) this.callback).applySettings(1, this.speed, this.readTime, this.textMode, this.originalSound, this.showDetail, this.continueRead);
        this.dialog.dismiss();
    }

    public void onClick(View v) {
        // Only btOK saves. Every click then reaches the check below.
        if (v.getId() == R.id.btOK) {
            confirmDialog();
        }
        // This is also reached after OK, once confirmDialog has called dismiss. When the dialog
        // still reports showing, as after Cancel, the handler gets mode 0 with all values zeroed
        // or false.
        if (this.dialog != null && this.dialog.isShowing()) {
            ((SettingsHandler) this.callback).applySettings(0, 0 , 0, 0, false, false, false);
            this.dialog.dismiss();
        }
    }
}
