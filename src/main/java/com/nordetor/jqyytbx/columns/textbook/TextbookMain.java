/*
 * Shows one section of the current textbook unit as a list of sentences, plays each sentence's
 * audio slice or the user's own recording, and fills the score panel for the chosen sentence.
 * onViewCreated reads the settings and takes the unit's first section from the cached sentence
 * list; if there is no cached list, it requests the list and dispatchResponse builds the
 * SentenceInfo rows and queues audio downloads. playSentence gets a path from getAudioPath,
 * prepares the MediaPlayer only when that path changes, then seeks, and hands the slice length
 * from showDuration to startPlayback, which runs a PlayTimer; stopPlayback pauses and clears the
 * marks. Most state lives in public fields that the listener and callback objects built in
 * onViewCreated read and write through the fragment they receive, and onDestroyView releases the
 * player, timers, recorder and popup.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.SentenceItemListener;
import com.nordetor.jqyytbx.columns.exercise.SeekTouchListener;
import com.nordetor.jqyytbx.columns.pattern.ProgressSeekListener;
import com.nordetor.jqyytbx.userdata.BookInfo;

import app.media.audio.wav.WavConverter;
import app.textbook.speech.dialog.settings.DictionaryHolder;
import app.util.audio.files.AudioFiles;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.AudioPlayer;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import model.SentenceInfo;
import timers.PlayTimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields are public so the helper objects built in onViewCreated (click listeners, PlayTimer,
 * DelayedAction, the adapter) can read and write them through the fragment reference they are
 * given.
 */
public class TextbookMain extends BaseFragment {
    /**
     * Captured once, when the fragment is constructed; a later change to
     * MainApp.currentBook.currentUnit does not affect this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ListView listView;
    public Button prevButton, nextButton;
    public TextView sectionTitleView;
    public LinearLayout shieldLayout;
    public LinearLayout pronunLayout;
    public Button pronunButton;
    public TextView pronunText, progressText, startTimeText, endTimeText, scoreText;
    public ImageView recordIcon, playRecordIcon, playingView;
    public ImageView shield1View, shield2View, shield3View, shield4View, shield5View;
    public ProgressBar scoreProgress;
    public ImageButton playButton;
    public SeekBar audioSeekBar;

    public ProgressListener progressListener;
    public PlayListener playListener;
    public RecordListener recordListener;

    public SentenceAdapter adapter;
    /**
     * Holds the SentenceInfo objects of the shown section; they are the same objects stored in
     * unitInfo.m_textlist, so flags set here (playing, showMode, showDetail) also show up in the
     * unit's list.
     */
    public ArrayList sectionSentences;
    public MediaPlayer mediaPlayer;
    public String audioBasePath;
    /**
     * File names found in audioBasePath at startup, plus every name queued by dispatchResponse, so
     * a file shared by several rows is downloaded once.
     */
    public ArrayList downloadedKeys;
    /**
     * currentIndex and audioId use -1 for "none"; startMillis and durationMs describe the slice
     * last measured by showDuration; totalToLoad counts downloads started by downloadAudio;
     * readSeconds is the recording window computed in showScore, and readTime is the extra seconds
     * added to it.
     */
    public int startMillis, durationMs, currentIndex, audioId, totalToLoad, loadedCount, readTime, readSeconds;
    /**
     * Path of the file currently prepared in mediaPlayer; playSentence compares against it to skip
     * reset and prepare, and sets it to null when prepare fails.
     */
    public String currentAudioPath;
    public boolean hasScore, isAudioReady, originalSound, extraText, waiting, showTextDetail, readTextContinue;
    public PlayTimer playTimer;
    public com.nordetor.jqyytbx.columns.abdc.FadeTimer fadeTimer;
    /**
     * textSpeed is in tenths of normal speed (10 means 1.0x) and scales both the player speed and
     * the timer in startPlayback; loopMode 2 makes onViewCreated and dispatchResponse post a
     * DelayedAction.
     */
    public int showTextMode, recording, loopMode, textSpeed;

    public ProgressBar loadingBar;
    public AudioPlayer recorder;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.currentDestination = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    /**
     * Releases the resources in turn: popup, player, the playing mark, timer, recorder, fade
     * timer. The playing flag is cleared because the SentenceInfo objects outlive the fragment in
     * unitInfo.m_textlist and would otherwise still be marked when the unit is opened again.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        //取消对话框
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        //释放语音播放资源
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // currentIndex is -1 when nothing has played, so the bounds check also covers that case.
        if (this.currentIndex >= 0 && this.currentIndex < this.sectionSentences.size()) {
            SentenceInfo sentenceInfo = (SentenceInfo) sectionSentences.get(this.currentIndex);
            if (sentenceInfo != null && sentenceInfo.playing) {
                sentenceInfo.playing = false;
            }
        }
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }
        if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
        }
        if (this.fadeTimer != null) {
            this.fadeTimer.cancel();
            this.fadeTimer = null;
        }
    }

    /**
     * Order matters here: loadSettings must run before the loopMode check near the end, and
     * pronunButton's tag must be set before any call to getAudioPath, which casts it to boolean.
     */
    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.activity.setTitles("课文详解", this.unitInfo.unitname);
        this.listView = (ListView) this.rootView.findViewById(R.id.lvSentancelist);
        this.prevButton = (Button) this.rootView.findViewById(R.id.btPreSection);
        this.nextButton = (Button) this.rootView.findViewById(R.id.btNextSection);
        this.sectionTitleView = (TextView) this.rootView.findViewById(R.id.tvSectionTitle);
        this.shieldLayout = (LinearLayout) this.rootView.findViewById(R.id.llShield);
        this.pronunLayout = (LinearLayout) this.rootView.findViewById(R.id.llPronun);
        this.pronunButton = (Button) this.rootView.findViewById(R.id.btPronun);
        this.pronunText = (TextView) this.rootView.findViewById(R.id.tvPronunText);
        this.recordIcon = (ImageView) this.rootView.findViewById(R.id.ivRecord);
        this.playRecordIcon = (ImageView) this.rootView.findViewById(R.id.ivPlayrecord);
        this.scoreText = (TextView) this.rootView.findViewById(R.id.tvScore);
        this.shield1View = (ImageView) this.rootView.findViewById(R.id.ivShield1);
        this.shield2View = (ImageView) this.rootView.findViewById(R.id.ivShield2);
        this.shield3View = (ImageView) this.rootView.findViewById(R.id.ivShield3);
        this.shield4View = (ImageView) this.rootView.findViewById(R.id.ivShield4);
        this.shield5View = (ImageView) this.rootView.findViewById(R.id.ivShield5);
        this.scoreProgress = (ProgressBar) this.rootView.findViewById(R.id.pbGetscore);
        this.playButton = (ImageButton) this.rootView.findViewById(R.id.ibtPalyAudio);
        this.progressText = (TextView) this.rootView.findViewById(R.id.tvProgress);
        this.endTimeText = (TextView) this.rootView.findViewById(R.id.tvEnd);
        this.audioSeekBar = (SeekBar) this.rootView.findViewById(R.id.sbAudio);
        this.startTimeText = (TextView) this.rootView.findViewById(R.id.tvStart);
        TextView toolbarTitle = this.rootView.findViewById(R.id.tvTitle);
        ImageButton prevSentenceButton = this.rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextSentenceButton = this.rootView.findViewById(R.id.ibtNext);
        LinearLayout recordLayout = this.rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordLayout = this.rootView.findViewById(R.id.llPlayrecord);

        // -1 in currentIndex and audioId means no sentence is selected yet; stopPlayback and
        // onDestroyView test the range before using the index.
        this.durationMs = 0;
        this.startMillis = 0;
        this.currentIndex = -1;
        this.audioId = -1;
        this.playingView = null;

        this.recordListener = new RecordListener(this);
        this.playListener = new PlayListener(this);
        this.progressListener = new ProgressListener(this);

        // One player is reused for every sentence; its completion events go to playListener.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this.playListener);
        // getAudioPath reads this tag as a boolean, and false lets the user's own recording be
        // chosen over the original audio.
        this.pronunButton.setTag(false);
        this.pronunLayout.setVisibility(View.GONE);
        this.scoreProgress.setVisibility(View.INVISIBLE);

        //设置Item标题
        toolbarTitle.setText(unitInfo.unittitle);

        //取已下载的音频文件列表
        this.audioBasePath = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/audio/");
        // These are the names of audio files already on disk, used to skip downloads in
        // dispatchResponse.
        downloadedKeys = WavConverter.listFiles(this.audioBasePath);

        Button settingsButton = this.rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(this, settingsButton));

        //加载设置
        this.loadSettings();

        this.pronunButton.setOnClickListener(new PronunClickListener(this));

        recordLayout.setOnClickListener(new RecordClickListener(this));

        playRecordLayout.setOnClickListener(new PlayRecordClickListener(this));

        this.listView.setOnItemClickListener(new SentenceItemListener(this, 13));

        this.playButton.setOnClickListener(new PlayAudioClickListener(this));

        this.audioSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(2, this));

        this.prevButton.setOnClickListener(new PrevSectionClickListener(this));

        this.nextButton.setOnClickListener(new NextSectionClickListener(this));

        this.audioSeekBar.setOnTouchListener(new SeekTouchListener(5, this));

        prevSentenceButton.setOnClickListener(new PrevSentenceClickListener(this));

        nextSentenceButton.setOnClickListener(new NextSentenceClickListener(this));

        // The adapter is given this same list object, so rows appended later by dispatchResponse
        // appear after notifyDataSetChanged.
        this.sectionSentences = new ArrayList<>();
        // A unit that already has its text list is shown from memory. Otherwise it is fetched with
        // funcid 118 and the result arrives in dispatchResponse.
        if (this.unitInfo.m_textlist != null && this.unitInfo.m_textlist.size() != 0) {
            // Example: sectionIds [1, 1, 2, 2] give the first two sentences and the title of the
            // first one; the loop runs over the whole list, so any later sentence with sectionId 1
            // would be included as well.
            int sectionId = -1;
            String sectionTitle = "";

            for (int i = 0; i < this.unitInfo.m_textlist.size(); i++) {
                SentenceInfo sentenceInfo = this.unitInfo.m_textlist.get(i);
                if (sectionId == -1) {
                    sectionId = sentenceInfo.sectionId;
                    sectionTitle = sentenceInfo.sectionTitle;
                }

                if (sectionId == sentenceInfo.sectionId) {
                    this.sectionSentences.add(sentenceInfo);
                }
            }

            // A sectionId of 0 or less counts as "no sections", so the title and both navigation
            // buttons are hidden. Otherwise Previous is hidden because the first section is shown,
            // and Next is shown without checking for a later section; loadNextSection performs
            // that check.
            if (sectionId > 0) {
                //显示课文标题
                if (sectionTitle.trim().length() <= 0) {
                    // Example: an empty or blank title for section 3 becomes "Section 3".
                    sectionTitle = "Section " + sectionId;
                }
                this.sectionTitleView.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.INVISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);
                this.sectionTitleView.setText(sectionTitle);
            } else {
                //隐藏课文标题
                this.sectionTitleView.setVisibility(View.GONE);
                this.prevButton.setVisibility(View.INVISIBLE);
                this.nextButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // A loading overlay that cannot be focused or touched, centred on the window;
            // loadingBar inside it is later sized to the number of queued downloads.
            // dispatchResponse dismisses it on its failure path, and onDestroyView dismisses it
            // too.
            this.popup = new PopupWindow();
            this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popup.setFocusable(false);
            this.popup.setOutsideTouchable(false);
            this.popup.setTouchable(false);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            this.loadingBar = (ProgressBar) popupView.findViewById(R.id.pbLoading);
            this.loadingBar.setProgress(0);
            this.popup.setContentView(popupView);
            Window window = requireActivity().getWindow();
            this.popup.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);

            // The list is emptied before the request so that dispatchResponse appends entries from
            // position 0.
            this.unitInfo.m_textlist = new ArrayList<>();
            // Request funcid 118 with this book and unit ids, run on the shared thread pool.
            ApiRequestTask httpTask = new ApiRequestTask(this.activity);
            HashMap map = AudioFiles.paramsOf("funcid", String.valueOf(118), "marketid", "E");
            map.put("bookid", String.valueOf(MainApp.currentBook.bookId));
            map.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            httpTask.addCommonParams(map);
            httpTask.mode = 1;
            httpTask.url = "https://app.service.example/v3/bookdata/sentancelist2";
            httpTask.executeOnExecutor(ApiRequestTask.threadPool, new String[0]);

            //隐藏课文标题
            this.sectionTitleView.setVisibility(View.GONE);
            this.prevButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);
        }

        // In the fetch branch the list is still empty here; dispatchResponse fills it and calls
        // notifyDataSetChanged.
        this.adapter = new SentenceAdapter(this, this.activity, this.sectionSentences);
        this.listView.setAdapter(this.adapter);

        // Runs DelayedAction 0 half a second later on the main thread, and only in loop mode 2,
        // which loadSettings has already read.
        if (this.loopMode == 2) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 0), 500L);
        }

        // Stores a "studied" message under a key built from the activity's itemPosition in the
        // YSMJFiles preferences; apply writes it in the background.
        SharedPreferences.Editor editor = AudioFiles.getPrefs(this.activity, "YSMJFiles", Context.MODE_PRIVATE);
        editor.putString("ItemStudied" + this.activity.itemPosition, "您学习了 " + unitInfo.unittitle + " 的课文。");
        editor.apply();
    }

    /**
     * Handles two replies: 118 is the sentence list, each row a JSON array read by position (index
     * 38 is not read), and 119 is a result table shown in a dialog.
     */
    @Override
    public final void dispatchResponse(int funcId, String nonce, JSONArray result, String extra, byte[] fileBytes) {
        if (funcId == 118) {
            // Reset before the loop because downloadAudio increments totalToLoad for each file it
            // queues; loadingBar exists only when onViewCreated took the fetch branch.
            this.loadedCount = this.totalToLoad = 0;
            this.loadingBar.setProgress(0);
            int sectionId = -1;
            String sectionTitle = "";
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    JSONArray item = result.optJSONArray(i);
                    // A row whose first element is missing or not positive stops the load: a
                    // toast, the popup dismissed, and navigation to the home destination.
                    if (item.optInt(0, -1) <= 0) {
                        Toast.makeText(this.activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        if (this.popup != null) {
                            this.popup.dismiss();
                            this.popup = null;
                        }
                        this.activity.navController.navigate(R.id.id_home);
                        return;
                    }

                    int id = item.optInt(0, 0);
                    int itemSectionId = item.optInt(1, 0);
                    String itemSectionTitle = item.optString(2, "");
                    String audioName = item.optString(3, "");
                    String audioUrl = item.optString(4, "");
                    String englishText = item.optString(5, "");
                    String audioPath = item.optString(6, "");
                    double startTime = item.optDouble(7, 0.0d);
                    double endTime = item.optDouble(8, 0.0d);
                    String speechUrl = item.optString(9, "");
                    String chineseText = item.optString(10, "");
                    String audioKey = item.optString(11, "");
                    int status = item.optInt(12, 0);
                    String wordUrl = item.optString(13, "");
                    String scoreUrl = item.optString(14, "");
                    String extraUrl = item.optString(15, "");
                    int level = item.optInt(16, 0);
                    int isLocked = item.optInt(17, 0);
                    int score = item.optInt(18, 0);
                    String shield1 = item.optString(19, "");
                    String recordDuration = item.optString(20, "");
                    String shield2 = item.optString(21, "");
                    String extraAudioName = item.optString(22, "");
                    String extraAudioUrl = item.optString(23, "");
                    String wordAudio = item.optString(24, "");
                    String wordText = item.optString(25, "");
                    String wordTranslation = item.optString(26, "");
                    String wordPhonetic = item.optString(27, "");
                    String wordRecord = item.optString(28, "");
                    String wordRecordUrl = item.optString(29, "");
                    String wordScoreUrl = item.optString(30, "");
                    String wordScoreText = item.optString(31, "");
                    String sentenceAudio = item.optString(32, "");
                    String sentenceRecordUrl = item.optString(33, "");
                    String sentenceRecord = item.optString(34, "");
                    String sentenceRecordAudioUrl = item.optString(35, "");
                    String sortOrder = item.optString(36, "");
                    String shield4 = item.optString(37, "");
                    String shield5 = item.optString(39, "");
                    String recordTime = item.optString(40, "");
                    String recordSeconds = item.optString(41, "");
                    String recordScore = item.optString(42, "");
                    String recordMode = item.optString(43, "");
                    String recordText = item.optString(44, "");

                    SentenceInfo info = new SentenceInfo();
                    // shieldCount -1 marks a sentence as not yet scored (showScore tests it for >=
                    // 0); playFrom and playTo are filled later by getAudioPath.
                    info.playing = false;
                    info.shieldCount = -1;
                    info.scoreValue = "";
                    info.scoreComment = "";
                    info.playFrom = 0.0;
                    info.playTo = 0.0;
                    info.id = id;
                    info.sectionId = itemSectionId;
                    info.sectionTitle = itemSectionTitle;
                    info.audioName = audioName;
                    info.englishText = englishText;
                    info.shield4 = shield4;
                    info.audioPath = audioPath;
                    info.startTime = startTime;
                    info.endTime = endTime;
                    info.speechUrl = speechUrl;
                    info.chineseText = chineseText;
                    info.audioKey = audioKey;
                    info.status = status;
                    info.wordUrl = wordUrl;
                    info.scoreUrl = scoreUrl;
                    info.extraUrl = extraUrl;
                    info.shield1 = shield1;
                    info.recordDuration = recordDuration;
                    info.shield2 = shield2;
                    info.extraAudioName = extraAudioName;
                    info.wordAudio = wordAudio;
                    info.level = level;
                    info.shield5 = shield5;
                    info.recordTime = recordTime;
                    info.wordText = wordText;
                    info.wordTranslation = wordTranslation;
                    info.wordPhonetic = wordPhonetic;
                    info.wordRecord = wordRecord;
                    info.wordScoreUrl = wordScoreUrl;
                    info.isLocked = isLocked;
                    info.recordSeconds = recordSeconds;
                    info.recordScore = recordScore;
                    info.wordScoreText = wordScoreText;
                    info.sentenceAudio = sentenceAudio;
                    info.sentenceRecordUrl = sentenceRecordUrl;
                    info.sentenceRecord = sentenceRecord;
                    info.sortOrder = sortOrder;
                    info.score = score;
                    info.recordMode = recordMode;
                    info.recordText = recordText;
                    // New rows take the display settings that are current at load time.
                    info.showDetail = this.showTextDetail;
                    info.showMode = this.showTextMode;

                    // A file is queued only when its URL is longer than 2 characters, its name is
                    // not already on disk or queued, and the path stays inside audioBasePath. The
                    // name is added right away, so a second row using the same file does not queue
                    // it again.
                    if (audioUrl.length() > 2 && !this.downloadedKeys.contains(audioName) && this.isInAudioDir(audioName)) {
                        this.downloadAudio(audioUrl, this.audioBasePath + audioName);
                        this.downloadedKeys.add(audioName);
                    }
                    if (extraAudioUrl.length() > 2 && !this.downloadedKeys.contains(extraAudioName) && this.isInAudioDir(extraAudioName)) {
                        this.downloadAudio(extraAudioUrl, this.audioBasePath + extraAudioName);
                        this.downloadedKeys.add(extraAudioName);
                    }
                    if (wordRecordUrl.length() > 2 && !this.downloadedKeys.contains(wordRecord) && this.isInAudioDir(wordRecord)) {
                        this.downloadAudio(wordRecordUrl, this.audioBasePath + wordRecord);
                        this.downloadedKeys.add(wordRecord);
                    }
                    if (sentenceRecordAudioUrl.length() > 2 && !this.downloadedKeys.contains(sentenceRecord) && this.isInAudioDir(sentenceRecord)) {
                        this.downloadAudio(sentenceRecordAudioUrl, this.audioBasePath + sentenceRecord);
                        this.downloadedKeys.add(sentenceRecord);
                    }

                    // The index is set to the list size before adding, so it equals the sentence's
                    // position in m_textlist; loadNextSection uses this to find where the next
                    // section begins.
                    BookInfo.UnitInfo unitInfo = this.unitInfo;
                    info.index = unitInfo.m_textlist.size();
                    unitInfo.m_textlist.add(info);

                    // The same first-section grouping as in onViewCreated, done while the rows are
                    // appended.
                    if (sectionId == -1) {
                        sectionId = itemSectionId;
                        sectionTitle = itemSectionTitle;
                    }

                    if (sectionId == itemSectionId) {
                        this.sectionSentences.add(info);
                    }
                }
            }

            if (sectionId > 0) {
                //显示课文标题
                if (sectionTitle.trim().length() <= 0) {
                    sectionTitle = "Section " + sectionId;
                }
                this.sectionTitleView.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.INVISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);
                this.sectionTitleView.setText(sectionTitle);
            } else {
                //隐藏课文标题
                this.sectionTitleView.setVisibility(View.GONE);
                this.prevButton.setVisibility(View.INVISIBLE);
                this.nextButton.setVisibility(View.INVISIBLE);
            }
            // The number of downloads is known only after the loop, so the bar's maximum is set
            // here.
            this.loadingBar.setMax(this.totalToLoad);

            this.adapter.notifyDataSetChanged();
            if (this.loopMode == 2) {
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 1), 500L);
            }

            // Reached when loadedCount has caught up with totalToLoad, for example when every file
            // was already on disk and both are 0; DelayedAction 2 then runs after 200 ms on the
            // list view.
            if (this.loadedCount >= this.totalToLoad) {
                this.listView.postDelayed(new DelayedAction(this, 2), 200L);
                return;
            }
        } else if (funcId == 119) {
            // The first element of the reply holds the rows handed to ResultDialog.
            JSONArray rows = result.optJSONArray(0);
            if (rows != null) {
                ResultDialog resultDialog = new ResultDialog(this.activity, rows);
                Dialog dialog = resultDialog.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    dialog.getWindow().setContentView(resultDialog.contentView);
                    // The dialog is sized from the stored screen size: a 1080 by 1920 screen gives
                    // 1026 by 1728 pixels.
                    dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), (int) (MainApp.screenHeight * 0.9));
                    dialog.setCancelable(true);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Sets all five shields to the unfilled image; showScore calls it for unscored sentences and
     * for sentences not yet scored.
     */
    public final void resetShields() {
        this.shield1View.setImageResource(R.drawable.ic_shield_full_u);
        this.shield2View.setImageResource(R.drawable.ic_shield_full_u);
        this.shield3View.setImageResource(R.drawable.ic_shield_full_u);
        this.shield4View.setImageResource(R.drawable.ic_shield_full_u);
        this.shield5View.setImageResource(R.drawable.ic_shield_full_u);

        this.shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name such as "../x" that points
     * outside the directory fails the prefix test. An empty name resolves to the directory itself
     * and also fails, because the base is compared with a trailing separator. An IOException also
     * yields false, so that file is not downloaded.
     */
    private boolean isInAudioDir(String name) {
        try {
            String base = new File(this.audioBasePath).getCanonicalPath();
            String target = new File(this.audioBasePath + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The count rises before the task starts, so totalToLoad includes downloads still running; the
     * task receives the URL and the target path, and TextLoadCallback receives this fragment.
     */
    public final void downloadAudio(String url, String path) {
        //下载发音音频文件
        this.totalToLoad++;
        TextLoadCallback callback = new TextLoadCallback(this);
        DownloadTask task = new DownloadTask(callback);
        task.executeOnExecutor(ApiRequestTask.threadPool, new String[]{url, path});
    }

    /**
     * Defaults when a key is missing: speed 10 (1.0x), 1 extra reading second, text mode 0, loop
     * mode 0, original sound off, detail on, continued reading on.
     */
    public final void loadSettings() {
        SharedPreferences settings = this.activity.getApplicationContext()
                .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        this.textSpeed = settings.getInt("TextSpeed", 10);
        this.readTime = settings.getInt("ReadTime", 1);
        this.showTextMode = settings.getInt("ShowTextMode", 0);
        this.loopMode = settings.getInt("LoopMode", 0);
        this.originalSound = settings.getBoolean("OriginalSound", false);
        this.showTextDetail = settings.getBoolean("ShowTextDetail", true);
        this.readTextContinue = settings.getBoolean("ReadTextContinue", true);
    }

    /**
     * Pauses rather than stops, so the prepared source stays valid and playSentence can seek
     * within it again when the path has not changed.
     */
    public final void stopPlayback() {
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }

        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }

        this.playButton.setImageResource(R.drawable.ic_bottom_play);
        if (this.playingView != null) {
            // A tag shorter than 3 characters returns at once, before the sentence's playing flag
            // below is cleared.
            String audioPath = (String) this.playingView.getTag();
            if (audioPath == null || audioPath.length() < 3) {
                return;
            }
            File file = new File(audioPath);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                this.playingView.setImageLevel(1);
            }
        }

        // The list is redrawn only when a sentence was actually marked as playing.
        if (this.currentIndex >= 0 && this.currentIndex < this.sectionSentences.size()) {
            SentenceInfo sentenceInfo = (SentenceInfo) this.sectionSentences.get(this.currentIndex);
            if (sentenceInfo != null && sentenceInfo.playing) {
                sentenceInfo.playing = false;
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A length of 0 or less, for example a slice whose end is not after its start, starts nothing.
     */
    public final void startPlayback(long duration) {
        if (duration <= 0L) {
            return;
        }

        // PlaybackParams needs API 23; the 0.01 tolerance avoids setting the params again when the
        // speed already matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams param = this.mediaPlayer.getPlaybackParams();
            if (Math.abs(param.getSpeed() - (float) this.textSpeed / 10) > 0.01) {
                param = param.setSpeed((float) this.textSpeed / 10);
                this.mediaPlayer.setPlaybackParams(param);
            }
        }

        this.mediaPlayer.start();
        this.playButton.setImageResource(R.drawable.ic_pause);

        // Any earlier timer and the fade timer are cancelled so only one PlayTimer is running.
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }
        if (this.fadeTimer != null) {
            this.fadeTimer.cancel();
            this.fadeTimer = null;
        }

        // Converts media milliseconds to real time at the chosen speed: 3000 ms at textSpeed 15
        // (1.5x) gives 2000 ms, and at textSpeed 5 it gives 6000 ms.
        duration = duration * 10L / (long) this.textSpeed;
        this.playTimer = new PlayTimer(this, duration, 12);
        this.playTimer.start();
    }

    /**
     * Chooses the file and, as a side effect, the slice that playSentence then reads from playFrom
     * and playTo.
     */
    public final String getAudioPath(SentenceInfo sentenceInfo) {
        String audioPath;
        // The user's recording, named <userId>_<sentence id>.wav, is tried only when the pronun
        // button's tag is false and original sound is off; it must exist and be non-empty.
        if (!(boolean) this.pronunButton.getTag() && !this.originalSound) {
            //优先播放用户录音
            audioPath = AudioFiles.buildPath(new StringBuilder().append(this.audioBasePath).append(MainApp.settings.userId).append("_"), sentenceInfo.id, ".wav");
            File audioFile = new File(audioPath);
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                //播放完整录音
                sentenceInfo.playFrom = 0.0;
                sentenceInfo.playTo = 0.0;
                return audioPath;
            }
        }

        //切换到课文原音，播放录音播放区间
        sentenceInfo.playFrom = sentenceInfo.startTime;
        // The original audio is played from the sentence's start to its end time; several
        // sentences may share one file.
        sentenceInfo.playTo = sentenceInfo.endTime;
        audioPath = this.audioBasePath + sentenceInfo.audioName;
        return audioPath;
    }

    /**
     * Example: from 1.25 to 3.5 seconds gives startMillis 1250, durationMs 2250 and the end label
     * "0:02.250". A timeTo of about 0 means "to the end of the file", which needs a prepared
     * player to report its duration.
     */
    public final int showDuration(double timeFrom, double timeTo) {
        this.startMillis = (int) (timeFrom * 1000.0D);
        if (timeTo > 0.001D) {
            this.durationMs = (int) ((timeTo - timeFrom) * 1000.0D);
        } else {
            this.durationMs = this.mediaPlayer.getDuration() - this.startMillis;
        }

        this.startTimeText.setText("0:00.000");
        this.progressText.setText("0:00.000");
        //更新结束时间和进度显示
        int minute = this.durationMs / 1000 / 60;
        // Splits durationMs into minutes, remaining seconds and milliseconds; 75300 ms gives 1, 15
        // and 300, shown as "1:15.300".
        int second = this.durationMs / 1000 - minute * 60;
        int millis = this.durationMs % 1000;
        this.endTimeText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", minute, second, millis));
        // The seek bar counts from the start of the slice, not from the start of the file.
        this.audioSeekBar.setMax(this.durationMs);
        this.audioSeekBar.setProgress(0);
        return this.durationMs;
    }

    /**
     * Order of steps: choose the file, prepare it if it is new, stop the previous sentence, mark
     * the new one, seek, measure the slice, start.
     */
    public static void playSentence(TextbookMain main, int index) {
        if (index < 0) {
            return;
        }

        // An index past the end, for example one after the last sentence, only redraws the list.
        if (index >= main.sectionSentences.size()) {
            main.adapter.notifyDataSetInvalidated();
            return;
        }

        main.adapter.selectedIndex = index;
        SentenceInfo sentenceInfo = (SentenceInfo) main.sectionSentences.get(index);
        if (sentenceInfo == null) {
            return;
        }

        // Sets playFrom and playTo; the method returns without playing when the file check fails.
        String audioPath = main.getAudioPath(sentenceInfo);
        if (!AudioFiles.fileExists(audioPath)) {
            return;
        }

        main.playingView = null;
        // Sentences in the same file skip reset and prepare: after 0 to 2.5 s, a second sentence
        // from 2.5 to 5 s only seeks to 2500 ms.
        if (!audioPath.equals(main.currentAudioPath)) {
            main.mediaPlayer.reset();
            try {
                main.currentAudioPath = audioPath;
                main.mediaPlayer.setDataSource(audioPath);
                main.mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Not prepared: the path is forgotten so the next play loads it again, and nothing
                // is sought or started.
                main.currentAudioPath = null;
                return;
            }
        }

        // The previous sentence stops and the rows are redrawn with the new one marked.
        main.stopPlayback();
        // stopPlayback runs first, so it clears the old sentence's playing flag before
        // currentIndex moves to the new one.
        main.currentIndex = index;
        sentenceInfo.playing = true;
        main.adapter.notifyDataSetChanged();
        main.isAudioReady = true;
        main.mediaPlayer.seekTo((int) (sentenceInfo.playFrom * 1000.0D));
        // The returned value is the slice length in media milliseconds; startPlayback scales it by
        // speed.
        int millis = main.showDuration(sentenceInfo.playFrom, sentenceInfo.playTo);

        main.startPlayback(millis);
    }

    /**
     * Moves to the section that follows the shown one in m_textlist; there is no matching
     * previous-section method here.
     */
    public static void loadNextSection(TextbookMain main) {
        if (main.sectionSentences == null || main.sectionSentences.size() == 0) {
            return;
        }

        // Called before the list is cleared, so the old sentence at currentIndex can still have
        // its playing flag cleared.
        main.stopPlayback();
        // Assumes the shown section occupies consecutive positions in m_textlist. Example:
        // sections [1, 1, 1, 2, 2, 3] with section 1 shown give startIndex 0 + 3 = 3; the loop
        // takes positions 3 and 4 and stops at section 3.
        int startIndex = ((SentenceInfo) main.sectionSentences.get(0)).index;
        startIndex += main.sectionSentences.size();
        BookInfo.UnitInfo unitInfo = main.unitInfo;
        if (startIndex >= unitInfo.m_textlist.size()) {
            return;
        }

        main.sectionSentences.clear();
        main.sectionSentences.trimToSize();
        int sectionId = -1;
        String sectionTitle = "";
        // Sentences of the new section take the current display settings while they are collected.
        for (int i = startIndex; i < unitInfo.m_textlist.size(); i++) {
            SentenceInfo sentenceInfo = unitInfo.m_textlist.get(i);
            sentenceInfo.showDetail = main.showTextDetail;
            sentenceInfo.showMode = main.showTextMode;
            if (sectionId == -1) {
                sectionId = sentenceInfo.sectionId;
                sectionTitle = sentenceInfo.sectionTitle;
            }

            if (sentenceInfo.sectionId != sectionId) {
                break;
            }

            main.sectionSentences.add(sentenceInfo);
        }

        main.sectionTitleView.setText(sectionTitle);
        main.prevButton.setVisibility(View.VISIBLE);
        // Continuing the example: 2 + 3 = 5 is less than 6, so Next stays; for section 3, 1 + 5 =
        // 6, so Next is hidden.
        if (main.sectionSentences.size() + startIndex >= unitInfo.m_textlist.size()) {
            //隐藏下一节按钮
            main.nextButton.setVisibility(View.INVISIBLE);
        } else {
            //显示下一节按钮
            main.nextButton.setVisibility(View.VISIBLE);
        }

        // Indices and the scored id refer to the previous section, so they are cleared.
        main.currentIndex = -1;
        main.audioId = -1;
        main.playingView = null;
        main.adapter.notifyDataSetChanged();
    }

    /**
     * Fills the recording panel for one sentence: its text, whether it is scored (status > 0), the
     * recording window, the shields and the recording icon.
     */
    public static void showScore(TextbookMain textbookMain, SentenceInfo sentenceInfo) {
        textbookMain.pronunText.setText(sentenceInfo.englishText);
        textbookMain.audioId = sentenceInfo.id;
        textbookMain.hasScore = sentenceInfo.status > 0;
        textbookMain.recordIcon.setImageLevel(1);

        // Adding 0.5 before rounding rounds up to the next whole second: a slice from 1.2 to 3.5 s
        // gives round(2.8) = 3, and a 4200 ms file with no times gives round(4.7) = 5. Whole
        // lengths also gain a second (2.0 gives 3). The file length comes from whatever
        // mediaPlayer has loaded.
        if (sentenceInfo.endTime < 0.001D && sentenceInfo.startTime < 0.001D) {
            textbookMain.readSeconds = (int) Math.round(textbookMain.mediaPlayer.getDuration() / 1000.0D + 0.5D);
        } else if (sentenceInfo.endTime < 0.001D) {
            textbookMain.readSeconds = (int) Math.round(textbookMain.mediaPlayer.getDuration() / 1000.0D - sentenceInfo.startTime + 0.5D);
        } else {
            textbookMain.readSeconds = (int) Math.round(sentenceInfo.endTime - sentenceInfo.startTime + 0.5D);
        }

        //跟读时长限制在2到60秒之间
        textbookMain.readSeconds += textbookMain.readTime;
        // Example: a 3-second slice plus a readTime of 1 gives 4; results below 2 become 2, and
        // results above 60 become 60.
        if (textbookMain.readSeconds < 2) {
            textbookMain.readSeconds = 2;
        } else if (textbookMain.readSeconds > 60) {
            textbookMain.readSeconds = 60;
        }

        textbookMain.scoreProgress.setVisibility(View.INVISIBLE);
        if (!textbookMain.hasScore) {
            textbookMain.resetShields();
            textbookMain.scoreText.setText("本句不打分。");
        } else if (sentenceInfo.shieldCount >= 0) {
            String scoreText = AudioFiles.joinWith("得分：".concat(sentenceInfo.scoreValue), " ").append(sentenceInfo.scoreComment).toString();
            textbookMain.scoreText.setText(scoreText);
            textbookMain.shieldLayout.setVisibility(View.VISIBLE);
            if (sentenceInfo.shieldCount >= 1) {
                textbookMain.shield1View.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                textbookMain.shield1View.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentenceInfo.shieldCount >= 2) {
                textbookMain.shield2View.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                textbookMain.shield2View.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentenceInfo.shieldCount >= 3) {
                textbookMain.shield3View.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                textbookMain.shield3View.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentenceInfo.shieldCount >= 4) {
                textbookMain.shield4View.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                textbookMain.shield4View.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentenceInfo.shieldCount >= 5) {
                textbookMain.shield5View.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                textbookMain.shield5View.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            textbookMain.resetShields();
            textbookMain.scoreText.setText("");
        }

        //更新录音播放音频图标
        String filePath = AudioFiles.buildPath(new StringBuilder().append(textbookMain.audioBasePath).append(MainApp.settings.userId).append("_"), textbookMain.audioId, ".wav");
        // Same <userId>_<id>.wav name as getAudioPath, so the icon shows level 1 only when that
        // recording exists and is non-empty.
        File file = new File(filePath);
        if (file.exists() && file.isFile() && file.length() > 0L) {
            textbookMain.playRecordIcon.setImageLevel(1);
        } else {
            textbookMain.playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * The settings dialog's answer: result 0 is cancel; otherwise the chosen values take effect and
     * the list is redrawn when the text mode or detail changed.
     */
    public static class SettingsHandler implements DictionaryHolder.Callback {
        public final TextbookMain main;
        public final Button button;

        public SettingsHandler(TextbookMain main, Button button) {
            this.main = main;
            this.button = button;
        }

        /**
         * The button icon is restored before the result check, so a cancelled dialog also resets
         * it. The values go only into the fragment's fields here, not into preferences; a new
         * speed takes effect at the next startPlayback.
         */
        public void applySettings(int result, int speed, int readTime, int textMode, boolean originalSound, boolean showDetail, boolean continueRead) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
            if (result == 0) return;
            main.textSpeed = speed;
            main.readTime = readTime;
            main.originalSound = originalSound;
            main.readTextContinue = continueRead;
            if (main.showTextMode != textMode || main.showTextDetail != showDetail) {
                main.showTextMode = textMode;
                main.showTextDetail = showDetail;
                // Every sentence of the unit is updated, not only the shown section, so sections
                // loaded later keep the new mode.
                for (SentenceInfo sentenceInfo : main.unitInfo.m_textlist) {
                    sentenceInfo.showMode = textMode;
                    sentenceInfo.showDetail = showDetail;
                }
                main.adapter.notifyDataSetChanged();
            }
        }
    }
}
