/*
 * Shows one word of the current unit, plays its stored native audio, records the user reading it
 * and displays the score that comes back. onViewCreated binds every view, picks currentWord from
 * unitInfo.StudyingIndex and wires the click listeners, which move to another word by changing
 * that index and navigating again. AudioClickListener and RecordClickListener share recordState:
 * each starts only from 0, and the MediaPlayer completion listener sets it back to 0. After the
 * recording permission is granted, a recording starts together with a ScoreTimer whose onFinish
 * stops it, and ScoreListener shows a score result, keeps the best one and, for ordinary units,
 * submits it and refreshes the unit totals through updateStats. The add-word button sends command
 * 72, and dispatchResponse reports only the reply whose nonce matches the last request.
 */
package com.nordetor.jqyytbx.columns.word;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import base.net.api.task.BaseFragment;
import app.word.WordRecordTask;
import app.word.WordSettingsDialog;
import app.audio.model.WordItem;
import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Shows one word of the current unit for listening, recording and scoring. The word is chosen by
 * unitInfo.StudyingIndex, and moving to another word changes that index and navigates to
 * id_wordread again. Each instance therefore shows exactly one word. The field initializers below
 * read MainApp.currentBook.currentUnit when the fragment is constructed, so it must already be set by
 * then.
 */
public class WordRead extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // currentDestination is set before the layout is returned. The view is inflated without
        // being attached to the container, as onCreateView requires.
        currentDestination = "WordRead";
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }

    /**
     * This is captured once at construction, so a later change to MainApp.currentBook.currentUnit is not
     * seen by this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * The same list object as unitInfo.m_wordlist, so StudyingIndex picks the same word in both;
     * updateStats walks m_wordlist directly.
     */
    public final ArrayList<WordItem> wordList = unitInfo.m_wordlist;

    /**
     * Created in onViewCreated and released and set to null in onDestroyView. The listeners check
     * it for null before use.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Taken from AudioPlayer.Holder.INSTANCE when a recording starts and the field is null.
     * ScoreTimer.onFinish stops it and sets the field back to null, so the next recording fetches
     * it again. onDestroyView releases it.
     */
    public AudioPlayer recorder;
    public WordItem currentWord;
    public Button preButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public TextView recordText;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public TextView scoreText;
    public TextView commentText;
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public LinearLayout historyScoreLayout;
    public TextView historyScoreText;
    public ImageView star1;
    public ImageView star2;
    public ImageView star3;
    /**
     * 0 means idle, 1 is set when the record button is tapped and 3 while a native or recorded
     * file plays. Both click listeners return at once unless the value is 0, so playback and
     * recording never start over each other.
     */
    public int recordState;
    /**
     * View id of the source that last started playing, used to restore that source's icon on
     * completion or on a failed prepare. The three recorded-audio views (ivPlayrecord,
     * rlPlayRecord, tvPlayrecordText) all count as one source.
     */
    public int lastAudioId;
    public ScoreTimer countDownTimer;
    /**
     * Length of the recording countdown, from the word length: a 5-letter word gives 5/12 + 2 = 2
     * seconds, and a 25-letter phrase gives 2 + 2 = 4.
     */
    public int recordSeconds;
    /**
     * Set to true when playback completes or fails to prepare. Nothing shown here sets it back to
     * false. ScoreListener restores the record hint and icons only once it is true.
     */
    public boolean autoRecordReady;
    /**
     * Set by ScoreListener. Once it is true, the completion listener also puts the record hint
     * back.
     */
    public boolean scoreReceived;
    public TextView wordEnText;
    public ImageView audio0Icon;
    public ImageView audio1Icon;
    /**
     * Tag returned by the last addWord call. dispatchResponse drops any command-72 reply whose
     * nonce differs from it.
     */
    public String pendingRequestTag;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // destroyed is checked by the completion listener, ScoreListener and both ScoreTimer
        // callbacks, so callbacks arriving after this point leave the released views alone.
        destroyed = true;
        if(null != mediaPlayer){
            // stop is called only while playing, and release follows in either case; the field is
            // then set to null, which makes the listeners' null checks return early.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(null != recorder) {
            recorder.release();
            recorder = null;
        }
        if(null != countDownTimer) {
            // Cancelling keeps the timer's onFinish from stopping a recorder that was released
            // just above.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These titles are replaced below, once the word is known, by the unit name and the word.
        activity.setTitles(MainApp.currentBook.bookName, MainApp.currentBook.bookName);

        // 将不合法的索引值调整
        if(unitInfo.StudyingIndex >= wordList.size()) {
            // For example, with 10 words and StudyingIndex 10, it wraps to the first word. Only
            // values past the end are corrected.
            unitInfo.StudyingIndex = 0;
        }

        mediaPlayer = new MediaPlayer();

        TextView titleTv = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordcnTv = rootView.findViewById(R.id.tvWordcn);
        TextView phoneticTv = rootView.findViewById(R.id.tvPhonetic);
        audio0Icon = rootView.findViewById(R.id.ivAudio0);
        audio1Icon = rootView.findViewById(R.id.ivAudio1);
        preButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView playRecordTextTv = rootView.findViewById(R.id.tvPlayrecordText);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        TextView wordfromTv = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout spStarLayout = rootView.findViewById(R.id.llStar);
        star1 = rootView.findViewById(R.id.ivStar1);
        star2 = rootView.findViewById(R.id.ivStar2);
        star3 = rootView.findViewById(R.id.ivStar3);

        // wordList must hold at least one word here. For any non-empty list the index is in range
        // after the adjustment above.
        currentWord = wordList.get(unitInfo.StudyingIndex);

        activity.setTitles(unitInfo.unitname, currentWord.word);

        // 事件监听
        AudioClickListener audioClickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // 显示本次学习过程标题
        String titleFormat  = "读音（第%d/%d个）";
        // The total in the title and the last-word check for the next button come from
        // unitInfo.wordcount, not from wordList.size(). An _id of -100 marks the word book
        // throughout this class.
        int unitCount = unitInfo.wordcount;
        if(unitInfo._id == -100) {
            titleFormat  = "单词本-" + titleFormat;
        }
        // For StudyingIndex 0 and wordcount 20 the title reads 读音（第1/20个）; in the word book it
        // gets the 单词本- prefix.
        titleTv.setText(String.format(Locale.CHINESE,
                titleFormat, unitInfo.StudyingIndex+1, unitCount));

        // 按位置和学习模式设置上一个/下一个按钮
        if(unitInfo.StudyingIndex == 0) {
            preButton.setVisibility(View.INVISIBLE);
        }else {
            preButton.setVisibility(View.VISIBLE);
        }
        // In playbackMode 1 the reading page steps word by word. Other modes go from reading to
        // writing with "继续". NavClickListener switches on these exact button texts, so they must
        // stay identical to its case labels.
        if(MainApp.settings.playbackMode == 1) {
            // The last position is wordcount-1. For example, with 20 words, index 19 shows 结束 and
            // earlier indexes show 下一个.
            if(unitInfo.StudyingIndex == unitCount-1) {
                nextButton.setText("结束");
            }else {
                nextButton.setText("下一个");
            }
        } else {
            nextButton.setText("继续");
        }

        // 添加按钮（正在单词本中的单词显示为“移出单词本”）
        preButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        Button addwordButton = rootView.findViewById(R.id.btAddword);
        Drawable dr;
        if(unitInfo._id == -100) {
            addwordButton.setText("移出单词本");
            dr = getResources().getDrawable(R.drawable.ic_remove_word);
        }else {
            addwordButton.setText("加入单词本");
            dr = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables uses the drawable's own bounds, so the icon is sized to a 24dp
        // square here before being placed above the text.
        dr.setBounds(0,0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addwordButton.setCompoundDrawables(null, dr, null, null);
        addwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive wordId are sent. Command 72 must match the check in
                // dispatchResponse. The returned tag is kept so that only the reply to the latest
                // request is reported.
                if(currentWord.wordId > 0) {
                    ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
                    // unitInfo._id is sent as the unit, so in the word book -100 goes to the
                    // server and the reply is reported as a removal.
                    pendingRequestTag = apiRequestTask.addWord(String.valueOf(72), "0",
                            String.valueOf(currentWord.wordId), String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.bookId));
                }
            }
        });

        // 显示单词、释义和音标
        wordEnText.setText(currentWord.word);
        // Meanings use | as a line separator: "a|b" becomes "a<br>b" and is rendered on two lines.
        wordcnTv.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        phoneticTv.setText(currentWord.phonetic);
        // 录音时间和提示
        recordSeconds = currentWord.word.length()/12 + 2;
        String recordHint = String.format(Locale.CHINESE,
                "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(recordHint);
        if(unitInfo._id == -100) {
            spStarLayout.setVisibility(View.GONE);
            // 单词本中的词不显示星级，最高得分等
            historyScoreLayout.setVisibility(View.GONE);
            wordfromTv.setVisibility(View.INVISIBLE);
        }else {
            spStarLayout.setVisibility(View.VISIBLE);
            wordfromTv.setVisibility(View.GONE);
            // readScore is stored in tenths: 85 is shown as 8.5. The best score appears only when
            // readLevel is positive.
            if(currentWord.readLevel > 0) {
                String scoreStr = new DecimalFormat("0.0").format(
                        (float) currentWord.readScore / 10);
                historyScoreText.setText(String.format(Locale.CHINESE,"本人最高得分：%s", scoreStr));
                historyScoreLayout.setVisibility(View.VISIBLE);
            }else {
                historyScoreLayout.setVisibility(View.GONE);
            }
            // Called only for ordinary units. It recomputes the unit totals and sets the three
            // stars for currentWord.
            updateStats();
        }
        recordState = 0;

        String audioFile, audioFullPath;
        File file;
        audioFile = currentWord.audioFile;
        // Native audio is looked up under filesDirPath/book<bookId>/audio/ by the file name stored
        // on the word.
        audioFullPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/" + audioFile;
        file = new File(audioFullPath);
        // The icon is clickable only when the path is a regular file with at least one byte. The
        // path is kept as the view tag, and AudioClickListener plays whatever the tag holds.
        if(file.exists() && file.isFile() && file.length() > 0) {
            audio0Icon.setTag(audioFullPath);
            audio0Icon.setImageLevel(1);
            audio0Icon.setOnClickListener(audioClickListener);
            audio0Icon.setEnabled(true);
        }else {
            audio0Icon.setImageLevel(0);
            audio0Icon.setEnabled(false);
        }

        audioFile = currentWord.audioFile2;
        audioFullPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/" + audioFile;
        file = new File(audioFullPath);
        if(file.exists() && file.isFile() && file.length() > 0) {
            audio1Icon.setTag(audioFullPath);
            audio1Icon.setImageLevel(1);
            audio1Icon.setOnClickListener(audioClickListener);
            audio1Icon.setEnabled(true);
        }else {
            audio1Icon.setImageLevel(0);
            audio1Icon.setEnabled(false);
        }

        // Path of the user's own recording of this word, built from userId and wordId. The icon
        // level shows only whether a non-empty file exists there right now.
        audioFullPath = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book")
                .append(MainApp.currentBook.bookId).append("/audio/")
                .append(MainApp.settings.userId).append("_"), currentWord.wordId, ".wav");
        file = new File(audioFullPath);
        if(file.exists() && file.isFile() && file.length() > 0) {
            playRecordIcon.setImageLevel(1);
        }else {
            playRecordIcon.setImageLevel(0);
        }
        // The same path is tagged on all three recorded-audio views and on the icon, so any of
        // them plays it. They are wired even when no recording exists yet.
        playRecordLayout.setTag(audioFullPath);
        playRecordLayout.setOnClickListener(audioClickListener);
        playRecordTextTv.setTag(audioFullPath);
        playRecordTextTv.setOnClickListener(audioClickListener);
        playRecordIcon.setOnClickListener(audioClickListener);
        playRecordIcon.setTag(audioFullPath);

        recordLayout.setOnClickListener(new RecordClickListener());

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A completion that arrives after the view is destroyed leaves the views alone.
                if(destroyed) {
                    return;
                }
                if(null != mediaPlayer) {
                    // reset returns the player to its idle state so the next setDataSource is
                    // accepted. recordState 0 ends the playing state 3 and lets both buttons work
                    // again.
                    mediaPlayer.reset();
                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    // Only the icon of the source that just finished is restored, chosen by
                    // lastAudioId.
                    if(lastAudioId == R.id.ivAudio0) {
                        resetIcon(audio0Icon);
                    }else if(lastAudioId == R.id.ivAudio1) {
                        resetIcon(audio1Icon);
                    }else if(lastAudioId == R.id.ivPlayrecord || lastAudioId == R.id.rlPlayRecord || lastAudioId == R.id.tvPlayrecordText) {
                        resetIcon(playRecordIcon);
                    }
                    autoRecordReady = true;
                    if(scoreReceived){
                        recordText.setText(recordHint);
                    }
                }
            }
        });
        // Shields and score stay hidden until ScoreListener shows a result.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
        // In playbackMode 1 the first available native audio plays on entry. The listener is called
        // directly, so its recordState guard still applies.
        if(MainApp.settings.playbackMode == 1) {
            // 自动播放单词读音
            if(audio0Icon.isEnabled()) {
                audioClickListener.onClick(audio0Icon);
            }else if(audio1Icon.isEnabled()) {
                audioClickListener.onClick(audio1Icon);
            }
        }
    }

    /**
     * 更新单元的学习进度、得分和正确率，并显示当前单词的星级<br>
     * 单词本中不做统计
     */
    public void updateStats() {
        // A negative _id, including the word book's -100, returns before both the statistics and
        // the stars.
        if(unitInfo._id < 0) {
            // 只有普通单元才需要更新
            return;
        }
        // 更新学习进度统计数据、更新正确率等信息
        double readScore = 0, writeScore = 0, usedScore = 0;
        int doneCount = 0;
        int wrongCount = 0;
        int rightCount = 0;
        for(int i=0; i < unitInfo.m_wordlist.size(); i++) {
            WordItem wt = unitInfo.m_wordlist.get(i);
            // 已学习完的
            int r = wt.readScore;
            int w = wt.writeScore;
            int u = wt.useScore;
            int u2 = wt.useScore2;
            // A word is done when read and write are above 2 and each use score is either -1 or
            // above 2. For example, read 85, write 20 and both use scores -1 is not done, because
            // write is 20.
            if(r > 2 && w > 2 && (u == -1 || u >2) && (u2 == -1 || u2 > 2)) {
                doneCount++;
            }
            // Only positive scores are summed, so -1 and 0 add nothing.
            if(r > 0) {
                readScore += r;
            }
            if(w > 0) {
                writeScore += w;
            }
            if(u > 0) {
                usedScore += u;
            }
            if(u2 > 0) {
                usedScore += u2;
            }
            // 统计正确率
            if(wt.readLevel > 2) {
                rightCount++;
            }
            if(wt.writeLevel > 2) {
                rightCount++;
            }
            if(wt.useLevel > 2) {
                rightCount++;
            }
            if(wt.useLevel2 > 2) {
                rightCount++;
            }
            // 错误次数
            if(r >= 0 && wt.readLevel < 3) {
                wrongCount++;
            }
            if(w >= 0 && wt.writeLevel < 3) {
                wrongCount++;
            }
            if(u >= 0 && wt.useLevel < 3) {
                wrongCount++;
            }
            if(u2 >= 0 && wt.useLevel2 < 3) {
                wrongCount++;
            }
        }
        // 统计进度和分数等信息
        unitInfo.donecount = doneCount;
        if(unitInfo.wordcount > 0) {
            // Each sum is averaged over wordcount and then divided by 10 to go from tenths to
            // points: a read sum of 850 over 10 words gives (int)(850/10/10) = 8.
            unitInfo.readscore = (int) (readScore / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (writeScore / unitInfo.wordcount / 10);
        }else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // Subtracting two questions per word leaves the number of sentence questions. For example,
        // 26 questions and 10 words leave 6, and a use sum of 300 gives 300/6/10 = 5.
        if((unitInfo.m_questionCount - unitInfo.wordcount*2) > 0) {
            unitInfo.usescore = (int) (usedScore / (unitInfo.m_questionCount -
                    (unitInfo.wordcount * 2)) / 10);
        }else {
            unitInfo.usescore = 0;
        }
        unitInfo.wordwrongcount = wrongCount;
        // For example, 13 right answers out of 26 questions gives 50.0%.
        String scoreStr = new DecimalFormat("0.0").format(
                (double) (rightCount * 100) / unitInfo.m_questionCount);
        unitInfo.wordrightrate = scoreStr+ '%';
        // 显示得分星级
        if(currentWord.readLevel >= 3) {
            star1.setImageResource(R.drawable.ic_star_on);
        }else {
            star1.setImageResource(R.drawable.ic_star_off);
        }
        if(currentWord.writeLevel >= 3) {
            star2.setImageResource(R.drawable.ic_star_on);
        }else {
            star2.setImageResource(R.drawable.ic_star_off);
        }
        // Without sentences, star 3 needs both read and write to be at level 3 or more. With
        // sentences it ignores read and write and goes off when any present use level (0 or more)
        // is below 3.
        if(currentWord.useLevel == -1 && currentWord.useLevel2 == -1) {
            // 词没有例句
            if(currentWord.readLevel >= 3 && currentWord.writeLevel >= 3) {
                star3.setImageResource(R.drawable.ic_star_on);
            }else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }else {
            if(currentWord.useLevel >=0 && currentWord.useLevel < 3) {
                star3.setImageResource(R.drawable.ic_star_off);
            }
            else if(currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3){
                star3.setImageResource(R.drawable.ic_star_off);
            }
            else {
                star3.setImageResource(R.drawable.ic_star_on);
            }
        }
    }

    @Override
    public void dispatchResponse(int apiCmd, String nonce, JSONArray jsonArray, String errorMessage, byte[] rawData) {
        // Replies to other commands are ignored. When no request was sent, pendingRequestTag is
        // null and equals returns false, so the reply is dropped.
        if (apiCmd == 72) {
            if(!nonce.equals(pendingRequestTag)) {
                // 不是这一次的请求的返回数据
                return;
            }
            String op = "添加";
            if(unitInfo._id == -100) {
                op = "移出";
            }
            String msg;
            // Only an errorMessage of exactly OK counts as success, and only a success marks the
            // book as modified.
            if(errorMessage.equals("OK")) {
                MainApp.currentBook.modified = true;
                msg = op+"单词“"+currentWord.word+"”成功。";
            }else {
                msg = "未能正确"+op+"单词“"+currentWord.word+"，请稍后再试。";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps during recording (1) or playback (3) are ignored.
            if(recordState != 0) {
                return;
            }
            String path = (String)v.getTag();
            if(null == path) {
                return;
            }
            if(null == mediaPlayer) {
                return;
            }
            // The state is set before preparing, so a second tap during a slow synchronous prepare
            // is also ignored.
            recordState = 3;
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                // reset is needed before setDataSource, because MediaPlayer accepts a new source
                // only in its idle state. prepare runs synchronously on this thread.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the icon of the previously played source is restored, the page goes
                // back to idle and the record hint is shown again.
                recordIcon.setImageResource(R.drawable.ic_record);
                if(lastAudioId == R.id.ivAudio0) {
                    resetIcon(audio0Icon);
                }else if(lastAudioId == R.id.ivAudio1) {
                    resetIcon(audio1Icon);
                }else if(lastAudioId == R.id.ivPlayrecord || lastAudioId == R.id.rlPlayRecord || lastAudioId == R.id.tvPlayrecordText) {
                    resetIcon(playRecordIcon);
                }
                autoRecordReady = true;
                recordState = 0;
                recordText.setText(String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds));
                return;
            }
            if(!mediaPlayer.isPlaying()){
                // The tapped view's id becomes lastAudioId, its icon is set to level 0 while it
                // plays, and the icons of the other two sources are reset.
                lastAudioId = v.getId();
                if(lastAudioId == R.id.ivAudio0) {
                    audio0Icon.setImageLevel(0);
                    resetIcon(audio1Icon);
                    resetIcon(playRecordIcon);
                }else if(lastAudioId == R.id.ivAudio1) {
                    audio1Icon.setImageLevel(0);
                    resetIcon(audio0Icon);
                    resetIcon(playRecordIcon);
                }else if(lastAudioId == R.id.ivPlayrecord || lastAudioId == R.id.rlPlayRecord || lastAudioId == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);
                    resetIcon(audio1Icon);
                    resetIcon(audio0Icon);
                }
                mediaPlayer.start();
            }
        }
    }

    public class ScoreListener implements AudioFileConverter.ResultListener {

        @Override
        public void onScoreResult(int resultCode, String score, int stars, String comment) {
            // Scores that arrive after the activity finishes or the view is destroyed are ignored.
            if(activity.isFinishing() || destroyed) {
                return;
            }
            if(resultCode == 0) {
                // 更新单词卡的最高得分
                if(Double.parseDouble(score)*10 > currentWord.readScore) {
                    currentWord.readScore = (int) (Double.parseDouble(score)*10);
                    // 更新得分档次
                    currentWord.readLevel = stars;
                    // 普通单元中提交本词的得分
                    if(unitInfo._id >= 0) {
                        // Command 111 sends the word's full score set together with the unit's
                        // question count. totalNumber is 2 (read and write) plus one per sentence,
                        // so a word with 3 sentences sends 5.
                        String questionCount = String.valueOf(unitInfo.m_questionCount);
                        String wordId = String.valueOf(currentWord.wordId);
                        String totalNumber = String.valueOf(currentWord.sentences.size() + 2);
                        String readScore = String.valueOf(currentWord.readScore);
                        String writeScore = String.valueOf(currentWord.writeScore);
                        String useScore = String.valueOf(currentWord.useScore);
                        String useScore2 = String.valueOf(currentWord.useScore2);
                        ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
                        apiRequestTask.submitWord(String.valueOf(111), questionCount, wordId,
                                totalNumber, readScore, writeScore, useScore, useScore2);
                    }
                    // 统计单元得分
                    updateStats();
                }
                // The best score is shown after any successful result, even when this attempt did
                // not beat it.
                String scoreStr = new DecimalFormat("0.0").format(
                        (float) currentWord.readScore / 10);
                historyScoreText.setText(String.format(Locale.CHINESE,"本人最高得分：%s", scoreStr));
                historyScoreLayout.setVisibility(View.VISIBLE);
                // 显示盾牌档次总分
                if(stars >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                }else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                }else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                }else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                }else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(stars >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                }else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            }else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            scoreLayout.setVisibility(View.VISIBLE);
            scoreText.setText(String.format(Locale.CHINESE,"得分：%s", score));
            commentText.setText(comment);
            scoreReceived = true;
            // The hint and icons are restored here only once a playback has finished or failed.
            // Otherwise the completion listener restores the hint later, because scoreReceived is
            // now true.
            if(autoRecordReady) {
                recordText.setText(String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds));
                recordIcon.setImageResource(R.drawable.ic_record);
                resetIcon(playRecordIcon);
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        /**
         * Refers to the enclosing fragment instance that created this listener.
         */
        public final WordRead wordRead = WordRead.this;

        @Override
        public void onClick(View v) {
            if(recordState != 0) {
                return;
            }
            // The state is set before the permission request, so more taps while the request is
            // open are ignored. Request code 9 must match the check in onResult.
            recordState = 1;
            activity.requestPermissionsWithRationale(9, new RecordPermissionCallback(),Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if(requestCode == 9) {
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        playRecordIcon.setImageLevel(0);
                        // The recorded-audio icon goes to level 0 and the record icon switches
                        // while the recording runs.
                        recordIcon.setImageResource(R.drawable.ic_record_u);
                        String fileName = MainApp.settings.userId + "_" + currentWord.wordId;
                        String audioFullPath = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                                MainApp.currentBook.bookId, "/audio/", fileName);
                        if(recorder == null) {
                            // The shared AudioPlayer instance is reused whenever the field is
                            // empty.
                            recorder = AudioPlayer.Holder.INSTANCE;
                        }
                        recorder.play(audioFullPath, new WordRecordTask(RecordClickListener.this, audioFullPath, fileName));
                        // The countdown lasts recordSeconds and ticks each second. Its onFinish is
                        // what stops the recorder.
                        countDownTimer = new ScoreTimer(recordSeconds*1000, 1000);
                        countDownTimer.start();
                        recorder.setListener(null);
                    }else{
                        // Nothing is recorded, so the page goes back to idle.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class ScoreTimer extends CountDownTimer {
        public final int totalSeconds;

        public ScoreTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the full run: 3000 ms gives 3. onTick ignores values above this.
            totalSeconds = (int)(millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(activity.isFinishing() || destroyed) {
                return;
            }
            if(null == recorder) {
                return;
            }
            // The countdown text changes only while recording, so it does not overwrite the hint
            // after the state has changed.
            if(recordState != 1) {
                return;// 不在录音状态下，直接退出
            }
            // Truncated toward zero: 2999 ms left shows as 2 seconds.
            int seconds = (int)(millisUntilFinished/1000);
            if(seconds < 0 || seconds > totalSeconds) {
                return;
            }
            recordText.setText(String.format(Locale.CHINESE,"%d秒后结束", seconds));
        }

        @Override
        public void onFinish() {
            if(activity.isFinishing() || destroyed) {
                return;
            }
            if(null != recorder) {
                try {
                    // An IllegalStateException from stop is caught and logged, and the field is
                    // still cleared so the next recording starts from the shared instance.
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // wordList is final and set at construction, so this returns only when
            // unitInfo.m_wordlist was null.
            if(null == wordList) {
                return;
            }
            activity.playClickSound();
            WordSettingsDialog wordSettingsDialog = new WordSettingsDialog(activity);
            wordSettingsDialog.show();
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavController navCtrl;
            // The buttons are told apart by object identity against the fields set in
            // onViewCreated.
            if(v == preButton) {
                activity.playClickSound();
                // The index is never moved below 0. Since preButton is hidden at index 0, a tap
                // normally moves it back by one.
                if(unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                // In playbackMode 1 the reading page reopens at the previous word. Otherwise this
                // returns to the word main page.
                if(MainApp.settings.playbackMode == 1) {
                    navCtrl = activity.navController;
                    navCtrl.navigate(R.id.id_wordread, null,  null);
                }else {
                    navCtrl = activity.navController;
                    navCtrl.navigate(R.id.id_wordmain, null,  null);
                }
            }else if(v == nextButton) {
                activity.playClickSound();
                // The action depends on the text set in onViewCreated: 继续 goes on to writing, 下一个
                // reopens this page, and 结束 ends the run.
                switch(nextButton.getText().toString()){
                    case "继续":
                        navCtrl = activity.navController;
                        navCtrl.navigate(R.id.id_wordwrite, null,  null);
                        break;
                    case "下一个":
                        // No bounds check is made here; 下一个 is shown only when the index is not
                        // wordcount-1.
                        unitInfo.StudyingIndex++;
                        navCtrl = activity.navController;
                        navCtrl.navigate(R.id.id_wordread, null,  null);
                        break;
                    case "结束":
                        // The word book returns to its list, and ordinary units go to the finish
                        // page.
                        if(unitInfo._id == -100) {
                            // 从单词本列表中进入
                            navCtrl = activity.navController;
                            navCtrl.navigate(R.id.id_wordbook, null,  null);
                        }else {
                            navCtrl = activity.navController;
                            navCtrl.navigate(R.id.id_wordfinish, null,  null);
                        }
                        break;
                }
            }
        }
    }
}
