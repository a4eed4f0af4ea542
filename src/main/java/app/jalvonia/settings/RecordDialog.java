/*
 * Shows one sentence of a book unit in a dialog. The user can replay its segment of a sample audio
 * file, record their own reading under a countdown, and hear that take played back. A finished
 * take is converted from PCM to WAV, sent for scoring when the sentence allows it, and the score
 * is shown as text and up to three stars. The constructor wires every view and listener. After
 * that, the shared int state decides which listener or timer may act: each start action runs only
 * from idle (0), and the stop button acts according to the current state. Callbacks check that the
 * dialog and its window still exist before they touch views.
 */
package app.jalvonia.settings;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.audio.files.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaMain;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Holds views, players and timers for one sentence. The inner listeners and timers read and write
 * these fields directly rather than passing values around.
 */
public class RecordDialog {
    public final JalvoniaMain.DialogueItem sentence;
    public final BookInfo.UnitInfo unitInfo;
    public final Activity activity;
    public final View dialogView;
    public Dialog dialog;
    public final Host host;

    // 录音状态 0=stop（还没录），1=recording,2=processing,3=playing_record,4 playing_sample
    public int state;

    /**
     * Playback rate in tenths, used as speed / 10f. For example, 10 plays at 1.0x and 8 at 0.8x.
     * The replay timer's length is divided by the same factor.
     */
    public final int speed;

    /**
     * samplePlayer plays the sentence's segment of the source audio; recordPlayer plays the user's
     * WAV take. Both are reset and prepared again before each use.
     */
    public MediaPlayer samplePlayer = new MediaPlayer();
    public MediaPlayer recordPlayer = new MediaPlayer();
    // score -1: no scored take yet
    public double startTime, endTime, score = -1;
    public int countdownSeconds;//最大录音时间,最大59秒
    /**
     * Set from the AudioPlayer singleton when recording starts and nulled when it is stopped. The
     * timers treat null as "recording already stopped".
     */
    public AudioPlayer audioPlayer;

    /**
     * Each field holds the most recent timer, so it can be cancelled before a new one replaces it.
     */
    public RecordTimer recordTimer;
    public PlaybackTimer playbackTimer;

    public final TextView contentText, scoreText, recordHint;
    public final ProgressBar scoreProgress;
    public final ImageView playButton, playRecordButton, scoreStar1, scoreStar2, scoreStar3, recordButton, stopButton;

    /**
     * Sample audio and user takes share this directory. File names are appended to it directly, as
     * in recordDir + sentence.audioName.
     */
    public final String recordDir;
    public interface Host {
        void onScore(double score);
    }
    /**
     * Reads the current book and unit from MainApp, so MainApp.currentBook must be set before
     * construction.
     */
    public RecordDialog(Activity activity, JalvoniaMain.DialogueItem sentence, int speed, Host host) {
        this.activity= activity;
        this.sentence = sentence;
        this.speed = speed;
        recordDir=AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/mp3/");

        File audioDir= new File(recordDir);
        // Created up front so that the recorder and the WAV conversion can write takes into it.
        if (!audioDir.exists()) {// Create directory if it doesn't exist
            audioDir.mkdirs();
        }

        unitInfo= MainApp.currentBook.currentUnit;
        this.host = host;

        dialogView = View.inflate(activity, R.layout.dialog_recordtext, null);
        dialog=new Dialog(activity, R.style.DialogTools);
        //初始化播放和录音
        contentText = (TextView) dialogView.findViewById(R.id.tvText);
        playButton = (ImageView) dialogView.findViewById(R.id.ivPlay);
        playRecordButton = (ImageView) dialogView.findViewById(R.id.ivPlayrecord);
        scoreText = (TextView) dialogView.findViewById(R.id.tvScore);
        scoreStar1 = (ImageView) dialogView.findViewById(R.id.ivscorestar1);
        scoreStar2 = (ImageView) dialogView.findViewById(R.id.ivscorestar2);
        scoreStar3 = (ImageView) dialogView.findViewById(R.id.ivscorestar3);
        recordHint = (TextView) dialogView.findViewById(R.id.tvRecordText);
        recordButton = (ImageView) dialogView.findViewById(R.id.ivRecord);
        scoreProgress = (ProgressBar) dialogView.findViewById(R.id.pbGetscore);
        stopButton = (ImageView) dialogView.findViewById(R.id.ivStop);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout llRecord = (LinearLayout) dialogView.findViewById(R.id.llRecord);

        state=0 ;// 0，1=recording,2 processing,3 playing
        scoreProgress.setVisibility(View.GONE);
        stopButton.setImageResource(R.drawable.ic_stop_u);
        stopButton.setOnClickListener(new StopClickListener());

        //获取必要参数
        startTime = sentence.startTime;
        endTime = sentence.endTime;

        // 初始化 UI
        contentText.setText(Html.fromHtml(AudioFiles.newBuilder("<b>").append(sentence.inputText).append("</b><br>").append(sentence.cnTextValue).toString()));
        
        // 检查原音文件是否存在
        boolean hasAudioFile = false;
        File audioFile = new File(AudioFiles.newBuilder(recordDir).append(sentence.audioName).toString());
        // Only a non-empty regular file is loaded. A missing or empty sample leaves replay unwired
        // and keeps the unavailable stop icon.
        if(audioFile.exists() && audioFile.isFile() && audioFile.length()>0) {
            try {
                //还原原音频播放器
                samplePlayer.reset();
                samplePlayer.setDataSource(recordDir +sentence.audioName );
                samplePlayer.prepare();
                // getDuration returns milliseconds. For example, 4250 ms becomes an endTime of
                // 4.25 s, so the whole file is replayed.
                if(endTime<0.001) endTime=samplePlayer.getDuration()/1000d;
                stopButton.setImageResource(R.drawable.ic_stop);
                hasAudioFile = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 只有当原音文件存在时才可重听
        if(hasAudioFile) {
            ReplayClickListener replayListener = new ReplayClickListener();
            contentText.setOnClickListener(replayListener);
            playButton.setOnClickListener(replayListener);
        }

        llRecord.setVisibility(View.VISIBLE);

        // The countdown is the segment length plus one second, rounded. For example, start 1.2 and
        // end 4.5 give 3.3 + 1 = 4.3, which rounds to 4 s. Longer segments are capped at 59 s.
        countdownSeconds =(int) Math.round(endTime-startTime+1);
        if(countdownSeconds>59)countdownSeconds=59;
        recordHint.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds));
        
        //如果不打分，显示
        if(!sentence.hasStars){
            scoreText.setText("本句不打分。");
        }
      
        //录音事件监听器
        RecordClickListener recordListener = new RecordClickListener();
        recordHint.setOnClickListener(recordListener);
        recordButton.setOnClickListener(recordListener);

        // 录音播放键设置
        if (AudioFiles.fileExists(buildPath(3))) {
            playRecordButton.setImageResource(R.drawable.ic_playrecord);
        } else {
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
        }
        playRecordButton.setOnClickListener(new PlayClickListener());
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                //重播录音，还原界面
                if (dialog == null || dialog.getWindow() == null) return;
                // Only state 3 (playing the take) returns the UI to idle. This covers both a take
                // played right after recording and one started from PlayClickListener.
                if (state == 3) {
                    recordPlayer.reset();
                    state = 0;
                    recordButton.setImageResource(R.drawable.ic_record);
                    playButton.setImageResource(R.drawable.ic_icon_audio1);
                    playRecordButton.setImageResource(R.drawable.ic_playrecord);
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                    String recordHintText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                    recordHint.setText(recordHintText);
                }

            }
        });
        //设置原文本框高度
        contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that the height cap is applied once, on the first layout pass,
                // and not again after setHeight triggers another layout.
                contentText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int viewHeight = contentText.getMeasuredHeight();// 获取Layout的高度
                // The text box is capped at 60% of MainApp.screenHeight. Taller text is clipped and
                // scrolls.
                int maxHeight = (int) (MainApp.screenHeight * 0.6);// 最大高度的60%

                // For example, on a 2000 px screen the cap is 1200 px. A measured height of 1500
                // is cut to 1200 and the text scrolls.
                if (viewHeight > maxHeight) {
                    contentText.setHeight(maxHeight);
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());// 允许滚动
                }
            }
        });
    }
    /**
     * Receives the scoring result for a take started by RecordClickListener and fills in the score
     * text and stars. The score arrives as text and must parse as a double, because
     * Double.parseDouble throws otherwise.
     */
    public class ScoreCallback implements AudioFileConverter.ResultListener {
        public ScoreCallback( ){}

        @Override
        public void onScoreResult(int result, String score, int stars, String message) {
            if (dialog == null || dialog.getWindow() == null) return;
            RecordDialog.this.score=Double.parseDouble(score);
            scoreProgress.setVisibility(View.GONE);
            recordButton.setImageResource(R.drawable.ic_record);
            scoreText.setText(Html.fromHtml(new StringBuilder().append("得分：<font color=\"blue\"><b>").append(score).append("</b></font>——").append(message).toString()));

            // The thresholds are strict. A score of 30 lights no star, 60 lights one, 61 lights
            // two, and only scores above 80 light all three.
            if (RecordDialog.this.score > 30) {
                scoreStar1.setImageResource(R.drawable.ic_star_on2);
            } else {
                scoreStar1.setImageResource(R.drawable.ic_star_off);
            }

            if (RecordDialog.this.score > 60) {
                scoreStar2.setImageResource(R.drawable.ic_star_on2);
            } else {
                scoreStar2.setImageResource(R.drawable.ic_star_off);
            }

            if (RecordDialog.this.score > 80){
                scoreStar3.setImageResource(R.drawable.ic_star_on2);
            }else {
                scoreStar3.setImageResource(R.drawable.ic_star_off);
            }
        }
    }

    /**
     * Replays only from idle and moves to state 4 until the stop button or PlaybackTimer ends
     * playback.
     */
    public class ReplayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            if (state != 0) return;
            playButton.setImageResource(R.drawable.ic_icon_audio1_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            state = 4;
            samplePlayer.pause();
            try {
                // The player is reset and prepared again on every replay, so it can seek and start
                // even after StopClickListener has stopped it.
                samplePlayer.reset();
                samplePlayer.setDataSource(recordDir +sentence.audioName);
                samplePlayer.prepare();
                // Playback parameters exist only from API 23. On older versions the player keeps
                // its normal rate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (Math.abs(samplePlayer.getPlaybackParams().getSpeed() - speed / 10f) > 0.01)
                        samplePlayer.setPlaybackParams(samplePlayer.getPlaybackParams().setSpeed(speed / 10f));
                // seekTo takes milliseconds. A start of 1.2 s seeks to 1200.
                samplePlayer.seekTo((int) (startTime * 1000));
                samplePlayer.start();
                // The timer covers the segment at the chosen speed. For example, a 3 s segment at
                // speed 8 gives 3 × 10000 / 8 = 3750 ms, ticking every 150 ms.
                playbackTimer=new PlaybackTimer((int) ((endTime-startTime)*10000d/speed),150);//播放时间按倍速重新计算

                playbackTimer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds names for the current user's take of this sentence: kind 0 is userId_itemId, kind 1
     * adds .wav, and kinds 2 and 3 are the same with recordDir in front. Any other kind gives an
     * empty string.
     */
    public String buildPath(int kind) {
        switch (kind) {
            case 0: return new StringBuilder().append(MainApp.settings.userId).append("_").append(sentence.itemId).toString();
            case 1: return new StringBuilder().append(MainApp.settings.userId).append("_").append(sentence.itemId).append(".wav").toString();
            case 2: return (new StringBuilder().append(recordDir).append(MainApp.settings.userId).append("_").append(sentence.itemId).toString());
            case 3: return new StringBuilder().append(recordDir).append(MainApp.settings.userId).append("_").append(sentence.itemId).append(".wav").toString();
            default:return "";
        }
    }

    /**
     * Starts a take from idle. It clears the previous score, enters state 1 and disables the
     * play-take button until the new take is ready.
     */
    public class RecordClickListener implements View.OnClickListener {
        public RecordClickListener() {}
        
        @Override
        public void onClick(View v) {
            if (state != 0) return;
            score = -1;
            state = 1;
            recordButton.setImageResource(R.drawable.ic_record_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
            // 生成录制音频名
            final String audioname = buildPath(0);
            final String basePath = AudioFiles.buildPath(new StringBuilder(), recordDir, audioname);

            // The same AudioPlayer instance is reused. StopClickListener and RecordTimer.onFinish
            // null this field, so it is fetched again on the next take.
            if (audioPlayer == null) audioPlayer = AudioPlayer.Holder.INSTANCE;

            // 开始录音，完成后转换为 wav，评分并回放
            audioPlayer.play(basePath, new AudioPlayer.Job() {
                @Override
                public void execute() {
                    if (dialog == null || dialog.getWindow() == null) return;

                    state = 2;
                    // The recorder's PCM output is read from basePath plus "_out.pcm". The WAV
                    // goes to basePath + ".wav", the same file as buildPath(3), so
                    // PlayClickListener can replay it later.
                    String audioPath = AudioFiles.buildPath(new StringBuilder(), basePath, "_out.pcm");
                    final String wavPath = basePath + ".wav";

                    WavConverter.convert(audioPath, wavPath, true);
                    if (AudioFiles.fileExists(wavPath)) {
                        if (sentence.hasStars) {
                            // Scoring runs only for sentences with stars. Its result reaches
                            // ScoreCallback.onScoreResult.
                            new AudioFileConverter(sentence.inputText, audioname, wavPath, unitInfo._id, "pcm", new ScoreCallback());
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog == null || dialog.getWindow() == null) return;
                                try {
                                    
                                    stopButton.setImageResource(R.drawable.ic_stop);
                                    if (sentence.hasStars) {
                                        scoreProgress.setVisibility(View.VISIBLE);
                                        scoreText.setText("正在评分，请稍候");
                                    }
                                    String recordPlayText = "正在播放您的录音。";
                                    recordHint.setText(recordPlayText);

                                    // State 3 lets the completion listener and the stop button
                                    // return the dialog to idle after this automatic playback.
                                    state = 3;
                                    recordPlayer.reset();
                                    recordPlayer.setDataSource(wavPath);
                                    recordPlayer.prepare();
                                    recordPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // No usable recording: the dialog goes back to idle so a new take can
                        // start.
                        state = 0;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordButton.setImageResource(R.drawable.ic_record);
                                stopButton.setImageResource(R.drawable.ic_stop_u);
                            }
                        });
                    }
                }
            });
            // When the countdown runs out, RecordTimer.onFinish stops the recorder just as the
            // stop button does.
            // The previous take's countdown is cancelled so it cannot stop this one.
            if (recordTimer != null) recordTimer.cancel();
            // The countdown runs for countdownSeconds in milliseconds and ticks once per second to
            // update the hint.
            recordTimer = new RecordTimer(countdownSeconds * 1000, 1000);
            recordTimer.start();
            audioPlayer.setListener(null);
        }

    }

    /**
     * Replays the saved take only from idle and only when its WAV file exists. Otherwise the click
     * does nothing.
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (state == 0) {
                String recordPath = buildPath(3);
                if (AudioFiles.fileExists(recordPath)) {
                    playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
                    stopButton.setImageResource(R.drawable.ic_stop);
                    try {
                        state = 3;
                        recordPlayer.reset();
                        recordPlayer.setDataSource(recordPath);
                        recordPlayer.prepare();
                        recordPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * The stop button acts differently in each state. State 4 ends the sample replay, state 3 ends
     * take playback, and state 1 stops recording. State 2, while the take is being processed, is
     * ignored.
     */
    public class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (state == 4 && samplePlayer != null) {
                // The timer is cancelled so its onFinish cannot pause a replay that starts later.
                playbackTimer.cancel();
                samplePlayer.stop();
                state=0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            } else if (state == 3 && recordPlayer != null) {
                state = 0;
                recordPlayer.stop();
                recordPlayer.reset();
                recordButton.setImageResource(R.drawable.ic_record);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                playRecordButton.setImageResource(R.drawable.ic_playrecord);
                stopButton.setImageResource(R.drawable.ic_stop_u);
                String recordHintText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                recordHint.setText(recordHintText);
            } else if (state == 1 && audioPlayer != null) {
                    try {
                        audioPlayer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                // Nulling the field makes RecordTimer's onTick and onFinish do nothing for this
                // take.
                audioPlayer = null;
                stopButton.setImageResource(R.drawable.ic_stop_u);

            }
        }
    }

    /**
     * Counts down a recording and stops the recorder when time runs out. totalSeconds bounds the
     * number shown in the hint.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordTimer(long duration, long interval) {
            super(duration, interval);
            totalSeconds = (int) (duration / 1000);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if  (dialog == null || dialog.getWindow() == null || audioPlayer == null) return;
            if (state == 1) {
                // Integer division floors the value, so 3999 ms left shows as 3.
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >= 0 && seconds <= totalSeconds) {
                    String recordingText = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", seconds);
                    recordHint.setText(recordingText);
                }
            }
        }

        @Override
        public void onFinish() {
            // A null audioPlayer means the user already stopped this take, so the countdown ending
            // does nothing.
            if (dialog == null || dialog.getWindow() == null || audioPlayer == null) return;
            if (audioPlayer != null) {
                try {
                    audioPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioPlayer = null;
            }
        }
    }

    /**
     * Limits a sample replay to its segment. The player is started at startTime, so without this
     * timer it would play past endTime.
     */
    public class PlaybackTimer extends CountDownTimer {

        public PlaybackTimer(long duration, long interval) {
            super(duration, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if  (dialog == null || dialog.getWindow() == null) return;
            if (state == 1) {
                long seconds = millisUntilFinished/1000;
                String recordingText = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", seconds);
                recordHint.setText(recordingText);

                playRecordButton.setImageResource(R.drawable.ic_playrecord_u);

            }
        }

        @Override
        public void onFinish() {
            if (dialog == null || dialog.getWindow() == null || samplePlayer == null) return;
            // Only a replay that is still running (state 4) is paused and returned to idle. A stop
            // the user already pressed leaves state unchanged here.
            if (state == 4) {
                samplePlayer.pause();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);

            }
        }
    }
}
