/*
 * Shows one word's study dialog: its text, meaning and phonetic, play buttons for the word,
 * sentence and the user's own recording, and a timed recording button. An int state shared by
 * every listener keeps recording (1) and playback (3) from overlapping, since each click listener
 * first checks it is 0. Recording needs RECORD_AUDIO, asked for through MainActivity, and a
 * countdown timer ends it after maxRecordSeconds. The hint text returns to its idle prompt only
 * once both playback has completed and a score has arrived, in either order. Dismissing the dialog
 * sets destroyed and frees the player, recorder and timer, and the later callbacks check that flag
 * before touching views.
 */
package abdc.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import abdc.base.util.file.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.audio.model.ResultItem;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class WordRecordDialog implements View.OnClickListener {
    public final ImageView wordAudioButton;
    public final ImageView sentenceAudioButton;
    public final ImageView playRecordButton;
    public final TextView recordHintText;
    public final ImageView recordButton;
    public final TextView scoreText;
    public final TextView commentText;
    public final TextView wordText;
    public final int maxRecordSeconds;//最大录音时长-秒
    public RecordCountdownTimer countdownTimer;
    /**
     * Set when a playback ends (or fails to prepare); together with scored it decides when the
     * idle hint comes back. No shown code sets it back to false.
     */
    public boolean playbackDone;
    /**
     * Set by ScoreListener.onScore; onCompletion checks it before restoring the idle hint.
     */
    public boolean scored;
    /**
     * Set only in onDismiss; timer and score callbacks test it so they stop updating views after
     * the dialog closes.
     */
    public boolean destroyed;
    public int state;//0:无，1:录音，3:播放
    public final Dialog dialog;
    public final View dialogView;
    public MediaPlayer player;
    /**
     * Null until the first granted recording; onFinish and onDismiss null it again, so each new
     * recording fetches it afresh.
     */
    public AudioPlayer recorder;
    /**
     * Id of the view whose playback last started; it is assigned only after prepare succeeds, and
     * onCompletion uses it to pick which button to re-light.
     */
    public int lastClickedId;

    public final ResultItem item;
    public MainActivity activity;


    public WordRecordDialog(Context context, ResultItem item) {
        // The cast throws ClassCastException unless the caller passes a MainActivity.
        this.activity = (MainActivity) context;

        this.item = item;
        dialogView = View.inflate(context, R.layout.dialog_abdcread, null);
        dialog = new Dialog(context, R.style.DialogTools);
        destroyed = false;
        // Playback is stopped before release so no sound outlives the dialog; all three fields are
        // nulled so guarded callers such as PlayClickListener return early.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                destroyed = true;
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    player = null;
                }
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            }
        });

        Button btBack = (Button) dialogView.findViewById(R.id.btBack);
        ScrollView svContent = (ScrollView) dialogView.findViewById(R.id.svContent);
        btBack.setOnClickListener(this);
        //控制对话框高度
        svContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the height is checked only on the first
                // layout pass.
                svContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int scrollLayoutHeight = svContent.getMeasuredHeight();
                // The scroll area is capped at 60% of MainApp.screenHeight and is only ever shrunk,
                // never grown.
                int maxHeight = (int) (MainApp.screenHeight * 0.6);
                // With screenHeight 2000 the cap is 1200: a measured height of 1500 is set to
                // 1200, while 900 is left alone.
                if (scrollLayoutHeight > maxHeight) {
                    ViewGroup.LayoutParams layoutParams = svContent.getLayoutParams();
                    layoutParams.height = maxHeight;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    svContent.setLayoutParams(layoutParams);
                }
            }
        });

        player = new MediaPlayer();
        wordText = (TextView) dialogView.findViewById(R.id.tvWorden);
        TextView wordCnText = (TextView) dialogView.findViewById(R.id.tvWordcn);
        TextView phoneticText = (TextView) dialogView.findViewById(R.id.tvPhonetic);
        wordAudioButton = (ImageView) dialogView.findViewById(R.id.ivAudio0);
        sentenceAudioButton = (ImageView) dialogView.findViewById(R.id.ivAudio1);
        RelativeLayout rlPlayRecord = (RelativeLayout) dialogView.findViewById(R.id.rlPlayRecord);
        RelativeLayout rlRecord = (RelativeLayout) dialogView.findViewById(R.id.rlRecord);

        TextView playRecordText = (TextView) dialogView.findViewById(R.id.tvPlayrecordText);
        recordHintText = (TextView) dialogView.findViewById(R.id.tvRecordText);
        playRecordButton = (ImageView) dialogView.findViewById(R.id.ivPlayrecord);
        recordButton = (ImageView) dialogView.findViewById(R.id.ivRecord);
        scoreText = (TextView) dialogView.findViewById(R.id.tvScore);
        commentText = (TextView) dialogView.findViewById(R.id.tvComment);

        PlayClickListener listener = new PlayClickListener();
        wordText.setText(item.word);
        // Meanings separated by "|" are turned into <br> tags so each one shows on its own line.
        wordCnText.setText(Html.fromHtml(item.meaning.replace("|", "<br>")));
        phoneticText.setText(item.phonetic);
        /*
        * 最大录音时长=单词长度/12取整加2
        * */
        maxRecordSeconds = item.word.length() / 12 + 2;
        // For "apple" (5 chars) maxRecordSeconds is 5/12+2 = 2; a 30-char phrase gives 30/12+2 =
        // 4.
        final String hintText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxRecordSeconds);
        recordHintText.setText(hintText);


        state = 0;
        // The bundled clip sits at filesDirPath/book<bookId>/audio/<wordAudio>.
        String wordAudioPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/" + item.wordAudio;
        File file = new File(wordAudioPath);
        // Only an existing, non-empty file gets a listener and stays enabled; otherwise the button
        // is disabled at level 0, so refreshAudioButton never re-lights it later.
        if (file.exists() && file.isFile() && file.length() > 0) {
            wordAudioButton.setTag(wordAudioPath);
            wordAudioButton.setImageLevel(1);
            wordAudioButton.setOnClickListener(listener);
            wordAudioButton.setEnabled(true);

        } else {
            wordAudioButton.setImageLevel(0);
            wordAudioButton.setEnabled(false);
        }
        String sentenceAudioPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/" + item.sentenceAudio;
        file = new File(sentenceAudioPath);
        if (file.exists() && file.isFile() && file.length() > 0) {
            sentenceAudioButton.setTag(sentenceAudioPath);
            sentenceAudioButton.setImageLevel(1);
            sentenceAudioButton.setOnClickListener(listener);
            sentenceAudioButton.setEnabled(true);
        } else {
            sentenceAudioButton.setImageLevel(0);
            sentenceAudioButton.setEnabled(false);
        }
        // The recording may not exist yet, so the play-record button is wired up either way and
        // only its image level shows whether a file is there.
        String recordAudioPath = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book")
                .append(MainApp.currentBook.bookId).append("/audio/").append(MainApp.settings.audioPrefix)
                .append("_"), item.wordKey, ".wav");
        file = new File(recordAudioPath);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            playRecordButton.setImageLevel(0);
        } else {
            playRecordButton.setImageLevel(1);
        }
        // All three play-record views carry the same path tag, which is why lastClickedId is
        // compared against all three ids.
        rlPlayRecord.setTag(recordAudioPath);
        rlPlayRecord.setOnClickListener(listener);
        playRecordText.setTag(recordAudioPath);
        playRecordText.setOnClickListener(listener);
        playRecordButton.setOnClickListener(listener);
        playRecordButton.setTag(recordAudioPath);
        rlRecord.setOnClickListener(new RecordClickListener());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // reset() returns the player to idle so the next click can call setDataSource
                // again.
                if (player != null) {
                    player.reset();
                    state = 0;
                    recordButton.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) {
                        refreshAudioButton(wordAudioButton);

                    } else if (lastClickedId == R.id.ivAudio1) {
                        refreshAudioButton(sentenceAudioButton);

                    } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                        refreshAudioButton(playRecordButton);

                    }
                    // If the score already came in, both conditions now hold and the idle hint is
                    // restored here; otherwise onScore restores it.
                    playbackDone = true;
                    if (scored) {
                        recordHintText.setText(hintText);
                    }
                }
            }
        });
    }


    /**
     * 刷新音频按钮
     */
    public void refreshAudioButton(ImageView view) {
        // Sets level 1 only for an enabled button whose tag path names a non-empty file; a missing
        // file leaves the current level untouched.
        if (view == null) {
            return;
        }
        if (!view.isEnabled()) {
            return;
        }

        String path = (String) view.getTag();
        // Paths shorter than 3 chars are treated as absent.
        if (path == null || path.length() < 3) {
            return;
        }
        File file = new File(path);//重新判断是否有音频文件
        if (file.exists() && file.isFile() && file.length() > 0) {
            view.setImageLevel(1);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.btBack) {
            dialog.dismiss();

        }
    }

    public class RecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Ignores taps while recording or playing; state is set to 1 before the permission
            // prompt, so repeated taps during it are ignored too.
            if (state != 0) {
                return;
            }

            state = 1;
            // Request code 9 must match the check in RecordPermissionCallback.onResult.
            activity.requestPermissionsWithRationale(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);

        }

        /**
         * 权限请求回调
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {
            @Override
            public void onResult(int code, int[] grantResults) {
                if (code == 9) {
                    // An empty grantResults array is treated as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The play-record button is set to level 0 and the record button swapped
                        // to its recording image while recording runs.
                        playRecordButton.setImageLevel(0);
                        recordButton.setImageResource(R.drawable.ic_record_u);
                        //根据bookId、audioPrefix和wordKey创建录音文件路径
                        String key = MainApp.settings.audioPrefix + "_" + item.wordKey;
                        String audioFilePath = AudioFiles.joinPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/audio/", key);
                        if (recorder == null) {
                            recorder = AudioPlayer.Holder.INSTANCE;
                        }
                        recorder.startRecording(audioFilePath, new AudioGenerateTask(RecordClickListener.this, audioFilePath, key));
                        // With maxRecordSeconds 2 the timer runs 2000 ms and ticks every 1000 ms.
                        countdownTimer = new RecordCountdownTimer(maxRecordSeconds * 1000, 1000);
                        countdownTimer.start();
                        recorder.setCallback(null);
                    } else {
                        // Nothing is recorded, so the dialog goes back to idle.
                        state = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }

                }
            }


        }
    }

    /**
     * Drives the on-screen seconds while recording and stops the recorder when time runs out.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the full run, used to bound the value shown by onTick.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onFinish() {

            // Skipped when the activity is finishing or the dialog was dismissed, since onDismiss
            // already released the recorder.
            if (!activity.isFinishing() && !destroyed) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Nulling the field makes later ticks return early and the next recording
                    // fetch the recorder again.
                    recorder = null;

                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!activity.isFinishing() && !destroyed) {
                if (recorder == null) {
                    return;
                }
                if (state == 1) {

                    // Integer division rounds down: 3500 ms left shows "3秒后结束".
                    int seconds = (int) (millisUntilFinished / 1000);
                    if (seconds >= 0 && seconds <= totalSeconds) {
                        String text = String.format(Locale.CHINESE, "%d秒后结束", seconds);
                        recordHintText.setText(text);
                    }
                }
            }
        }
    }

    /**
     * 获取得分回调
     */
    public class ScoreListener implements AudioFileConverter.ResultListener {

        @Override
        public void onScore(int code, String score, int stars, String comments) {
            //显示得分和评语
            if (!activity.isFinishing() && !destroyed) {
                // Score and comment are shown as soon as they arrive; the hint and buttons reset
                // only if playback has also completed.
                scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
                commentText.setText(comments);
                scored = true;
                if (playbackDone) {
                    String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxRecordSeconds);
                    recordHintText.setText(hint);
                    recordButton.setImageResource(R.drawable.ic_record);
                    // Rechecks the recording file so the play-record button lights once the new
                    // recording exists.
                    refreshAudioButton(playRecordButton);
                }
            }
        }
    }

    /**
     * 播放点击事件监听器
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Playback is refused during recording or another playback.
            if (state != 0) {
                return;
            }
            //获取音频文件路径
            String path = (String) view.getTag();
            if (path == null) {
                return;
            }
            // Paths that fail AudioFiles.isAudioReady are skipped before the player is touched.
            if (!AudioFiles.isAudioReady(path)) {
                return;
            }
            if (player == null) {
                return;
            }
            // state becomes 3 before prepare so a second tap cannot start another clip while this
            // one loads.
            state = 3;
            if (player.isPlaying()) {
                player.stop();
            }
            // prepare() is synchronous, so the clip is ready to start when it returns.
            try {
                player.reset();
                player.setDataSource(path);
                player.prepare();
            } catch (IOException e) {

                // lastClickedId here still holds the previously played view, because it is only
                // updated after a successful prepare.
                recordButton.setImageResource(R.drawable.ic_record);
                if (lastClickedId == R.id.ivAudio0) {
                    refreshAudioButton(wordAudioButton);

                } else if (lastClickedId == R.id.ivAudio1) {
                    refreshAudioButton(sentenceAudioButton);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    refreshAudioButton(playRecordButton);
                }
                playbackDone = true;
                state = 0;
                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxRecordSeconds);
                recordHintText.setText(hint);
                // Nothing was prepared, so nothing is started.
                return;
            }
            if (!player.isPlaying()) {
                // The tapped button goes to level 0 while it plays and the other two are re-lit,
                // so only the playing one looks different.
                lastClickedId = view.getId();
                if (lastClickedId == R.id.ivAudio0) {
                    wordAudioButton.setImageLevel(0);
                    refreshAudioButton(sentenceAudioButton);
                    refreshAudioButton(playRecordButton);
                } else if (lastClickedId == R.id.ivAudio1) {
                    sentenceAudioButton.setImageLevel(0);
                    refreshAudioButton(wordAudioButton);
                    refreshAudioButton(playRecordButton);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    playRecordButton.setImageLevel(0);
                    refreshAudioButton(sentenceAudioButton);
                    refreshAudioButton(wordAudioButton);
                }
                // When the clip ends, onCompletion resets the player and state and restores the
                // button.
                player.start();
            }
        }
    }
}
