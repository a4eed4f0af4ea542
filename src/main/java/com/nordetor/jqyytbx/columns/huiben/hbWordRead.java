/*
 * Runs the pronunciation practice screen for one picture-book word, the one at the shared
 * RecordState.currentIndex. It shows the word, its meaning and phonetic, and plays the reference
 * audio from a local cache or a proxied URL. It records the learner's attempt to a per-user,
 * per-word file under the book's audio folder, then shows a score, up to five shields and a
 * comment. One MediaPlayer plays both the reference audio and the recording, and recordState gates
 * every click listener, so playing, recording and waiting for permission never overlap. The idle
 * hint returns only once both the playback-completion listener (recordReady) and ResultCallback
 * (hasResult) have fired. onDestroyView sets destroyed, which every callback checks before
 * touching views.
 */
package com.nordetor.jqyytbx.columns.huiben;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.net.api.task.AudioFileConverter.ResultListener;
import base.net.api.task.AudioPlayer;
import base.net.api.task.BaseFragment;
import app.audio.model.RecordState;
import app.audio.model.WordItem;
import app.audio.playback.PlayRecordAction;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 绘本单词读音
 */
public class hbWordRead extends BaseFragment {
    /**
     * Holds the same list object as RecordState.wordItems, taken when the fragment is constructed,
     * so RecordState.currentIndex indexes it directly.
     */
    public final ArrayList<WordItem> wordList = RecordState.wordItems;
    public TextView wordEnText;
    public AudioPlayer audioPlayer;
    public WordItem currentWord;
    public ImageView recordImage;
    public ImageView playRecordImage;
    public ImageView audioImage;
    public TextView recordStatusText;
    public TextView scoreText;
    public TextView commentText;
    public ImageView shieldImage1;
    public ImageView shieldImage2;
    public ImageView shieldImage3;
    public ImageView shieldImage5;
    public ImageView shieldImage4;
    public MediaPlayer mediaPlayer;
    public CountdownTimer countdownTimer;
    public LinearLayout shieldLayout;
    // 0 idle, 1 recording, 3 playing
    public int recordState;
    /**
     * Per-book folder for recordings; it ends in a slash so a file name can be appended directly.
     */
    public String audioDir;
    /**
     * Recording length in whole seconds, set from the word length in onViewCreated and reused for
     * the countdown and the idle hint.
     */
    public int recordSeconds;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout scoreLayout;
    /**
     * Set by ResultCallback once a score arrives and never cleared in this class.
     */
    public boolean hasResult;
    /**
     * Set when media playback completes or fails to prepare, and never cleared in this class;
     * together with hasResult it decides when the idle hint comes back.
     */
    public boolean recordReady;
    /**
     * Holds ivAudio0 for reference audio or rlPlayRecord for the learner's recording, so the
     * completion listener can relight the icon of whichever source played.
     */
    public int pendingAudioViewId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        currentDestination ="HBWordRead";
        return inflater.inflate( R.layout.fragment_hbwordread, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set right after super so any callback still queued (media completion, countdown, score)
        // returns early instead of touching released players or views.
        destroyed = true;
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            // The player is released after stopping and then nulled, so the listeners' null checks
            // refuse further playback.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(audioPlayer != null){
            audioPlayer.release();
            audioPlayer = null;
        }
        if(countdownTimer!=null){
            // Cancelling stops further ticks and the finish that would stop the recorder.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(RecordState.title, "绘本单词");

        // With a bookId of 7 this is filesDirPath + "/book7/audio/". If the folder cannot be
        // created, the method returns before any view is bound or the MediaPlayer exists, so the
        // screen gets no listeners.
        audioDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/";
        File audioDirFile = new File(audioDir);
        if(!audioDirFile.exists()){
            if(!audioDirFile.mkdirs()){
                return;
            }
        }
        // Resets an out-of-range shared index to the first word before it is used by get and the
        // title below.
        if(RecordState.currentIndex >= wordList.size() || RecordState.currentIndex < 0){
            RecordState.currentIndex = 0;
        }

        mediaPlayer = new MediaPlayer();

        TextView titleTextView = (TextView) rootView.findViewById(R.id.tvTitle);
        wordEnText = (TextView) rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = (TextView) rootView.findViewById(R.id.tvWordcn);
        TextView phoneticText = (TextView) rootView.findViewById(R.id.tvPhonetic);
        audioImage = (ImageView) rootView.findViewById(R.id.ivAudio0);
        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);
        shieldLayout = (LinearLayout) rootView.findViewById(R.id.llShield);
        scoreLayout = (LinearLayout) rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordView = (RelativeLayout) rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordView = (RelativeLayout) rootView.findViewById(R.id.rlRecord);
        recordStatusText = (TextView) rootView.findViewById(R.id.tvRecordText);
        playRecordImage = (ImageView) rootView.findViewById(R.id.ivPlayrecord);
        recordImage = (ImageView) rootView.findViewById(R.id.ivRecord);
        scoreText = (TextView) rootView.findViewById(R.id.tvScore);
        commentText = (TextView) rootView.findViewById(R.id.tvComment);
        shieldImage1 = (ImageView) rootView.findViewById(R.id.ivShield1);
        shieldImage2 = (ImageView) rootView.findViewById(R.id.ivShield2);
        shieldImage3 = (ImageView) rootView.findViewById(R.id.ivShield3);
        shieldImage4 = (ImageView) rootView.findViewById(R.id.ivShield4);
        shieldImage5 = (ImageView) rootView.findViewById(R.id.ivShield5);
        currentWord = wordList.get(RecordState.currentIndex);

        NavClickListener navigationClickListener = new NavClickListener();

        View backImageView = rootView.findViewById(R.id.ivBack);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.playClickSound();

                // Back returns to the word main destination and leaves the shared index unchanged.
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });


        int size = wordList.size();
        // The title shows a 1-based position: index 2 of 10 words reads 第3/10个.
        titleTextView.setText(String.format(java.util.Locale.CHINESE, "单词读音（第%d/%d个）", RecordState.currentIndex + 1, size));
        if (RecordState.currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        nextButton.setText("继续");
        prevButton.setOnClickListener(navigationClickListener);
        nextButton.setOnClickListener(navigationClickListener);
        wordEnText.setText(currentWord.word);
        // Each "|" in the meaning becomes an HTML line break, so each meaning shows on its own
        // line.
        wordCnText.setText(Html.fromHtml(currentWord.meaning.replace("|","<br>")));

        phoneticText.setText(currentWord.phonetic);

        String word = currentWord.word;
        // Two seconds plus one per full twelve characters: "apple" (5 characters) gets 2, and a
        // 24-character phrase gets 4.
        int sec = word.length()/12 + 2;
        recordSeconds = sec;
        final String idleHint = String.format(java.util.Locale.CHINESE, "点击录音，%d秒后自动结束", sec);
        recordStatusText.setText(idleHint);
        recordState = 0;


        // With no audio name there is nothing to play, so the reference icon is dimmed to level 0
        // and disabled; level 1 marks it playable.
        if(TextUtils.isEmpty(currentWord.audioName)){
            audioImage.setImageLevel(0);
            audioImage.setEnabled(false);
         } else {
            audioImage.setImageLevel(1);
            AudioClickListener audioClickListener = new AudioClickListener();
            audioImage.setOnClickListener(audioClickListener);
            audioImage.setEnabled(true);
        }

        // Recording path is userId, an underscore, wordId and ".wav"; user 12 and word 345 give
        // audioDir + "12_345.wav".
        String fileName = audioDir + MainApp.settings.userId + "_" + currentWord.wordId + ".wav";
        File file = new File(fileName);
        if(file.exists() && file.isFile() && file.length() > 0){
            playRecordImage.setImageLevel(1);
        } else {
            playRecordImage.setImageLevel(0);
        }

        // The path goes on both views: PlaybackClickListener reads it from the clicked
        // RelativeLayout, and setRecordReadyImage reads it from the ImageView.
        playRecordView.setTag(fileName);
        playRecordImage.setTag(fileName);
        playRecordView.setOnClickListener(new PlaybackClickListener());
        recordView.setOnClickListener(new RecordClickListener());

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(destroyed){
                    return;
                }
                if(mediaPlayer!=null){
                    // reset returns the player to its idle state, so the next click can call
                    // setDataSource again.
                    mediaPlayer.reset();
                    recordState = 0;
                    recordImage.setImageResource(R.drawable.ic_record);
                    // Only the icon of the source that was playing is restored; the other was
                    // already set when playback started.
                    if(pendingAudioViewId == R.id.ivAudio0){

                        audioImage.setImageLevel(1);
                    } else if(pendingAudioViewId == R.id.rlPlayRecord){
                        setRecordReadyImage(playRecordImage);
                    }
                    recordReady = true;
                    // The status text returns to the idle hint only if a score has already
                    // arrived; otherwise ResultCallback restores it later.
                    if(hasResult){
                        recordStatusText.setText(idleHint);
                    }
                }
            }
        });


        // The score and shield rows stay hidden until ResultCallback shows them.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Lights the recording's play icon when the recording named by its tag exists and is not empty.
     */
    public void setRecordReadyImage(ImageView iv) {
        // Unlike the check in onViewCreated, this tests only existence and length, not isFile.
        File file = new File((String) iv.getTag());
        iv.setImageLevel(file.exists() && file.length() > 0 ? 1 : 0);
    }

    /**
     * Times one recording: each tick shows the remaining whole seconds while recording, and the
     * finish stops the shared recorder.
     */
    public class CountdownTimer extends CountDownTimer {

        public final int seconds;

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Upper bound for the displayed countdown; 2000 ms gives 2.
            seconds = (int) (millisInFuture/1000);
        }

        @Override
        public void onFinish() {
            if(activity.isFinishing() || destroyed){
                return;
            }
            if(audioPlayer != null){
                try{
                    // An IllegalStateException from stop is caught and printed. The field is
                    // nulled either way, so later ticks return early and the next permission grant
                    // fetches the shared instance again.
                    audioPlayer.stop();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
                audioPlayer = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(activity.isFinishing() || destroyed){
                return;
            }
            if(audioPlayer==null){
                return;
            }
            if(recordState==1){
                // Integer division truncates, so 1999 ms remaining shows 1; only values from 0 to
                // seconds are displayed.
                int current = (int) (millisUntilFinished/1000);
                if(current>=0 && current <= seconds){
                    recordStatusText.setText(String.format(java.util.Locale.CHINESE, "%d秒后结束", current));
                }
            }
        }
    }


    public class NavClickListener  implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == prevButton) {

                activity.playClickSound();
                // Previous moves the shared index back one, never below 0, before navigating; Next
                // navigates to the write destination without changing the index.
                int currentIndex = RecordState.currentIndex;
                if (currentIndex > 0) {
                    currentIndex--;
                    RecordState.currentIndex = currentIndex;
                }
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            } else if (v == nextButton) {

                activity.playClickSound();

                activity.navController.navigate(R.id.id_huibenwordwrite, null, null);
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // Ignores the tap while recording, playing or waiting for the permission result.
            if (recordState != 0) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            // Recorded before playback so the completion listener restores the reference icon.
            pendingAudioViewId = R.id.ivAudio0;
            recordState = 3;

            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();
                // A cached copy named bookId + "_" + audioName in the video cache folder is
                // preferred. Only when that file is missing or empty does the path become the
                // proxy server's URL for audioUrl, with the name appended as a filename parameter.
                String path = MainApp.videoCacheDir+MainApp.currentBook.bookId+"_"+currentWord.audioName;
                File audioFile = new File(path);
                if(audioFile.exists() && audioFile.length()>0){
                    // the cached local file is played directly
                } else {
                    path = MainApp.getProxyServer().getProxyUrl(currentWord.audioUrl+"&filename="+currentWord.audioName);
                }
                mediaPlayer.setDataSource(path);
                // prepare is synchronous, so the source is loaded on the calling thread before
                // start runs.
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the screen goes back to idle with the same hint as onViewCreated, and
                // recordReady is set as a completed playback would set it.
                recordImage.setImageResource(R.drawable.ic_record);
                audioImage.setImageLevel(1);
                recordReady = true;
                recordState = 0;
                recordStatusText.setText(String.format(java.util.Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                // Nothing was prepared, so nothing is started.
                return;
            }

            // Right after prepare the player is not playing, so this branch runs: the reference
            // icon dims while it plays, and the recording icon is refreshed from its file.
            if(!mediaPlayer.isPlaying()) {
                audioImage.setImageLevel(0);
               setRecordReadyImage(playRecordImage);
                mediaPlayer.start();
            }
        }
    }

    public class PlaybackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (recordState != 0) {
                return;
            }
            // The tag is the recording path set on rlPlayRecord in onViewCreated; an untagged view
            // is ignored.
            String tag = (String) v.getTag();
            if (tag == null) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            pendingAudioViewId = R.id.rlPlayRecord;
            recordState = 3;

            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }

            try {
                // Any IOException from setting or preparing the source takes the idle path below.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(tag);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordImage.setImageResource(R.drawable.ic_record);
                setRecordReadyImage(playRecordImage);

                recordReady = true;
                recordState = 0;
                recordStatusText.setText(String.format(java.util.Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                // Nothing was prepared, so nothing is started.
                return;
            }

            if(!mediaPlayer.isPlaying()) {

                // While the recording plays, its icon dims and the reference icon shows as
                // playable.
                playRecordImage.setImageLevel(0);
                audioImage.setImageLevel(1);

                mediaPlayer.start();
            }

        }
    }

    public class RecordClickListener implements View.OnClickListener {
        /**
         * Exposes the enclosing fragment to any holder of this listener, such as the
         * PlayRecordAction given RecordClickListener.this below.
         */
        public final hbWordRead fragment = hbWordRead.this;

        @Override
        public void onClick(View v) {

            if(recordState!=0){
                return;
            }

            // Set before the permission request so more taps are ignored while the dialog is open;
            // a denial sets it back to 0.
            recordState = 1;

            // Request code 9 must match the check in PermissionCallback.onResult.
            activity.requestPermissionsWithRationale(9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class PermissionCallback implements BaseActivity.PermissionResultCallback{

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if(requestCode == 9){
                    // An empty result array counts as a denial.
                    if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        playRecordImage.setImageLevel(0);
                        recordImage.setImageResource(R.drawable.ic_record_u);

                        String recordName = MainApp.settings.userId + "_" + currentWord.wordId;
                        // Same user_word name as the playback path; PlayRecordAction receives both
                        // the full path and the bare name.
                        String fileName = audioDir + recordName;
                        if(audioPlayer == null){
                            // Takes the shared Holder.INSTANCE; the field is nulled again when the
                            // countdown finishes or the view is destroyed.
                            audioPlayer = AudioPlayer.Holder.INSTANCE;
                        }
                        audioPlayer.play(fileName ,new PlayRecordAction(RecordClickListener.this,fileName,recordName));
                        // Milliseconds come from recordSeconds with one tick per second; 2 seconds
                        // gives a 2000 ms countdown.
                        countdownTimer = new CountdownTimer(recordSeconds*1000, 1000);
                        countdownTimer.start();
                        audioPlayer.setListener(null);
                    } else {
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class ResultCallback implements ResultListener {


        @Override
        public void onScoreResult(int code, String score, int shield, String comment) {
            if(activity.isFinishing() || destroyed){
                return;
            }
            if(code == 0){
                // Lights the first shield-count shields and dims the rest: 3 lights shields 1 to 3
                // and dims 4 and 5, above 5 lights all five, and below 1 lights none.
                if(shield>=1){
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(shield>=2){
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(shield>=3){
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(shield>=4){
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(shield>=5){
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                // A non-zero code hides the shields, but the score and comment still show.
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            scoreLayout.setVisibility(View.VISIBLE);

            String text = String.format(java.util.Locale.CHINESE, "得分：%s", score);
            scoreText.setText(text);

            commentText.setText(comment);
            hasResult = true;
            // If playback has already completed, the idle hint and icons are restored now;
            // otherwise the completion listener does it once hasResult is seen.
            if(recordReady){
                text = String.format(java.util.Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordStatusText.setText(text);
                recordImage.setImageResource(R.drawable.ic_record);
                setRecordReadyImage(playRecordImage);
             }
        }
    }

}
