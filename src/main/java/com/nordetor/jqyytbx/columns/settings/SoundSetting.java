/*
 * Shows the playback preferences screen: three switches and two seek bars start from the values in
 * MainApp.settings. Each change updates that shared object first, then saves the same value into
 * the "YSMJFiles" preferences under its own key with apply(). The in-memory write makes the new
 * value visible to the rest of the app at once, while apply() persists it in the background. The
 * interval bar stores its progress directly in seconds; the repeat bar is offset by one, so its
 * 0–4 range maps to 1–5 repeats.
 */
package com.nordetor.jqyytbx.columns.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import base.net.api.task.BaseFragment;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.util.Locale;

public class SoundSetting extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "SoundSetting";
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        activity.setTitles("系统设置", "使用设置");

        Switch swSound = (Switch) rootView.findViewById(R.id.swSound);
        Switch swLetterSound = (Switch) rootView.findViewById(R.id.swLetterSound);
        Switch swAutoNext = (Switch) rootView.findViewById(R.id.swAutonext);
        SeekBar sbInterval  = (SeekBar) rootView.findViewById(R.id.sbInterval);
        SeekBar sbRepeat  = (SeekBar) rootView.findViewById(R.id.sbRepeat);

        TextView tvInterval = (TextView) rootView.findViewById(R.id.tvInterval);
        TextView tvRepeat = (TextView) rootView.findViewById(R.id.tvRepeat);

        // The switches are set before their listeners are attached below, so loading the saved
        // state neither writes preferences nor plays a click sound.
        swSound.setChecked(MainApp.settings.soundEnabled);
        swLetterSound.setChecked(MainApp.settings.letterSound);
        swAutoNext.setChecked(MainApp.settings.autoNext);

        // The interval bar runs 0–8 and the repeat bar 0–4. setProgress clamps to these bounds, so
        // the maximums are set before the stored values are applied.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);
        sbInterval.setProgress(MainApp.settings.autoNextInterval);
        tvInterval.setText(String.format(Locale.CHINESE,"读音间隔：%d秒", MainApp.settings.autoNextInterval));
        // Stored repeat counts start at 1, so one is taken off for the bar: a saved count of 3
        // shows as progress 2, while the label prints the unshifted 3.
        sbRepeat.setProgress(MainApp.settings.autoNextRepeat-1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.settings.autoNextRepeat));
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // switch soundSetting handler
                MainApp.settings.soundEnabled = isChecked;
                // Every handler opens the same private preferences file through the application
                // context, so all five keys live together and outlast this fragment.
                SharedPreferences mySharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean("OpenAudio", isChecked);
                editor.apply();
                // Unlike the other two switches, which play the click before saving, this one
                // plays it only when sound has just been turned on, after soundEnabled is updated.
                if ( isChecked )
                    activity.playClickSound();
            }
        });
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // switch soundSetting handler
                activity.playClickSound();
                MainApp.settings.letterSound = isChecked;
                SharedPreferences mySharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean("LetterSound", isChecked);
                editor.apply();
            }
        });
        swAutoNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // switch soundSetting handler
                activity.playClickSound();
                MainApp.settings.autoNext = isChecked;
                SharedPreferences mySharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean("AutoNext", isChecked);
                editor.apply();
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so this runs for programmatic changes as well as drags, and
                // every step while dragging rewrites the label, the setting and the preference.
                tvInterval.setText(String.format(Locale.CHINESE,"读音间隔：%d秒", progress));

                MainApp.settings.autoNextInterval = progress;
                SharedPreferences mySharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putInt("AutoNextInterval", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is shifted back up by one for the label, the setting and the saved
                // value alike: dragging to the end, progress 4, stores 5 repeats.
                tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", progress+1));
                MainApp.settings.autoNextRepeat = progress+1;
                SharedPreferences mySharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putInt("AutoNextRepeat", progress+1);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

}
