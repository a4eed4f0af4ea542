/*
 * Shows a modal dialog for four word-reading settings: letter sound, auto-next, the interval
 * between readings and the repeat count. The constructor copies the values from MainApp.settings
 * into fields and shows them on two switches and two seek bars. The listeners change only those
 * fields and the labels. OK writes the fields back to MainApp.settings and to SharedPreferences,
 * then closes the dialog; any other click only closes it. show() must be called to display the
 * dialog, and because the dialog is not cancelable, only the buttons close it.
 */
package app.word;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.audio.model.AppSettings;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.util.Locale;

public class WordSettingsDialog implements View.OnClickListener {

    public final Context context;
    public final View view;
    public final Dialog dialog;

    /**
     * These are working copies; MainApp.settings and the stored preferences change only when OK is
     * clicked.
     */
    public boolean letterSound;
    public boolean autoNext;
    /**
     * The interval is in seconds, from 0 to 8 when set by the bar.
     */
    public int interval;
    /**
     * The repeat count runs from 1 to 5 when set by the bar.
     */
    public int repeat;

    public WordSettingsDialog(Context c) {
        context = c;

        // The view is inflated without a parent and becomes the window content in show().
        view = View.inflate(c, R.layout.dialog_wordsettings, null);
        dialog = new Dialog(c, R.style.DialogTools);

        Button okButton = (Button) view.findViewById(R.id.btOK);
        Button cancelButton = (Button) view.findViewById(R.id.btCancel);

        Switch letterSoundSwitch = (Switch) view.findViewById(R.id.swLetterSound);
        Switch autoNextSwitch = (Switch) view.findViewById(R.id.swAutonext);
        SeekBar intervalSeekBar = (SeekBar) view.findViewById(R.id.sbInterval);
        SeekBar repeatSeekBar = (SeekBar) view.findViewById(R.id.sbRepeat);
        TextView intervalText = (TextView) view.findViewById(R.id.tvInterval);
        TextView repeatText = (TextView) view.findViewById(R.id.tvRepeat);

        AppSettings appSettings = MainApp.settings;

        letterSound = appSettings.letterSound;
        autoNext = appSettings.autoNext;
        interval = appSettings.autoNextInterval;
        repeat = appSettings.autoNextRepeat;

        letterSoundSwitch.setChecked(letterSound);
        autoNextSwitch.setChecked(autoNext);

        // Max 8 gives intervals of 0 to 8 seconds; max 4 gives repeat counts of 1 to 5.
        intervalSeekBar.setMax(8);
        repeatSeekBar.setMax(4);

        // The listeners are attached only after these starting positions are set, so
        // onProgressChanged does not fire here and the fields keep the stored values as read.
        intervalSeekBar.setProgress(interval);
        intervalText.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", interval));

        // The bar holds the repeat count minus one, so a stored count of 3 puts the bar at 2.
        repeatSeekBar.setProgress(repeat - 1);
        repeatText.setText(String.format(Locale.CHINESE, "重复次数：%d次", repeat));

        letterSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                letterSound = isChecked;
            }
        });

        autoNextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoNext = isChecked;
            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and the field follow every progress change, including ones not made by
                // the user.
                intervalText.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", progress));
                interval = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the bar starts at 0, the repeat count at 1
                int repeatCount = progress +1;

                repeatText.setText(String.format(Locale.CHINESE, "重复次数：%d次", repeatCount));
                // Bar positions 0 to 4 map to counts 1 to 5; for example, position 2 stores 3.
                repeat = repeatCount;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only OK saves; a Cancel click falls through to the dismiss below.
        if(v.getId() == R.id.btOK) {
            // The in-memory settings are updated first, so the running app sees the new values at
            // once.
            AppSettings appSettings = MainApp.settings;
            appSettings.letterSound = letterSound;
            appSettings.autoNext = autoNext;
            appSettings.autoNextInterval = interval;
            appSettings.autoNextRepeat = repeat;

            // The preferences are opened from the application context under the "YSMJFiles" file.
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("LetterSound", letterSound);
            editor.putBoolean("AutoNext", autoNext);
            editor.putInt("AutoNextInterval", interval);
            editor.putInt("AutoNextRepeat", repeat);

            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            editor.apply();

            dialog.dismiss();
        }
        // After OK, the dialog is already dismissed and isShowing is false, so this step closes it
        // only on the other clicks.
        if(dialog !=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public void show() {
        // Without a window, show() does nothing.
        if( dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // The width is 88% of MainApp.screenWidth, for example 1000 gives 880 pixels. The
            // height follows the content.
            dialog.getWindow().setLayout((int) (0.88 * MainApp.screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key and outside touches leave it open.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

}
