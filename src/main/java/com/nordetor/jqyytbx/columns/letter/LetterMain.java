/*
 * Shows the items of RecordState.letterWords one at a time. Each item gets a stroke video or a
 * picture, an optional word video, its text, two audio buttons and a spell-and-record panel.
 * loadItem is the single entry point that stops whatever the previous item started and fills every
 * view. The next button's text picks the step: the video phase first, then the recording panel,
 * then the next item. Audio taps can first splice per-letter sounds out of the in-memory
 * Letter.data bytes into a temporary file, highlighting each character meanwhile, and then play
 * the word audio through pendingCallback. Recording asks for the microphone permission, runs a
 * countdown that stops the shared recorder, and shows the score through ScoreListener. Callbacks
 * that arrive after onDestroyView return early on the destroyed flag.
 */
package com.nordetor.jqyytbx.columns.letter;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import abdc.dialog.SettingsDialog;
import app.util.audio.files.AudioFiles;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.AudioFileConverter;
import app.core.common.base.AudioOffsets;
import base.net.api.task.AudioPlayer;
import base.net.api.task.BaseFragment;
import app.core.common.base.ImageLoadTask;
import app.audio.model.RecordState;
import app.audio.model.UnitInfo;
import app.ui.common.listeners.letter.ConvertAndPlayCallback;
import app.ui.common.listeners.letter.PlayFileTask;
import app.ui.common.listeners.letter.PlayRecordClickListener;
import app.ui.common.listeners.letter.RecordCompletionListener;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.BaseActivity;
import com.nordetor.jqyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment state lives in public fields so the listener classes created here can read and reset
 * it.
 */
public class LetterMain extends BaseFragment {
    public TextView titleText;
    public TextView wordText;

    public TextView wordChineseText;
    public TextView phoneticText;
    public ImageView audio0Button;
    public ImageView audio1Button;
    public ImageView wordImage;
    public CustomVideoView brushVideo;
    public CustomVideoView wordVideo;
    public ImageView playBrushVideoButton;
    public ImageView playWordVideoButton;
    public FrameLayout wordVideoContainer;
    public Button previousButton;
    public Button nextButton;
    public LinearLayout spellLayout;
    public RelativeLayout playRecordLayout;
    public RelativeLayout recordLayout;
    public TextView recordHintText;
    public ImageView playRecordButton;
    public ImageView recordButton;
    public TextView scoreText;
    public TextView commentText;
    // 减少读写，我们把data文件全部读取到内存中
    public byte[] letterData;
    public boolean soundEnabled; // 是否开启了播放标识音
    /**
     * Looked up in rootView by the audio player's listeners, which set that view to image level 0
     * once prepared and back to 1 on completion.
     */
    public int lastAudioViewId; // 最近点击的那个音频ImageView
    /**
     * Set just before a spelled playback starts and cleared by the callback itself; the audio
     * player's completion listener runs it, which chains the letter sounds into the word audio.
     */
    public PlaybackCallback pendingCallback; // 待执行的播放完成事件
    /**
     * Cancelled by loadItem and onDestroyView but not set to null, so a new tap simply replaces
     * it.
     */
    public HighlightCountdown highlightTimer;
    /**
     * Holds the same list object as RecordState.letterWords, not a copy, so changes made there
     * show up here.
     */
    public final ArrayList<UnitInfo> items = RecordState.letterWords;
    public int currentIndex; // 当前显示的单词索引
    public  UnitInfo currentItem; // 当前显示的单词信息
    public String audioDir; // 音频目录名，以路径分隔符结束
    public String imageDir; // 图片目录名
    public boolean canPlayAudio; // 当前是否可播放音频
    public boolean animateWord; // 是否开启卡片动画
    public RecordCountdown recordCountdown; // 录音倒计时
    public AudioPlayer recorder; // 录音对象
    /**
     * Set to 1 by RecordClickListener before the permission request and reset to 0 when the next
     * button switches to the recording panel; any other value makes record taps do nothing.
     */
    public int recordState; // 录音状态，0：未开始，1：录音中
    public MediaPlayer recordPlayer;
    /**
     * Set once a score arrives; ScoreListener resets the record controls only when recordFinished
     * is also true.
     */
    public boolean scored;
    public boolean recordFinished;
    /**
     * Worked out when the recording panel opens as word length / 12 + 2, so a 5-character word
     * gets 0 + 2 = 2 seconds and a 25-character word gets 2 + 2 = 4.
     */
    public int recordSeconds;
    public MediaPlayer audioPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records which screen is showing in the field inherited from BaseFragment.
        currentDestination = "LetterMain";
        return inflater.inflate(R.layout.fragment_lettermain,
                container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set first, because listeners and timers that fire during or after teardown check this
        // flag before touching views.
        destroyed = true;
        // Each player, timer and recorder is stopped and released here; the ones nulled are
        // skipped safely by later null checks.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) recordPlayer.stop();
            recordPlayer.release();
            recordPlayer = null;
        }
        // Cancelling stops further ticks, so the highlight cannot be applied to a view that has
        // gone.
        if (highlightTimer != null) highlightTimer.cancel();
        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.bookName, "趣学字母");
        // Builds the book's audio folder from filesDirPath, "/book", the book id and "/audio/";
        // the trailing separator lets file names be appended directly in loadItem.
        audioDir = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.bookId, "/audio/");
        File file = new File(audioDir);
        if (!file.exists()) {
            // If a folder cannot be created the method returns before the players, views and
            // listeners are set up, so no item is loaded at all.
            if (!file.mkdirs())
                return;
        }
        imageDir = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.bookId, "/img/");
        file = new File(imageDir);
        if (!file.exists()) {
            if (!file.mkdirs())
                return;
        }

        // A single player serves every word and spelled-letter sound; its two listeners flip the
        // icon of the button tapped last.
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View v = rootView.findViewById(lastAudioViewId);
                if (v instanceof ImageView) ((ImageView) v).setImageLevel(0);
            }
        });
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                if (mp != null && rootView != null) {
                    View v = rootView.findViewById(lastAudioViewId);
                    if (v instanceof ImageView) ((ImageView) v).setImageLevel(1);
                }
                // This is the only place pendingCallback runs after a file finishes playing.
                if (pendingCallback != null) pendingCallback.onComplete();
            }
        });
        // Reset when the recording panel opens; that step also gives it a
        // RecordCompletionListener.
        recordPlayer = new MediaPlayer();

        titleText = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        wordChineseText = rootView.findViewById(R.id.tvWordcn);
        phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audio0Button = rootView.findViewById(R.id.ivAudio0);
        audio1Button = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        brushVideo = rootView.findViewById(R.id.vvBrush);
        wordVideo = rootView.findViewById(R.id.vvWord);
        playBrushVideoButton = rootView.findViewById(R.id.ivPlayVideo);
        playWordVideoButton = rootView.findViewById(R.id.ivPlayVideo2);
        ProgressBar loadingBar = rootView.findViewById(R.id.pbLoading);
        ProgressBar loadingBar2 = rootView.findViewById(R.id.pbLoading2);
        FrameLayout videoContainer = rootView.findViewById(R.id.flVideo);
        wordVideoContainer = rootView.findViewById(R.id.flVideo2);
        previousButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        spellLayout = rootView.findViewById(R.id.llSpell);
        playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = rootView.findViewById(R.id.rlRecord);
        recordHintText = rootView.findViewById(R.id.tvRecordText);
        playRecordButton = rootView.findViewById(R.id.ivPlayrecord);
        recordButton = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        // The video box height is 0.56 of the screen width less 40 pixels; with a screen width of
        // 1080 that is 1040 * 0.56 = 582.4, truncated to 582.
        lp.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        videoContainer.setLayoutParams(lp);
        // make the layouts same.
        wordVideoContainer.setLayoutParams(lp);
        // Each video view is tied to its own progress bar, which is given View.GONE, before init.
        brushVideo.setLoadingBar(loadingBar, View.GONE);
        wordVideo.setLoadingBar(loadingBar2, View.GONE);
        brushVideo.init();
        wordVideo.init();

        // cache
        String path = AudioFiles.buildPath(new StringBuilder(), MainApp.filesDirPath, "/Letter.data");
        file = new File(path);
        byte[] fileByte = null;
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                // A zero-length file leaves fileByte null without allocating.
                if(fis.getChannel().size()!=0) {
                    // The buffer is sized from available(), and one read call fills it.
                    fileByte = new byte[fis.available()];
                    int read = fis.read(fileByte);
                    fis.close();
                    // Zero or negative bytes read count as no data, so spelling is skipped rather
                    // than splicing from an empty buffer.
                    if (read <= 0) {
                        fileByte = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                fileByte = null;
            }
        }
        letterData = fileByte;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Plays the click sound, then returns to the letter word list destination.
                activity.navController.navigate(R.id.id_letterwords, null, null);
            }
        });

        // The menu icon opens the settings dialog; the handler is BackClickListener, despite its
        // name.
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new BackClickListener());
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless word animation is enabled.
                flipWordImage(LetterMain.this);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text chooses the action: "返回" is set on the first item and leaves
                // the screen, while "上一个" loads the previous item.
                if (previousButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (previousButton.getText().toString().equals("上一个")) {
                    loadItem(currentIndex - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "继续" is shown after loadItem and switches from the video phase to the spelling
                // and recording panel.
                if (nextButton.getText().toString().equals("继续")) {
                    // Everything from the video phase or an earlier recording is stopped first, so
                    // no audio or countdown runs into the recording step.
                    brushVideo.pause();
                    wordVideo.pause();
                    if (recordPlayer != null) {
                        if (recordPlayer.isPlaying()) recordPlayer.stop();
                        recordPlayer.reset();
                    }
                    if (recordCountdown != null) {
                        recordCountdown.cancel();
                        recordCountdown = null;
                    }
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    wordVideoContainer.setVisibility(View.GONE);
                    spellLayout.setVisibility(View.VISIBLE);
                    // On the last item the button now leaves the screen instead of advancing.
                    if (currentIndex == items.size() - 1) {
                        nextButton.setText("返回");
                    } else {
                        nextButton.setText("下一个");
                    }
                    recordSeconds = (currentItem.word.length() / 12) + 2;
                    String hint = String.format(Locale.CHINESE,
                            "点击录音，%d秒后自动结束", recordSeconds);
                    recordHintText.setText(hint);
                    scoreText.setText("");
                    commentText.setText("");
                    recordButton.setImageResource(R.drawable.ic_record);
                    // Puts the record button back to idle so RecordClickListener accepts a tap.
                    recordState = 0;
                    // The recording for this user and item lives in the book's audio folder as
                    // userId_itemId.wav.
                    String path = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath)
                                    .append("/book").append(MainApp.currentBook.bookId)
                                    .append("/audio/").append(MainApp.settings.userId).append("_"),
                            currentItem.id, ".wav");
                    File file = new File(path);
                    // The playback icon uses level 1 only when a non-empty recording already
                    // exists, and level 0 otherwise.
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        playRecordButton.setImageLevel(1);
                    } else {
                        playRecordButton.setImageLevel(0);
                    }
                    // The tag keeps the recording path on the button for code that only holds the
                    // view.
                    playRecordButton.setTag(path);
                    playRecordLayout.setOnClickListener(new PlayRecordClickListener(LetterMain.this, path));
                    LetterMain.RecordClickListener recordClickListener = new LetterMain.RecordClickListener();
                    recordLayout.setOnClickListener(recordClickListener);
                    // The completion listener gets the hint text, so it can restore it once the
                    // recording has played.
                    recordPlayer.setOnCompletionListener(new RecordCompletionListener(LetterMain.this, hint));
                } else if (nextButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (nextButton.getText().toString().equals("下一个")) {
                    loadItem(currentIndex + 1);
                }
            }
        });

        // initialize the first item content.
        loadItem(RecordState.letterWordIndex);
    }

    public static void flipWordImage(LetterMain letterMain) {
        if (letterMain.animateWord) {
            // A large camera distance keeps the full rotationY turn from distorting heavily in
            // perspective.
            letterMain.wordImage.setCameraDistance(60000);
            ObjectAnimator animator = ObjectAnimator.ofFloat(letterMain.wordImage,
                    "rotationY", 0, 360);
            // A full 360-degree turn over 2000 ms, so the image ends facing front again.
            animator.setDuration(2000);
            animator.start();
        }
    }

    public final void loadItem(int newIndex) {
        // Out-of-range indexes are ignored. With 10 items, loadItem(10) or loadItem(-1) returns
        // before anything is stopped or changed.
        if ((newIndex < 0) || (newIndex > items.size() - 1)) return;

        // Stops the previous item's highlight, audio, record countdown, recorder and recording
        // playback before the fields switch to the new item.
        if (highlightTimer != null) highlightTimer.cancel();
        if (audioPlayer != null) if (audioPlayer.isPlaying()) audioPlayer.stop();

        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) recordPlayer.stop();
        }
        // Every item starts in the video phase with the spelling panel hidden.
        wordVideoContainer.setVisibility(View.VISIBLE);
        spellLayout.setVisibility(View.GONE);

        currentIndex = newIndex;
        currentItem = items.get(newIndex);
        // 需要检查声音及动画状态
        canPlayAudio = true;
        // The sound and animation switches are read again on every load, both defaulting to true,
        // so values saved under these keys since the last load apply here.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                Context.MODE_PRIVATE);
        soundEnabled = sp.getBoolean("AbdcLetterSound", true);
        animateWord = sp.getBoolean("AbdcWordAnimate", true);

        int count = items.size();
        // The title counts from 1: index 0 of 12 items shows 第1/12个.
        titleText.setText(String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", newIndex + 1, count));

        // Only type 0 items whose text is one character get the stroke video; all others show the
        // picture.
        if (currentItem.type == 0 && currentItem.word.length() == 1) {
            brushVideo.setVisibility(View.VISIBLE);
            wordImage.setVisibility(View.GONE);

            // Add listeners for brush video
            brushVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (destroyed) return;
                    playBrushVideoButton.setVisibility(View.VISIBLE);
                }
            });
            brushVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Starting and at once pausing leaves the video prepared and paused, so it
                    // plays only when the play button is tapped.
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    brushVideo.start();
                    brushVideo.requestFocus();
                    brushVideo.pause();
                }
            });
            brushVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Deletes the file at the failed video path, so a broken cached file is not
                    // reused the next time this item loads.
                    File file = new File(brushVideo.videoPath);
                    if (file.isFile() && file.exists()) file.delete();
                    mediaPlayer.reset();
                    return false;
                }
            });
            // The cached stroke video is named by book id, an underscore and the item's audioFile
            // value.
            String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentItem.audioFile;
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playBrushVideoButton.setVisibility(View.VISIBLE);
                brushVideo.setVideoPath(path);
            } else {
                String videoUrl = currentItem.audioUrl;
                String fileName = currentItem.audioFile;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(fileName)) {
                    // Without a usable cached copy, the video streams through the app's proxy
                    // server; the file name goes in as a "&filename=" query part.
                    String url = videoUrl + "&filename=" + fileName;
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(url);
                    playBrushVideoButton.setVisibility(View.VISIBLE);
                    brushVideo.setVideoPath(proxyUrl);
                }
            }
            playBrushVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brushVideo.start();
                    playBrushVideoButton.setVisibility(View.GONE);
                }
            });
        } else {
            brushVideo.setVisibility(View.GONE);
            wordImage.setVisibility(View.VISIBLE);
            playBrushVideoButton.setVisibility(View.GONE);

            String path = imageDir + currentItem.imageFile;
            File file = new File(path);
            // A non-empty local picture is decoded directly; otherwise ImageLoadTask fetches
            // imageUrl on the shared thread pool, given the local path as the second argument.
            if (file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                wordImage.setImageBitmap(bitmap);
            } else {
                ImageLoadTask ilt = new ImageLoadTask(new ImageLoadTask.Callback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true);
                ilt.executeOnExecutor(ApiRequestTask.threadPool, currentItem.imageUrl, path);
            }
        }

        // The word video box shows only when the item names a video1File; its listeners and
        // caching follow the stroke video's.
        if (!TextUtils.isEmpty(currentItem.video1File)) {
            wordVideoContainer.setVisibility(View.VISIBLE);
            // Add listeners for word video
            wordVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (destroyed) return;
                    playWordVideoButton.setVisibility(View.VISIBLE);
                }
            });
            wordVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    wordVideo.start();
                    wordVideo.requestFocus();
                    wordVideo.pause();
                }
            });
            wordVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    File file = new File(wordVideo.videoPath);
                    if (file.isFile() && file.exists()) file.delete();
                    mediaPlayer.reset();
                    return false;
                }
            });

            // Cached word videos are named by book id, an underscore and video1File.
            String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentItem.video1File;
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playWordVideoButton.setVisibility(View.VISIBLE);
                wordVideo.setVideoPath(path);
            } else {
                String videoUrl = currentItem.videoUrl;
                String fileName = currentItem.video1File;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(fileName)) {
                    String url = videoUrl + "&filename=" + fileName;
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(url);
                    playWordVideoButton.setVisibility(View.VISIBLE);
                    wordVideo.setVideoPath(proxyUrl);
                }
            }
            playWordVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playWordVideoButton.setVisibility(View.GONE);
                    wordVideo.start();
                }
            });
        } else {
            wordVideoContainer.setVisibility(View.GONE);
        }

        wordText.setText(currentItem.word);
        // The meaning uses "|" as a line break; for example "猫|小猫" becomes two lines through the
        // <br> that Html.fromHtml renders.
        wordChineseText.setText(Html.fromHtml(currentItem.meaning.replace("|", "<br>")));
        phoneticText.setText(currentItem.phonetic);

        // One listener serves both audio buttons; it tells them apart by view id.
        LetterMain.AudioClickListener audioClickListener = new LetterMain.AudioClickListener();
        // A button with a file name is enabled at image level 1; one without is disabled at level
        // 0.
        if (!TextUtils.isEmpty(currentItem.audio0File)) {
            audio0Button.setImageLevel(1);
            audio0Button.setOnClickListener(audioClickListener);
            audio0Button.setEnabled(true);
            String path = audioDir + currentItem.audio0File;
            File file = new File(path);
            // The previous item's path goes, so a missing file plays nothing.
            audio0Button.setTag(null);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audio0Button.setTag(path);
            }
        } else {
            audio0Button.setImageLevel(0);
            audio0Button.setEnabled(false);
        }

        if (!TextUtils.isEmpty(currentItem.audio1File)) {
            audio1Button.setImageLevel(1);
            audio1Button.setOnClickListener(audioClickListener);
            audio1Button.setEnabled(true);
            String path = audioDir + currentItem.audio1File;
            File file = new File(path);
            // The previous item's path goes, so a missing file plays nothing.
            audio1Button.setTag(null);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audio1Button.setTag(path);
            }
        } else {
            audio1Button.setImageLevel(0);
            audio1Button.setEnabled(false);
        }

        // Plays the first enabled button right away, preferring audio0Button; an enabled button
        // whose file is missing has a null tag and plays nothing.
        if (audio0Button.isEnabled()) {
            audioClickListener.onClick(audio0Button);
        } else if (audio1Button.isEnabled()) {
            audioClickListener.onClick(audio1Button);
        }

        if (currentIndex==0){
            previousButton.setText("返回");
        }else {
            previousButton.setText("上一个");
        }
        // spellLayout was hidden at the top of this method, so a freshly loaded item shows "继续" on
        // the next button.
        if (spellLayout.getVisibility()==View.GONE){
            nextButton.setText("继续");
        }else {
            if (currentIndex == items.size() - 1) {
                nextButton.setText("返回");
            } else {
                nextButton.setText("下一个");
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored after teardown or while a spelled playback is still running.
            if (audioPlayer == null) return;
            if (!canPlayAudio) return;

            // A sound already playing is stopped and its button put back to level 1 before the new
            // one starts.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
                View av = rootView.findViewById(lastAudioViewId);
                if (av instanceof ImageView) ((ImageView) av).setImageLevel(1);
            }

            // Updated before the tag check, so the player's icon listeners target this button.
            lastAudioViewId = v.getId();

            String tag = (String) v.getTag();
            // A null tag or one shorter than 3 characters means no local file, so nothing plays.
            if (tag == null || tag.length() < 3) return;

            if ((v.getId() == R.id.ivAudio1) || (v.getId() == R.id.ivAudio0)) {
                flipWordImage(LetterMain.this);
                // Single-character text, the letter sound switched off in settings, or no letter
                // data read, goes straight to the word audio without spelling.
                if (soundEnabled && wordText.getText().toString().length()>1 && letterData != null) {
                    // The ivAudio1 button selects letter set 0 with 1100 ms per character;
                    // ivAudio0 selects set 1 with 700 ms.
                    int type = v.getId() == R.id.ivAudio1 ? 0 : 1;
                    // Blocks further audio taps until the callback below runs.
                    canPlayAudio = false;

                    String word = wordText.getText().toString();

                    // Plays the word audio from the tag once the letters finish; after an
                    // IOException the player is not started, though audio taps are still allowed
                    // again.
                    PlaybackCallback callback = new PlaybackCallback() {
                        @Override
                        public void onComplete() {
                            pendingCallback = null;
                            canPlayAudio = true;
                            if (audioPlayer != null) {
                                try {
                                    audioPlayer.reset();
                                    audioPlayer.setDataSource(tag);
                                    audioPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                audioPlayer.start();
                            }
                        }
                    };
                    int timelong = (type == 0) ? 1100 : 700;
                    // The highlight runs for length * step + 100 ms and ticks once per step. For
                    // "cat" with set 0 that is 3 * 1100 + 100 = 3400 ms, with a tick every 1100
                    // ms.
                    highlightTimer = new HighlightCountdown(
                            word.length() * timelong + 100, timelong);
                    pendingCallback = callback; // 在OnCompletionListener中移除
                    // Only ASCII letters are spelled, uppercased so each char minus 65 ('A') gives
                    // 0 to 25; "a-b" becomes "AB".
                    word = word.replaceAll("[^a-zA-Z]", "").toUpperCase();
                    byte[] waveByte = new byte[320000];
                    int totalLen = 0;
                    char[] chars = word.toCharArray();
                    highlightTimer.start();
                    for (int i = 0; i < chars.length; i++) {
                        char theChar = chars[i];
                        // The offset table has rows of 26 entries. Rows 0 and 1 belong to set 0,
                        // rows 2 and 3 to set 1, and the last letter takes the second row of its
                        // pair.
                        int selectI = type * 2;
                        if (i == chars.length - 1) selectI += 1;
                        // Each letter's slice runs from its offset to the next entry's. For set 1
                        // and a final 'C', selectI is 3, so the start is entry 3 * 26 + 2 = 80 and
                        // the end is entry 81.
                        int position = AudioOffsets.offsets[selectI * 26 + theChar - 65];

                        int endPosition = AudioOffsets.offsets[selectI * 26 + theChar + 1 - 65];
                        System.arraycopy(letterData, position, waveByte, totalLen, endPosition - position);
                        // Slices are appended back to back into waveByte, and totalLen tracks how
                        // many bytes have been written.
                        totalLen += endPosition - position;
                    }
                    try {
                        // The same TempLetter file is overwritten on every spelled playback.
                        File waveFile = new File(MainApp.filesDirPath + "/TempLetter");
                        waveFile.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(waveFile);
                        fos.write(waveByte, 0, totalLen);
                        fos.close();
                        Handler handler = new Handler();
                        // PlayFileTask is posted to this thread's looper with the temp file and
                        // the callback that follows it.
                        handler.post(new PlayFileTask(LetterMain.this, waveFile, callback));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the temp file cannot be written, the callback runs at once so the
                        // word audio still plays.
                        callback.onComplete();
                    }
                } else {
                    // The plain path clears any leftover callback, so the player's completion
                    // listener does not start the word audio a second time.
                    pendingCallback = null;
                    canPlayAudio = true;
                    if (audioPlayer != null) {
                        try {
                            audioPlayer.reset();
                            audioPlayer.setDataSource(tag);
                            audioPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        audioPlayer.start();
                    }
                }
            }
        }
    }

    public class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClickSound();
            // Passes the current sound and animation switches to the settings dialog.
            new SettingsDialog(activity, soundEnabled, animateWord).show();
        }
    }

    /**
     * Records the current item once the microphone may be used.
     */
    public class RecordClickListener implements View.OnClickListener {
        /**
         * The outer fragment, kept as a field of this listener.
         */
        public final LetterMain letterMain = LetterMain.this;

        @Override
        public void onClick(View v) {

            // State 1 is set before the permission request, so a second tap while the request is
            // pending is ignored.
            if (recordState != 0) return; // 非初始化，录音播放中均不可录音
            recordState = 1;

            // Request code 9 is what onResult checks below.
            activity.requestPermissionsWithRationale(9,
                    new RecordPermissionCallback(),
                    Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // Results for any other request code are ignored.
                if (requestCode == 9) {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        playRecordButton.setImageLevel(0);
                        recordButton.setImageResource(R.drawable.ic_record_u);
                        // The recording path matches the one the recording panel tags, without the
                        // ".wav" suffix.
                        String fileName = MainApp.settings.userId + "_" + currentItem.id;
                        String recordPath = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath)
                                .append("/book"), MainApp.currentBook.bookId, "/audio/", fileName);
                        // The recorder is the single shared AudioPlayer.Holder.INSTANCE; it is
                        // nulled again on stop, release or item change.
                        if (recorder == null) recorder = AudioPlayer.Holder.INSTANCE;
                        ConvertAndPlayCallback recordCallback = new ConvertAndPlayCallback(
                                RecordClickListener.this, recordPath, fileName);
                        recorder.play(recordPath, recordCallback);
                        // The countdown lasts the recording time with 1-second ticks;
                        // recordSeconds of 2 gives 2000 ms, after which onFinish stops the
                        // recorder.
                        recordCountdown = new RecordCountdown(recordSeconds * 1000, 1000);
                        recordCountdown.start();
                        recorder.setListener(null);
                    } else {
                        // With the permission refused, a short toast says recording is not
                        // possible.
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Shows the score and comment for a recording; itemId holds the id of the item it was made
     * for.
     */
    public class ScoreListener implements AudioFileConverter.ResultListener {
        public final int itemId;

        public ScoreListener(int id) {
            itemId = id;
        }

        @Override
        public void onScoreResult(int code, String score, int stars, String comment) {
            // Results that arrive after the activity is finishing or the view is destroyed are
            // dropped.
            if (activity.isFinishing() || destroyed) return;
            // 判断是否已经切换
            if (itemId != currentItem.id) return;

            scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
            commentText.setText(comment);
            // Controls are put back to idle only when recordFinished is also true; otherwise only
            // the score and comment change.
            scored = true;
            if (recordFinished) {
                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(hint);
                recordButton.setImageResource(R.drawable.ic_record);
                resetIcon(playRecordButton);
            }
        }
    }

    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept in whole seconds, e.g. 3000 ms gives 3, to bound the countdown shown.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) return;
            if (destroyed) return;

            // Ticks after the recorder is gone or outside the recording state leave the hint
            // unchanged.
            if (recorder == null) return;
            if (recordState != 1) return;

            // Truncates to whole seconds, so 2999 ms left shows as 2.
            int second = (int) (millisUntilFinished / 1000);
            if ((second >= 0) && (second <= totalSeconds)) {
                String hint = String.format(Locale.CHINESE, "%d秒后结束", second);
                recordHintText.setText(hint);
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing()) return;
            if (destroyed) return;

            if (recorder != null) {
                try {
                    // A recorder that is not in a stoppable state throws IllegalStateException,
                    // which is logged; the field is still cleared.
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // Clearing the field makes later cancel and release paths skip this recorder.
                recorder = null;
            }
        }
    }
    public class HighlightCountdown extends CountDownTimer {

        /**
         * Position of the character highlighted on the next tick; it grows by one per tick and
         * highlights nothing once past the text's end.
         */
        public int charIndex = 0;

        public HighlightCountdown(long totalTimeMillis, long intervalTimeMillis) {
            super(totalTimeMillis, intervalTimeMillis);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick rebuilds the spans from the view's plain text, so only one character is
            // marked at a time.
            String text=wordText.getText().toString();
            SpannableString highlighted = new SpannableString(text);
            for (int i = 0; i < text.length(); i++) {
                if(i==charIndex){
                    // The current character is drawn green at 1.2 times the normal size.
                    ForegroundColorSpan styleSpan = new ForegroundColorSpan(Color.GREEN);
                    highlighted.setSpan(styleSpan,i,i+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
                    highlighted.setSpan(relativeSizeSpan,i,i+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordText.setText(highlighted);
            charIndex++;
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            // toString drops the spans, so setting the text again clears the last highlight.
            String text=wordText.getText().toString();
            wordText.setText(text);
        }
    }

        /**
         * Run when a spelled-letter playback is over, or at once when its temp file cannot be
         * written.
         */
        public interface PlaybackCallback {
            void onComplete();
    }
}
