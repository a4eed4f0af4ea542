/*
 * Builds a settings dialog for playback speed, text language and voice, seeding its seek bar and
 * two radio groups from the values passed in. Listeners keep the speed, language and originalSound
 * fields in step with the widgets. The OK button saves those fields to shared preferences and
 * reports them with result 1. Any click that still finds the dialog showing then reports result 0
 * with zeroed values and dismisses it.
 */
package app.jalvonia.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.jqyytbx.R;
import app.util.audio.files.AudioFiles;

import java.util.Locale;

public class VideoSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final View view;
    public final SettingsListener listener;
    /**
     * An initial value other than 1 or 2 checks the both button but is kept as given until the
     * user picks a button.
     */
    public int language;
    /**
     * Tracks the seek bar as progress + 3. A starting value outside the bar's range is clamped on
     * the bar but stays stored as given until the bar moves.
     */
    public int speed;
    public boolean originalSound;
    /**
     * Speed is in tenths, so 10 means 1.0x.
     */
    public VideoSettingsDialog(Context context, SettingsListener listener, int initialSpeed,
                               int initialLanguage, boolean initialOriginalSound) {
        this.context = context;
        this.listener = listener;
        this.view = View.inflate(context, R.layout.dialog_diandusettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK, btCancel;
        SeekBar sbSpeed;
        TextView tvSpeed;
        RadioGroup rgLanguage, rgVoice;
        btOK = view.findViewById(R.id.btOK);
        btCancel = view.findViewById(R.id.btCancel);
        sbSpeed = view.findViewById(R.id.sbSpeed);
        tvSpeed = view.findViewById(R.id.tvSpeed);
        rgLanguage = view.findViewById(R.id.rgText);
        rgVoice = view.findViewById(R.id.rgVoice);
        this.speed = initialSpeed;
        this.language = initialLanguage;
        this.originalSound = initialOriginalSound;
        // the seek bar starts at speed 3
        sbSpeed.setProgress(this.speed - 3);
        // Tenths become one decimal place with a fixed locale, so the separator does not follow
        // the device locale. For example, speed 7 prints 0.7.
        String speed_value = String.format(Locale.CHINESE,"语速：%.1f", this.speed / 10.0);
        // Seven label tiers: below 6, 6–7, 8–9, exactly 10, 11–12, 13–15, and 16 or more. Speed 12
        // falls in the 11–12 tier.
        if (this.speed < 6)
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 很慢").toString());
        else if (this.speed < 8)
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 较慢").toString());
        else if (this.speed < 10)
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 稍慢").toString());
        else if (this.speed == 10)
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 正常").toString());
        else if (this.speed < 13)
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 稍快").toString());
        else if (this.speed < 16)
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 较快").toString());
        else
            tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 很快").toString());
        // language: 1 = English, 2 = Chinese, 0 = both
        if (this.language == 1)
            rgLanguage.check(R.id.rbEn);
        else if (this.language == 2)
            rgLanguage.check(R.id.rbZh);
        else
            rgLanguage.check(R.id.rbENZH);
        if (this.originalSound)
            rgVoice.check(R.id.rbOrigin);
        else
            rgVoice.check(R.id.rbRecord);
        // Listeners are attached only after the initial progress and checks are set, so those
        // setup calls cannot overwrite the fields.
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This reverses the construction offset: progress 0 gives speed 3, and progress 7
                // gives 10, the normal tier.
                speed = progress + 3;
                String speed_value = String.format(Locale.CHINESE,"语速：%.1f", speed / 10.0);
                // Uses the same tiers as the construction-time label, so both paths show identical
                // text for a given speed.
                if (speed < 6)
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 很慢").toString());
                else if (speed < 8)
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 较慢").toString());
                else if (speed < 10)
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 稍慢").toString());
                else if (speed == 10)
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 正常").toString());
                else if (speed < 13)
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 稍快").toString());
                else if (speed < 16)
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 较快").toString());
                else
                    tvSpeed.setText(AudioFiles.newBuilder(speed_value).append(" 很快").toString());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id maps to 0, meaning both. That includes -1, which a cleared group
                // reports.
                if (checkedId == R.id.rbEn)
                    language = 1;
                else if (checkedId == R.id.rbZh)
                    language = 2;
                else
                    language = 0;
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbOrigin, including -1 for a cleared group, sets false.
                originalSound = checkedId == R.id.rbOrigin;
            }
        });
        // Both buttons share onClick, which tells them apart by view id.
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // The three choices are persisted under fixed keys in a private preferences file.
            // Because apply writes asynchronously, the listener may run before the disk write
            // completes.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("YSMJFiles",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Diandu2Speed", speed);
            editor.putInt("Diandu2ShowCN", language);
            editor.putBoolean("Diandu2OriginalSound", originalSound);
            editor.apply();
            listener.onSettingsChanged(1, speed, language, originalSound);
            dialog.dismiss();
        }
        if (this.dialog != null && this.dialog.isShowing()) {
            listener.onSettingsChanged(0, 0, 0, false);
            dialog.dismiss();
        }
    }
    /**
     * The result is 1 with the chosen values on OK, and 0 with zeroed values from the
     * still-showing branch.
     */
    public interface SettingsListener {
        void onSettingsChanged(int result, int speed, int showChinese, boolean originalSound);
    }
}
