/*
 * A fragment that plays one media item from RecordState.videoList, keeps a scrolling list of timed
 * sentences in step with playback, and lets the user record a sentence, get a score for it and
 * play the recording back. onViewCreated binds the views, wires the listeners and loads the item
 * at RecordState.sectionPosition. dispatchResponse then fills the sentence list from a code-81
 * reply. A ProgressTicker reposted on the main Handler polls the video position, moves the
 * highlight to later sentences and refreshes the seek bar. playSentenceAt, the seek bar and
 * onActivityResult jump currentIndex directly. The shared playState field gates nearly every
 * action: 0 is idle, 1 is recording and 3 is playing a recording, and most handlers return unless
 * it is 0.
 */
package com.nordetor.jqyytbx.columns.rhyme;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import base.net.api.task.BaseFragment;
import app.core.common.AdLauncher;
import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;
import app.audio.model.RecordState;
import app.rhyme.ui.OpenPlayerClickListener;
import app.rhyme.ui.RecordTask;
import app.rhyme.ui.ShowPlayTabListener;
import app.rhyme.ui.ShowRecordTabListener;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.AutoSwitchImageView;
import com.nordetor.jqyytbx.utilitis.BaseActivity;
import com.nordetor.jqyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class rhymeMain extends BaseFragment  {

    /**
     * Serves as both the ticker's repost delay and the record countdown's tick interval, so the
     * progress display refreshes roughly 37 times a second (1000 / 27).
     */
    private static final int SEEK_UPDATE_INTERVAL_MS = 27;
    /**
     * Captured when the fragment is constructed. onViewCreated navigates home if it is null, and
     * completeMode 2 indexes it to find the next item.
     */
    public ArrayList<HashMap<String,Object>> itemList = RecordState.videoList;

    /**
     * The record panel's score display. Each of the five images shows the filled drawable when the
     * score's shield count reaches its position, so a count of 3 fills images 1 to 3.
     */
    public LinearLayout shieldPanel;
    /**
     * Kept from onCreateView so that SentenceAdapter.getView can inflate rows without a context
     * lookup.
     */
    public LayoutInflater inflater;
    public ImageView shieldImage1,shieldImage2,shieldImage3,shieldImage4,shieldImage5;
    public LinearLayout recordPanel;
    public Button recordButton, addSongButton, fullScreenButton;
    public TextView pronunText, recordText, playRecordText, scoreText, progressText, startTimeText,
            endTimeText, lyricTab, introTab, introText;
    public ImageView recordIcon, playRecordIcon;
    public ProgressBar scoreProgress;
    public SeekBar videoSeekBar;
    public ListView sentenceList;

    /**
     * Only dispatchResponse fills this list, and the adapter holds the same list object, so rows
     * appear after notifyDataSetChanged.
     */
    public ArrayList<Sentence> sentences;
    /**
     * Set from sentences.size() after each response. When it is 0 or less, the screen works in
     * whole-media mode: previous and next jump by time, and the record actions return early.
     */
    public int sentenceCount;

    /**
     * -1 means no sentence is chosen. Every switch path sets it together with the adapter's
     * highlightedIndex and the sentence's selected flag.
     */
    public int currentIndex;
    /**
     * Set whenever a jump to a sentence is requested. While true, the ticker does not
     * auto-advance; it only clears the flag once the polled position falls inside currentIndex's
     * sentence, so a position read before the seek lands cannot pick a different sentence.
     */
    public boolean sentenceSwitching;
    /**
     * True between the start and stop of a drag on the seek bar; the ticker skips its work
     * meanwhile so it does not fight the thumb.
     */
    public boolean userSeeking;
    /**
     * Raised by playSentenceAt. When the ticker reaches the next sentence while this is set and
     * readTextContinue is false, it pauses once and clears the flag instead of advancing.
     */
    public boolean sentencePending;
    /**
     * Set when the ticker pauses at a sentence boundary. It stops the ticker until the play button
     * or playSentenceAt clears it.
     */
    public boolean autoPaused;
    /**
     * Toggled through recordButton's Boolean tag. While true, sentence switches stop any recording
     * and show that sentence's score instead of playing its saved recording.
     */
    public boolean recordMode;

    public ImageButton playButton;
    public CustomVideoView videoView;
    public AutoSwitchImageView switchImage;
    /**
     * Main-thread handler that runs ProgressTicker.
     */
    public Handler mainHandler;
    /**
     * Non-null only while a recording countdown runs; every stop path cancels and nulls it.
     */
    public RecordCountdown countdownTimer;
    /**
     * Position saved in onPause, or a valid position returned by onActivityResult. onResume seeks
     * back only when it is greater than 0, so the initial -1 does nothing.
     */
    public int pausePosition;

    public PlayPauseClick playPauseListener;
    public SeekListener seekListener;
    public ProgressTicker progressTicker;
    /**
     * Created once in onViewCreated over the sentences list.
     */
    public SentenceAdapter sentenceAdapter;

    /**
     * Read from the item's MediaType. When it is 1, loadVideo shows the cycling singingImages in
     * place of the video picture and stops them on completion.
     */
    public int mediaType;
    /**
     * Holds the per-user, per-sentence recordings. onDestroyView clears it, so recordings last
     * only as long as this view.
     */
    public String audioTempDir;
    /**
     * Plays the user's recordings, either on the play-recording control or in place of the video's
     * sound in playSentenceAt. It is released in onDestroyView.
     */
    public MediaPlayer audioPlayer;
    /**
     * Set to the shared AudioPlayer.Holder.INSTANCE while a recording is in progress and nulled by
     * every stop path, so a non-null value means a recording is active.
     */
    public AudioPlayer recorder;

    /**
     * showTextMode is copied into each Sentence.textMode: 1 shows the text only, 2 the translation
     * only, anything else both. completeMode 1 restarts on completion and 2 advances to the next
     * item.
     */
    public int showTextMode, completeMode;
    /**
     * When originalSound is true, playSentenceAt never swaps in a saved recording. When
     * readTextContinue is false, playback pauses at each sentence boundary after a jump; record
     * mode forces it false until loadPreferences restores it.
     */
    public boolean originalSound, readTextContinue;

    /**
     * 0 idle, 1 recording, 3 playing back a recording. While it is non-zero, the seek bar swallows
     * touches and the ticker, seek and sentence handlers do nothing.
     */
    public int playState;
    /**
     * Recording length in milliseconds, computed by showSentenceScore. It stays 0 until a sentence
     * is shown in record mode, which is why RecordClick refuses values under 100.
     */
    public int recordDuration;
    /**
     * Makes the ticker skip its work while true; it is cleared once the item is loaded and again
     * on request 11's result.
     */
    public boolean suppressTicker;

    // 当前评分请求的标识，用于丢弃不属于本次录音的评分结果。
    public String pendingRequestTag;


    /**
     * Frames that loadVideo hands to switchImage to loop when mediaType is 1.
     */
    public static final int[] singingImages = {
            R.drawable.pic_singing_1,
            R.drawable.pic_singing_2,
            R.drawable.pic_singing_3,
            R.drawable.pic_singing_4,
            R.drawable.pic_singing_5,
            R.drawable.pic_singing_6,
            R.drawable.pic_singing_7,
            R.drawable.pic_singing_8,
    };

    /**
     * Only saves the inflater and inflates the layout; all binding waits for onViewCreated.
     */
    @Override
    public  View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        this.inflater = inflater;
        currentDestination = "RhymeMain";

        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    /**
     * The touch listener below returns a value to swallow seek bar touches, which triggers the
     * accessibility lint this annotation silences.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public  void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(RecordState.unitName, RecordState.videoName);
        sentenceList = (ListView) rootView.findViewById(R.id.lvTracklist);
        shieldPanel = (LinearLayout) rootView.findViewById(R.id.llShield);
        recordPanel = (LinearLayout) rootView.findViewById(R.id.llPronun);
        recordButton = (Button) rootView.findViewById(R.id.btPronun);
        pronunText = (TextView) rootView.findViewById(R.id.tvPronunText);
        recordIcon = (ImageView) rootView.findViewById(R.id.ivRecord);
        recordText = (TextView) rootView.findViewById(R.id.tvRecord);
        playRecordIcon = (ImageView) rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = (TextView) rootView.findViewById(R.id.tvPlayrecord);
        scoreText = (TextView) rootView.findViewById(R.id.tvScore);
        shieldImage1 = (ImageView) rootView.findViewById(R.id.ivShield1);
        shieldImage2 = (ImageView) rootView.findViewById(R.id.ivShield2);
        shieldImage3 = (ImageView) rootView.findViewById(R.id.ivShield3);
        shieldImage4 = (ImageView) rootView.findViewById(R.id.ivShield4);
        shieldImage5 = (ImageView) rootView.findViewById(R.id.ivShield5);
        scoreProgress = (ProgressBar) rootView.findViewById(R.id.pbGetscore);
        playButton = (ImageButton) rootView.findViewById(R.id.ibtPalyAudio);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        endTimeText = (TextView) rootView.findViewById(R.id.tvEnd);
        videoSeekBar = (SeekBar) rootView.findViewById(R.id.sbVideo);
        startTimeText = (TextView) rootView.findViewById(R.id.tvStart);
        ImageButton btPrevious = (ImageButton) rootView.findViewById(R.id.ibtPrevious);
        ImageButton btNext = (ImageButton) rootView.findViewById(R.id.ibtNext);
        LinearLayout llRecord = (LinearLayout) rootView.findViewById(R.id.llRecord);
        LinearLayout llPlayrecord = (LinearLayout) rootView.findViewById(R.id.llPlayrecord);
        videoView = (CustomVideoView) rootView.findViewById(R.id.vvVideo);
        switchImage = (AutoSwitchImageView) rootView.findViewById(R.id.aiImage);
        lyricTab = (TextView) rootView.findViewById(R.id.tab_tvlyric);
        introTab = (TextView) rootView.findViewById(R.id.tab_tvintro);
        introText = (TextView) rootView.findViewById(R.id.tv_introduce);
        addSongButton = (Button) rootView.findViewById(R.id.btAddsong);
        fullScreenButton = (Button) rootView.findViewById(R.id.btFullScreen);
        // 获取 ImageView 当前的 LayoutParams
        FrameLayout.LayoutParams layoutParams_image = (FrameLayout.LayoutParams) switchImage.getLayoutParams();
        // 获取屏幕宽度
        int screenWidth = MainApp.screenWidth;
        // 动态设置高度
        layoutParams_image.height = (int) (screenWidth * 0.45);
        // 将修改后的 LayoutParams 应用到 ImageView
        switchImage.setLayoutParams(layoutParams_image);
        // The image is capped at the same size its layout params were given. The same params
        // object is later handed to videoView, so the video and the images share one area; on a
        // 1080 px wide screen the height is 486 px.
        switchImage.setMaxWidth(layoutParams_image.width);
        switchImage.setMaxHeight(layoutParams_image.height);

        // Recordings go into an audiotemp folder under the app's files directory.
        audioTempDir = AudioFiles.buildPath(new StringBuilder(), MainApp.filesDirPath, "/book137/audiotemp/");
        File tempDir = new File(audioTempDir);
        // If the folder cannot be created, setup stops here: no listeners are wired and no media
        // loads.
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) {
                return;
            }
        }

        // Starting state for each new view: no sentence selected, no saved pause position, no
        // switch pending and no auto pause.
        currentIndex = -1;
        pausePosition = -1;
        sentenceSwitching = false;
        userSeeking = false;
        sentencePending = false;
        autoPaused = false;
        audioPlayer = new MediaPlayer();
        // recordButton's tag stores recordMode as a Boolean. RecordModeClick casts it, so it must
        // be set before the first click.
        recordButton.setTag(false);
        sentences = new ArrayList<>();
        sentenceCount = 0;

        // playButton's tag encodes the player state for PlayPauseClick: -1 means not started or
        // finished, 0 playing, 1 paused.
        playButton.setTag(-1);
        // When a recording finishes playing, returns to idle and marks the playback control as
        // available again (level 1).
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
                recordText.setText("");
                recordIcon.setImageLevel(1);
            }
        });
        // Resetting lets the next setDataSource succeed. Returning false makes MediaPlayer also
        // call the completion listener, which then sets the playback icon back to level 1.
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                recordText.setText("");
                recordIcon.setImageLevel(1);
                audioPlayer.reset();
                return false;
            }
        });

        // The record panel appears only in record mode, and the score spinner only while a score
        // is pending.
        recordPanel.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        Button btSettings = (Button) rootView.findViewById(R.id.btSettings);
        btSettings.setOnClickListener(new SettingsClickListener(this, btSettings));
        // 读取本地偏好
        loadPreferences();

        // 切换跟读模式
        recordButton.setOnClickListener(new RecordModeClick());
        // 开始录音
        llRecord.setOnClickListener(new RecordClick());
        // 试听录音
        llPlayrecord.setOnClickListener(new PlaybackClick());
        // 点击句子，切换至此句
        sentenceList.setOnItemClickListener(new SentenceItemClick());

        playPauseListener = new PlayPauseClick();
        playButton.setOnClickListener(playPauseListener);

        seekListener = new SeekListener();
        videoSeekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the thumb cannot be dragged while a recording or
        // playback is active (playState not 0).
        videoSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return playState != 0;
            }
        });

        //上一句试听
        btPrevious.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without sentences, the button steps back a twentieth of the media; in a 200000
                // ms video that is 10000 ms.
                if (sentenceCount <= 0)
                {
                    int curPos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(curPos - videoView.duration / 20);
                }
                else
                {
                    // With sentences, the button moves to the previous sentence and does nothing
                    // at the first one.
                    int prevIndex = currentIndex - 1;
                    if (prevIndex < 0) return;

                    rhymeMain.playSentenceAt(rhymeMain.this, prevIndex);
                }
            }
        });
        //下一句试听
        btNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sentenceCount <= 0) {
                    int curPos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(curPos + videoView.duration / 20);
                } else {
                    int nextIndex = currentIndex + 1;
                    // The list view's count equals the adapter's list size, so this stops at the
                    // last sentence.
                    if (nextIndex >= sentenceList.getCount()) return;

                    rhymeMain.playSentenceAt(rhymeMain.this, nextIndex);
                }
            }
        });
        // 视频加载进度条
        final ProgressBar videoLoadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // Hands the loading spinner to the custom video view so it can show it during loading.
        videoView.setLoadingBar(videoLoadingBar, View.VISIBLE);
        videoView.setLayoutParams(layoutParams_image);
        videoView.videoWidth = layoutParams_image.width;
        videoView.videoHeight = layoutParams_image.height;
        // Runs when the video reaches its end, then acts according to completeMode.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                videoView.isCompleted = true;
                // Pins the display at the full duration, because the ticker no longer updates once
                // isCompleted is set.
                updateProgressText(videoView.duration, videoView.duration);

                if (sentenceCount > 0)
                {
                    // Clears the finished sentence's selected marker so its row loses the active
                    // indicator.
                    int lastIndex = currentIndex;
                    if (lastIndex > 0 && lastIndex < sentenceCount) {
                        Sentence lastSentence = sentences.get(lastIndex);
                        if (lastSentence != null && lastSentence.selected == true) {
                            lastSentence.selected = false;
                            sentenceAdapter.notifyDataSetInvalidated();
                        }
                    }
                }

                // Tag -1 makes the next play tap restart from the beginning: seek to 0, or play
                // sentence 0.
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);

                if (mediaType == 1) switchImage.stop();
                // Mode 1 replays by feeding the button, whose tag is now -1, back into the play
                // handler.
                if(completeMode == 1)
                {
                    playPauseListener.onClick(playButton);
                }
                else if(completeMode == 2) {

                    // Mode 2 wraps around: with 5 items at position 4, the next index is 0.
                    int nexttrack = 0;
                    if (RecordState.sectionPosition + 1 < itemList.size()) {
                        nexttrack = RecordState.sectionPosition + 1;
                    }

                    HashMap<String, Object> item = itemList.get(nexttrack);

                    if (item == null) return;
                    // Items with UserType above 0 are opened by navigating to this same
                    // destination with the new position, which rebuilds this fragment; other items
                    // start AdLauncher instead.
                    int userType = WavConverter.parseInt(String.valueOf(item.get("UserType")), 0);
                    if (userType > 0) {
                        activity.playClickSound();

                        RecordState.sectionPosition = nexttrack;
                        NavController navController = activity.navController;
                        navController.navigate(R.id.id_rhymemain, null, null);
                    } else {

                        AdLauncher adlauncher = new AdLauncher(activity);
                        adlauncher.launch();
                    }

                }
            }
        });
        // Deletes the local cached file on a playback error, so the next open falls through to the
        // proxy URL branch instead of reusing the failing file.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                File currentfile = new File(videoView.videoPath);
                // 删除播放出错的本地缓存文件
                if (currentfile.isFile() && currentfile.exists())
                {
                    currentfile.delete();
                }

                mp.reset();

                return false;
            }
        });


        // The ticker posts its updates through this handler on the main looper.
        mainHandler = new Handler(Looper.getMainLooper());
        sentenceAdapter = new SentenceAdapter(sentences);
        sentenceList.setAdapter(sentenceAdapter);

                    // Without a list there is nothing to play, so the user is sent back to the
                    // home destination.
                    if (itemList == null) {
                        activity.navController.navigate(R.id.id_rhymehome, null, null);
                        return;
                    }

                    // An out-of-range section position sends the user to the list destination in
                    // the else branch.
                    int iIndex = RecordState.sectionPosition;
                    if (iIndex >= 0 && iIndex < itemList.size()) {

                        HashMap<String, Object> item = itemList.get(RecordState.sectionPosition);
                        int videoId = WavConverter.parseInt(String.valueOf(item.get("VideoID")), 0);
                        mediaType =  WavConverter.parseInt(String.valueOf(item.get("MediaType")), 0);

                        String itemName = (String) item.get("VideoName");

                        // Code 81 is the same code dispatchResponse handles when it builds the
                        // sentence list.
                        new ApiRequestTask(activity).reportVideoTrack(String.valueOf(81), String.valueOf(videoId));

                        // Records a studied message under a key built from ItemStudied plus the
                        // activity's item position.
                        SharedPreferences.Editor editor = AudioFiles.getPrefs(activity, "", Context.MODE_PRIVATE);
                        String studiedKey = AudioFiles.newBuilder("ItemStudied").append(activity.itemPosition).toString();
                        String items_study ="您学习了童谣 " + itemName;

                        editor.putString(studiedKey, items_study);
                        editor.apply();

                        // The local cache file is named after the book id and the item's FileName.
                        // It is used only if it exists and is non-empty; otherwise the item
                        // streams through the app's proxy, with the file name appended to the URL.
                        String fileName = (String) item.get("FileName");
                        if (fileName != null) {
                            if (fileName.length() > 2) {
                                String filepath = AudioFiles.buildPath(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.bookId, "_", fileName);
                                File localFile = new File(filepath);
                                if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                                    // File found and playable, load audio
                                    loadVideo(filepath);
                                } else {
                                    String audioUrl = (String) item.get("FileURL");
                                    String audioName = (String) item.get("FileName");
                                    if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioName)) {
                                        String sourceUrl =  audioUrl + "&filename=" + audioName;
                                        String videoUrl = MainApp.getProxyServer().getProxyUrl(sourceUrl);
                                        loadVideo(videoUrl);
                                    }
                                }
                            }
                        }

                        // The introduction tab and script are shown only when autoNextPaused is
                        // off or the current book is free-only; otherwise both are hidden.
                        if ((!MainApp.autoNextPaused || MainApp.currentBook.freeOnly) ) {
                            introText.setMovementMethod(LinkMovementMethod.getInstance());
                            String script = (String) item.get("Script");
                            if (!TextUtils.isEmpty(script)) {
                                introText.setText(Html.fromHtml(script));
                                introTab.setVisibility(View.VISIBLE);
                                introTab.setOnClickListener(new ShowPlayTabListener(rhymeMain.this));
                                lyricTab.setOnClickListener(new ShowRecordTabListener(rhymeMain.this));
                            }else introTab.setVisibility(View.GONE);
                        }else{
                            introText.setVisibility(View.GONE);
                            introTab.setVisibility(View.GONE);
                        }

                        // Hide "Add to Playlist"
                        addSongButton.setVisibility(View.GONE);
                        // Lets the ticker run now that the media is loading.
                        suppressTicker = false;
                        fullScreenButton.setOnClickListener(new OpenPlayerClickListener(rhymeMain.this, itemName));
                        return;
                    }
                    else
                    {
                        activity.navController.navigate(R.id.id_rhymelist, null, null);
                        return;
                    }




    }

    /**
     * Saves the position and marks the button paused (tag 1), so a later resume or play tap
     * continues from here.
     */
    @Override
    public  void onPause() {
        super.onPause();
        stopped = true;
        pausePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    /**
     * Restores playback at the saved position only when something had played (pausePosition > 0).
     */
    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        if (pausePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(pausePosition);
        }
    }

    /**
     * Prepares the record panel for one sentence: its text, its recording length, its last score
     * and whether a recording exists to play.
     */
    public final void showSentenceScore(Sentence sentence)
    {
        pronunText.setText(sentence.text);
        recordText.setText("");
        recordIcon.setImageLevel(1);

        // Length is the sentence span plus 100 ms. Start 2.0 s and end 4.5 s give 2600 ms. An end
        // near 0 means the sentence runs to the media end: a 60000 ms video with start 55 s gives
        // 5100 ms.
        double endSeconds = sentence.endSeconds;
        recordDuration = (int) (((endSeconds < 0.001) ? videoView.duration - 1000 * sentence.startSeconds
                : 1000 * (endSeconds - sentence.startSeconds)) + 100);
        // Short spans are raised to one second: start 1.0 s and end 1.5 s give 600 ms, which
        // becomes 1000.
        if (recordDuration < 1000) recordDuration = 1000;
        scoreProgress.setVisibility(View.INVISIBLE);

        // scorable 0 means the sentence is not scored. Otherwise, a shieldCount of 0 or more means
        // a stored score to show, and -1 means none yet.
        if (sentence.scorable == 0)
        {
            resetShields();
            scoreText.setText("本句不打分。");
        }
        else if (sentence.shieldCount >= 0)
        {
            String feedback = String.format(Locale.CHINESE, "", sentence.scoreLabel);
            StringBuilder sb = AudioFiles.joinWith(feedback, " ");
            sb.append(sentence.feedback);
            feedback = sb.toString();
            scoreText.setText(feedback);
            shieldPanel.setVisibility(View.VISIBLE);

            if (sentence.shieldCount >= 1) shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
            else shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 2) shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
            else shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 3) shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
            else shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 4) shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
            else shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 5) shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
            else shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
        }
        else
        {
            resetShields();
            scoreText.setText("");
        }

        // Playback icon level 1 means a non-empty recording exists for this sentence; level 0
        // means there is none.
        File recordFile = new File(sentence.audioPath);
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0)
        {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(1);
        }
        else
        {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(0);
        }
    }
    /**
     * Reads the four playback settings, with defaults 0, 0, false and true. It runs at setup and
     * again when record mode is left, which restores readTextContinue.
     */
    public final void  loadPreferences(){
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        showTextMode = settings.getInt("VideoShowTextMode", 0);
        completeMode = settings.getInt("OnCompleteMode", 0);
        originalSound = settings.getBoolean("VideoOriginalSound", false);
        readTextContinue = settings.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * Ends any recording or recording playback and returns to idle. playState is set to 0 first,
     * so a countdown tick that still arrives sees a non-recording state and cleans up.
     */
    public final void stopRecording() {
        playState = 0;
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // A stop on a recorder that is not in a stoppable state throws IllegalStateException. It
        // is logged and the reference is dropped anyway.
        if (recorder != null)
        {
            try {
                recorder.stop();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }

        // Also stops a recording that is playing back, which is how PlaybackClick's stop branch
        // works.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }

        recordText.setText("");
        recordIcon.setImageLevel(1);
    }


    /**
     * Toggles record mode and does nothing when there are no sentences. The current mode is kept
     * in the button's tag and written back at the end.
     */
    public class RecordModeClick implements View.OnClickListener
    {
        public void onClick(View v) {
            if (sentenceCount <= 0) return;
            // Reads the stored mode from the tag; the next line inverts it.
            recordMode = (boolean) v.getTag();

            recordMode = !recordMode;
            if (recordMode)
            {
                // The pending score request is dropped before stopping, so any result from it no
                // longer matches in ScoreListener.
                pendingRequestTag = "";
                stopRecording();

                recordPanel.setVisibility(View.VISIBLE);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                recordButton.setText("");

                // Record mode pauses after each sentence so the user can repeat it; leaving the
                // mode reloads the preference.
                readTextContinue = false;
                int pos = currentIndex;
                if (pos >= 0 && pos < sentenceCount)
                {
                    Sentence sentence = sentences.get(pos);
                    showSentenceScore(sentence);
                }
            }
            else
            {
                pendingRequestTag = "";
                stopRecording();
                loadPreferences();
                recordPanel.setVisibility(View.GONE);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                recordButton.setText("");
            }

            // The tag must hold the new mode for the next toggle to invert correctly.
            recordButton.setTag(recordMode);
        }
    }

    /**
     * Starts a recording for the current sentence after the microphone permission is granted, or
     * cuts short a recording already in progress.
     */
    public class RecordClick implements View.OnClickListener {
        public final rhymeMain main = rhymeMain.this;
        @Override
        public void onClick(View v) {
            // A tap during a recording stops it early. playState stays 1 here and is returned to 0
            // elsewhere, such as in ScoreListener.
            if (playState == 1) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }

            // Taps are ignored while a recording is playing back.
            if (playState != 0) return;

            // recordDuration is at least 1000 once showSentenceScore has run, so a value under 100
            // means no sentence has been prepared in record mode.
            if (recordDuration < 100) return;

            // Request code 9 ties this request to the check in PermissionCallback.
            activity.requestPermissionsWithRationale(9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        /**
         * Continues the recording only when request 9 came back with the first permission granted;
         * a denial shows a toast and stops.
         */
        public class PermissionCallback implements BaseActivity.PermissionResultCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    } else {
                        Toast.makeText(rhymeMain.this.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else return;

                // The sentence checks are repeated because the list or the selection may have
                // changed while the permission dialog was open.
                if (sentenceCount <= 0) return;

                int pos = currentIndex;
                if (pos < 0 || pos >= sentenceCount) {
                    Toast.makeText(rhymeMain.this.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    return;
                }

                final Sentence sentence = sentences.get(pos);
                if (sentence == null) {
                    Toast.makeText(rhymeMain.this.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Switching to state 1 first freezes the ticker and the seek bar before the video
                // is paused.
                playState = 1;

                videoView.pause();
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);

                if (audioPlayer != null && audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }

                recordText.setText("");
                recordIcon.setImageLevel(0);
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                resetShields();
                scoreText.setText("");
                // Re-scales the bar to the recording length with nothing elapsed, so the countdown
                // ticks fill it.
                updateProgressText(recordDuration, 0);

                // The tag combines the user id and the sentence id; it is used both as the file
                // name and as a RecordTask argument.
                String tag = MainApp.settings.userId + "_" + sentence.sentenceId;
                String recordPath = AudioFiles.buildPath(new StringBuilder(), audioTempDir, tag);

                // The recorder is the shared singleton instance, not a new object per recording.
                recorder = AudioPlayer.Holder.INSTANCE;
                // A fresh random tag marks this recording's score request, and ScoreListener drops
                // results whose tag differs.
                pendingRequestTag = WavConverter.randomString(8);
                // The recorder is given the target path and a RecordTask built from this click,
                // the path, the sentence and the tag.
                recorder.play(recordPath, new RecordTask(RecordClick.this, recordPath, sentence, tag));
                recorder.setListener(null);

                // Runs for recordDuration and ticks every 27 ms. onFinish stops the recorder when
                // time runs out.
                countdownTimer = new RecordCountdown(recordDuration, SEEK_UPDATE_INTERVAL_MS);
                countdownTimer.start();
            }

        }

    }

    /**
     * In idle state, plays the current sentence's saved recording; while one is playing (state 3),
     * a second tap stops it.
     */
    public class PlaybackClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // States 1 and 2 are ignored, so playback cannot start while recording.
            if (playState == 1) return;
            if (playState == 2) return;
            if (audioPlayer == null) return;
            if (sentenceCount <= 0) return;
            if (playState == 0) {
                int pos = currentIndex;
                if (pos < 0 || pos >= sentenceCount) return;
                final Sentence sentence = sentences.get(pos);
                File recordFile = new File(sentence.audioPath);
                // Only existence is checked here, unlike the size check used elsewhere; an
                // unreadable file is caught at prepare.
                if (!recordFile.exists()) return;

                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                stopRecording();
                // State 3 is set before preparing; the catch puts it back to 0 so the control is
                // not stuck busy.
                playState = 3;
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(sentence.audioPath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An unreadable recording is not started.
                    playState = 0;
                    return;
                }
                audioPlayer.start();
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            } else if (playState == 3) {
                // stopRecording stops the player and returns playState to 0.
                stopRecording();

                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Cycles the button's tag: -1 starts from the beginning, 0 pauses, 1 resumes.
     */
    public class PlayPauseClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {

            // The tag is always set as an int, by setup, the other handlers, completion and
            // onPause, so the cast is unboxing.
            int oldState = (Integer) v.getTag();
            if (oldState == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);

                // With sentences, starting goes through playSentenceAt so the first row is
                // highlighted and its recording can replace the sound.
                if (sentenceCount <= 0) videoView.seekTo(0);
                else rhymeMain.playSentenceAt(rhymeMain.this, 0);

            } else if (oldState == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (oldState == 1) {
                // Clearing autoPaused lets the ticker resume advancing after a sentence-boundary
                // pause.
                autoPaused = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);

                videoView.start();
            }
        }
    }

    /**
     * Tapping a row jumps to that sentence; playSentenceAt ignores the tap while busy or before
     * the video is ready.
     */
    public class SentenceItemClick implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            rhymeMain.playSentenceAt(rhymeMain.this, position);
        }
    }

    /**
     * Turns the user's drags on the seek bar into seeks. With sentences, it also selects the
     * sentence containing the drop point.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            // updateProgressText detaches this listener while it sets progress, so only drags
            // reach here and update the time labels.
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.isPreparing) return;
            updateProgressText(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar s) {
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.isPreparing) return;
            userSeeking = true;
        }

        /**
         * Acts only if onStartTrackingTouch accepted the drag, so drags that began while busy are
         * ignored.
         */
        @Override
        public void onStopTrackingTouch(SeekBar s) {
            if (!userSeeking) return;
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.isPreparing) return;
            userSeeking = false;
            int seekPos = s.getProgress();

            // Without sentences, only the position changes.
            if (sentenceCount <= 0)
            {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(seekPos);
            }
            else
            {
                // Finds the first sentence whose end lies after the drop point. With ends at 3.0 s
                // and 6.0 s, a drop at 4500 ms picks index 1; a drop past every end picks none and
                // only seeks.
                Sentence targetSentence = null;
                int targetIndex = -1;
                for (int i = 0; i < sentenceCount; i++) {
                    Sentence sentence = sentences.get(i);
                    // An end near 0 marks a sentence that runs to the media end.
                    int endMs = (sentence.endSeconds < 0.001) ? videoView.duration : (int) (sentence.endSeconds * 1000);
                    if (seekPos < endMs)
                    {
                        targetIndex = i;
                        targetSentence = sentence;
                        break;
                    }
                }
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(seekPos);

                // Unlike playSentenceAt, this path leaves the recording player and the video
                // volume alone and only moves the highlight.
                if (targetSentence != null && targetIndex != currentIndex)
                {
                    sentenceSwitching = true;
                    int otherIndex = currentIndex;
                    if (otherIndex >= 0 && otherIndex < sentenceCount)
                    {
                        Sentence otherSentence = sentences.get(otherIndex);
                        if (otherSentence != null && otherSentence.selected == true)
                        {
                            otherSentence.selected = false;
                        }
                    }

                    currentIndex = targetIndex;
                    targetSentence.selected = true;

                    sentenceList.setSelectionFromTop(targetIndex, 0);
                    sentenceAdapter.highlightedIndex = currentIndex;
                    sentenceAdapter.notifyDataSetInvalidated();

                    if (recordMode)
                    {
                        showSentenceScore(targetSentence);
                    }
                }
            }
        }
    }

    /**
     * Polls the playback position on the main thread. It always reposts itself, even when its
     * guard skips the work, so it keeps running until onDestroyView removes it.
     */
    public class ProgressTicker implements Runnable {
        @Override
        public void run() {
            // Work happens only while the video is idle, playing normally and neither loading,
            // finished nor being dragged.
            if (playState == 0 && !autoPaused && !videoView.isPreparing && !videoView.isCompleted && !videoView.isBuffering && !userSeeking && !suppressTicker) {
                int seekPos = videoView.getCurrentPosition();
                if (sentenceCount > 0) {
                    // While a jump is settling, the ticker only waits for the position to land
                    // inside currentIndex's sentence, using the same end-time lookup as the seek
                    // handler.
                    if (sentenceSwitching)
                    {
                        int targetIndex = -1;
                        for (int i = 0; i < sentenceCount; i++) {
                            Sentence sentence = sentences.get(i);
                            int endMs = (sentence.endSeconds < 0.001) ? videoView.duration : (int) (sentence.endSeconds * 1000);
                            if (seekPos < endMs)
                            {
                                targetIndex = i;
                                break;
                            }
                        }
                        if (currentIndex == targetIndex)
                        {
                            sentenceSwitching = false;
                            Log.i("Video", "Pos:" + seekPos + "Want:" + currentIndex + "#####NOW:" + targetIndex + "#######");
                        }
                    }
                    // 播放进入后续句子时切换到该句
                    else
                    {
                        // Finds the furthest later sentence whose start has been passed. With
                        // currentIndex 0, starts at 0, 3 and 6 s and a position of 6500 ms, the
                        // target is 2 and sentence 1 is skipped.
                        Sentence targetSentence = null;
                        int targetIndex = -1;
                        for (int i = currentIndex +1; i < sentenceCount; i++) {
                            Sentence sentence = sentences.get(i);
                            if (seekPos < sentence.startSeconds * 1000)
                            {
                                break;
                            }
                            targetIndex = i;
                            targetSentence = sentence;
                        }
                        if (targetSentence != null && targetIndex != currentIndex)
                        {
                            // After a jump, the first boundary pauses instead of advancing. The
                            // resume tap clears autoPaused but leaves sentencePending false, so
                            // the next tick advances through playSentenceAt, which raises
                            // sentencePending again.
                            if (sentencePending && !readTextContinue)
                            {
                                sentencePending = false;
                                autoPaused = true;
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            }
                            else
                            {
                                Log.i("Video", "POS:" + seekPos + "" + targetIndex + "###################");
                                rhymeMain.playSentenceAt(rhymeMain.this,targetIndex);
                            }
                        }
                    }
                }

                updateProgressText(videoView.duration, seekPos);
            }

            // Reposted unconditionally; the guard above only skips the work.
            mainHandler.postDelayed(this, SEEK_UPDATE_INTERVAL_MS);
        }
    }

    /**
     * Sets the seek bar range to totalMs and positions it at currentMs, and fills the end and
     * progress labels from those two values.
     */
    public final void updateProgressText(int totalMs, int currentMs) {
        startTimeText.setText("");
        // The bar's range is in milliseconds, matching the positions the handlers pass to seekTo.
        videoSeekBar.setMax(totalMs);

        // Splits milliseconds into parts: 125340 ms gives 2 minutes, 5 seconds and 340 ms.
        int seconds = totalMs / 1000;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        int millis = totalMs % 1000;

        String timeText = String.format(Locale.CHINESE, "", minutes, seconds, millis);
        endTimeText.setText(timeText);

        // Detaching the listener keeps this programmatic update from re-entering
        // SeekListener.onProgressChanged.
        videoSeekBar.setOnSeekBarChangeListener(null);
        videoSeekBar.setProgress(currentMs);
        videoSeekBar.setOnSeekBarChangeListener(seekListener);

        seconds = currentMs / 1000;
        minutes = seconds / 60;
        seconds -= minutes * 60;
        millis = currentMs % 1000;

        timeText = String.format(Locale.CHINESE, "", minutes, seconds, millis);
        progressText.setText(timeText);

    }

    /**
     * Renders the sentence list: highlight background, a selected indicator, text or translation
     * by textMode, and the stored score.
     */
    public class SentenceAdapter extends BaseAdapter {
        /**
         * The same list object as the fragment's sentences, so additions show after a notify call.
         */
        public final ArrayList<Sentence> items;
        /**
         * Row painted with the highlight background; every switch path sets it to currentIndex.
         */
        public int highlightedIndex;

        public SentenceAdapter(ArrayList<Sentence> sentences) {
            this.items = sentences;
            this.highlightedIndex = -1;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a ViewHolder stored in the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.scorePanel = (LinearLayout) convertView.findViewById(R.id.llScore);
                viewHolder.sentenceText = (TextView) convertView.findViewById(R.id.tven);
                viewHolder.translationText = (TextView) convertView.findViewById(R.id.tvcn);
                viewHolder.shieldImage1 = (ImageView) convertView.findViewById(R.id.ivShield1);
                viewHolder.shieldImage2 = (ImageView) convertView.findViewById(R.id.ivShield2);
                viewHolder.shieldImage3 = (ImageView) convertView.findViewById(R.id.ivShield3);
                viewHolder.shieldImage4 = (ImageView) convertView.findViewById(R.id.ivShield4);
                viewHolder.shieldImage5 = (ImageView) convertView.findViewById(R.id.ivShield5);
                viewHolder.scoreText = (TextView) convertView.findViewById(R.id.tvScore);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows keep their old background, so non-highlighted rows are explicitly
            // cleared to no background.
            if (highlightedIndex == position)
                convertView.setBackgroundResource(R.drawable.shape_wordquestion); // 背景资源
            else convertView.setBackgroundResource(0);


            Sentence sentence = items.get(position);
            viewHolder.sentenceText.setText(Html.fromHtml(sentence.text));
             Drawable icon;
            // The indicator follows the sentence's selected flag, which the switch paths set on
            // one sentence at a time.
            if(sentence.selected == true) icon = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            else  icon = activity.getDrawable(R.drawable.ic_icon_indicator);
            if (icon != null) {
                // 设置图标大小，例如 24dp
                icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                // 将图标添加到 TextView 的左侧
                viewHolder.sentenceText.setCompoundDrawables(icon, null, null, null);
                viewHolder.sentenceText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2)); // 图标和文本之间的间距
            }
            viewHolder.translationText.setText(Html.fromHtml(sentence.translation));

            // textMode 1 shows only the text, 2 only the translation, and any other value both.
            if (sentence.textMode == 1) {
                viewHolder.sentenceText.setVisibility(View.VISIBLE);
                viewHolder.translationText.setVisibility(View.GONE);
            } else if (sentence.textMode == 2) {
                viewHolder.sentenceText.setVisibility(View.GONE);
                viewHolder.translationText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sentenceText.setVisibility(View.VISIBLE);
                viewHolder.translationText.setVisibility(View.VISIBLE);
            }

            // A row shows its shields and label once the sentence has a stored score. INVISIBLE
            // rather than GONE keeps unscored rows the same height.
            if (sentence.shieldCount >= 0)
            {
                if (sentence.shieldCount >= 1) viewHolder.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                else viewHolder.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                if (sentence.shieldCount >= 2) viewHolder.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                else viewHolder.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                if (sentence.shieldCount >= 3) viewHolder.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                else viewHolder.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                if (sentence.shieldCount >= 4) viewHolder.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                else viewHolder.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                if (sentence.shieldCount >= 5) viewHolder.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                else viewHolder.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);

                String feedback = String.format(Locale.CHINESE, "", sentence.scoreLabel);
                viewHolder.scoreText.setText(feedback);
                viewHolder.scorePanel.setVisibility(View.VISIBLE);
            }
            else viewHolder.scorePanel.setVisibility(View.INVISIBLE);

            return convertView;
        }

        /**
         * Cached child views for one row.
         */
        public class ViewHolder {
            public LinearLayout scorePanel;
            public TextView sentenceText, translationText, scoreText;
            public ImageView shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5;
        }
    }

    /**
     * Times a recording and shows its elapsed time on the seek bar. It stops the recorder at the
     * end, or cleans up early if recording has already ended.
     */
    public class RecordCountdown extends CountDownTimer {

        /**
         * Kept so each tick can derive the elapsed time from the remaining time.
         */
        public final int totalMillis;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = (int) millisInFuture;
        }

        /**
         * Stops the recorder when the time runs out, unless the view or the activity is already
         * going away.
         */
        @Override
        public void onFinish() {
            if (destroyed) return;
            if (activity.isFinishing()) return;
            countdownTimer = null;
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        /**
         * Checks on each tick whether the recording is still active before drawing progress.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // If recording was ended another way, the timer cancels itself and releases any
            // remaining recorder.
            if (playState != 1) {
                cancel();
                countdownTimer = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                return;
            }

            if (activity.isFinishing()) return;
            // A recording that was cut short nulls the recorder, so the timer stops too.
            if (recorder == null) {
                cancel();
                countdownTimer = null;
                return;
            }

            // With a total of 2600 ms and 2000 ms remaining, elapsed is 600 ms.
            int elapsedMs = (int) (totalMillis - millisUntilFinished);
            if (elapsedMs > 0) {
                updateProgressText(recordDuration, elapsedMs);
            }
        }
    }

    /**
     * Receives a recording's score. It writes the score into the current sentence and the record
     * panel, then returns to idle.
     */
    public class ScoreListener implements AudioFileConverter.ResultListener {

        public final String requestTag;

        public ScoreListener(String requestTag) {
            this.requestTag = requestTag;
        }

        @Override
        public void onScoreResult(int errCode, String scoreLabel, int shieldNum, String msg) {
            // Results arriving after the view is gone are dropped before they touch any view.
            if (destroyed) return;

            int pos = currentIndex;
            if (pos < 0 || pos >= sentenceCount) return;

            // Only the latest request counts. Starting a new recording or switching sentences in
            // record mode replaces pendingRequestTag, so older results stop here.
            if (!requestTag.equals(pendingRequestTag)) return;

            // The score is attached to the sentence current when the result arrives; the tag check
            // above keeps that the same sentence the recording was made for.
            final Sentence sentence = sentences.get(currentIndex);

            // errCode 0 means success, and the shield count, label and feedback are stored on the
            // sentence. Any other code hides the shield panel and leaves the stored score
            // unchanged.
            if (errCode == 0){
                sentence.shieldCount = shieldNum;
                sentence.scoreLabel = scoreLabel;
                sentence.feedback = msg;
                String feedback = AudioFiles.concat(String.format(Locale.CHINESE, "", scoreLabel), " ", msg);
                scoreText.setText(feedback);

                scoreProgress.setVisibility(View.INVISIBLE);

                if (shieldNum >= 1) shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                if (shieldNum >= 2) shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                if (shieldNum >= 3) shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                if (shieldNum >= 4) shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                if (shieldNum >= 5) shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage5.setImageResource(R.drawable.ic_shield_full_u);

                shieldPanel.setVisibility(View.VISIBLE);
            }
            else shieldPanel.setVisibility(View.INVISIBLE);

            recordText.setText("");
            recordIcon.setImageLevel(1);

            File recordFile = new File(sentence.audioPath);
            if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0)
            {
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            }
            else
            {
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            }

            // Back to idle so the seek bar and ticker work again; the adapter refresh shows the
            // new score in the row.
            playState = 0;
            sentenceAdapter.notifyDataSetChanged();
        }
    }


    /**
     * One timed line of the media, with its texts, timing and the user's latest score.
     */
    public static class Sentence {

        public int textMode = 0;
        public boolean selected = false;

        /**
         * -1 means not scored yet; 0 and above is the number of filled shields, out of five
         * displayed.
         */
        public int shieldCount = -1;
        public String scoreLabel = "", feedback = "";
        public String audioPath = "";
        public int sentenceId = 0;

        public String text = "", translation = "", pinyin = "";

        /**
         * Times are in seconds. An end below 0.001 means the sentence runs to the media end.
         */
        public double startSeconds = 0, endSeconds = 0;
        /**
         * 0 means the sentence is not scored.
         */
        public int scorable = 0;

    }

    /**
     * Handles request code 11, whose result carries a playback position under the key result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Other request codes are ignored.
        if (requestCode == 11) {
            suppressTicker = false;

            int pauseAt = 0;
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    pauseAt = bundle.getInt("result", 0);
                }
            }

            // Accepts only positions more than 100 ms from either end: in a 60000 ms video, 101 to
            // 59899.
            if (pauseAt > 100 && pauseAt < (videoView.duration - 100)) {
                pausePosition = pauseAt;

                if (sentenceCount <= 0) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pauseAt);
                    return;
                }

                Sentence segment = null;
                int index = -1;
                // Same first-sentence-ending-after-the-position lookup as in
                // SeekListener.onStopTrackingTouch.
                for (int i = 0; i < sentenceCount; i++) {
                    Sentence item = sentences.get(i);
                    int endMs = (item.endSeconds < 0.001) ? videoView.duration
                            : (int) (item.endSeconds * 1000);
                    if (pauseAt < endMs) {
                        index = i;
                        segment = item;
                        break;
                    }
                }

                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(pauseAt);

                // If the position has no sentence, or is already in the current one, only the seek
                // happens.
                if (segment == null || index == currentIndex)
                    return;

                // Holds off ticker auto-advance until the seek lands inside the new sentence.
                sentenceSwitching = true;

                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    Sentence old = sentences.get(currentIndex);
                    if (old != null && old.selected)
                        old.selected = false;
                }

                currentIndex = index;
                segment.selected = true;

                sentenceList.setSelectionFromTop(index, 0);
                sentenceAdapter.highlightedIndex = currentIndex;
                sentenceAdapter.notifyDataSetInvalidated();

                if (recordMode)
                    showSentenceScore(segment);
            }
        }
    }

    /**
     * Jumps playback to sentence index and makes it the current row. It returns early while busy,
     * before the video is ready, without sentences, or for a negative index.
     */
    public static void playSentenceAt(rhymeMain self, int index) {
        if (self.videoView.mediaPlayer == null)
            return;

        if (self.playState != 0)
            return;
        if (self.videoView.isPreparing)
            return;

        // No sentences.
        if (self.sentenceCount <= 0)
            return;
        // Invalid index.
        if (index < 0)
            return;

        // An index past the end only refreshes the list.
        if (index >= self.sentenceCount) {
            self.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }

        Sentence sentence = self.sentences.get(index);
        if (sentence == null)
            return;

        // Marks a jump so that, with readTextContinue off, the ticker pauses at the next boundary.
        self.sentencePending = true;
        self.autoPaused = false;

        // In record mode, an active recording is abandoned and the panel shows the new sentence.
        if (self.recordMode) {
            self.pendingRequestTag = "";
            self.stopRecording();
            self.showSentenceScore(sentence);
        }

        self.playButton.setImageResource(R.drawable.ic_pause);
        self.playButton.setTag(0);

        // Keeps the ticker from choosing another sentence until the seek lands.
        self.sentenceSwitching = true;

        // Seconds to milliseconds: 2.35 s becomes 2350.
        int startMs = (int) (sentence.startSeconds * 1000);
        self.videoView.seekTo(startMs);

        int old = self.currentIndex;
        if (old >= 0 && old < self.sentenceCount) {
            Sentence previousSentence = self.sentences.get(old);
            if (previousSentence != null && previousSentence.selected)
                previousSentence.selected = false;
        }

        self.currentIndex = index;
        sentence.selected = true;

        self.sentenceList.setSelectionFromTop(index, 0);
        self.sentenceAdapter.highlightedIndex = self.currentIndex;
        self.sentenceAdapter.notifyDataSetInvalidated();

        // A saved recording replaces the sound only outside record mode, when originalSound is off
        // and the file is non-empty.
        File localFile = null;
        if (!self.recordMode && !self.originalSound) {
            File candidate = new File(sentence.audioPath);
            if (candidate.exists() && candidate.isFile() && candidate.length() > 0)
                localFile = candidate;
        }

        MediaPlayer video = self.videoView.mediaPlayer;

        // Mute the video while the local recording plays.
        if (localFile != null) {
            // The video keeps playing silently under the recording; the else branch restores full
            // volume for sentences without a recording.
            video.setVolume(0, 0);

            String path = localFile.getAbsolutePath();
            self.audioPlayer.reset();
            try {
                self.audioPlayer.setDataSource(path);
                self.audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            self.audioPlayer.start();
        } else
            video.setVolume(1, 1);
    }

    /**
     * Starts playing the given local path or proxy URL in the video view and starts the ticker the
     * first time.
     */
    public final void loadVideo(String videoPath) {
        // background image
        if (mediaType == 1) {
            // For mediaType 1, the image strip loops singingImages over the shared area.
            switchImage.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;

            // start new images
            AutoSwitchImageView view = switchImage;
            view.setImages(singingImages);
            view.loop = true;
            view.autoSwitch = true;
            view.start();
        } else {
            // For video items, any running image animation is stopped and hidden.
            switchImage.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            // stop existing images
            switchImage.stop();
        }

        // The duration may not be known until preparation ends, so the progress display is redrawn
        // then with the real duration.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer vplayer) {
                updateProgressText(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgressText(videoView.duration, 0);

        // The null check keeps a second loadVideo call from posting a second ticker.
        if (progressTicker == null) {
            progressTicker = new ProgressTicker();
            mainHandler.postDelayed(progressTicker, 0);
        }
    }


    /**
     * Shows all five shields empty, keeping the panel visible.
     */
    public final void resetShields() {
        shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
        shieldPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Sets destroyed first so player, timer and score callbacks that still arrive return early. It
     * then stops the ticker, releases the players and the countdown, and deletes the temporary
     * recordings.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (mainHandler != null && progressTicker != null) {
            mainHandler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (recorder != null)
        {
            recorder.release();
            recorder = null;
        }

        // Removes every recording made in this view, so saved recordings do not survive leaving
        // the screen.
        WavConverter.clearDir(audioTempDir);
    }

    /**
     * Builds the sentence list from a code-81 reply; other codes are ignored.
     */
    @Override
    public void dispatchResponse(int code, String nonce, JSONArray data, String extra, byte[] bytes) {
        if (code == 81) {
            if (data != null) {
                // Each row is an array of sentence id, start seconds, end seconds, text, pinyin,
                // translation and scorable flag, with 0 or an empty string for missing entries.
                for (int index = 0; index < data.length(); index++) {
                    JSONArray row = data.optJSONArray(index);
                    int sentenceId = row.optInt(0, 0);
                    double startSeconds = row.optDouble(1, 0);
                    double endSeconds = row.optDouble(2, 0);
                    String text = row.optString(3, "");
                    String pinyin = row.optString(4, "");
                    String translation = row.optString(5, "");
                    int scorable = row.optInt(6, 0);

                    Sentence item = new Sentence();
                    item.sentenceId = sentenceId;
                    item.text = text;
                    item.pinyin = pinyin;
                    item.translation = translation;
                    item.startSeconds = startSeconds;
                    item.endSeconds = endSeconds;
                    item.scorable = scorable;

                    item.textMode = showTextMode;
                    // Each sentence's recording path is built from the temp folder, the user id,
                    // an underscore, the sentence id and .wav.
                    item.audioPath = AudioFiles.buildPath(new StringBuilder().append(audioTempDir).append(MainApp.settings.userId).append("_"), item.sentenceId, ".wav");
                    sentences.add(item);
                }
            }

            // A non-empty list turns on sentence mode and shows the record button.
            sentenceCount = sentences.size();
            if (sentenceCount > 0) {
                sentenceAdapter.notifyDataSetChanged();
                recordButton.setVisibility(View.VISIBLE);

            } else {
                // Without sentences, the video area is enlarged to 0.67 of the screen width (723
                // px on a 1080 px screen) and recording is hidden.
                FrameLayout.LayoutParams layoutParams_videoView = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams_videoView.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(layoutParams_videoView);
                videoView.videoWidth = layoutParams_videoView.width;
                videoView.videoHeight = layoutParams_videoView.height;

                recordButton.setVisibility(View.GONE);
            }
        }
    }
}
