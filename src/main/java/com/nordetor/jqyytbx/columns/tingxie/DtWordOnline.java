/*
 * Runs an online spelling dictation for the current book unit: it fetches the unit's word list,
 * downloads any missing word and sentence audio, then plays each word on a timer while the learner
 * spells it on an on-screen letter grid. playWord starts the audio and a PlaybackTimer sized to
 * the clip; when the timer finishes it posts the next playWord (the same word again or the next
 * one) after the chosen interval, until the repeats and the list run out. Word positions,
 * currentWord, repeatIndex, the timer and the handler are shared by the list, the timer, the
 * buttons and the letter listeners. The settings for interval, repeats, shuffle, loop and speed
 * are read from and saved to the "YSMJFiles" preferences.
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
import android.text.TextUtils;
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
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import app.media.audio.wav.WavConverter;

import app.audio.model.ResultItem;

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

public class DtWordOnline extends BaseFragment {

    /**
     * When set, populateWordList shuffles the filtered words before it gives them their indexes.
     */
    public boolean shuffleEnabled;
    /**
     * When set, the timer goes back to position 0 after the last word instead of stopping.
     */
    public boolean loopEnabled;
    /**
     * Captured once, when the fragment is created; if it is null, onViewCreated returns before any
     * setup.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Speed in tenths of normal rate, so 10 is 1.0x; the seek bar stores it offset by 3.
     */
    public int playbackSpeed;
    /**
     * File names already in the audio folder, so dispatchResponse queues each missing file only
     * once.
     */
    public List<String> loadedAudioKeys;
    public String audioBasePath;
    public ProgressBar progressBar;
    /**
     * Holds the pending delayed call to play the next word; every stop or new play clears its
     * messages first.
     */
    public Handler handler;
    /**
     * Number of times each word is played before moving on, from 1 to 5.
     */
    public int repeatCount;
    /**
     * Downloads finished since the last word-list response; compared with totalAudioCount to close
     * the loading popup.
     */
    public int loadedCount;
    public int totalAudioCount;
    public boolean showingOriginal = false;
    /**
     * Zero-based count of plays of the current word; even values play the word audio, odd values
     * prefer the sentence audio.
     */
    public int repeatIndex;
    /**
     * Pause in seconds between the end of one clip and the next play, from 0 to 8.
     */
    public int intervalSeconds;
    public WordAdapter wordAdapter;
    public Switch loopSwitch;
    public TextView answerText;
    public Button actionButton;
    public PlaybackTimer playbackTimer;
    public MediaPlayer mediaPlayer;
    public Switch shuffleSwitch;
    public SeekBar repeatSeekBar;
    public SeekBar intervalSeekBar;
    public TextView intervalText;
    public TextView repeatText;
    /**
     * The word being played or last played; its index is its position in wordAdapter.words.
     */
    public ResultItem currentWord;
    public TextView speedText;
    /**
     * The blank answer with one "_ " pair per letter of the current word; the clear button
     * restores it.
     */
    public String underscorePattern;
    public ListView wordListView;
    public SeekBar speedSeekBar;
    public LinearLayout letterLayout;

    /**
     * Sets the base class's destination name before inflating the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentDestination = "DTWordOnline";
        return inflater.inflate(R.layout.fragment_dtwordonline, container, false);
    }

    /**
     * Sets destroyed first so that player and timer callbacks arriving late return early, then
     * dismisses the loading popup, cancels the timer and pending plays, and releases the player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;

        if(popup != null){
            popup.dismiss();
            popup = null;
        }

        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Without a current unit no views are set up or listeners attached.
        if (unitInfo == null) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听写助手","单词在线听写");

        // Saves a study note for this menu position, naming the unit that was dictated.
        AudioFiles.getPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE)
                .putString("ItemStudied"+ activity.itemPosition,"您听写了 "+unitInfo.unitname+"的单词。")
                .apply();

        // Audio lives under the files dir in a per-book mp3 folder; the trailing slash lets file
        // names be appended directly.
        audioBasePath = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.bookId,"/mp3/");
        // 扫描已加载的音频文件列表
        loadedAudioKeys = WavConverter.listFiles(audioBasePath);

        TextView titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        intervalText = (TextView) rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = (SeekBar) rootView.findViewById(R.id.sbInterval);
        repeatText = (TextView) rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = (SeekBar) rootView.findViewById(R.id.sbRepeat);
        shuffleSwitch = (Switch) rootView.findViewById(R.id.swOrder);
        loopSwitch = (Switch) rootView.findViewById(R.id.swLoop);
        speedSeekBar = (SeekBar) rootView.findViewById(R.id.sbSpeed);
        speedText = (TextView) rootView.findViewById(R.id.tvSpeed);
        wordListView = (ListView) rootView.findViewById(R.id.lvWordlist);

        actionButton = (Button) rootView.findViewById(R.id.btAction);
        Button refButton = (Button) rootView.findViewById(R.id.btSpy);
        answerText = (TextView) rootView.findViewById(R.id.tvWorden);
        letterLayout = (LinearLayout) rootView.findViewById(R.id.llLetters);
        Button clearButton = (Button) rootView.findViewById(R.id.btClear);
        Button delButton = (Button) rootView.findViewById(R.id.btDel);
        Button checkButton = (Button) rootView.findViewById(R.id.btOK);

        clearButton.setText("清空");
        checkButton.setText("确定");
        delButton.setText("删除");

        // Defaults: 6 s interval, 3 repeats, no shuffle, no loop, speed 10 (1.0x).
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                Context.MODE_PRIVATE);
        // 读音间隔
        intervalSeconds = pref.getInt("DTWordOnlineInterval", 6);
        // 重复次数
        repeatCount = pref.getInt("DTWordOnlineRepeat", 3);
        // 打乱顺序
        shuffleEnabled = pref.getBoolean("DTWordOnlineDisturb", false);
        // 循环播放
        loopEnabled = pref.getBoolean("DTWordOnlineLoop", false);
        // 语速
        playbackSpeed = pref.getInt("DTWordOnlineSpeed", 10);

        //初始化UI设置
        // 读音间隔
        intervalSeekBar.setMax(8);
        // The listeners are attached later, so setting the progress here does not fire them or
        // rewrite the preferences.
        intervalSeekBar.setProgress(intervalSeconds);
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", intervalSeconds));

        // 重复次数
        repeatSeekBar.setMax(4);
        // The bar runs 0..4 for repeat counts 1..5, so a count of 3 sits at progress 2.
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));

        // 乱序
        shuffleSwitch.setChecked(shuffleEnabled);
        // 循环
        loopSwitch.setChecked(loopEnabled);

        // 语速调节
        speedSeekBar.setProgress(playbackSpeed - 3);
        // Speed bands: below 6 very slow, 6-7 slow, 8-9 slightly slow, exactly 10 normal, 11-12
        // slightly fast, 13-15 fast, 16 and up very fast; for example speed 7 shows "语速：0.7 较慢".
        String text = String.format(Locale.CHINESE, "语速：%.1f", playbackSpeed / 10.0);
        if(playbackSpeed<6)
            speedText.setText(text+" 很慢");
        else if(playbackSpeed<8)
            speedText.setText(text+" 较慢");
        else if(playbackSpeed<10)
            speedText.setText(text+" 稍慢");
        else if(playbackSpeed==10)
            speedText.setText(text+" 正常");
        else if(playbackSpeed<13)
            speedText.setText(text+" 稍快");
        else if(playbackSpeed<16)
            speedText.setText(text+" 较快");
        else
            speedText.setText(text+" 很快");

        // 显示听写词表
        ArrayList<ResultItem> dtwordlist = unitInfo.m_dtwordlist;
        // A cached list is shown at once; otherwise a loading popup is shown and the list is
        // requested, and dispatchResponse fills the list when the reply arrives.
        if (dtwordlist != null && dtwordlist.size() > 0) {
            // 绑定列表
            populateWordList();
        } else {
            // 加载听写单词
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);

            View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            progressBar = popupView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popup.setContentView(popupView);
            // The popup is anchored to the activity's decor view so it sits centred over the whole
            // screen.
            popup.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            // 加载听写单词列表
            new ApiRequestTask(activity).loadDictationWord("33",
                    String.valueOf(MainApp.currentBook.currentUnit._id));
        }


        //初始化数据
        repeatIndex = 0;

        // 标题
        titleView.setText(String.format(Locale.getDefault(),
                "听写 %s", unitInfo.unitname));
        // 播放按钮
        actionButton.setText("开始");
        // 语速调节
        speedSeekBar.setProgress(playbackSpeed - 3);
        // Computes the same speed label as above from the same stored speed.
        String speedValue = String.format(Locale.CHINESE, "语速：%.1f", playbackSpeed / 10.0);
        String speedLabel;
        if(playbackSpeed<6)
            speedLabel = speedValue+" 很慢";
        else if(playbackSpeed<8)
            speedLabel = speedValue+" 较慢";
        else if(playbackSpeed<10)
            speedLabel = speedValue+" 稍慢";
        else if(playbackSpeed==10)
            speedLabel = speedValue+" 正常";
        else if(playbackSpeed<13)
            speedLabel = speedValue+" 稍快";
        else if(playbackSpeed<16)
            speedLabel = speedValue+" 较快";
        else
            speedLabel = speedValue+" 很快";
        speedText.setText(speedLabel);

        // 初始化音频播放器
        mediaPlayer = new MediaPlayer();
        // 播放完成及错误处理
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only clears the playing flag; moving on to the next play is left to
                // PlaybackTimer.
                if (destroyed) return;
                if (currentWord != null) {
                    currentWord.playing = false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        // Returning false lets MediaPlayer go on to call the completion listener as well;
        // currentWord is cleared so the start button begins again from position 0.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentWord != null) {
                    currentWord.playing = false;
                    currentWord = null;
                    wordAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        // 播放按钮点击处理
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label is its state: with the start label it starts playing,
                // otherwise it pauses.
                if (actionButton.getText().toString().equals("开始")) {
                    repeatIndex = 0;
                    int startPosition = 0;
                    // After a pause currentWord is kept, so playing resumes on that word with its
                    // repeat count reset; after the list ends or is rebuilt it is null and
                    // playback starts at position 0.
                    ResultItem previousWord = currentWord;
                    if (previousWord != null) {
                        // 恢复上次播放的单词
                        startPosition = previousWord.index;
                    }
                    playWord(DtWordOnline.this, startPosition, true);
                } else {
                    // 暂停播放
                    stopPlayback(DtWordOnline.this);
                }
            }
        });

        // 读音间隔设置
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Acts only on a real change, so the click sound and the preference write do not
                // repeat for the same value.
                if(intervalSeconds != progress) {
                    activity.playClickSound();
                    String text = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                    intervalText.setText(text);
                    intervalSeconds = progress;

                    // 更新本地数据
                    AudioFiles.getPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE)
                            .putInt("DTWordOnlineInterval", intervalSeconds)
                            .apply();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 重复次数设置
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the 0..4 bar position to the 1..5 repeat count before comparing.
                progress++;
                if(repeatCount != progress) {
                    activity.playClickSound();
                    String text = String.format(Locale.CHINESE, "重复次数：%d次", progress);
                    repeatText.setText(text);
                    repeatCount = progress;

                    // 更新本地数据
                    AudioFiles.getPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE)
                            .putInt("DTWordOnlineRepeat", repeatCount)
                            .apply();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 循环设置
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Loop only affects what PlaybackTimer does after the last word, so the change
                // takes effect without stopping.
                if(loopEnabled != isChecked) {
                    activity.playClickSound();
                    loopEnabled = isChecked;

                    // 更新本地数据
                    AudioFiles.getPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE)
                            .putBoolean("DTWordOnlineLoop", loopEnabled)
                            .apply();
                }
            }
        });

        // 乱序设置
        shuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(shuffleEnabled != isChecked) {
                    activity.playClickSound();

                    // Playback stops before the list is rebuilt, because the rebuild renumbers
                    // each word's index and the timer would otherwise move on by old positions.
                    stopPlayback(DtWordOnline.this);

                    shuffleEnabled = isChecked;

                    // 更新本地数据
                    AudioFiles.getPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE)
                            .putBoolean("DTWordOnlineDisturb", shuffleEnabled)
                            .apply();

                    populateWordList();
                }
            }
        });

        // 语速调整
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // No equality check here: every change of progress rewrites the label and the
                // stored speed; the new rate applies from the next playWord.
                playbackSpeed = progress + 3;
                String text = String.format(Locale.CHINESE, "语速：%.1f", playbackSpeed / 10.0);
                if(playbackSpeed<6)
                    speedText.setText(text+" 很慢");
                else if(playbackSpeed<8)
                    speedText.setText(text+" 较慢");
                else if(playbackSpeed<10)
                    speedText.setText(text+" 稍慢");
                else if(playbackSpeed==10)
                    speedText.setText(text+" 正常");
                else if(playbackSpeed<13)
                    speedText.setText(text+" 稍快");
                else if(playbackSpeed<16)
                    speedText.setText(text+" 较快");
                else
                    speedText.setText(text+" 很快");

                // 更新本地数据
                AudioFiles.getPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE)
                        .putInt("DTWordOnlineSpeed", playbackSpeed)
                        .apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 看原文按钮
        refButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label tells which state it is in; the adapter then shows or
                // hides each word row's original text.
                if (refButton.getText().toString().equals("看原文")) {
                    refButton.setText("关原文");
                    showingOriginal = true;
                }else{
                    refButton.setText("看原文");
                    showingOriginal = false;
                }

                if (wordAdapter!=null) {
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });

        // 单击事件
        ActionTouchListener actionListener = new ActionTouchListener();
        // One listener serves the three buttons and tells them apart by their labels, so these
        // texts must match its switch cases.
        clearButton.setOnTouchListener(actionListener);
        delButton.setOnTouchListener(actionListener);
        checkButton.setOnTouchListener(actionListener);

    }

    // 填充单词列表
    public final void populateWordList() {
        // Filters the unit's words by type bits, optionally shuffles them, renumbers them and
        // binds a fresh adapter; it shows a toast when the unit has no words or none pass the
        // filter.
        if(unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size()>0) {

            ArrayList<ResultItem> wordsFilter = new ArrayList<ResultItem>();
            int type;
            for (ResultItem item : unitInfo.m_dtwordlist) {
                type = item.type;
                // Each accepted type has one bit in m_wordtype: type 0 needs bit 1, type 1 bit 2,
                // type 3 bit 4, type 5 bit 8. For example m_wordtype 5 keeps types 0 and 3 and
                // drops the rest; other type values never pass.
                if ((type == 0 && (unitInfo.m_wordtype & 1) > 0) ||
                        (type == 1 && (unitInfo.m_wordtype & 2) > 0) ||
                        (type == 3 && (unitInfo.m_wordtype & 4) > 0) ||
                        (type == 5 && (unitInfo.m_wordtype & 8) > 0)) {
                    wordsFilter.add(item);
                }
            }
            if (wordsFilter.size() > 0) {
                // 清除当前单词
                ResultItem previousWord = currentWord;
                // The old current word may not be in the new list or may get a new index, so it is
                // dropped here.
                if (previousWord != null) {
                    previousWord.playing = false;
                    currentWord = null;
                }

                // 打乱单词顺序
                if (shuffleEnabled) {
                    Collections.shuffle(wordsFilter);
                }

                // Indexes are set after shuffling so that each word's index equals its adapter
                // position, which playWord, the timer and getView rely on.
                for(int i=0;i<wordsFilter.size();i++){
                    wordsFilter.get(i).index=i;
                    wordsFilter.get(i).playing=false;
                }

                wordAdapter = new WordAdapter(getContext(), wordsFilter);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(new WordItemClickListener());
            } else {
                Toast.makeText(getContext(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each call raises totalAudioCount before the download starts, so the count is complete by the
     * time dispatchResponse sets the progress maximum.
     */
    public final void downloadAudio(String url, String filePath) {
        // 请求下载音频文件
        totalAudioCount++;
        DownloadTask task = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onDownloaded(String localPath) {
                // Advances the loading bar and closes the popup once every queued file has
                // arrived.
                loadedCount++;
                progressBar.setProgress(loadedCount);

                // 如果基础音频和模板音频均已加载完毕,则弹窗消失
                if (loadedCount >= totalAudioCount) {
                    if(popup != null){
                        popup.dismiss();
                        popup = null;
                    }
                }
            }
        });
        // Runs on the shared ApiRequestTask pool with the remote URL and the local target path as
        // arguments.
        task.executeOnExecutor(ApiRequestTask.threadPool, url, filePath);
    }

    // 获取ListView中指定索引项的视图
    public View getVisibleItemView(ListView listView, int index) {
        if (listView == null) return null;
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        if (index >= firstVisible && index <= lastVisible) {
            int offset = index - firstVisible;
            return listView.getChildAt(offset);
        } else {
            return null;
        }
    }

    // 播放单词
    public static void playWord(DtWordOnline wordOnline, int position, boolean rebuildLetters) {
        // Ignores a negative position, a missing adapter or list, or a position past the last
        // word; this is how the callers' next-position requests end quietly.
        if (position < 0 || wordOnline.wordAdapter == null ||
                wordOnline.wordAdapter.words == null ||
                position > wordOnline.wordAdapter.words.size() - 1) return;

        // 获取目标单词
        ResultItem targetWord = wordOnline.wordAdapter.words.get(position);
        if (targetWord == null || wordOnline.mediaPlayer == null) return;

        // 停止定时器
        if (wordOnline.playbackTimer != null) {
            wordOnline.playbackTimer.cancel();
            wordOnline.playbackTimer = null;
        }
        if (wordOnline.handler != null) {
            wordOnline.handler.removeCallbacksAndMessages(null);
        }

        // 停止上个项目
        ResultItem previousWord = wordOnline.currentWord;
        if (previousWord != null) {
            // The visible row is reset directly, and the flag covers rows rebuilt later by
            // getView.
            View view = wordOnline.getVisibleItemView(wordOnline.wordListView, previousWord.index);
            if(view != null)
                AudioFiles.setItemState(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            previousWord.playing = false;
        }

        // 更换新项目
        wordOnline.currentWord = targetWord;

        // 更新填空界面显示
        if(rebuildLetters) {
            wordOnline.letterLayout.removeAllViews();
            wordOnline.underscorePattern = "";    // 更新显示答案
            // 生成各字母的占位符下划线
            int letterCount = wordOnline.currentWord.word.length();
            if (letterCount > 0) {
                StringBuilder displayStringBuilder = new StringBuilder();
                // 生成占位符的字母列表
                ArrayList<String> textsShow = new ArrayList<>();
                // 生成填空字符数目
                for (int j = 0; j < letterCount; j++) {
                    // Each letter becomes "_ ", so letter i sits at answer offset 2i; for "cat"
                    // the pattern is "_ _ _ ".
                    displayStringBuilder.append("_ ");
                    // 提取当前的字符并添加到列表中
                    String letter = wordOnline.currentWord.word.substring(j, j + 1);
                    // Only distinct characters become tiles, so "apple" yields a, p, l, e.
                    if (!textsShow.contains(letter)) {
                        textsShow.add(letter);
                    }
                }
                // 随机生成字母填充表格空余位置
                wordOnline.underscorePattern = displayStringBuilder.toString();
                // The grid holds the word's distinct letters plus extraLetterCount random
                // lower-case decoys. For example "apple" with an extra count of 6 targets 10
                // tiles; 10 is below 26 - 6 = 20, so random letters are drawn until there are 10
                // distinct ones. If the target reaches the limit, every letter a-z is added
                // instead, which also keeps the random loop from running out of unused letters.
                int targetCount = textsShow.size() + MainApp.currentBook.extraLetterCount;
                if (targetCount < 26 - MainApp.currentBook.extraLetterCount) {
                    while (textsShow.size() < targetCount) {
                        String randomLetter = String.valueOf((char) (Math.random() * 26 + 'a'));
                        if (!textsShow.contains(randomLetter)) {
                            textsShow.add(randomLetter);
                        }
                    }
                } else {
                    // 选择所有字母
                    for (char letter = 'a'; letter <= 'z'; letter++) {
                        String text = String.valueOf(letter);
                        if (!textsShow.contains(text)) {
                            textsShow.add(text);
                        }
                    }
                }
                // 打乱字母
                Collections.shuffle(textsShow);
                // 获取一个TextView的宽度
                int textViewWidth = wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                // 获取TextView之间的间隔
                int margin = wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                // 获取一行可容纳的TextView个数
                int lineCapacity = (MainApp.screenWidth
                        - 2 * wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp12))
                        / (textViewWidth + 2 * margin);
                // 获取行数
                int lineAmount = (int) Math.ceil((double) textsShow.size() / lineCapacity);
                // 获取每行可容纳的TextView个数
                int wordsEachLine = (int) Math.ceil((double) textsShow.size() / lineAmount);
                // 添加触摸事件监听器
                LetterTouchListener letterTouchListener = wordOnline.new LetterTouchListener();
                // 添加水平布局来放置按钮
                LinearLayout oneLine = null;
                for (int index = 0; index < textsShow.size(); index++) {
                    // 每行开始时新建一行
                    if (index % wordsEachLine == 0) {
                        // 创建并添加一个新线性布局到容器
                        oneLine = new LinearLayout(wordOnline.activity);
                        LinearLayout.LayoutParams rowParams = AudioFiles.createLayoutParams(oneLine,
                                LinearLayout.HORIZONTAL, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.gravity = Gravity.CENTER;
                        oneLine.setLayoutParams(rowParams);
                        wordOnline.letterLayout.addView(oneLine);
                    }
                    // 设置字母
                    TextView letterText = new TextView(wordOnline.activity);
                    letterText.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                            wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                    );
                    buttonParams.gravity = Gravity.CENTER;
                    buttonParams.setMargins(
                            wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            wordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    letterText.setLayoutParams(buttonParams);
                    letterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    letterText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    letterText.setText(textsShow.get(index));
                    letterText.setTextColor(wordOnline.getResources().getColor(R.color.colorLightBlack));
                    letterText.setBackgroundResource(R.drawable.gradual_blue);
                    // One listener instance is shared by all tiles; it reads the tapped tile's own
                    // text.
                    letterText.setOnTouchListener(letterTouchListener);
                    oneLine.addView(letterText);
                }
            }

            wordOnline.answerText.setText(wordOnline.underscorePattern);
        }

        // 将当前项目正在播放标志设为true
        View view = wordOnline.getVisibleItemView(wordOnline.wordListView, wordOnline.currentWord.index);
        if(view != null)
            AudioFiles.setItemState(view, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        wordOnline.currentWord.playing = true;

        // 加载播放音频
        String fullPath;
        // Even repeats play the word audio and odd repeats play the sentence audio if the word has
        // one; with 3 repeats the order is word, sentence, word.
        if (wordOnline.repeatIndex % 2 == 0) {
            fullPath = wordOnline.audioBasePath + targetWord.audioFileName;
        } else {
            if (TextUtils.isEmpty(targetWord.sentenceFileName)) {
                fullPath = wordOnline.audioBasePath + targetWord.audioFileName;
            } else {
                fullPath = wordOnline.audioBasePath + targetWord.sentenceFileName;
            }
        }
        // A file that fails to load counts as missing, so the player is not started on it.
        boolean fileExists = AudioFiles.fileExists(fullPath);
        if (fileExists) {
            wordOnline.mediaPlayer.reset();
            try {
                wordOnline.mediaPlayer.setDataSource(fullPath);
                wordOnline.mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                fileExists = false;
            }
        }

        // 播放音频
        if (fileExists) {
            // 设置播放速度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setPlaybackParams is only called on API 23 and up, and only when the current
                // rate differs from the wanted one by more than 0.01.
                if (Math.abs(wordOnline.mediaPlayer.getPlaybackParams().getSpeed() -
                        (float) wordOnline.playbackSpeed / 10) > 0.01) {
                    wordOnline.mediaPlayer.setPlaybackParams(
                            wordOnline.mediaPlayer.getPlaybackParams().setSpeed((float) wordOnline.playbackSpeed / 10));
                }
            }

            wordOnline.mediaPlayer.start();
        }

        // 启动定时器
        // 根据音频时长和播放速度计算定时器的总时长
        // An unloaded player has no duration (asking would raise its error), so the timer ends at
        // once and the sequence moves on.
        long timerDuration = fileExists ? wordOnline.mediaPlayer.getDuration() * 10 / wordOnline.playbackSpeed : 0;
        wordOnline.playbackTimer = wordOnline.new PlaybackTimer(timerDuration, 17);
        wordOnline.playbackTimer.start();

        // 确保列表显示正在播放的项目
        if (wordOnline.currentWord.index < wordOnline.wordListView.getFirstVisiblePosition() ||
                wordOnline.currentWord.index > wordOnline.wordListView.getLastVisiblePosition()) {
            wordOnline.wordListView.requestFocusFromTouch();
            wordOnline.wordListView.setSelection(wordOnline.currentWord.index);
        }

        // The action button now shows the pause label, which its click handler reads as "playing".
        wordOnline.actionButton.setText("暂停");
    }

    // 暂停播放
    public static void stopPlayback(DtWordOnline wordOnline) {
        if (wordOnline.activity.isFinishing() || wordOnline.destroyed) return;
        if (wordOnline.mediaPlayer == null) return;

        // 停止定时器
        if (wordOnline.playbackTimer != null) {
            wordOnline.playbackTimer.cancel();
            wordOnline.playbackTimer = null;
        }
        if (wordOnline.handler != null) {
            wordOnline.handler.removeCallbacksAndMessages(null);
        }

        // 停止当前项目的播放
        ResultItem previousWord = wordOnline.currentWord;
        if (previousWord != null) {
            previousWord.playing = false;
            View view = wordOnline.getVisibleItemView(wordOnline.wordListView, previousWord.index);
            if (view != null) {
                View iconView = view.findViewById(R.id.ivclickplay);
                // Only the play icon is hidden here; the row background keeps its highlight until
                // getView redraws it.
                iconView.setVisibility(View.GONE);
            }
        }

        if (wordOnline.mediaPlayer.isPlaying()) {
            wordOnline.mediaPlayer.pause();
        }

        wordOnline.actionButton.setText("开始");
    }

    // 读音间隔定时器
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long countdown, long interval) {
            super(countdown, interval);
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            // Pausing and stopping clear playbackTimer, so a finish that arrives after them finds
            // null and does nothing.
            if (playbackTimer == null) return;//暂停时回调
            // Cleared before scheduling so that a later stop does not try to cancel a timer that
            // has already finished.
            playbackTimer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (activity.isFinishing() || destroyed) return;
            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (currentWord == null) return;

            int nextWordIndex = -1;
            boolean isSameWord = false;
            // Counts this finished play; for example with 3 repeats, finishing repeat index 2
            // gives 3, which moves on to the next word with the count reset to 0.
            int newRepeatIndex = repeatIndex + 1;
            if (newRepeatIndex >= repeatCount) {                // 继续下一个单词
                newRepeatIndex = 0;
                currentWord.playing = false;
                View view = getVisibleItemView(wordListView, currentWord.index);
                if (view != null) {
                    View iconView = view.findViewById(R.id.ivclickplay);
                    iconView.setVisibility(View.GONE);
                }

                // At the last position the sequence wraps to 0 only when looping; otherwise
                // nextWordIndex stays -1 and playback ends.
                if (currentWord.index >= wordAdapter.words.size() - 1) {    // 最后一个单词
                    if (loopEnabled) {                            // 循环播放
                        nextWordIndex = 0;
                    }
                } else {
                    nextWordIndex = currentWord.index + 1;
                }
            } else {                                            // 继续播放同一个单词
                isSameWord = true;
                nextWordIndex = currentWord.index;
            }
            // Set before the delayed call, so playWord picks the word or sentence audio by the new
            // count.
            repeatIndex = newRepeatIndex;

            if (nextWordIndex >= 0) {
                final int nextWordPos = nextWordIndex;
                final boolean repeat = isSameWord;
                // A fresh Handler on the current thread carries the delayed play; an interval of 0
                // posts it with no delay.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 换新单词时重建填空界面
                        playWord(DtWordOnline.this, nextWordPos, !repeat);
                    }
                }, intervalSeconds * 1000);
            } else {
                // End of the list without looping: the row is reset, currentWord is cleared so the
                // next start begins at position 0, and the button shows the start label.
                View view = getVisibleItemView(wordListView, currentWord.index);
                if(view != null)
                    AudioFiles.setItemState(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentWord.playing = false;
                currentWord = null;
                actionButton.setText("开始");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    // 处理听写单词列表请求结果
    @Override
    public void dispatchResponse(int requestCode, String nonce, JSONArray datas,
                                String flag, byte[] fileStream) {
        // Counters restart for this response. downloadAudio raises totalAudioCount as each file is
        // queued, and onDownloaded raises loadedCount.
        if (requestCode == 33) {
            totalAudioCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);

            if (datas != null) {
                // 用服务器返回的数据重建单词列表
                unitInfo.m_dtwordlist = new ArrayList<>();

                for (int i = 0; i < datas.length(); i++) {
                    // Each row is an array: word, meaning, phonetic, word audio file and URL,
                    // sentence audio file and URL, then type, with empty strings and type 0 as
                    // defaults.
                    JSONArray row = datas.optJSONArray(i);
                    String word = row.optString(0, "");                    // 单词
                    String meaning = row.optString(1, "");                 // 释义
                    String phonetic = row.optString(2, "");                // 音标
                    String audioFileName = row.optString(3, "");           // 单词音频文件
                    String audioUrl = row.optString(4, "");                // 单词音频地址
                    String sentenceFileName = row.optString(5, "");        // 模板音频文件
                    String sentenceAudioUrl = row.optString(6, "");        // 模板音频地址
                    int type = row.optInt(7, 0);

                    // 添加单词
                    ResultItem dictword = new ResultItem();
                    dictword.word = word;
                    dictword.meaning = meaning;
                    dictword.phonetic = phonetic;
                    dictword.audioFileName = audioFileName;
                    dictword.audioUrl = audioUrl;
                    dictword.sentenceFileName = sentenceFileName;
                    dictword.sentenceAudioUrl = sentenceAudioUrl;
                    dictword.type = type;

                    unitInfo.m_dtwordlist.add(dictword);

                    // 检查音频文件是否已加载
                    if (audioUrl.length()>2 && !loadedAudioKeys.contains(audioFileName)
                            && isInsideAudioFolder(audioFileName)) {
                        downloadAudio(audioUrl, audioBasePath + audioFileName);
                        loadedAudioKeys.add(audioFileName);
                    }
                    if (sentenceAudioUrl.length()>2 && !loadedAudioKeys.contains(sentenceFileName)
                            && isInsideAudioFolder(sentenceFileName)) {
                        downloadAudio(sentenceAudioUrl, audioBasePath + sentenceFileName);
                        loadedAudioKeys.add(sentenceFileName);
                    }
                }
                // Binding here uses the current type filter and shuffle setting on the freshly
                // built list.
                populateWordList();
            }

            // 更新进度条最大值
            progressBar.setMax(totalAudioCount);

            // 如果基础音频和模板音频均已加载完毕,则弹窗消失
            if (loadedCount >= totalAudioCount) {
                if(popup != null){
                    popup.dismiss();
                    popup = null;
                }
            }
        }
    }

    // 检查音频文件是否位于音频目录内
    private boolean isInsideAudioFolder(String fileName) {
        try {
            String base = new File(audioBasePath).getCanonicalPath();
            String target = new File(audioBasePath + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // ListView的适配器以显示单词
    public class WordAdapter extends BaseAdapter {
        public ArrayList<ResultItem> words;
        public LayoutInflater inflater;

        public WordAdapter(Context context, ArrayList<ResultItem> words) {
            this.words = words;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WordViewHolder holder;
            // Rows are recycled: a new row stores its views in a holder tag, and a reused row
            // reads them back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new WordViewHolder();
                holder.playIcon = (ImageView) convertView.findViewById(R.id.ivclickplay);
                holder.englishText = (TextView) convertView.findViewById(R.id.tvShowen);
                holder.chineseText = (TextView) convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (WordViewHolder) convertView.getTag();
            }

            ResultItem word = words.get(position);

            // Compares by index, which equals position after populateWordList, to highlight the
            // current word's row.
            if(currentWord!=null && word.index==currentWord.index){
                convertView.setBackgroundResource(R.drawable.shape_textview_p);
            } else {
                convertView.setBackgroundResource(R.drawable.shape_textview);
            }

            // The view named englishText shows the meaning; the view named chineseText shows the
            // word itself and only while showingOriginal is set.
            holder.englishText.setText(word.meaning);
            if (showingOriginal) {
                holder.chineseText.setText(word.word);
                holder.chineseText.setVisibility(View.VISIBLE);
            }else{
                holder.chineseText.setVisibility(View.GONE);
            }
            if (word.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);
            }else{
                holder.playIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class WordViewHolder {
            public ImageView playIcon;
            public TextView englishText;
            public TextView chineseText;
        }
    }

    // 选单词列表项点击监听器
    public class WordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            repeatIndex = 0;
            playWord(DtWordOnline.this, position, true);
        }
    }

    // 拼写字母触摸监听器
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                // 更新答案
                String currentAnswer = answerText.getText().toString();
                int firstUnderscoreIndex = currentAnswer.indexOf("_ ");
                // Since blanks are "_ " pairs, replacing only the underscore keeps the space: "_ _
                // _ " with "a" becomes "a _ _ ". With no blank left, the wrong sound plays
                // instead.
                if (firstUnderscoreIndex > -1) {
                    activity.playClickSound();

                    String letter = ((TextView) v).getText().toString();
                    String newAnswer = currentAnswer.substring(0, firstUnderscoreIndex)
                            + letter + currentAnswer.substring(firstUnderscoreIndex + 1);
                    answerText.setText(newAnswer);
                } else {
                    activity.playWrongSound();
                }
            }
            // Returns true so the tile receives the rest of the touch sequence.
            return true;
        }
    }

    // 各按钮触摸监听器
    public class ActionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                // 确保有单词在播放
                if (currentWord == null) return false;
                String text = ((Button) v).getText().toString();
                String newAnswer;
                switch (text) {
                    case "删除":
                        activity.playClickSound();

                        newAnswer = answerText.getText().toString();
                        // 从最后或第一个空位前删除
                        int firstUnderscoreIndex = newAnswer.indexOf("_ ");
                        // An index of -1 means every blank is filled, so the last letter pair
                        // becomes "_ ": "a b c " gives "a b _ ". An index of 0 means nothing is
                        // filled and the text stays the same. Otherwise the pair before the first
                        // blank is cleared: "a b _ " gives "a _ _ ".
                        if (firstUnderscoreIndex < 2) {
                            newAnswer = newAnswer.substring(0, newAnswer.length() - 2) + "_ ";
                        } else {
                            newAnswer = newAnswer.substring(0, firstUnderscoreIndex - 2) + "_ " + newAnswer.substring(firstUnderscoreIndex);
                        }
                        answerText.setText(newAnswer);
                        break;
                    case "清空":
                        activity.playClickSound();

                        // Restores the blank pattern built for the current word.
                        answerText.setText(underscorePattern);
                        break;
                    case "确定":
                        activity.playClickSound();

                        // 比较用户输入是否与原始值一致（大小写字母无区分）并点亮显示为绿色/红色
                        String secret = currentWord.word;
                        String answer = answerText.getText().toString();
                        SpannableString spannableString = new SpannableString(answer);
                        boolean result = true;
                        // Letter i of the word is checked against answer offset 2i, ignoring case,
                        // and the span over the letter and its space turns green or red; for "cat"
                        // and "c o t " the middle pair turns red and the result is false.
                        for (int i = 0; i < secret.length(); i++) {
                            String letterToFind = secret.substring(i, i + 1);
                            String letterInRealAnswer = answer.substring(i * 2, i * 2 + 1);
                            if (letterToFind.toLowerCase().equals(letterInRealAnswer.toLowerCase())) {
                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GREEN);
                                spannableString.setSpan(colorSpan, i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                                spannableString.setSpan(colorSpan, i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                result = false;
                            }
                        }
                        answerText.setText(spannableString);

                        // 结果正确，继续下一单词
                        if (result) {
                            // A correct answer moves on only when a later word exists; at the last
                            // position the coloured answer just stays.
                            if (wordAdapter != null && wordAdapter.words != null && currentWord.index < wordAdapter.words.size() - 1) {
                                // stopPlayback clears the timer and pending calls and sets the
                                // start label, which the next line replaces with the pause label
                                // so the button reads as playing during the 800 ms delay.
                                stopPlayback(DtWordOnline.this); // 停止当前播放
                                actionButton.setText("暂停");                  // 更新按钮

                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Starts the next word from its first repeat, reading
                                        // currentWord's index when the delayed call runs.
                                        repeatIndex = 0;
                                        playWord(DtWordOnline.this, currentWord.index + 1, true);
                                    }
                                }, 800);
                            }
                        }
                        break;
                }
            }
            // Consumes every touch on these buttons once a word is current.
            return true;
        }
    }
}
