/*
 * Plays the current unit's dictation words aloud, one after another, inside a list page. The words
 * come from the unit's cached list or, when that is empty, from a server request answered in
 * dispatchResponse, which also downloads missing audio while a progress popup is shown.
 * refreshWordList filters the words by a type bitmask, optionally shuffles them and renumbers them
 * for the adapter. playWord starts a word's audio and an IntervalTimer as long as that audio at
 * the chosen speed. The timer's onFinish then replays the word, moves to the next one, wraps
 * around or stops, and posts the next playWord through playHandler after the chosen gap.
 * currentWordItem, playedRepeats, intervalTimer and playHandler are shared by these steps, so
 * every entry point cancels the timer and pending posts before starting again, which keeps only
 * one playback chain alive.
 */
package com.nordetor.jqyytbx.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.model.ResultItem;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import app.media.audio.wav.WavConverter;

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

public class DtWordPaper extends BaseFragment {
    /**
     * Captured once, when the fragment instance is built, so a later change of the current unit
     * doesn't reach this page; onViewCreated returns early when it is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public SeekBar intervalSeekBar;
    public TextView intervalLabel;

    public SeekBar repeatSeekBar;
    public TextView repeatLabel;
    public Switch orderSwitch;
    public Switch loopSwitch;

    public SeekBar speedSeekBar;
    public TextView speedLabel;
    public ListView wordListView;// 单词列表视图
    public Button actionButton;// 播放/暂停按钮
    public ProgressBar progressBar; // 预加载音视频进度条
    public MediaPlayer mediaPlayer;// 音频播放器实例
    public ResultItem currentWordItem;  // 当前选中的单词项
    public String audioBasePath; // 音频文件存储路径
    /**
     * Relative audio file names that are already in the book folder or already queued for
     * download; dispatchResponse checks and extends it so each file is fetched at most once.
     */
    public List<String> loadedAudioPaths; // 已加载的音频文件路径列表
    public WordListAdapter wordAdapter; // 单词列表适配器

    public IntervalTimer intervalTimer;// 播放间隔控制计时器
    public Handler playHandler; // 播放控制的Handler


    /**
     * Compared with totalAudioCount after each finished download; the loading popup closes once
     * the two meet.
     */
    public int loadedCount; // 已加载完毕音视频总数
    public int totalAudioCount; // 音频总数
    public int intervalSeconds; // 播放间隔秒数
    public int repeatCount; // 重复播放次数
    /**
     * Counts the plays of the current word that are already done. playWord uses its parity to pick
     * the clip: even counts play the word audio, odd counts play the sentence audio when one
     * exists. With three repeats the order is word, sentence, word.
     */
    public int playedRepeats; // 当前单词已播放次数
    public boolean shuffleOrder; // 是否随机顺序
    public boolean loopEnabled; // 是否循环播放
    /**
     * Stored as ten times the speed, so 10 is normal and 15 is 1.5x. The slider sets it to
     * progress + 3, which keeps it at 3 or more, and that keeps the duration division in playWord
     * away from zero.
     */
    public int playbackSpeed; // 播放速度（乘以10的整数）

    // 创建页面视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "DTWordPaper";
        return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
    }



    // 销毁页面视图时释放资源
    @Override
    public void onDestroyView() {
        // Raising destroyed first lets the completion listener and the timer's onFinish return
        // early once the view is gone. The popup, timer and pending posts are cleared before the
        // player is released, and mediaPlayer is then nulled so that pause and playWord bail out.
        super.onDestroyView();
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (intervalTimer != null) {
            intervalTimer.cancel();// 取消计时器
            intervalTimer = null;// 计时器置空
        }
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);// 清除所有未处理的消息
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null; // 媒体播放器置空
        }
    }
    /**
     * Plays one adapter position. Out-of-range positions, a missing adapter and a missing player
     * (before onViewCreated creates it, or after destroy) are ignored. The pending timer and any
     * delayed playWord are cancelled first, so a tap or button press replaces the running chain
     * instead of running alongside it.
     */
    public void playWord(int wordPosition) {
        // 适配器或列表为空时直接返回
        if (wordAdapter == null || wordAdapter.items == null) return;
        // 如果位置超出范围或媒体播放器为空，提前返回
        if (wordPosition < 0 || wordPosition > wordAdapter.items.size() - 1 || mediaPlayer == null) return;
        ResultItem wordItem = wordAdapter.items.get(wordPosition);
        if (wordItem == null) return;
        if (intervalTimer != null) {
            intervalTimer.cancel(); // 取消计时器
            intervalTimer = null;
        }
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);// 清除所有未处理的消息
        }
        // 处理当前正在播放项的UI状态
        if (currentWordItem != null) {
            // The previous item loses its highlight only if its row is on screen; off-screen rows
            // pick up the cleared playing flag through getView when they scroll back in.
            View currentView = getItemView(wordListView, currentWordItem.index);
            if (currentView != null) {
                currentView.setBackgroundResource(R.drawable.shape_textview);
                currentView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            currentWordItem.playing = false;
        }
        // 设置新的当前播放项
        currentWordItem = wordItem;
        // 更新新播放项的UI状态
        View newCurrentView = getItemView(wordListView, wordItem.index);
        if (newCurrentView != null) {
            newCurrentView.setBackgroundResource(R.drawable.shape_textview_p);
            newCurrentView.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
        }
        currentWordItem.playing = true;
        // The clip name is appended directly to audioBasePath, the same concatenation
        // dispatchResponse uses for download targets, so playback looks where downloads were
        // written. An empty sentence name falls back to the word audio.
        String audioPath = audioBasePath+ ((playedRepeats % 2 == 0) ? wordItem.audioFileName : ((!TextUtils.isEmpty(wordItem.sentenceFileName)) ? wordItem.sentenceFileName : wordItem.audioFileName));
        boolean audioReady = false;// 初始化音频就绪标志
        // A missing file or a failed prepare leaves audioReady false. Nothing is played, but the
        // timer still runs with zero length, so the chain moves on after the normal gap.
        if (new File(audioPath).exists()) {// 准备音频文件
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioPath);
                // The synchronous prepare blocks the calling thread until the local file is ready,
                // so getDuration below is valid.
                mediaPlayer.prepare();
                audioReady = true;// 标记音频已就绪
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 如果音频已准备好，则开始播放
        if (audioReady) {
            // 如果Android版本是M（6.0）及以上，可以设置播放速度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float currentSpeed = mediaPlayer.getPlaybackParams().getSpeed(); // 获取当前播放速度
                float targetSpeed = playbackSpeed / 10f; // 计算目标播放速度
                // 如果当前速度与目标速度差异大于0.01，则更新播放速度
                if (Math.abs(currentSpeed - targetSpeed) > 0.01) {
                    mediaPlayer.setPlaybackParams(mediaPlayer
                            .getPlaybackParams().setSpeed(targetSpeed));
                }
            }
            // 开始播放音频
            mediaPlayer.start();
        }
        // 设置播放间隔计时器
        // 音频未就绪时没有时长，计时器立即结束
        intervalTimer = new IntervalTimer(
                audioReady ? mediaPlayer.getDuration() * 10 / playbackSpeed : 0, 17);
        // Timer length is the duration scaled by the speed: a 3000 ms clip at speed 15 gives 3000
        // * 10 / 15 = 2000 ms. The 17 ms tick does nothing because onTick is empty, so only
        // onFinish matters.
        intervalTimer.start(); // 启动计时器
        // 如果当前播放项不在可见区域内，则自动滚动到该项
        if (currentWordItem.index < wordListView.getFirstVisiblePosition()
                || currentWordItem.index > wordListView
                .getLastVisiblePosition()) {
            // Scrolls only when the item is outside the visible range; taking touch focus first
            // lets setSelection move the list.
            wordListView.requestFocusFromTouch();
            wordListView.setSelection(currentWordItem.index);
        }
        // 更新按钮显示的文本
        actionButton.setText("");
    }

    /**
     * Rebuilds the adapter from the unit's words. Each type is kept only when its bit is set in
     * m_wordtype: type 0 uses bit 1, type 1 uses bit 2, type 3 uses bit 4 and type 5 uses bit 8.
     * For example, a mask of 5 keeps types 0 and 3, and any other type is never shown.
     */
    public final void refreshWordList() {
        if (unitInfo.m_dtwordlist.size() > 0) {
            ArrayList<ResultItem> filteredList = new ArrayList<>();
            for (ResultItem item : unitInfo.m_dtwordlist) {
                if (   (item.type ==0 &&  (unitInfo.m_wordtype & 1) > 0)
                        || (item.type ==1 &&  (unitInfo.m_wordtype & 2) > 0)
                        || (item.type ==3 &&  (unitInfo.m_wordtype & 4) > 0)
                        || (item.type ==5 &&  (unitInfo.m_wordtype & 8) > 0)  ) {
                    filteredList.add(item);
                }
            }

            // When nothing passes the filter, the toast is shown and the old adapter stays in
            // place.
            if (filteredList.size() > 0) {
                // The old current item is dropped because the renumbering below changes indices,
                // so a stored index would point at a different word.
                if (currentWordItem != null) {
                    currentWordItem.playing = false;
                    currentWordItem = null;
                }
                // 需要时打乱顺序
                if (shuffleOrder) {
                    Collections.shuffle(filteredList);
                }
                // index is rewritten to equal the adapter position after any shuffle. playWord,
                // getItemView, the adapter's highlight check and onFinish all treat index as a
                // list position. The ResultItem objects are shared with unitInfo.m_dtwordlist, so
                // the new numbers stay on them.
                for(int i=0;i<filteredList.size();i++){
                    filteredList.get(i).index=i;
                    filteredList.get(i).playing=false;
                }
                // 刷新单词列表
                wordAdapter = new WordListAdapter(getContext(),
                        filteredList);
                wordListView.setAdapter(wordAdapter);
                wordListView
                        .setOnItemClickListener(new WordItemClickListener());
            } else {
                Toast.makeText(getContext(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 视图创建后调用
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no current unit the method returns before any view or listener is set up.
        if(unitInfo==null) return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("",  "");
        SharedPreferences.Editor editor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
        // Records this unit's name as studied, under a key built from the activity's item
        // position.
        editor.putString("ItemStudied" + activity.itemPosition, "" + unitInfo.unitname + "");
        editor.apply();

        // 初始化已加载音频文件路径列表
        loadedAudioPaths = WavConverter
                .listFiles((audioBasePath=MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + ""));
        // 初始化视图组件
        TextView paperTitle = rootView.findViewById(R.id.tvTitle);
        // 初始化播放控制的组件
        intervalLabel = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        // 初始化重复播放控制的组件
        repeatLabel = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        // 初始化速度控制组件
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedLabel = rootView.findViewById(R.id.tvSpeed);
        // 初始化单词列表视图
        wordListView = rootView.findViewById(R.id.lvWordlist);
        // 初始化操作按钮
        actionButton = rootView.findViewById(R.id.btAction);

        //从shared_prefs中尝试读取某些值，如果不存在则使用默认值
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("", Context.MODE_PRIVATE);
        // Defaults are no gap, three plays per word, list order, no looping and normal speed.
        intervalSeconds = prefs.getInt("DTWordInterval", 0);
        repeatCount = prefs.getInt("DTWordRepeat", 3);
        shuffleOrder = prefs.getBoolean("DTWordDisturb", false);
        loopEnabled = prefs.getBoolean("DTWordLoop", false);
        playbackSpeed = prefs.getInt("DTWordSpeed", 10);
        // 应用读到的值
        intervalSeekBar.setMax(8);
        intervalSeekBar.setProgress(intervalSeconds);
        intervalLabel
                .setText(String.format(Locale.getDefault(), "", intervalSeconds));
        repeatSeekBar.setMax(4);
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "", repeatCount));
        orderSwitch.setChecked(shuffleOrder);
        loopSwitch.setChecked(loopEnabled);
        speedSeekBar.setProgress(playbackSpeed - 3);

        String speedText=String.format(Locale.CHINESE, "",
                playbackSpeed / 10d);
        // Picks one of seven suffix bands by speed: below 6, 6 to 7, 8 to 9, exactly 10, 11 to 12,
        // 13 to 15, and 16 or more. The same chain is repeated below and in the speed slider
        // listener.
        speedText= (playbackSpeed < 6) ? speedText + ""
                : (playbackSpeed < 8) ? speedText + ""
                : (playbackSpeed < 10) ? speedText + "" :
                (playbackSpeed == 10) ? speedText + ""
                        : (playbackSpeed < 13) ? speedText + ""
                                : (playbackSpeed < 16) ? speedText + ""
                                        : speedText + ""
                ;
        speedLabel.setText(speedText);

        // 初始化单词项列表
        ArrayList<ResultItem> wordItems = unitInfo.m_dtwordlist;
        // A cached word list is shown at once. Otherwise a loading popup is shown and the words
        // are requested; the answer arrives in dispatchResponse. progressBar is only created in
        // this branch, and dispatchResponse and downloadAudio use it.
        if (wordItems != null && wordItems.size() > 0) {
            refreshWordList();
        } else {// 如果单词项列表为空
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置PopupWindow高度
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置PopupWindow宽度
            popup.setFocusable(true);// 设置PopupWindow获取焦点
            View viewload = View.inflate(getContext(), R.layout.popwindow_loading,
                    null);// 加载PopupWindow布局
            progressBar = viewload.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popup.setContentView(viewload);// 设置PopupWindow内容视图
            popup.showAtLocation(requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);// 显示PopupWindow

            // 加载听写单词数据
            ApiRequestTask requestTask = new ApiRequestTask(activity);
            // Request code 33 is the one dispatchResponse waits for; the unit's _id selects the
            // words.
            requestTask.loadDictationWord(String.valueOf(33), String.valueOf(MainApp.currentBook.currentUnit._id));
        }
        // 重置已播放次数
        playedRepeats = 0;
        // 更新视图组件内容
        paperTitle.setText(
                String.format(Locale.getDefault(), "", unitInfo.unitname));
        // 初始化按钮文本
        actionButton.setText("");
        // 播放速度滑块
        speedSeekBar.setProgress(playbackSpeed - 3);
         // playbackSpeed hasn't changed since the first pass, so the slider and label get the same
         // values again.
         speedText=String.format(Locale.CHINESE, "",
                playbackSpeed / 10d);
        speedText= (playbackSpeed < 6) ? speedText + ""
                : (playbackSpeed < 8) ? speedText + ""
                : (playbackSpeed < 10) ? speedText + "" :
                (playbackSpeed == 10) ? speedText + ""
                        : (playbackSpeed < 13) ? speedText + ""
                                : (playbackSpeed < 16) ? speedText + ""
                                        : speedText + ""
                ;
        speedLabel.setText(speedText);;
        // 初始化音频播放器
        mediaPlayer = new MediaPlayer();
        // 设置播放完成监听器
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the playing flag is cleared here; advancing is driven by the IntervalTimer,
                // whose length matches the scaled clip.
                if (destroyed) return;
                if (currentWordItem!=null) {
                    currentWordItem.playing=false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        // 错误监听器
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 出错时重置状态
                if (currentWordItem!=null) {
                    currentWordItem.playing=false;
                    currentWordItem=null;
                    wordAdapter.notifyDataSetChanged();
                }
                // 返回false表示未处理该错误
                return false;
            }
        });
        // 播放暂停按钮
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 根据按钮文本决定播放或暂停
                if (actionButton.getText().toString().equals("")) {
                    playedRepeats = 0;
                    playWord(currentWordItem != null?currentWordItem.index : 0);
                } else {
                    pause();// 否则执行暂停
                }
            }
        });
        // 设置播放时间间隔滑块
        intervalSeekBar.setOnSeekBarChangeListener(
                // 设置滑块进度改变时的监听器
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Acts only on a real change, so repeated callbacks with the same value
                        // don't play the click sound or write the preference. The new gap applies
                        // from the next post in onFinish.
                        if (intervalSeconds != progress) {// 如果滑块的值与当前变量值不同
                            activity.playClickSound(); // 记录用户交互事件
                            String txt = String.format(Locale.CHINESE, "", progress);
                            intervalLabel.setText(txt);
                            intervalSeconds = progress;
                            SharedPreferences.Editor editor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                            editor.putInt("DTWordInterval", intervalSeconds);
                            editor.apply();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // 设置循环次数滑块
        repeatSeekBar.setOnSeekBarChangeListener(
                // 设置滑块进度改变时的监听器
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Slider progress 0 to 4 becomes 1 to 5 plays; onFinish reads repeatCount
                        // each time, so the change affects the word now playing.
                        int repeats = progress + 1;
                        if (repeatCount != repeats) {// 如果滑块的值与当前变量值不同
                            activity.playClickSound(); // 记录事件
                            String txt = String.format(Locale.CHINESE, "",
                                    repeats);
                            repeatLabel.setText(txt);
                            repeatCount = repeats;
                            SharedPreferences.Editor editor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                            editor.putInt("DTWordRepeat", repeatCount);
                            editor.apply();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // onFinish reads loopEnabled when it reaches the last word, so toggling takes effect
        // without restarting playback.
        loopSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean isSwitchChecked = isChecked;
            // 如果循环状态与开关状态一致，则直接返回，避免重复操作
            if (loopEnabled == isSwitchChecked) {
                return;
            }
            // 记录用户交互事件
            activity.playClickSound();
            // 更新循环状态
            loopEnabled = isSwitchChecked;
            // 将循环状态保存到SharedPreferences
            SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("DTWordLoop", loopEnabled);
            prefsEditor.apply();
        });

        orderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean isSwitchChecked = isChecked;
            // 如果顺序状态与开关状态一致，则直接返回，避免重复操作
            if (shuffleOrder == isSwitchChecked) {
                return;
            }
            // 记录用户交互事件
            activity.playClickSound();
            // Playback is paused before the list is rebuilt, because refreshWordList renumbers the
            // items and clears currentWordItem; the next start begins at position 0.
            pause();// 暂停当前播放
            shuffleOrder = isSwitchChecked;
            // 将顺序保存到SharedPreferences
            SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("DTWordDisturb", shuffleOrder);
            prefsEditor.apply();
            refreshWordList();
        });
        // 设置播放速度滑块
        speedSeekBar.setOnSeekBarChangeListener(
                // 设置滑块进度改变时的监听器
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // This listener has no equality check and plays no click sound, so every
                        // move saves the preference. The new speed is used from the next playWord,
                        // while the clip already playing keeps its old timer.
                        playbackSpeed = progress + 3;
                        String txt=String.format(Locale.CHINESE, "",
                                playbackSpeed / 10d);
                        txt= (playbackSpeed < 6) ? txt + ""
                                : (playbackSpeed < 8) ? txt + ""
                                : (playbackSpeed < 10) ? txt + "" :
                                (playbackSpeed == 10) ? txt + ""
                                        : (playbackSpeed < 13) ? txt + ""
                                                : (playbackSpeed < 16) ? txt + ""
                                                        : txt + ""
                                ;
                        speedLabel.setText(txt);
                        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                        prefsEditor.putInt("DTWordSpeed", playbackSpeed);
                        prefsEditor.apply();

                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }
    /**
     * 暂停播放
     */
    public void pause() {
        // Stops the chain by cancelling the timer and pending posts, then pauses the player.
        // currentWordItem and its highlight are kept, so the next button press replays that word
        // from its start with repeats reset.
        if (activity.isFinishing()) return;// 如果Activity正在结束，直接返回
        if (destroyed || mediaPlayer == null ) return;// 如果页面已销毁或播放器为空，提前返回
        if (intervalTimer != null) {
            intervalTimer.cancel();// 取消计时器
            intervalTimer = null;// 计时器置空
        }
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);// 清除所有未处理的消息
        }
         if (currentWordItem != null) {
            currentWordItem.playing=false;
            View currentView = getItemView(wordListView, currentWordItem.index);
            if (currentView != null) {
                currentView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
         }
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        // 更新按钮显示的文本
        actionButton.setText("");
    }

    /**
     * 获取列表中指定位置对应的子视图
     *
     * @return 该位置可见时返回其子视图，否则返回null
     */
    public View getItemView(ListView listView, int position) {
        // Converts an adapter position into a child of the ListView. For example, with first
        // visible position 5, position 7 is child 2. It returns null for off-screen rows, and
        // callers then skip the direct view update.
        if(listView==null) return null;
        // 获取视图的第一个位置（0基索引）
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // 获取视图的最后一个位置（0基索引）
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // 检查指定位置是否在可见范围内
        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            return null;
        }
        // 返回指定位置对应的子视图
        return listView.getChildAt(position - firstVisiblePosition);
    }


    // 音频文件名不得包含上级目录引用
    private static boolean isRelativeAudioName(String name) {
        // Splits on both forward and back slashes and rejects any segment that is exactly "..". So
        // "a/../b.mp3" fails, while "a..b.mp3" and plain names pass.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    /**
     * Counts each queued download before it starts, so the total is known before any of them
     * finish. Every onDownloaded call counts as loaded whatever its result string holds, and the
     * last one closes the popup.
     */
    public final void downloadAudio(String url,String soundPath){
        totalAudioCount++;
        DownloadTask task = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }
            @Override
            public void onDownloaded(String result) {
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount>= totalAudioCount && popup!=null) {
                    popup.dismiss();
                    popup =null;
                }
            }
        });
        // Runs on ApiRequestTask's shared thread pool with the source URL and the full destination
        // path.
        task.executeOnExecutor(ApiRequestTask.threadPool,new String[]{url, soundPath});
    }
    @Override
    public void dispatchResponse(int code, String nonce, JSONArray data, String flag, byte[] dtbytes) {
        // Handles only the word-list answer (code 33). The download counters are reset, then the
        // unit's list is rebuilt from rows whose columns hold: word, meaning, phonetic, word audio
        // name and URL, sentence audio name and URL, and type.
        if (code == 33) //单词
        {
            totalAudioCount=0;
            loadedCount=0;
            progressBar.setProgress(loadedCount);
            if (data != null) {
                unitInfo.m_dtwordlist = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray rowData = data.optJSONArray(i);
                    String  word= rowData.optString(0, "");
                    String meaning = rowData.optString(1, "");
                    String phonetic= rowData.optString(2, "");
                    String audioFile= rowData.optString(3, "");
                    String audioUrl= rowData.optString(4, "");
                    String audioFileAlt= rowData.optString(5, "");
                    String  audioUrlAlt= rowData.optString(6, "");
                    int type = rowData.optInt(7, 0);

                    ResultItem item = new ResultItem();
                    item.word = word;
                    item.meaning = meaning;
                    item.phonetic = phonetic;
                    item.audioFileName = audioFile;
                    item.audioUrl = audioUrl;
                    item.sentenceFileName = audioFileAlt;
                    item.sentenceAudioUrl = audioUrlAlt;
                    item.type = type;
                    unitInfo.m_dtwordlist.add(item);
                    // Audio is queued only for a URL longer than two characters and a name without
                    // a parent-directory segment. The name is added to loadedAudioPaths right
                    // away, so a file shared by later rows isn't queued twice.
                    if (audioUrl.length()>2 && isRelativeAudioName(audioFile)){
                        if (!loadedAudioPaths.contains(audioFile)) {
                            downloadAudio(audioUrl,audioBasePath+audioFile);
                            loadedAudioPaths.add(audioFile);
                        }
                    }
                    if (audioUrlAlt.length()>2 && isRelativeAudioName(audioFileAlt)) {
                        if (!loadedAudioPaths.contains(audioFileAlt)){
                            downloadAudio(audioUrlAlt,audioBasePath+audioFileAlt);
                            loadedAudioPaths.add(audioFileAlt);
                        }
                    }
                }
                refreshWordList();
            }
            // The bar's maximum is set after queuing; with four downloads the max is 4 and the
            // popup closes on the fourth onDownloaded. If nothing was queued or all downloads have
            // already finished, it closes right here.
            progressBar.setMax(totalAudioCount);
            if (loadedCount>= totalAudioCount && popup!=null) {
                popup.dismiss();
                popup =null;
            }
        }
    }
    // 单词列表适配器类
    public class WordListAdapter extends BaseAdapter {
        // 单词项列表
        public ArrayList<ResultItem> items;
        // 布局填充器
        public LayoutInflater inflater;

        /**
         * 构造函数
         */
        public WordListAdapter(Context context,
                               ArrayList<ResultItem> wordItems) {
            // Keeps the list passed in rather than a copy, so the renumbering done in
            // refreshWordList is what getView shows.
            items = wordItems;
            inflater = LayoutInflater.from(context);
        }

        /**
         * 获取项的数量
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * 获取指定位置的项
         */
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * 获取项的ID
         */
        @Override
        public long getItemId(int position) {
            // The id is the position, which refreshWordList made equal to each item's index.
            return position;
        }

        /**
         * 获取项的视图
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;// 视图持有者
            // New rows get a ViewHolder stored as the tag; recycled rows reuse it and skip the
            // findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.item_dttext,
                        viewGroup, false);
                // 创建新的视图持有者
                holder = new ViewHolder();
                holder.playIcon = view.findViewById(R.id.ivclickplay);
                holder.wordText = view.findViewById(R.id.tvShowen);
                holder.phoneticText = view.findViewById(R.id.tvPhonetic);
                holder.chineseText = view.findViewById(R.id.tvTxtcn);
                view.setTag(holder);// 设置视图持有者
            } else {
                holder = (ViewHolder) view.getTag();// 获取已存在的视图持有者
            }
            // 设置每个项的状态
            ResultItem wordItem = items.get(position);
            // Both the background and the icon are set on every bind, so a recycled row never
            // keeps another word's highlight or play icon.
            if(currentWordItem!=null&&wordItem.index==currentWordItem.index)
                view.setBackgroundResource(R.drawable.shape_textview_p);
            else
                view.setBackgroundResource(R.drawable.shape_textview);

            holder.wordText.setText(wordItem.word);
            holder.phoneticText.setText(wordItem.phonetic);
            holder.chineseText.setText(wordItem.meaning);

            if (wordItem.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);// 显示播放图标
            } else {
                holder.playIcon.setVisibility(View.GONE);// 隐藏播放图标
            }
            return view;// 返回配置好的视图
        }

        /**
         * 视图持有者类, 用于优化列表视图的滚动性能
         */
        public class ViewHolder {
            public ImageView playIcon;
            public TextView wordText;
            public TextView chineseText;
            public TextView phoneticText;
        }
    }
    /**
     * 播放间隔计时器类 用于控制播放的时间间隔
     */
    public class IntervalTimer extends CountDownTimer {
        public IntervalTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Decides what follows a finished clip. The null check skips a timer that pause or
            // playWord has already cleared.
            if (destroyed) return;
            if (intervalTimer == null) return;// 如果计时器已经执行 ，直接返回
            intervalTimer = null;// 计时器置空
            if (playHandler != null) {
                playHandler.removeCallbacksAndMessages(null);// 清除所有未处理的消息
            }
            if (activity.isFinishing() || destroyed) return;
            if (mediaPlayer == null ) return;
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }

            if (currentWordItem == null) return;
            int wordposition = -1;
            // 增加当前单词已播放次数
            if (playedRepeats+1 >= repeatCount) {
                playedRepeats = 0; // 重置重复次数
                currentWordItem.playing=false;
                // 更新当前项的UI状态
                View currentView = getItemView(wordListView, currentWordItem.index);
                if (currentView != null) {
                    currentView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);// 隐藏播放图标
                }
                // 播放下一个单词
                if (currentWordItem.index >= wordAdapter.items.size() - 1) {
                    // 如果开启循环，则从头开始播放，
                    if (loopEnabled)
                        wordposition = 0;
                    // 如果不循环，则什么都不做
                } else {
                    // 去往下一个单词
                    wordposition =  currentWordItem.index+ 1;
                }
            } else {
                playedRepeats++;
                wordposition =  currentWordItem.index;
            }
            if (wordposition>=0) {
                // The Handler is bound to the calling thread, and playWord runs after
                // intervalSeconds * 1000 ms, so a 2-second gap posts 2000 ms.
                playHandler = new Handler();// 创建Handler实例
                final int target = wordposition;
                playHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWord(target);// 播放下一个单词
                    }
                }, intervalSeconds * 1000);
            } else {// 如果当前单词不再播放
                // Playback is finished: the highlight and current item are cleared, so the next
                // button press starts again at position 0.
                View currentView = getItemView(wordListView, currentWordItem.index);
                if (currentView != null) {
                    currentView.setBackgroundResource(R.drawable.shape_textview);
                    currentView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);// 隐藏播放图标
                }
                currentWordItem.playing=false;
                currentWordItem=null;
                actionButton.setText("");
            }
        }
    }

    // 单词项点击监听器类
    public class WordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            // Restarts the repeat count and plays the tapped row; the click position matches the
            // item index because refreshWordList renumbered the list.
            playedRepeats = 0;
            playWord(position);
        }
    }
}
