/*
 * Runs a dictation exercise over the current unit's text. The item list comes from the unit's
 * cached list, or from a type 114 request whose reply dispatchResponse turns into items and audio
 * downloads. playItem plays one item's time slice of its audio file at the chosen speed and starts
 * a PlaybackTimer for that slice. The timer's onFinish either repeats the item or posts the next
 * one through handler after the interval. Meanwhile the user fills the underscore answer in
 * wordText from shuffled letter tiles and checks it with the confirm button. currentItem,
 * playTimer, handler, mediaPlayer and repeatIndex are shared by these steps, the settings persist
 * in the "YSMJFiles" preferences, and playItem does nothing until rebuildTextList has set
 * textAdapter.
 */
package com.nordetor.jqyytbx.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import base.net.api.task.ApiRequestTask;
import app.audio.model.TimedValue;
import app.dictation.dialog.DtTextOnlineProgressListener;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtTextOnline extends BaseFragment {

    /**
     * Read once when the fragment is constructed and never reassigned, so the page stays bound to
     * the unit that was current then; if it is null, onViewCreated returns before setting anything
     * up.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Replaced with a new Handler each time PlaybackTimer.onFinish schedules the next play;
     * removeCallbacksAndMessages(null) on it drops that pending delayed playItem.
     */
    public Handler handler;
    /**
     * Times the slice being played; its onFinish decides whether to repeat or advance. It is set
     * to null whenever it is cancelled or finishes, and onFinish checks for that.
     */
    public PlaybackTimer playTimer;
    /**
     * One player is reused for every item; currentPath records which file it has prepared.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Seconds of silence between plays; the seekbar maps progress 0..10 to 2..12.
     */
    public int interval; // 读音间隔设置
    public TextView intervalText, repeatText, speedText, wordText;
    public SeekBar intervalSeekBar, repeatSeekBar, speedSeekBar;
    public Switch orderSwitch, loopSwitch;
    /**
     * Times each item is played, 1..5, from repeat seekbar progress plus 1.
     */
    public int repeatCount; // 读音重复次数设置
    public boolean loopEnabled; // 循环播放设置
    public boolean shuffle; // 打乱顺序设置
    /**
     * Playback speed in tenths, so 10 is normal speed, 5 is half and 15 is one and a half; it
     * comes from speed seekbar progress plus 3.
     */
    public int speedLevel;
    public Button actionButton;
    public LinearLayout letterLayout;
    /**
     * Zero-based count of plays of the current item already finished; it is reset to 0 whenever a
     * new item starts.
     */
    public int repeatIndex; // 当前读音重复第几遍
    public ProgressBar progressBar;
    /**
     * totalCount counts downloads queued by dispatchResponse; loadedCount is reset there and
     * compared with totalCount to decide whether the loading popup closes.
     */
    public int totalCount, loadedCount;
    // ListView及其适配器
    public ListView listView;
    /**
     * When true, the adapter shows each item's text under its shown text.
     */
    public boolean showOriginal = false;
    public TextListAdapter textAdapter;
    /**
     * Set by playItem and cleared by rebuildTextList, by the error listener and when the sequence
     * ends; a null value makes the play button start again from the first row.
     */
    public TimedValue currentItem; //当前播放的课文内容
    /**
     * playItem appends an item's audioFileName directly to mediaDir. blankText holds one
     * underscore per character of the current text and is what the clear button restores.
     * currentPath is the last file handed to the player.
     */
    public String mediaDir, blankText, currentPath;
    /**
     * File names already present in mediaDir, plus every name queued for download in
     * dispatchResponse.
     */
    public List<String> knownFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline, container, false);
    }

    @Override
    public void onDestroyView() {
        // destroyed is checked by the completion listener, by PlaybackTimer.onFinish and by
        // stopPlayback, so callbacks arriving after the view is gone do nothing.
        super.onDestroyView();
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (handler != null) {
            // Drops any delayed playItem still queued, so it cannot run against views that no
            // longer exist.
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The player is created in onViewCreated and released here, so a recreated view gets a
            // fresh one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated, so nothing below runs and no listeners are attached
        // when the unit is missing.
        if (unitInfo == null)
            return; // 防止没有数据时加载
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("听写助手", "课文在线听写");
        // 更新记录
        SharedPreferences.Editor prefs;
        // Edits the same "YSMJFiles" preferences that the settings listeners below write to.
        prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // Each visit is recorded under a key suffixed with activity.itemPosition.
        String pre = "ItemStudied" + activity.itemPosition;
        String sub = "您听写了 " + unitInfo.unitname + "的课文。";
        prefs.putString(pre, sub);
        prefs.apply();

        //初始化资源
        String filesPre = MainApp.filesDirPath + "/book";
        String bookName = MainApp.currentBook.bookName;
        mediaDir = AudioFiles.buildPath(new StringBuilder(filesPre), bookName, "/mp3/");
        // Seeds knownFiles so dispatchResponse skips downloading audio that is already on disk.
        knownFiles = WavConverter.listFiles(mediaDir);

        //控件绑定
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        listView = rootView.findViewById(R.id.lvTextlist);
        actionButton = rootView.findViewById(R.id.btAction);
        Button tvSpy = rootView.findViewById(R.id.btSpy);
        wordText = rootView.findViewById(R.id.tvWorden);
        letterLayout = rootView.findViewById(R.id.llLetters);
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDelete = rootView.findViewById(R.id.btDel);
        Button btConfirm = rootView.findViewById(R.id.btOK);

        //初始化控件属性和数据
        btClear.setText("清空");
        btConfirm.setText("确定");
        btDelete.setText("删除");
        SharedPreferences sharedPrefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Defaults are an 8 s interval, 3 repeats, no shuffle, no loop and speed 10, that is 1.0x.
        interval = sharedPrefs.getInt("DTTextOnlineInterval", 8);
        repeatCount = sharedPrefs.getInt("DTTextOnlineRepeat", 3);
        shuffle = sharedPrefs.getBoolean("DTTextOnlineDisturb", false);
        loopEnabled = sharedPrefs.getBoolean("DTTextOnlineLoop", false);
        speedLevel = sharedPrefs.getInt("DTTextOnlineSpeed", 10);
        intervalSeekBar.setMax(10);
        // Inverse of the listener mapping: an interval of 8 gives progress 6.
        intervalSeekBar.setProgress(interval - 2);
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));
        repeatSeekBar.setMax(4);
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));
        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loopEnabled);
        speedSeekBar.setProgress(speedLevel - 3);
        // The label shows speedLevel / 10 to one decimal plus a word: below 6 very slow, 6 to 7
        // slower, 8 to 9 slightly slow, 10 normal, 11 to 12 slightly fast, 13 to 15 faster, 16 and
        // up very fast. For example 7 gives "语速：0.7 较慢".
        String spd = String.format(Locale.CHINESE, "语速：%.1f", speedLevel / 10.0);
        StringBuilder builder;
        if (speedLevel < 6)
            builder = AudioFiles.newBuilder(spd).append(" 很慢");
        else if (speedLevel < 8)
            builder = AudioFiles.newBuilder(spd).append(" 较慢");
        else if (speedLevel < 10)
            builder = AudioFiles.newBuilder(spd).append(" 稍慢");
        else if (speedLevel == 10)
            builder = AudioFiles.newBuilder(spd).append(" 正常");
        else if (speedLevel < 13)
            builder = AudioFiles.newBuilder(spd).append(" 稍快");
        else if (speedLevel < 16)
            builder = AudioFiles.newBuilder(spd).append(" 较快");
        else
            builder = AudioFiles.newBuilder(spd).append(" 很快");
        spd = builder.toString();
        speedText.setText(spd);

        ArrayList<TimedValue> list = unitInfo.m_dttextlist;
        // A cached list is shown at once; otherwise a loading popup stays over the screen while
        // dispatchResponse handles the reply.
        if (list != null && list.size() > 0) {
            rebuildTextList();
        } else {
            popup = new PopupWindow();
            popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            progressBar = contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popup.setContentView(contentView);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Asks for message type 114, the type that dispatchResponse handles; the popup stays
            // up until that reply has been processed.
            new ApiRequestTask(activity).loadDictation(String.valueOf(114));
        }
        repeatIndex = 0;
        tvTitle.setText(String.format(Locale.getDefault(), "听写 %s", unitInfo.unitname));
        actionButton.setText("播放");
        // Sets the speed seekbar and label again, using the same thresholds as above, this time
        // built with joinWith.
        speedSeekBar.setProgress(speedLevel - 3);
        spd = String.format(Locale.CHINESE, "语速：%.1f", speedLevel / 10.0);
        if (speedLevel < 6)
            spd = AudioFiles.joinWith(spd, " 很慢").toString();
        else if (speedLevel < 8)
            spd = AudioFiles.joinWith(spd, " 较慢").toString();
        else if (speedLevel < 10)
            spd = AudioFiles.joinWith(spd, " 稍慢").toString();
        else if (speedLevel == 10)
            spd = AudioFiles.joinWith(spd, " 正常").toString();
        else if (speedLevel < 13)
            spd = AudioFiles.joinWith(spd, " 稍快").toString();
        else if (speedLevel < 16)
            spd = AudioFiles.joinWith(spd, " 较快").toString();
        else
            spd = AudioFiles.joinWith(spd, " 很快").toString();
        speedText.setText(spd);

        //事件监听器
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only clears the playing mark. Moving to the next play is done by PlaybackTimer,
                // not by playback completion.
                if (destroyed)
                    return;

                if (currentItem != null) {
                    currentItem.playing = false;
                    textAdapter.notifyDataSetChanged();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Forgets the current item. Returning false makes MediaPlayer also call the
                // completion listener, which then finds currentItem null.
                if (currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                    textAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the state flag. "播放" means idle, so playback starts
                // at the current item, which is kept after a pause, or at row 0 after the sequence
                // has ended.
                if (actionButton.getText().toString().equals("播放")) {
                    repeatIndex = 0;
                    int nIdx = currentItem != null ? currentItem.index : 0;
                    playItem(DtTextOnline.this, nIdx, true);
                } else
                    stopPlayback(DtTextOnline.this);
            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newinterval;
                // Acts only when the mapped value changes, so moving within the same value plays
                // no click and writes nothing.
                if (interval != (newinterval = progress + 2)) {
                    activity.playClickSound();
                    intervalText.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", newinterval));
                    interval = newinterval;
                    SharedPreferences.Editor prefs;
                    prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    prefs.putInt("DTTextOnlineInterval", interval);
                    prefs.apply();
                }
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
                // Progress 0..4 maps to 1..5 plays.
                int newRepeat = progress + 1;
                if (newRepeat != repeatCount) {
                    activity.playClickSound();
                    repeatText.setText(String.format(Locale.CHINESE, "重复次数：%d次", newRepeat));
                    repeatCount = newRepeat;
                    SharedPreferences.Editor prefs;
                    prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    prefs.putInt("DTTextOnlineRepeat", repeatCount);
                    prefs.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reacts only to a real change of state. The new value is read at the next
                // onFinish, when the last row finishes.
                if (loopEnabled != isChecked) {
                    activity.playClickSound();
                    loopEnabled = isChecked;
                    SharedPreferences.Editor prefs;
                    prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    prefs.putBoolean("DTTextOnlineLoop", loopEnabled);
                    prefs.apply();
                }
            }
        });

        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (shuffle != isChecked) {
                    activity.playClickSound();
                    // Stops first because rebuildTextList renumbers every item and replaces the
                    // adapter, so a running timer would continue with an index that now belongs to
                    // a different row.
                    stopPlayback(DtTextOnline.this);
                    shuffle = isChecked;
                    SharedPreferences.Editor prefs;
                    prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    prefs.putBoolean("DTTextOnlineDisturb", shuffle);
                    prefs.apply();
                    rebuildTextList();
                }
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without a change check, each move rewrites the preference. The new speed takes
                // effect at the next playItem.
                speedLevel = progress + 3;
                String spd = String.format(Locale.CHINESE, "语速：%.1f", speedLevel / 10.0);
                StringBuilder builder;
                if (speedLevel < 6)
                    builder = AudioFiles.newBuilder(spd).append(" 很慢");
                else if (speedLevel < 8)
                    builder = AudioFiles.newBuilder(spd).append(" 较慢");
                else if (speedLevel < 10)
                    builder = AudioFiles.newBuilder(spd).append(" 稍慢");
                else if (speedLevel == 10)
                    builder = AudioFiles.newBuilder(spd).append(" 正常");
                else if (speedLevel < 13)
                    builder = AudioFiles.newBuilder(spd).append(" 稍快");
                else if (speedLevel < 16)
                    builder = AudioFiles.newBuilder(spd).append(" 较快");
                else
                    builder = AudioFiles.newBuilder(spd).append(" 很快");
                spd = builder.toString();
                speedText.setText(spd);

                SharedPreferences.Editor prefs;
                prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
                prefs.putInt("DTTextOnlineSpeed", speedLevel);
                prefs.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tvSpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label holds the toggle state.
                if (tvSpy.getText().toString().equals("看原文")) {
                    tvSpy.setText("关原文");
                    showOriginal = true;
                } else {
                    tvSpy.setText("看原文");
                    showOriginal = false;
                }
                if (textAdapter != null)
                    textAdapter.notifyDataSetChanged();
            }
        });

        // One listener serves all three buttons and chooses the action by the button text set
        // above.
        ActionButtonTouchListener listener = new ActionButtonTouchListener();
        btClear.setOnTouchListener(listener);
        btDelete.setOnTouchListener(listener);
        btConfirm.setOnTouchListener(listener);
    }

    @Override
    public void dispatchResponse(int msgType, String nonce, JSONArray datas, String note, byte[] fileBytes) {
        // Only the reply to the type 114 request is handled.
        if (msgType == 114) {
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(loadedCount);
            if (datas != null) {
                // Replaces the unit's cached list, so a later visit to this unit takes the cached
                // branch in onViewCreated.
                unitInfo.m_dttextlist = new ArrayList<>();
                for (int i = 0; i < datas.length(); i++) {
                    // Each row holds, by position, the text at 1, the shown text at 2, the audio
                    // file name at 3, the sound URL at 4, and the start and end seconds at 5 and
                    // 6.
                    JSONArray arr = datas.optJSONArray(i);
                    arr.optInt(0, 0);
                    String text = arr.optString(1, "");
                    String ensh = arr.optString(2, "");
                    String audioFileName = arr.optString(3, "");
                    String sound = arr.optString(4, "");
                    String strst = arr.optString(5, "0");
                    String stren = arr.optString(6, "0");

                    TimedValue item = new TimedValue();
                    // Turns line breaks into spaces and collapses runs of spaces. For example "a\n
                    // b" becomes "a   b" after the newline step and "a b" after the first
                    // triple-space step.
                    text = text.trim();
                    text = text.replace("\r\n", " ");
                    text = text.replace("\n", " ");
                    text = text.replace("   ", " ");
                    text = text.replace("   ", " ");
                    text = text.replace("  ", " ");
                    item.text = text;
                    item.shownText = ensh;
                    item.audioFileName = audioFileName;
                    // start and end are seconds into the audio file. An end of 0 makes playItem
                    // play to the end of the file.
                    item.start = Double.parseDouble(strst);
                    item.end = Double.parseDouble(stren);
                    unitInfo.m_dttextlist.add(item);
                    // A sound value longer than 2 characters is taken as a download URL.
                    // knownFiles starts as the file names already in mediaDir and gains each
                    // queued name, so a file shared by several items is downloaded once.
                    if (sound.length() > 2 && !knownFiles.contains(audioFileName)) {
                        String localPath = AudioFiles.buildPath(new StringBuilder(), mediaDir, audioFileName);
                        // Canonical paths are compared, so a file name that resolves outside
                        // mediaDir, such as one containing "../", is neither downloaded nor
                        // recorded.
                        if (isInsideDir(mediaDir, localPath)) {
                            totalCount++;
                            // Downloads run on ApiRequestTask's shared pool, and the progress
                            // listener is given this fragment.
                            new DownloadTask(new DtTextOnlineProgressListener(this)).executeOnExecutor(ApiRequestTask.threadPool, sound, localPath);
                            knownFiles.add(audioFileName);
                        }
                    }
                }
                rebuildTextList();
            }
            // When nothing was queued, 0 >= 0 holds and the popup closes at once.
            progressBar.setMax(totalCount);
            if (loadedCount >= totalCount) {
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        }
    }

    /**
     * 把获取项播放
     *
     * @param textOnline  所在页面
     * @param index       第几项
     * @param randomLetts 是否打乱字母
     */
    public static void playItem(DtTextOnline textOnline, int index, boolean randomLetts) {
        // Checks the index against the adapter's list and cancels any running timer or pending
        // post. It then unmarks the old row, builds letter tiles when randomLetts is set, and
        // loads the file only when the path changed. Finally it seeks to the item's start, plays,
        // and starts a PlaybackTimer sized to the slice at the current speed. canPlay stays true
        // when the file is already loaded.
        boolean canPlay = true;
        if (index < 0 || textOnline.textAdapter == null || textOnline.textAdapter.items == null
                || index > (textOnline.textAdapter.items.size() - 1))
            return;

        TimedValue next = textOnline.textAdapter.items.get(index);
        if (next == null || textOnline.mediaPlayer == null)
            return;

        // Cancelling first keeps the old timer's onFinish from advancing the sequence while this
        // item starts.
        if (textOnline.playTimer != null) {
            textOnline.playTimer.cancel();
            textOnline.playTimer = null;
        }
        if (textOnline.handler != null)
            textOnline.handler.removeCallbacksAndMessages(null);

        // getChildViewAt returns null for a row scrolled off screen; that row's look then comes
        // from its playing flag when the adapter next binds it.
        if (textOnline.currentItem != null) {
            View child = textOnline.getChildViewAt(textOnline.listView, textOnline.currentItem.index);
            if (child != null)
                AudioFiles.setItemState(child, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            textOnline.currentItem.playing = false;
        }
        textOnline.currentItem = next;
        if (randomLetts) {
            // Repeats pass false, so tiles and the partial answer survive between plays of the
            // same item.
            textOnline.letterLayout.removeAllViews();
            // 清空版
            textOnline.blankText = "";
            int nLetterLen = textOnline.currentItem.text.length();
            if (nLetterLen > 0) {
                // 生成空版
                StringBuilder builder = new StringBuilder();
                ArrayList<String> letters = new ArrayList<>();
                String sub;
                // Every character, spaces and punctuation included, gets one underscore, while
                // letters keeps each distinct character once, in order. For example "cat" gives
                // "___" and [c, a, t].
                for (int i = 0; i < nLetterLen; i++) {
                    builder.append("_");
                    sub = textOnline.currentItem.text.substring(i, i + 1);
                    if (!letters.contains(sub))
                        letters.add(sub);
                }
                textOnline.blankText = builder.toString();
                // Example: 3 distinct characters with extraLetters 4 gives nTotal 7, and 7 < 22,
                // so random a to z letters are added until 7 distinct tiles exist. When the test
                // fails, every missing a to z letter is added instead.
                int extraLetters = MainApp.currentBook.extraLetterCount;
                int nTotal = letters.size() + extraLetters;
                if (nTotal < 26 - extraLetters) {
                    // 生成填充字母
                    while (letters.size() < nTotal) {
                        // Math.random() * 26 + 'a' lies in [97, 123), so the cast always yields a
                        // letter from a to z.
                        sub = String.valueOf((char) (Math.random() * 26 + 'a'));
                        if (!letters.contains(sub))
                            letters.add(sub);
                    }
                } else {
                    // 不够分时填满字母范围a～z
                    for (int i = 0; i < 26; i++) {
                        sub = String.valueOf((char) (i + 'a'));
                        if (!letters.contains(sub))
                            letters.add(sub);
                    }
                }
                Collections.shuffle(letters);
                // 自动分行
                int nSize = textOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                nSize += 2 * textOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                int nlngth = MainApp.screenWidth - 2 * textOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
                // First the number of cells (44 dp plus a 1 dp margin on each side) that fit in
                // MainApp.screenWidth less 12 dp on each side, then the number of rows needed.
                // The next line spreads letters evenly over those rows: 12 cells per row and 30
                // letters give 3 rows of 10 rather than 12, 12 and 6.
                int nCount = nlngth / nSize;
                nCount = (int) Math.ceil(letters.size() / (double) nCount);
                int nStep = (int) Math.ceil(letters.size() / (double) nCount);
                LinearLayout llCurrent = null;
                LetterTouchListener touchListener = textOnline.new LetterTouchListener();
                for (int i = 0; i < letters.size(); i++) {
                    // Starts a new centred horizontal row every nStep tiles.
                    if (i % nStep == 0) {
                        llCurrent = new LinearLayout(textOnline.activity);
                        LinearLayout.LayoutParams rowParams = AudioFiles.createLayoutParams(llCurrent, LinearLayout.HORIZONTAL, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.gravity = Gravity.CENTER;
                        llCurrent.setLayoutParams(rowParams);
                        textOnline.letterLayout.addView(llCurrent);
                    }

                    // Each tile is a 44 dp square with a 1 dp margin, which matches the cell size
                    // used in the row count above.
                    TextView view = new TextView(textOnline.activity);
                    view.setGravity(Gravity.CENTER);
                    nSize = textOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            nSize, nSize);
                    layoutParams.gravity = Gravity.CENTER;
                    nSize = textOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    layoutParams.setMargins(nSize, nSize, nSize, nSize);
                    view.setLayoutParams(layoutParams);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    view.setText(letters.get(i));
                    view.setTextColor(textOnline.getResources().getColor(R.color.colorLightBlack));
                    view.setBackgroundResource(R.drawable.gradual_blue);
                    view.setOnTouchListener(touchListener);
                    llCurrent.addView(view);
                }
            }
            // On a new item the answer goes back to all blanks.
            textOnline.wordText.setText(textOnline.blankText);
        }
        View current = textOnline.getChildViewAt(textOnline.listView, textOnline.currentItem.index);
        if (current != null)
            AudioFiles.setItemState(current, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        textOnline.currentItem.playing = true;
        String path = textOnline.mediaDir + next.audioFileName;
        // Items that share a file with different start and end are only seeked, not reset and
        // prepared again.
        if (!path.equals(textOnline.currentPath)) {
            // A missing file only skips playback. The timer below still starts, so the sequence
            // keeps its timing without sound.
            canPlay = isInsideDir(textOnline.mediaDir, path) && AudioFiles.fileExists(path);
            if (canPlay) {
                textOnline.mediaPlayer.reset();
                try {
                    textOnline.currentPath = path;
                    textOnline.mediaPlayer.setDataSource(path);
                    textOnline.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    canPlay = false;
                }
            }
        }
        if (canPlay) {
            // Playback speed can only be set from Android M on, and it is changed only when it
            // differs from the target by more than 0.01.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float spd = textOnline.mediaPlayer.getPlaybackParams().getSpeed();
                float nSpeed = textOnline.speedLevel / 10.0F;
                if (Math.abs(spd - nSpeed) > 0.01)
                    textOnline.mediaPlayer.setPlaybackParams(textOnline.mediaPlayer.getPlaybackParams().setSpeed((float) (textOnline.speedLevel / 10.0)));
            }
            textOnline.mediaPlayer.seekTo((int) (next.start * 1000.0));
            textOnline.mediaPlayer.start();
        }
        long timermax;
        // Slice length in ms: start 1.5 and end 4.0 give 2500. The scaling below divides by
        // speedLevel / 10, so speedLevel 5 gives 5000 and 20 gives 1250.
        if (next.end > 0.001)
            timermax = (int) ((next.end - next.start) * 1000);
        else
            timermax = textOnline.mediaPlayer.getDuration() - (int) (next.start * 1000);
        timermax = timermax * 10 / textOnline.speedLevel;
        // Ticks every 17 ms, but onTick is empty, so only onFinish matters.
        textOnline.playTimer = textOnline.new PlaybackTimer(timermax, 17);
        textOnline.playTimer.start();
        // Scrolls the list only when the playing row is outside the visible range.
        if (textOnline.currentItem.index < textOnline.listView.getFirstVisiblePosition() ||
                textOnline.currentItem.index > textOnline.listView.getLastVisiblePosition()) {
            textOnline.listView.requestFocusFromTouch();
            textOnline.listView.setSelection(textOnline.currentItem.index);
        }
        // Switches the button so its next press pauses.
        textOnline.actionButton.setText("暂停");
    }

    /**
     * Canonical paths resolve ".." and links. Requiring the base plus a separator stops a sibling
     * such as "/x/mp3x" from matching base "/x/mp3". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Converts an adapter position to a child view. ListView only holds children for visible rows,
     * so any other position gives null.
     */
    public View getChildViewAt(ListView listView, int index) {
        if (listView == null) {
            return null;
        }
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();
        if (index >= firstPosition && index <= lastPosition) {
            return listView.getChildAt(index - firstPosition);
        }
        return null;
    }

    // 停止播放
    public static void stopPlayback(DtTextOnline textOnline) {
        // 判断fragment的状态
        if (textOnline.activity.isFinishing() || textOnline.destroyed)
            return;

        if (textOnline.mediaPlayer == null)
            return;

        // Cancels the timer and any pending post so nothing advances. currentItem is kept so the
        // play button resumes that item, and the player is paused rather than reset, so resuming
        // with an unchanged path only needs a seek.
        if (textOnline.playTimer != null) {
            textOnline.playTimer.cancel();
            textOnline.playTimer = null;
        }
        if (textOnline.handler != null)
            textOnline.handler.removeCallbacksAndMessages(null);

        if (textOnline.currentItem != null) {
            textOnline.currentItem.playing = false;
            View child = textOnline.getChildViewAt(textOnline.listView, textOnline.currentItem.index);
            if (child != null)
                child.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
        }
        if (textOnline.mediaPlayer.isPlaying()) {
            textOnline.mediaPlayer.pause();
        }
        textOnline.actionButton.setText("播放");
    }

    /** 字母按钮：按下后填入第一个空位 */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing darkens the tile. Both lifting and a cancelled gesture restore it and count
            // as a press.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                v.setBackgroundResource(R.drawable.gradual_blue);

                String sub;
                String answer = wordText.getText().toString();
                // Fills the first blank. For example "a__" with tile t gives "at_", and a full
                // answer plays the wrong sound instead.
                int nSite = answer.indexOf("_");
                if (nSite > -1) {
                    activity.playClickSound();
                    sub = ((TextView) v).getText().toString();
                    answer = answer.substring(0, nSite) + sub + answer.substring(nSite + 1);
                    wordText.setText(answer);
                } else {
                    activity.playWrongSound();
                }
            }
            // Returning true consumes every event, so these tiles never receive click callbacks.
            return true;
        }
    }

    public class ActionButtonTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same press handling as the letter tiles, with the action chosen by the button label.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                v.setBackgroundResource(R.drawable.gradual_yellow);

                String name = ((Button) v).getText().toString();
                String answer;
                switch (name) {
                    case "清空":
                        activity.playClickSound();
                        // Restores the blanks of the current item, or "" before any item has been
                        // played.
                        wordText.setText(blankText);
                        break;
                    case "删除":
                        activity.playClickSound();
                        // 删除一个字母
                        answer = wordText.getText().toString();
                        int nIndex = answer.indexOf("_");
                        // Clears the letter before the first blank, e.g. "ab__" becomes "a___";
                        // with no blank left the last letter is cleared, and an all-blank or empty
                        // answer stays as it is.
                        if (nIndex >= 1)
                            answer = answer.substring(0, nIndex - 1) + "_" + answer.substring(nIndex);
                        else if (answer.length() > 0)
                            answer = answer.substring(0, answer.length() - 1) + "_";
                        wordText.setText(answer);
                        break;
                    case "确定":
                        activity.playClickSound();
                        // Nothing has played, or the list has ended: there is no text to check.
                        if (currentItem == null)
                            break;
                        String src = currentItem.text;
                        answer = wordText.getText().toString();
                        SpannableString spannableString = new SpannableString(answer);
                        String subSrc, subTxt;
                        // Compares position by position, ignoring case. For text "Cat" and answer
                        // "cAx", C and A turn green and x turns red, and any blank still left is
                        // marked red.
                        for (int i = 0; i < answer.length(); i++) {
                            subSrc = src.substring(i, i + 1);
                            subTxt = answer.substring(i, i + 1);
                            if (subSrc.toLowerCase().equals(subTxt.toLowerCase()))
                                // 正确为绿色
                                spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
                                        i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else
                                // 错误为红色
                                spannableString.setSpan(new ForegroundColorSpan(Color.RED),
                                        i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        wordText.setText(spannableString);
                        break;
                }
            }
            return true;
        }
    }

    /** ListView列表项目的点击事件处理器 */
    public class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row restarts the repeat count and builds fresh tiles for that row.
            repeatIndex = 0;
            playItem(DtTextOnline.this, position, true);
        }
    }

    /**
     * 播放计时器
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Ignores a timer that fires after the view is destroyed or after playTimer has been
            // cleared by a cancel.
            if (destroyed)
                return;
            if (playTimer == null)
                return;

            playTimer = null;
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            // 判断fragment的状态
            if (activity.isFinishing() || destroyed)
                return;
            if (mediaPlayer == null)
                return;
            // The slice may be shorter than the file, so playback is paused here at its end.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            if (currentItem == null)
                return;

            int nextIndex = -1;
            // true：播放下一项并重排字母，false：重复当前项
            boolean randomLetters = ((repeatIndex + 1) >= repeatCount);
            if (!randomLetters) {
                nextIndex = currentItem.index;
                repeatIndex++;
            } else {
                repeatIndex = 0;
                currentItem.playing = false;
                View playing = getChildViewAt(listView, currentItem.index);
                if (playing != null)
                    playing.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                // Past the last row the sequence wraps to 0 only when looping is on; otherwise
                // nextIndex stays -1 and playback ends.
                if (currentItem.index >= textAdapter.items.size() - 1) {
                    if (loopEnabled)
                        nextIndex = 0;
                } else {
                    nextIndex = currentItem.index + 1;
                }
            }
            if (nextIndex >= 0) {
                // The next play is posted after interval seconds, for example 8000 ms for an
                // interval of 8. stopPlayback, playItem and onDestroyView remove it through
                // handler.
                handler = new Handler();
                final int next = nextIndex;
                final boolean letterShuffle = randomLetters;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextOnline.this, next, letterShuffle);
                    }
                }, interval * 1000);
            } else {
                // At the end the highlight is cleared and currentItem is dropped, so the next
                // press of play starts from row 0.
                View child = getChildViewAt(listView, currentItem.index);
                if (child != null)
                    AudioFiles.setItemState(child, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("播放");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Shows the displayed order built by rebuildTextList, where each item's index equals its
     * position. getView can therefore find the current row by comparing indices.
     */
    public class TextListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<TimedValue> items;

        public TextListAdapter(Context context, ArrayList<TimedValue> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder, so each binding has to set every field,
            // including the background and visibility.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new ViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.shownText = convertView.findViewById(R.id.tvShowen);
                holder.cnText = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TimedValue item = items.get(position);

            boolean same = (currentItem != null && item.index == currentItem.index);
            // Highlights the row whose index matches currentItem, so the highlight follows the
            // item when rows are redrawn.
            convertView.setBackgroundResource(same ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.shownText.setText(item.shownText);
            if (showOriginal) {
                holder.cnText.setText(item.text);
                holder.cnText.setVisibility(View.VISIBLE);
            } else
                holder.cnText.setVisibility(View.GONE);
            if (item.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView shownText;
            public TextView cnText;
            public ImageView playIcon;
        }
    }

    public final void rebuildTextList() {
        // Works on a copy so shuffling never changes the unit's cached order. The copy holds the
        // same TimedValue objects, so index and playing are reset on the shared items, and the
        // current item is dropped because its index is about to change.
        if (unitInfo.m_dttextlist != null && unitInfo.m_dttextlist.size() > 0) {
            if (currentItem != null) {
                currentItem.playing = false;
                currentItem = null;
            }
            ArrayList<TimedValue> list = new ArrayList<>(unitInfo.m_dttextlist);
            if (shuffle)
                Collections.shuffle(list);
            for (int i = 0; i < list.size(); i++) {
                list.get(i).index = i;
                list.get(i).playing = false;
            }
            // A new adapter and click listener are attached on each rebuild. An empty or missing
            // list only shows a toast and leaves any earlier adapter in place.
            textAdapter = new TextListAdapter(getContext(), list);
            listView.setAdapter(textAdapter);
            listView.setOnItemClickListener(new ListItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }
}
