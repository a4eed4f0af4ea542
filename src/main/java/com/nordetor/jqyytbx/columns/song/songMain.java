/*
 * Plays a song or lesson track, as video or as audio with rotating pictures, next to a timed
 * sentence list, and lets the user record each sentence and see a shield score for it.
 * onViewCreated binds the views, players and listeners, then either requests the unit's track list
 * with id 80 or calls loadUnit, which starts playback and asks with id 81 for the sentence rows
 * that dispatchResponse turns into the list. A PlaybackTicker posted every 27 ms on the main
 * looper follows the video position, moves the highlight or pauses at sentence boundaries, and
 * refreshes the time labels. All listeners share playState: 0 means the video may run and seek, 1
 * means recording, 3 means a saved recording is playing, and any nonzero value blocks seeking and
 * sentence jumps. currentIndex, each sentence's isHighlighted flag and the adapter's selectedIndex
 * are changed together whenever a sentence is chosen.
 */
package com.nordetor.jqyytbx.columns.song;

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
import android.widget.AdapterView;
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

import app.util.audio.files.AudioFiles;
import app.core.common.AdLauncher;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import base.net.api.task.BaseFragment;
import app.media.audio.wav.WavConverter;
import app.ui.audio.tasks.song.SongRecordTask;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.utilitis.AutoSwitchImageView;
import com.nordetor.jqyytbx.utilitis.BaseActivity;
import com.nordetor.jqyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields are public and are read and written by the inner listeners, the ticker and the static
 * playSentence alike.
 */
public class songMain extends BaseFragment {
    /**
     * Captured once in the constructor, so a different current unit is only seen by a newly
     * created fragment.
     */
    public final BookInfo.UnitInfo unitInfo;
    public ListView sentenceList;
    public LinearLayout shieldLayout, pronunLayout;
    public Button pronunButton;
    public TextView pronunText, recordText, playRecordText, scoreText;
    public ImageView recordIcon, playRecordIcon, shield1, shield2, shield3, shield4, shield5;
    public ProgressBar scoreProgress;
    public CustomVideoView videoView;
    public AutoSwitchImageView autoSwitchImage;
    public ImageButton playButton;
    public TextView progressText, endTimeText, startTimeText, lyricTab, introTab, introduceText;
    public SeekBar videoSeekBar;
    public LayoutInflater layoutInflater;
    public Button addSongButton, fullScreenButton;
    public Handler handler;
    public String audioTempDir;
    /**
     * textShowMode is copied into each SentenceInfo.sentenceType (1 text only, 2 translation only,
     * otherwise both); onCompleteMode 1 replays the track and 2 moves on to the next song in the
     * unit's list when playback ends.
     */
    public int textShowMode, onCompleteMode;
    /**
     * With originalSound false and read-along off, playSentence mutes the video and plays the
     * user's recording for the sentence; continueReadText false makes the ticker pause at the end
     * of a single played sentence.
     */
    public boolean originalSound, continueReadText;
    /**
     * 0 idle or video playing, 1 recording, 3 playing back a recording; every seek path and
     * playSentence return early unless this is 0.
     */
    public int playState;
    /**
     * Video position in ms saved by onPause or taken from the full-screen result; it starts at -1,
     * and onResume only seeks when it is above 0.
     */
    public int savedPosition;
    public boolean isSeeking;
    public boolean isPaused;
    public boolean isSentencePlaying; //当前是否在播放单句。
    /**
     * Index of the highlighted sentence, -1 until one is chosen; every path that changes it also
     * clears the old sentence's isHighlighted and sets sentenceAdapter.selectedIndex to the same
     * value.
     */
    public int currentIndex;
    /**
     * Cached sentences.size(), set only when the 81 reply is handled; while it is 0, seek,
     * previous and next work on raw time instead of sentences.
     */
    public int sentenceCount;
    public boolean readAlongMode;
    /**
     * Set after any jump to a sentence; while true the ticker scans the whole list for the
     * sentence at the current position instead of stepping forward, and clears the flag once that
     * sentence equals currentIndex.
     */
    public boolean awaitingSentence;
    public MediaPlayer audioPlayer;
    /**
     * Recording length in ms, set by showSentence to the sentence span plus 100 and at least 1000;
     * RecordClickListener ignores taps while it is still below 100.
     */
    public int recordDuration;
    /**
     * PronunciationScoreListener drops any result whose id differs from this value; read-along
     * toggles and playSentence reset it to an empty string before stopping a recording.
     */
    public String pendingRecordId;
    public PlaybackTicker playbackTicker;
    public PlayPauseClickListener playPauseListener;
    public SeekBarListener seekListener;
    public RecordCountdownTimer recordTimer;
    /**
     * 1 shows the rotating singing pictures instead of video frames; loadUnit reads it from the
     * current song's MediaType entry.
     */
    public int mediaType;
    public ArrayList<SentenceInfo> sentences;
    /**
     * True from the full-screen tap until onActivityResult; it blocks a second launch and makes
     * the ticker skip its work.
     */
    public boolean isLaunchingFullScreen;
    public SentenceAdapter sentenceAdapter;
    /**
     * Holds AudioPlayer.Holder.INSTANCE while a recording runs and is set back to null whenever
     * the recording is stopped or released.
     */
    public AudioPlayer recorder;
    /**
     * Frames that autoSwitchImage cycles through in a loop when mediaType is 1.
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
     * Reads MainApp.currentBook.currentUnit, so a book and unit must be selected before this
     * fragment is created.
     */
    public songMain() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    /**
     * The play button's tag holds its state: -1 not started or finished, 0 playing, 1 paused. Each
     * branch sets the icon and the next tag together so the following tap reads the right state.
     */
    public class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int state = (int) v.getTag();
            if (state == -1){
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                // Starting from scratch: without sentences the video is sought to 0; with
                // sentences sentence 0 is played, which also highlights it and sets the video
                // volume.
                if(sentenceCount <= 0) {
                    videoView.seekTo(0);
                }else {
                    playSentence(songMain.this, 0);
                }
            }else if(state == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            }else if (state == 1) {//视频播放
                // Clearing isPaused lets the ticker track the position again after it paused the
                // video at a sentence end.
                isPaused = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * Dragging is honoured only while the video has a media player, playState is 0 and the video
     * is not preparing; each callback repeats those three checks.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if(videoView.isPreparing) return;//正在准备则不能拖动。
            // Refreshes the labels during a drag; updateProgress detaches this listener around
            // setProgress, so this call does not come back here.
            updateProgress(videoView.duration, progress);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if(videoView.isPreparing) return;//正在准备则不能拖动。
            // isSeeking makes the ticker skip its work so it does not move the thumb under the
            // user's finger.
            isSeeking = true;
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A stop whose matching start was rejected by the guards is ignored.
            if (isSeeking == false) return;
            if(videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if(videoView.isPreparing) return;//正在准备则不能拖动。
            isSeeking = false;
            int position = seekBar.getProgress();
            if(sentenceCount <= 0){
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                return;
            }
            // Find the first sentence that ends after the drop point; an endSeconds below 0.001
            // counts as open and uses the video duration. Example: sentences ending at 2.5 s and
            // 6.0 s with a drop at 4000 ms give index 1.
            int theIndex = -1;
            SentenceInfo theInfo = null;
            for(int pos = 0; pos < sentenceCount; ++pos){
                SentenceInfo info = sentences.get(pos);
                int endTime = info.endSeconds < 0.001 ? videoView.duration : (int)(info.endSeconds * 1000);
                if(position < endTime){
                    theIndex = pos;
                    theInfo = info;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(position);
            // Past the last sentence end the video still seeks, but the highlight is left as it
            // was.
            if(theInfo == null){
                return;
            }
            // Dropping inside the current sentence changes no highlight and leaves
            // awaitingSentence as it was.
            if(theIndex == currentIndex){
                return;
            }
            // The ticker now waits until the player reports a position inside the new sentence
            // before stepping forward again.
            awaitingSentence = true;
            if(currentIndex >= 0 && currentIndex < sentenceCount){
                SentenceInfo preInfo = sentences.get(currentIndex);
                if(preInfo != null && preInfo.isHighlighted == true){
                    preInfo.isHighlighted = false;
                }
            }
            currentIndex = theIndex;
            theInfo.isHighlighted = true;
            sentenceList.setSelectionFromTop(currentIndex, 0);
            sentenceAdapter.selectedIndex = currentIndex;
            // notifyDataSetInvalidated rebinds every row, so both the old and the new highlight
            // are redrawn.
            sentenceAdapter.notifyDataSetInvalidated();
            // In read-along mode the prompt panel follows the seek to the new sentence.
            if (readAlongMode == true) showSentence(theInfo);
        }
    }

    /**
     * The pronunButton tag holds the current mode as a Boolean; it is read and flipped here and
     * written back at the end of the click.
     */
    public class ReadAlongToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing without sentences; dispatchResponse also hides this button in that
            // case.
            if (sentenceCount <= 0) return;

            readAlongMode = (boolean)v.getTag();
            readAlongMode = !readAlongMode;

            if (readAlongMode == true) {//开始跟读
                // Any recording or recording playback is stopped, and its pending score result no
                // longer matches, before the panel opens.
                pendingRecordId = "";
                stopRecording();

                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("关闭");
                //视频中断联播
                continueReadText = false;
                //立刻显示一下当前选中的单句。
                if(currentIndex >= 0 && currentIndex < sentenceCount){
                    SentenceInfo info = sentences.get(currentIndex);
                    showSentence(info);
                }
            } else {//关闭跟读
                pendingRecordId = "";
                stopRecording();

                // Turning read-along off rereads the settings, which restores continueReadText
                // after turning it on forced it to false.
                loadPreferences();

                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("跟读");
            }
            pronunButton.setTag(readAlongMode);
        }
    }

    /**
     * A row tap plays that sentence; playSentence ignores it while recording, while a recording
     * plays or while the video prepares.
     */
    public class SentenceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playSentence(songMain.this, position);
        }
    }

    /**
     * A tap during recording stops it early; a tap while idle asks for the microphone permission
     * and records the current sentence in the callback.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final songMain outer = songMain.this;
        @Override
        public void onClick(View v) {
            // playState is not reset on an early stop; PronunciationScoreListener and
            // stopRecording set it back to 0.
            if (playState == 1) {//录音中
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                }
                if (recorder != null){
                    try {
                        // The catch keeps a stop on a recorder in the wrong state from escaping;
                        // the reference is dropped either way.
                        recorder.stop();
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }
            if (playState != 0) return;
            // A recordDuration below 100 means showSentence has not yet run for any sentence.
            if (recordDuration < 100) return;

            // Request code 9 is matched again in PermissionCallback.onResult.
            activity.requestPermissionsWithRationale(9, new PermissionCallback(), "android.permission.RECORD_AUDIO");
        }
        public class PermissionCallback implements BaseActivity.PermissionResultCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // Results for other permission requests are ignored.
                if (requestCode != 9) return;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (sentenceCount <= 0) return;
                    SentenceInfo info = null;
                    if (currentIndex >= 0 && currentIndex < sentenceCount) {
                        info = sentences.get(currentIndex);
                    }
                    // Permission is granted but no sentence is selected, so the user is asked to
                    // pick one first.
                    if(info == null) {
                        Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // State 1 from here on blocks seeking, sentence jumps and recording playback
                    // until the score result or stopRecording resets it.
                    playState = 1;
                    videoView.pause();
                    playButton.setImageResource(R.drawable.ic_bottom_play);
                    playButton.setTag(1);
                    // A playing recording, a previous timer and a previous recorder are all
                    // stopped so only one capture runs.
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                    if (recorder != null){
                        try {
                            recorder.stop();
                        }catch (IllegalStateException e){
                            e.printStackTrace();
                        }
                        recorder = null;
                    }
                    recordText.setText("点击停止");
                    recordIcon.setImageLevel(0);

                    playRecordText.setText("正在录音");
                    playRecordIcon.setImageLevel(0);

                    // The previous score display is cleared for the new attempt, and the seek bar
                    // now shows recording progress over recordDuration.
                    resetShields();
                    scoreText.setText("");
                    updateProgress(recordDuration, 0);
                    //开始录音。
                    String recordName = MainApp.settings.userId + "_" + info.sentenceId;
                    // The recording is named userId_sentenceId inside audioTempDir;
                    // dispatchResponse builds info.audioPath from the same parts plus .wav.
                    String recordPath = AudioFiles.buildPath(new StringBuilder(), audioTempDir, recordName);
                    recorder = AudioPlayer.Holder.INSTANCE;
                    // A fresh random id marks this attempt; PronunciationScoreListener applies
                    // only results whose id equals the current one.
                    pendingRecordId = WavConverter.randomString(8);
                    recorder.play(recordPath, new SongRecordTask(RecordClickListener.this, recordPath, info, recordName));
                    recorder.setListener(null);
                    // The countdown lasts recordDuration ms and ticks every 27 ms to move the
                    // progress bar, then stops the recorder in onFinish.
                    recordTimer = new RecordCountdownTimer(recordDuration, 27);
                    recordTimer.start();
                } else {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public class PlaybackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Playback of a recording is refused while recording and in state 2.
            if (playState == 1) {//录音中
                return;
            }
            if (playState == 2) {
                return;
            }
            // audioPlayer is null after onDestroyView, so late taps do nothing.
            if (audioPlayer == null) return;
            if (sentenceCount <= 0) return;
            if (playState == 0) {
                if (currentIndex < 0 || currentIndex >= sentenceCount) return;
                SentenceInfo info = sentences.get(currentIndex);
                String filePath = info.audioPath;
                File file = new File(filePath);
                // Only a recording file that already exists can be played.
                if(!file.exists()) return;
                //视频和跟读都需要暂停。
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                stopRecording();
                // State 3 blocks seeking and new recordings; the audioPlayer completion and error
                // listeners return it to 0.
                playState = 3;//播放录音
                // reset before setDataSource lets the single MediaPlayer be reused for each
                // recording file.
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(info.audioPath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioPlayer.start();
                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            }else if(playState == 3){
                // A second tap stops playback; stopRecording also sets playState back to 0.
                stopRecording();
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Drives the recording progress display while recording and ends the recording when the time
     * runs out.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalMillis;
        public RecordCountdownTimer(long totalTimeMs, long intervalMs) {
            super(totalTimeMs, intervalMs);
            // Kept to work out the elapsed time, because CountDownTimer only reports the time
            // remaining.
            totalMillis = (int)totalTimeMs;
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks matter only during recording; in any other state the timer cancels itself and
            // releases the recorder.
            if (playState == 1) {//录音中
                if (activity.isFinishing()){
                    return;
                }
                if (recorder == null) {
                    cancel();
                    recordTimer = null;
                    return;
                }
                // Example: totalMillis 3000 with 2200 ms remaining gives 800 ms elapsed for the
                // seek bar.
                int elapsedMs = (int)(totalMillis - millisUntilFinished);
                if (elapsedMs <= 0) return;
                updateProgress(recordDuration, elapsedMs);
            } else {
                cancel();
                recordTimer = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }
        @Override
        public void onFinish() {
            // Cleanup is skipped once the activity is finishing or the view is destroyed;
            // onDestroyView releases the recorder in that case.
            if (activity.isFinishing()){
                return;
            }
            if (destroyed == true){
                return;
            }
            // playState is left at 1 here.
            recordTimer = null;
            if (recorder != null) {
                try {
                    recorder.stop();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Receives the score for a finished recording; the id bound at construction is compared with
     * pendingRecordId before anything changes.
     */
    public class PronunciationScoreListener implements AudioFileConverter.ResultListener {
        public final String recordId;
        public PronunciationScoreListener(String recordId){
            this.recordId = recordId;
        }
        @Override
        public void onScoreResult(int code, String score, int shieldNum, String feedback) {
            // Results arriving after the view is destroyed, with no valid sentence selected, or
            // for an older recording are dropped.
            if(destroyed == true) return;
            if(currentIndex < 0 || currentIndex >= sentenceCount) return;
            if(recordId.equals(pendingRecordId) == false) return;//只处理最新一次录音的结果。
            // The score is stored on whichever sentence is current when the result arrives.
            SentenceInfo info = sentences.get(currentIndex);
            // Code 0 is success: score keeps the shield count, while scoreValue and feedback keep
            // the text shown.
            if (code == 0) {
                info.score = shieldNum;
                info.scoreValue = score;
                info.feedback = feedback;
                String scoreLine = AudioFiles.concat(String.format(Locale.CHINESE, "得分：%s", score), " ", feedback);
                scoreText.setText(scoreLine);

                scoreProgress.setVisibility(View.INVISIBLE);
                // Fills the first shieldNum of the five shields; for example 3 fills shields 1 to
                // 3 and leaves 4 and 5 empty.
                if (shieldNum >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldNum >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldNum >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldNum >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldNum >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            }else{
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            recordText.setText("点击录音");
            recordIcon.setImageLevel(1);

            // The play-recording control is offered only for a non-empty file at the sentence's
            // audioPath.
            File file = new File(info.audioPath);
            if(file.exists() && file.isFile() && file.length() > 0) {
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }else{
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
            }
            // Ends the recording state so seeking and sentence playback work again.
            playState = 0;
            // List rows redraw their shields from the updated score.
            sentenceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reposts itself every 27 ms on the main handler until onDestroyView removes it.
     */
    public class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            // Only state 1 does work: -1 means a recording state is active, and -2 means the video
            // is paused, buffering, finished, preparing, being dragged or shown full screen.
            int state = (playState != 0) ? -1 : 1;
            if (isPaused == true) state = -2;//主动暂停。
            if (videoView.isBuffering == true) state = -2;
            if (videoView.isCompleted == true) state = -2;
            if (videoView.isPreparing == true) state = -2;
            if (isSeeking == true) state = -2;
            if (isLaunchingFullScreen) state = -2;
            if(state == 1){
                int position = videoView.getCurrentPosition();
                if (sentenceCount > 0){
                    int theIndex = -1;
                    SentenceInfo theInfo = null;
                    //如果正在等待定位，则一直查找当前所在的句子。
                    if(awaitingSentence == true){
                        // While awaiting, scan from the start for the sentence holding the
                        // position, since the seek may not have landed yet.
                        for(int pos = 0; pos < sentenceCount; ++pos){
                            SentenceInfo info = sentences.get(pos);
                            int endTime = info.endSeconds < 0.001 ? videoView.duration : (int)(info.endSeconds * 1000);
                            if(position < endTime){
                                theIndex = pos;
                                theInfo = info;
                                break;
                            }
                        }
                        // Once the player position falls inside the wanted sentence, normal
                        // forward stepping resumes.
                        if(currentIndex == theIndex){//找到了，目标完成。
                            awaitingSentence = false;
                            Log.i("Video", "Pos:" + position + "Want:" + currentIndex + "#####NOW:" + theIndex + "#######");
                        }
                    }else {//没有等待则查找next

                        // Otherwise step forward and take the last later sentence whose start has
                        // passed. Example: currentIndex 2, sentences 3 and 4 starting at 10 s and
                        // 12 s, position 12500 ms gives 4.
                        for (int pos = currentIndex + 1; pos < sentenceCount; ++pos) {
                            SentenceInfo info = sentences.get(pos);
                            if (position < info.startSeconds * 1000) break;
                            theIndex = pos;
                            theInfo = info;
                        }

                        if (theInfo != null) {//如果找到了next。
                            if (theIndex != currentIndex) {
                                // A single sentence played without continuous play is stopped
                                // here, at the start of the next sentence.
                                if (isSentencePlaying == true && continueReadText == false){
                                    //如果是单句播放，且未开启联播。
                                    isSentencePlaying = false;
                                    isPaused = true;
                                    playButton.setImageResource(R.drawable.ic_bottom_play);
                                    playButton.setTag(1);
                                    videoView.pause();

                                }else{//进入了下一句。
                                    Log.i("Video", "POS:" + position + "GO:" + theIndex + "###################");
                                    // With continuous play, moving into the next sentence goes
                                    // through playSentence so the highlight, read-along panel and
                                    // volume stay in step.
                                    playSentence(songMain.this, theIndex);
                                }
                            }
                        }
                    }
                }
                // Progress is refreshed only while tracking, so the labels hold still while paused
                // or dragging.
                updateProgress(videoView.duration, position);
            }
            handler.postDelayed(this, 27);
        }
    }

    /**
     * Sets the seek bar range to totalMillis and shows both times as m:ss.mmm. Example: 125430 ms
     * gives 2:05.430.
     */
    public final void updateProgress(int totalMillis, int currentMillis) {
        // The start label is always zero.
        startTimeText.setText("0:00.000");
        videoSeekBar.setMax(totalMillis);
        int remainMillis = totalMillis % 1000;
        int totalSecondVal = totalMillis / 1000;
        int totalMinVal = totalSecondVal / 60;
        totalSecondVal -= (totalMinVal * 60);
        String endText = String.format(Locale.CHINESE, "%d:%02d.%03d", totalMinVal, totalSecondVal, remainMillis);
        endTimeText.setText(endText);

        // The listener is detached so setProgress does not reach onProgressChanged and re-enter
        // this method.
        videoSeekBar.setOnSeekBarChangeListener(null);
        videoSeekBar.setProgress(currentMillis);
        videoSeekBar.setOnSeekBarChangeListener(seekListener);

        remainMillis = currentMillis % 1000;
        int currentSecondVal = currentMillis / 1000;
        int currentMinVal = currentSecondVal / 60;
        currentSecondVal -= (currentMinVal * 60);
        String currentText = String.format(Locale.CHINESE, "%d:%02d.%03d", currentMinVal, currentSecondVal, remainMillis);
        progressText.setText(currentText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for the adapter to inflate list rows.
        layoutInflater = inflater;
        currentDestination = "SongMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    /**
     * Binds the views, creates the recording player, wires every listener, then either requests
     * the song list or loads the current song.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sentenceList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);

        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        videoSeekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        ImageButton previous = rootView.findViewById(R.id.ibtPrevious);
        ImageButton next = rootView.findViewById(R.id.ibtNext);

        LinearLayout record = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecord = rootView.findViewById(R.id.llPlayrecord);
        videoView = rootView.findViewById(R.id.vvVideo);
        autoSwitchImage = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introduceText = rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);

        // The image height is 0.45 × MainApp.screenWidth; for example, 1000 gives 450. The same
        // params object is later applied to videoView.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) autoSwitchImage.getLayoutParams();
        params.height = (int)(MainApp.screenWidth * 0.45);
        autoSwitchImage.setLayoutParams(params);
        autoSwitchImage.setMaxWidth(params.width);
        autoSwitchImage.setMaxHeight(params.height);

        // Per-book temporary folder for recordings, emptied in onDestroyView.
        audioTempDir = AudioFiles.buildPath(new StringBuilder()
                .append(MainApp.filesDirPath).append("/book")
                , MainApp.currentBook.bookId
                , "/audiotemp/");
        File directory = new File(audioTempDir);
        if(directory.exists() == false){
            // If the folder cannot be created, setup ends here and no listeners or playback are
            // set up.
            if (directory.mkdirs() == false) return;
        }
        // Initial state: nothing selected, no saved position, read-along off and the play button
        // in its not-started (-1) state.
        currentIndex = -1;
        savedPosition = -1;
        awaitingSentence = false;
        isSeeking = false;
        isSentencePlaying = false;
        isPaused = false;
        // audioPlayer plays back the user's recordings, separately from the video view's own
        // player.
        audioPlayer = new MediaPlayer();
        pronunButton.setTag(false);
        sentences = new ArrayList<>();
        sentenceCount = 0;

        playButton.setTag(-1);
        // When a recording finishes playing, both controls return to their idle labels and
        // playState to 0.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed == true) return;
                playState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });
        // The player is also reset so it can take a new data source; returning false lets
        // MediaPlayer call the completion listener as well.
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);

                audioPlayer.reset();
                return false;
            }
        });
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);
        Button settings = rootView.findViewById(R.id.btSettings);
        settings.setOnClickListener(new SettingsClickListener(this, settings));
        // Settings are loaded before any sentence rows arrive, so they take the stored
        // textShowMode.
        loadPreferences();
        pronunButton.setOnClickListener(new ReadAlongToggleListener());
        record.setOnClickListener(new RecordClickListener());
        playRecord.setOnClickListener(new PlaybackClickListener());
        sentenceList.setOnItemClickListener(new SentenceItemClickListener());
        playPauseListener = new PlayPauseClickListener();
        playButton.setOnClickListener(playPauseListener);
        seekListener = new SeekBarListener();
        videoSeekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the bar cannot be dragged while recording or
        // playing a recording.
        videoSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return playState != 0;//不在播放状态就不可touch和拖动。
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sentenceCount <= 0){//没有单句列表，就按照总时长20分之一进行进度变化。
                    // Example: a 200000 ms duration steps back by 10000 ms.
                    int position = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(position - (videoView.duration / 20));
                    return;
                }
                // With sentences, previous goes to the sentence before the current one; at index 0
                // or with nothing selected nothing happens.
                int pos = currentIndex - 1;
                if(pos >= 0){
                    playSentence(songMain.this, pos);
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sentenceCount <= 0){
                    int position = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(position + (videoView.duration / 20));
                    return;
                }
                // Next is bounded by the list's row count; from -1 it starts at sentence 0.
                int pos = currentIndex + 1;
                if(pos < sentenceList.getCount()){
                    playSentence(songMain.this, pos);
                }
            }
        });
        ProgressBar pbLoading = rootView.findViewById(R.id.pbLoading);
        videoView.setLoadingBar(pbLoading, View.VISIBLE);
        // The video uses the same params as the picture view, so it gets the 0.45 height too.
        videoView.setLayoutParams(params);
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;

        // At the end: mark completion so the ticker stops, show full progress, clear the
        // highlight, reset the button to not-started, then act on onCompleteMode.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed == true) return;
                videoView.isCompleted = true;
                updateProgress(videoView.duration, videoView.duration);
                if(sentenceCount > 0){
                    if(currentIndex > 0 && currentIndex < sentenceCount){
                        SentenceInfo preInfo = sentences.get(currentIndex);
                        if(preInfo != null && preInfo.isHighlighted == true){
                            preInfo.isHighlighted = false;
                            sentenceAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if(mediaType == 1)
                    autoSwitchImage.stop();
                //根据设置项进行下一步操作。
                if(onCompleteMode == 1){//重复单曲
                    // Repeat mode simulates a tap while the tag is -1, which plays again from the
                    // start.
                    playPauseListener.onClick(playButton);
                }else if(onCompleteMode == 2){//列表循环
                	// List loop takes the next index and wraps to 0 after the last; example: three
                	// songs with StudyingIndex 2 give 0.
                	int pos = 0;//默认回到0
            		if(unitInfo.StudyingIndex + 1 < unitInfo.m_songlist.size())
                        pos = unitInfo.StudyingIndex + 1;
            		HashMap<String, Object> song = unitInfo.m_songlist.get(pos);
                    if(song == null) return;
            		int usertype = WavConverter.parseInt(String.valueOf(song.get("UserType")), 0);
                    // Any UserType above 0 (1, 101 or 102 as built in dispatchResponse) may play. 0
                    // shows an ad instead.
                    if(usertype > 0){
            			activity.playClickSound();
                        //更新数据。
                        unitInfo.StudyingIndex = pos;
                        // Navigating to this destination again lets a new fragment load the newly
                        // chosen StudyingIndex.
                        activity.navController.navigate(R.id.id_songmain, null, null);
                    }else{
                        new AdLauncher(activity).show();
                    }
                }
            }
        });
        // A stream URL fails the isFile check, so only a local cached file is removed before the
        // player is reset.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                File bad = new File(videoView.videoPath);
                if(bad.isFile() && bad.exists()) {//顺手删除。
                    bad.delete();
                }
                mp.reset();
                return false;
            }
        });

        // The ticker and its 27 ms repost run on the main looper, so they can update views
        // directly.
        handler = new Handler(Looper.getMainLooper());
        sentenceAdapter = new SentenceAdapter(sentences);
        sentenceList.setAdapter(sentenceAdapter);

        // A negative StudyingIndex means the song list is not loaded yet. Request 80 fills it, and
        // dispatchResponse then calls loadUnit.
        if (unitInfo.StudyingIndex < 0){
            new ApiRequestTask(activity).loadVideoList(
                    String.valueOf(80),
                    String.valueOf(MainApp.currentBook.bookId),
                    String.valueOf(unitInfo._id)
            );
        }else {
            loadUnit();
        }
    }

    /**
     * Handles two replies: 81 fills the sentence list, and 80 adds the unit's song when the song
     * list was not loaded.
     */
    @Override
    public void dispatchResponse(int funcId, String nonce, JSONArray data, String warn, byte[] binary) {
        if (funcId == 81) {
            if (data != null) {
                for (int index = 0; index < data.length(); ++index) {
                    JSONArray row = data.optJSONArray(index);

                    // Each row is positional: id, start and end seconds, text, audio name,
                    // translation and score mode; missing cells take the defaults given.
                    int sentenceId = row.optInt(0, 0);
                    double startSeconds = row.optDouble(1, 0.0);
                    double endSeconds = row.optDouble(2, 0.0);
                    String text = row.optString(3, "");
                    String audioName = row.optString(4, "");
                    String translation = row.optString(5, "");
                    int scoreMode = row.optInt(6, 0);

                    SentenceInfo info = new SentenceInfo();
                    info.sentenceId = sentenceId;
                    info.text = text;
                    info.audioName = audioName;
                    info.translation = translation;
                    info.startSeconds = startSeconds;
                    info.endSeconds = endSeconds;
                    info.scoreMode = scoreMode;

                    // The display mode is copied at load time, so a later settings change only
                    // affects sentences loaded afterwards.
                    info.sentenceType = textShowMode;
                    // Recording path userId_sentenceId.wav in audioTempDir; showSentence and
                    // recording playback look for the file there.
                    info.audioPath = AudioFiles.buildPath(new StringBuilder().append(audioTempDir)
                            .append(MainApp.settings.userId).append("_")
                            , info.sentenceId
                            , ".wav");
                    sentences.add(info);
                }
            }
            // Without sentences, the video gets a larger frame and read-along is hidden. The
            // height is 0.67 × MainApp.screenWidth; for example, 1000 gives 670.
            sentenceCount = sentences.size();
            if(sentenceCount > 0) {
                sentenceAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                int videoHeight = (int)(MainApp.screenWidth * 0.67);
                params.height = (int) (videoHeight * 1.0f);
                videoView.setLayoutParams(params);
                videoView.videoWidth = params.width;
                videoView.videoHeight = params.height;
                pronunButton.setVisibility(View.GONE);
            }
        }
        else if (funcId == 80){
            if (data == null) return;

            // The first row is appended to m_songlist, StudyingIndex is set to 0, and loadUnit
            // starts it.
            if (data.length() > 0) {
                JSONArray row = data.optJSONArray(0);
                int fileId = row.optInt(0, 0);
                String courseName = row.optString(1, "");
                String courseFile = row.optString(2, "");
                String fileUrl = row.optString(3, "");
                int mediaType = row.optInt(4, 0);
                String script = row.optString(5, "");
                int part = row.optInt(6, 0);
                String subName = row.optString(7, "");
                int courseType = row.optInt(8, 0);

                // UserType is 102 when autoNextPaused is set, otherwise 101 for free-only books,
                // otherwise 0 when the unit has no free count left, and 1 in all other cases.
                int userType = 1;
                if (MainApp.autoNextPaused) {
                    userType = 102;
                } else if (MainApp.currentBook.freeOnly) {
                    userType = 101;
                } else if (unitInfo.freecount <= 0) {
                    userType = 0;
                }

                HashMap<String, Object> songMap = new HashMap<>();
                songMap.put("VideoID", fileId);
                songMap.put("VideoName", courseName);
                songMap.put("SubName", subName);
                songMap.put("FileName", courseFile);
                songMap.put("FileURL", fileUrl);
                songMap.put("MediaType", mediaType);
                songMap.put("VideoType", courseType);
                songMap.put("UserType", userType);
                songMap.put("Script", script);
                songMap.put("Part", part);
                unitInfo.m_songlist.add(songMap);
                unitInfo.StudyingIndex = 0;
                loadUnit();
            } else {
                // An empty reply sends the user back to the unit screen.
                activity.navController.navigate(R.id.id_songunit, null, null);
            }
        }
    }

    /**
     * Starts the song at StudyingIndex: sets titles, requests its sentences with id 81, saves a
     * studied note, plays the cached file or a proxied URL, and sets up the intro tabs and
     * full-screen button.
     */
    public final void loadUnit(){
        // A missing list or an out-of-range index returns to the unit screen.
        if(unitInfo.m_songlist == null){
            activity.navController.navigate(R.id.id_songunit,null, null);
            return;
        }
        if (unitInfo.StudyingIndex < 0 || unitInfo.StudyingIndex >= unitInfo.m_songlist.size()) {
            activity.navController.navigate(R.id.id_songunit, null, null);
            return;
        }
        HashMap<String, Object> videoItem = unitInfo.m_songlist.get(unitInfo.StudyingIndex);
        // String.valueOf followed by parseInt with default 0 accepts either a number or a text
        // entry in the map.
        int videoId = WavConverter.parseInt(String.valueOf(videoItem.get("VideoID")), 0);
        mediaType = WavConverter.parseInt(String.valueOf(videoItem.get("MediaType")), 0);
        String videoName = (String) videoItem.get("VideoName");
        int videoType = WavConverter.parseInt(String.valueOf(videoItem.get("VideoType")), 0);

        activity.setTitles(unitInfo.unitname,videoName);
        new ApiRequestTask(activity).reportVideoTrack(String.valueOf(81), String.valueOf(videoId));
        StringBuilder builder = new StringBuilder();
        String studied;
        if(videoType == 0){
            studied = AudioFiles.buildPath(builder, "您学习了课文", videoName);
            lyricTab.setText("课文");
        }else {
            studied = AudioFiles.buildPath(builder, "您学习了歌曲", videoName);
            lyricTab.setText("歌词");
        }
        // Records the last item studied under ItemStudied plus the activity's itemPosition in the
        // YSMJFiles preferences.
        SharedPreferences.Editor editor = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        editor.putString(AudioFiles.newBuilder("ItemStudied").append(activity.itemPosition).toString()
                , studied);
        editor.apply();
        String musicFile = (String) videoItem.get("FileName");
        // File names of two characters or fewer count as no file, and nothing is played.
        if (musicFile != null && musicFile.length() > 2) {
            // Cache path is videoCacheDir, bookId, an underscore and the file name; a non-empty
            // local copy is played instead of streaming.
            String filePath = AudioFiles.buildPath(new StringBuilder().append(MainApp.videoCacheDir)
                    , MainApp.currentBook.bookId, "_", musicFile);
            File file = new File(filePath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playAudio(filePath);
            }else {
                String musicUrl = (String) videoItem.get("FileURL");
                String filename = (String) videoItem.get("FileName");
                if (!TextUtils.isEmpty(musicUrl) && !TextUtils.isEmpty(filename)) {
                    // Streaming goes through the app's proxy server, with the file name appended
                    // as a query parameter.
                    String newUrl = MainApp.getProxyServer().getProxyUrl(musicUrl + "&filename=" + filename);
                    playAudio(newUrl);
                }
            }
        }

		// When autoNextPaused is set on a book that is not free-only, the intro tab and text are
		// hidden entirely.
		if (MainApp.autoNextPaused == true && MainApp.currentBook.freeOnly == false) {
			introduceText.setVisibility(View.GONE);
			introTab.setVisibility(View.GONE);
		} else {
			introduceText.setMovementMethod(LinkMovementMethod.getInstance());//用于 a 链接标签。
			String script = (String) videoItem.get("Script");
            if (TextUtils.isEmpty(script) == false) {
                introduceText.setText(Html.fromHtml(script));
                introTab.setVisibility(View.VISIBLE);
                // The two tabs switch between the intro text and the sentence list and swap their
                // colors.
                introTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//显示课文简介
                        introTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        introduceText.setVisibility(View.VISIBLE);

                        lyricTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        sentenceList.setVisibility(View.GONE);
                    }
                });
                lyricTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//显示课文内容
                        lyricTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        sentenceList.setVisibility(View.VISIBLE);

                        introTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        introduceText.setVisibility(View.GONE);
                    }
                });
            }else
                introTab.setVisibility(View.GONE);
        }

        addSongButton.setVisibility(View.GONE);

        //全屏显示。
        isLaunchingFullScreen = false;
        // Opens full screen at the current position; onActivityResult with request 11 takes back
        // the position reached there.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLaunchingFullScreen == true) return;
                if (TextUtils.isEmpty(videoView.videoPath)) return;
                isLaunchingFullScreen = true;
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", videoName);
                intent.putExtra("url", videoView.videoPath);//videoPath本身就是包装好的链接，或本地文件路径。
                // Only a positive position is passed on.
                if(videoView.getCurrentPosition() > 0)
                    intent.putExtra("time", videoView.getCurrentPosition());

                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Shows the singing pictures for media type 1 or the video view otherwise, then starts
     * playback and, the first time only, the ticker.
     */
    public final void playAudio(String audioPath){
        //图片或视频
        if(mediaType == 1){
            autoSwitchImage.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            autoSwitchImage.setImages(singingImages);

            autoSwitchImage.autoSwitch = true;
            autoSwitchImage.loop = true;
            autoSwitchImage.start();
        }else{
            autoSwitchImage.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            autoSwitchImage.stop();
        }
        // The seek bar range is refreshed once the player is prepared.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgress(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(audioPath);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);

        updateProgress(videoView.duration, 0);
        // The ticker is created and posted only once; later calls reuse the running one.
        if(playbackTicker == null){
            playbackTicker = new PlaybackTicker();
            handler.postDelayed(playbackTicker, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopped = true;
        // The saved position lets onResume seek back, and tag 1 means the next tap resumes.
        savedPosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }
    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        // A position of 0 or the initial -1 leaves the video where it is.
        if (savedPosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(savedPosition);
        }
    }

    /**
     * Takes the position that full screen returned under result and applies it the same way a
     * seek-bar drop is applied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        isLaunchingFullScreen = false;
        int position = 0;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if(bundle != null)
                position = bundle.getInt("result", 0);
        }
        // Positions within 100 ms of either end are ignored; example: a 60000 ms duration accepts
        // 101 to 59899.
        if(position <= 100){
            return;
        }
        if(position >= (videoView.duration - 100)){
            return;
        }
        savedPosition = position;
        if(sentenceCount <= 0){
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(position);
            return;
        }
        // Same search as in onStopTrackingTouch: the first sentence that ends after the position.
        int theIndex = -1;
        SentenceInfo theInfo = null;
        for (int pos = 0; pos < sentenceCount; ++pos) {
            SentenceInfo info = sentences.get(pos);
            int endTime = info.endSeconds < 0.001 ? videoView.duration : (int) (info.endSeconds * 1000);
            if (position < endTime) {
                theIndex = pos;
                theInfo = info;
                break;
            }
        }
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        videoView.seekTo(position);
        if(theInfo == null){
            return;
        }
        if(theIndex == currentIndex){
            return;
        }
        awaitingSentence = true;
        if(currentIndex >= 0 && currentIndex < sentenceCount){
            SentenceInfo preInfo = sentences.get(currentIndex);
            if(preInfo != null && preInfo.isHighlighted == true){
                preInfo.isHighlighted = false;
            }
        }
        currentIndex = theIndex;
        theInfo.isHighlighted = true;
        sentenceList.setSelectionFromTop(currentIndex, 0);
        sentenceAdapter.selectedIndex = currentIndex;
        sentenceAdapter.notifyDataSetInvalidated();
        if (readAlongMode == true) showSentence(theInfo);
    }

    /**
     * Marks destroyed so late callbacks return early, stops the ticker, releases both players and
     * empties the temporary folder.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (handler != null && playbackTicker != null){
            handler.removeCallbacks(playbackTicker);
            playbackTicker = null;
        }
        if (audioPlayer != null){
            if (audioPlayer.isPlaying()){
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recordTimer != null){
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null){
            recorder.release();
            recorder = null;
        }
        // Recordings in audioTempDir are deleted when the view goes away.
        WavConverter.clearDir(audioTempDir);
    }

    /**
     * Fills the read-along panel for one sentence: its text, the recording length, the stored
     * score and whether a recording exists.
     */
    public final void showSentence(SentenceInfo theInfo) {
        pronunText.setText(theInfo.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
        // Span in ms is end minus start, or video duration minus start when the end is open.
        // Example: 2.0 to 4.0 s gives 2000, so recordDuration is 2100; 1.0 to 1.5 s gives 500,
        // then 600, raised to 1000.
        int duration = (int) (theInfo.endSeconds < 0.001 ?
                videoView.duration - (theInfo.startSeconds * 1000)
                : (theInfo.endSeconds - theInfo.startSeconds) * 1000);
        recordDuration = duration + 100;
        if (recordDuration < 1000) recordDuration = 1000;
        scoreProgress.setVisibility(View.INVISIBLE);
        // scoreMode 0 sentences are not scored, and the shields are shown empty.
        if(theInfo.scoreMode == 0){
            resetShields();
            scoreText.setText("本句不打分。");
        }else if(theInfo.score >= 0){
            String scoreLine = AudioFiles.joinWith(String.format(Locale.CHINESE, "得分：%s", theInfo.scoreValue), " ")
                    .append(theInfo.feedback).toString();
            scoreText.setText(scoreLine);
            shieldLayout.setVisibility(View.VISIBLE);
            if(theInfo.score >= 1){shield1.setImageResource(R.drawable.ic_shield_full_d);}
            else {shield1.setImageResource(R.drawable.ic_shield_full_u);}

            if(theInfo.score >= 2){shield2.setImageResource(R.drawable.ic_shield_full_d);}
            else{shield2.setImageResource(R.drawable.ic_shield_full_u);}

            if(theInfo.score >= 3){shield3.setImageResource(R.drawable.ic_shield_full_d);}
            else{shield3.setImageResource(R.drawable.ic_shield_full_u);}

            if(theInfo.score >= 4){shield4.setImageResource(R.drawable.ic_shield_full_d);}
            else{shield4.setImageResource(R.drawable.ic_shield_full_u);}

            if(theInfo.score >= 5){shield5.setImageResource(R.drawable.ic_shield_full_d);}
            else{shield5.setImageResource(R.drawable.ic_shield_full_u);}
        }else{
            resetShields();
            scoreText.setText("");
        }
        File file = new File(theInfo.audioPath);
        if(file.exists() && file.isFile() && file.length() > 0) {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        }else{
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Jumps to sentence pos; it returns early while any recording state is active, while the video
     * prepares or for a negative pos, and a pos past the end only refreshes the list.
     */
    public static void playSentence(songMain main, int pos){
        if (main.videoView.mediaPlayer == null) return;
        if (main.playState != 0) return;
        if(main.videoView.isPreparing) return;//正在准备则不能拖动。
        if(main.sentenceCount <= 0) return;
        if(pos < 0) return;
        if(pos >= main.sentenceCount){
            //超出了句子列表，停留不动。
            main.sentenceAdapter.notifyDataSetInvalidated();//刷新！
            return;
        }
        SentenceInfo info = main.sentences.get(pos);
        if(info == null) return;
        // isSentencePlaying lets the ticker pause at the next sentence when continuous play is
        // off.
        main.isSentencePlaying = true;//开始播放本句了。
        main.isPaused = false;//播放句子时，可以继续。
        // In read-along mode the previous attempt is abandoned and the panel shows the new
        // sentence.
        if (main.readAlongMode == true) {
            main.pendingRecordId = "";
            main.stopRecording();
            main.showSentence(info);
        }
        main.playButton.setImageResource(R.drawable.ic_pause);
        main.playButton.setTag(0);

        // Set before seekTo so the ticker does not step on from the old index while the seek
        // settles.
        main.awaitingSentence = true;
        main.videoView.seekTo((int)(info.startSeconds * 1000));

        if(main.currentIndex >= 0 && main.currentIndex < main.sentenceCount){
            SentenceInfo preInfo = main.sentences.get(main.currentIndex);
            if(preInfo != null && preInfo.isHighlighted == true){
                preInfo.isHighlighted = false;
            }
        }
        main.currentIndex = pos;
        info.isHighlighted = true;
        main.sentenceList.setSelectionFromTop(main.currentIndex, 0);
        main.sentenceAdapter.selectedIndex = main.currentIndex;
        main.sentenceAdapter.notifyDataSetInvalidated();//刷新！

        File audioFile = null;
        if(main.readAlongMode == false && main.originalSound == false){//只有在不跟读和禁用原视声音后，才需要重放单句。
            File file = new File(info.audioPath);//播放已有录音。
            if(file.exists() && file.isFile() && file.length() > 0){
                audioFile = file;
            }//不存在或无内容的录音，恢复原声！
        }
        // The video is muted while a recording plays over it and set back to full volume
        // otherwise, so each sentence change sets the volume afresh.
        MediaPlayer player = main.videoView.mediaPlayer;
        if (audioFile != null) {
            //开始播放
            player.setVolume(0f, 0f);//静音
            String audioPath = audioFile.getAbsolutePath();
            main.audioPlayer.reset();
            try {
                main.audioPlayer.setDataSource(audioPath);
                main.audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            main.audioPlayer.start();
        } else {
            //释放静音
            player.setVolume(1f, 1f);//恢复音量
        }
    }

    /**
     * Shows all five shields empty and makes the shield row visible.
     */
    public final void resetShields(){
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to state 0 and stops the countdown, any recorder and any recording playback; called
     * before switching sentences or read-along mode.
     */
    public final void stopRecording(){
        playState = 0;
        if(recordTimer != null){
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null){
            try {
                recorder.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            recorder = null;
        }
        if (audioPlayer != null && audioPlayer.isPlaying()){
            audioPlayer.stop();
        }
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    /**
     * Shares the fragment's sentence list, so rows added in dispatchResponse appear after
     * notifyDataSetChanged.
     */
    public class SentenceAdapter extends BaseAdapter{

        public final ArrayList<SentenceInfo> sentences;
        /**
         * Row drawn with the selection background; every selection path keeps it equal to
         * currentIndex.
         */
        public int selectedIndex = -1;

        public SentenceAdapter(ArrayList<SentenceInfo> sentences){
            this.sentences = sentences;
        }
        @Override
        public int getCount() {
            return sentences.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if(view == null) {//如果为空就新建项，否则则直接使用。
                view = layoutInflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();
                holder.scoreLayout = view.findViewById(R.id.llScore);
                holder.textView = view.findViewById(R.id.tven);
                holder.subtitleView = view.findViewById(R.id.tvcn);
                holder.shield1 = view.findViewById(R.id.ivShield1);
                holder.shield2 = view.findViewById(R.id.ivShield2);
                holder.shield3 = view.findViewById(R.id.ivShield3);
                holder.shield4 = view.findViewById(R.id.ivShield4);
                holder.shield5 = view.findViewById(R.id.ivShield5);
                holder.scoreView = view.findViewById(R.id.tvScore);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            if(selectedIndex == position){//如果是已选择的，则高亮背景。
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            }else{
                view.setBackgroundResource(0);
            }
            SentenceInfo info = sentences.get(position);
            holder.textView.setText(Html.fromHtml(info.text));
            Drawable drawable = null;
            // The indicator icon marks the highlighted sentence and is sized 24dp square with 2dp
            // padding before the text.
            if(info.isHighlighted){
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            }else{
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if(drawable != null) {
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.textView.setCompoundDrawables(drawable, null, null, null);
                holder.textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }

            holder.subtitleView.setText(Html.fromHtml(info.translation));
            // sentenceType 1 shows the text only, 2 the translation only, and any other value
            // both.
            if (info.sentenceType == 1) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.GONE);
            } else if (info.sentenceType == 2) {
                holder.textView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);
            }
            // A score of -1 hides the row's score area; otherwise the shields and score text are
            // shown as in the read-along panel.
            if(info.score >= 0) {
                if (info.score >= 1) {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (info.score >= 2) {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (info.score >= 3) {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (info.score >= 4) {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (info.score >= 5) {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                holder.scoreView.setText(String.format(Locale.CHINESE, "得分：%s", info.scoreValue));

                holder.scoreLayout.setVisibility(View.VISIBLE);
            }else{
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        public class ViewHolder{
            public LinearLayout scoreLayout;
            public TextView textView, subtitleView, scoreView;
            public ImageView shield1, shield2, shield3, shield4, shield5;
        }
    }

    /*----------------------------------------Settings-------------------------------------------*/
    public final void loadPreferences(){
        // Reads the playback settings from the YSMJFiles preferences; defaults are both texts, no
        // action on completion, originalSound false and continuous play on.
        Context appContext = activity.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

        textShowMode = preferences.getInt("VideoShowTextMode", 0);
        onCompleteMode = preferences.getInt("OnCompleteMode", 0);
        originalSound = preferences.getBoolean("VideoOriginalSound", false);
        continueReadText = preferences.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * One timed sentence; score -1 means unscored, and endSeconds below 0.001 means it runs to the
     * end of the video.
     */
    public static class SentenceInfo {
        public int sentenceType = 0;
        public boolean isHighlighted = false;
        public int score = -1;
        public String scoreValue = "";
        public String feedback = "";
        public String audioPath = "";
        public int sentenceId = 0;
        public String text = "";
        public String translation = "";
        public String audioName = "";
        public double startSeconds = 0;
        public double endSeconds = 0;
        public int scoreMode = 0;//默认不打分。
        public SentenceInfo(){}
    }
}
