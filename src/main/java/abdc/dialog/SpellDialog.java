/*
 * Builds a spelling quiz for one ResultItem. The constructor turns the word into a row of "_ "
 * slots in wordText, lays out shuffled letter buttons (the word's distinct letters plus random
 * extras), wires two audio icons to files that exist, and hooks up the clear, delete and confirm
 * buttons. The touch listeners then edit that slot string in place: slot i holds a letter or
 * underscore at index 2i and a space at 2i+1. A peek label reveals the answer for three seconds.
 * On dismiss, the shared player is released and the peek timer is cancelled.
 */
package abdc.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.audio.model.ResultItem;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 拼写测试对话框
public class SpellDialog implements View.OnClickListener {
    public MainActivity activity;
    public final Dialog dialog;
    public final View contentView;
    public final ResultItem wordItem;
    public final TextView wordText;
    public final TextView peekView;
    /**
     * Shared by both audio icons and set to null on dismiss, so later icon clicks return early
     * instead of touching a released player.
     */
    public MediaPlayer player;
    /**
     * Id of the icon that last started playback; the prepared and completion listeners look this
     * id up to swap its image level.
     */
    public int playingViewId;
    /**
     * The blank template, one "_ " per letter (for example "cat" gives "_ _ _ "); Clear restores
     * it and confirm reads slots against it.
     */
    public String hiddenLetters;
    public final PeekTimer peekTimer;

    @SuppressLint("ClickableViewAccessibility")
    public SpellDialog(final Context context, ResultItem item) {
        // The context must be a MainActivity, because the listeners call its click and wrong
        // sounds.
        activity = (MainActivity) context;
        wordItem = item;
        // 创建对话框
        contentView = View.inflate(context, R.layout.dialog_abdcspell, null);
        dialog = new Dialog(context, R.style.DialogTools);
        // Releasing here frees the native player, and cancelling stops onFinish from firing after
        // the dialog has gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // 停播并释放音频播放器
                if (player != null) {
                    if (player.isPlaying()) player.stop();
                    player.release();
                    player = null;
                }
                // 取消倒计时器
                if (peekTimer != null) {
                    peekTimer.cancel();
                }
            }
        });
        Button btBack = contentView.findViewById(R.id.btBack);
        final ScrollView svContent =contentView.findViewById(R.id.svContent);
        // 为按钮增加监听器
        btBack.setOnClickListener(this);
        // The listener removes itself on the first layout pass, so the height cap is applied only
        // once. The cap is 60% of MainApp.screenHeight; for example, 2000 gives 1200 px.
        svContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 确保只触发一次
                svContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 如果ScrollView高度超限则加以约束
                int height =svContent.getMeasuredHeight();
                int heightLimit = (int) (MainApp.screenHeight * 0.6);
                if (height > heightLimit) {
                    ViewGroup.LayoutParams slp = svContent.getLayoutParams();
                    slp.height = heightLimit;
                    slp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    svContent.setLayoutParams(slp);
                }
            }
        });
        // 创建音频播放器
        player = new MediaPlayer();
        // 在内部类中重写播放准备监听器，在准备完成时切换放音图标的等级
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ((ImageView) contentView.findViewById(playingViewId)).setImageLevel(0);
            }
        });
        // 在内部类中重写播放完成监听器，在播放完成阶段恢复图像
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageView ivPlayWord = (ImageView) contentView.findViewById(playingViewId);
                if (ivPlayWord == null) return;
                // The icon is switched back to its playable level only while it is still enabled
                // and its tagged path still points to a non-empty file; paths shorter than three
                // characters are ignored.
                if (ivPlayWord.isEnabled()) {
                    String filePath = (String) ivPlayWord.getTag();
                    if (filePath == null) return;
                    if (filePath.length() < 3) return;
                    File audioFile = new File(filePath);
                    if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                        ivPlayWord.setImageLevel(1);
                    }
                }
            }
        });
        // 获取拼写测试对话框的各个控件
        wordText = contentView.findViewById(R.id.tvWorden);
        final TextView tvWordcn = contentView.findViewById(R.id.tvWordcn);
        final TextView tvPhonetic = contentView.findViewById(R.id.tvPhonetic);
        final ImageView ivPlayWord1st = contentView.findViewById(R.id.ivAudio0);
        final ImageView ivPlayWord2nd = contentView.findViewById(R.id.ivAudio1);
        final LinearLayout llLetters = contentView.findViewById(R.id.llLetters);
        final AudioClickListener audioListener = new AudioClickListener();
        String audioPath;
        File audioFile;
        // 拼写答案和字母候选栏的规划
        hiddenLetters = "";
        // missingAudio is reused further down as the missing-audio flag for each of the two audio
        // icons.
        int wordLen = item.word.length(), missingAudio;
        if (wordLen > 0) {
            // 生成答案的空格占位
            StringBuilder hidden = new StringBuilder();
            // Holds the word's distinct letters in first-seen order; contains() is case-sensitive,
            // so "A" and "a" are kept as separate candidates.
            final List<String> candidates = new ArrayList<>();
            String letter;
            for (int i = 0; i < wordLen; i ++) {
                hidden.append("_ ");
                letter = item.word.substring(i, i + 1);
                if (!candidates.contains(letter)) candidates.add(letter);
            }
            hiddenLetters = hidden.toString();
            // 如有额外的干扰字母，则生成干扰字母
            if (candidates.size() + MainApp.currentBook.extraLetterCount < 26 - MainApp.currentBook.extraLetterCount) {
                int extra = candidates.size() + MainApp.currentBook.extraLetterCount;
                while (candidates.size() < extra) {
                    // Math.random() * 26 + 97 falls in [97, 123), so the cast yields a lowercase
                    // letter from a to z; duplicates are redrawn by the loop.
                    letter = String.valueOf((char) (Math.random() * 26 + 97));
                    if (!candidates.contains(letter)) candidates.add(letter);
                }
            } else {
                // Otherwise every lowercase letter not yet present is added, so the bar offers the
                // whole alphabet.
                for (int i = 0; i < 26; i ++) {
                    letter = String.valueOf((char) (i + 97));
                    if (!candidates.contains(letter)) candidates.add(letter);
                }
            }
            // 令所有字母随机顺序
            Collections.shuffle(candidates);
            // 计算候选字母线性菜单栏的排布
            int buttonSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int buttonGap = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            int lineSize = buttonSize + buttonGap;
            int horizontalGap = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
            // lineCount is how many buttons fit across the screen. rowCount and columnCount then
            // balance the rows: with 10 letters and room for 7, rowCount = 2 and columnCount = 5,
            // giving two rows of 5 instead of 7 and 3.
            int lineCount = (MainApp.screenWidth - horizontalGap) / lineSize;
            int rowCount = (int) Math.ceil((double) candidates.size() / lineCount);
            int columnCount = (int) Math.ceil((double) candidates.size() / rowCount);
            // 生成候选字母的菜单栏，逐个生成按钮，满一行填充后另起一行
            final LetterTouchListener letterListener = new LetterTouchListener();
            LinearLayout llRow = null;
            TextView tvLetter;
            for (int i = 0; i < candidates.size(); i ++) {
                // A new horizontal row starts at each multiple of columnCount, so llRow is always
                // set before the first button is added.
                if (i % columnCount == 0) {
                    llRow = new LinearLayout(context);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    llRow.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llParam.gravity = Gravity.CENTER;
                    llRow.setLayoutParams(llParam);
                    llLetters.addView(llRow);
                }
                tvLetter = new TextView(context);
                tvLetter.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams letterParam = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                letterParam.gravity = Gravity.CENTER;
                letterParam.setMargins(
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tvLetter.setLayoutParams(letterParam);
                tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvLetter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tvLetter.setText(candidates.get(i));
                tvLetter.setTextColor(context.getResources().getColor(R.color.colorLightBlack));
                tvLetter.setBackgroundResource(R.drawable.gradual_blue);
                tvLetter.setOnTouchListener(letterListener);
                llRow.addView(tvLetter);
            }
        }
        // 排列并显示文本内容
        wordText.setText(hiddenLetters);
        // A "|" in the translation becomes an HTML line break, so each part shows on its own line.
        tvWordcn.setText(Html.fromHtml(item.translation.replace("|", "<br>")));
        tvPhonetic.setText(item.phonetic);
        // 设置第一路标准音频
        audioPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookFolder + "/audio/" + item.audioFile1;
        audioFile = new File(audioPath);
        missingAudio = 0;
        // A file counts as present only if it exists, is a regular file and is non-empty.
        if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) missingAudio ++;
        if (missingAudio == 0) {
            ivPlayWord1st.setTag(audioPath);
            ivPlayWord1st.setImageLevel(1);
            ivPlayWord1st.setOnClickListener(audioListener);
        } else {
            // Level 0 shows the icon as unavailable; with no tag and no listener, a click does
            // nothing.
            ivPlayWord1st.setImageLevel(0);
        }
        ivPlayWord1st.setEnabled(missingAudio == 0);
        // 设置第二路标准音频
        audioPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookFolder + "/audio/" + item.audioFile2;
        audioFile = new File(audioPath);
        missingAudio = 0;
        if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) missingAudio ++;
        if (missingAudio == 0) {
            ivPlayWord2nd.setTag(audioPath);
            ivPlayWord2nd.setImageLevel(1);
            ivPlayWord2nd.setOnClickListener(audioListener);
        } else {
            ivPlayWord2nd.setImageLevel(0);
        }
        ivPlayWord2nd.setEnabled(missingAudio == 0);
        // 部署按钮触屏监听器
        final ButtonTouchListener buttonListener = new ButtonTouchListener();
        // 获取拼写测试对话框的按钮控件
        Button btClear = contentView.findViewById(R.id.btClear);
        Button btDel = contentView.findViewById(R.id.btDel);
        Button btOK = contentView.findViewById(R.id.btOK);
        // ButtonTouchListener dispatches on these exact labels, so any change to the text must
        // also change its switch cases.
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        // 为按键配置监听器
        btClear.setOnTouchListener(buttonListener);
        btDel.setOnTouchListener(buttonListener);
        btOK.setOnTouchListener(buttonListener);

        peekView = contentView.findViewById(R.id.tvSpy);
        peekView.setOnClickListener(new PeekClickListener());
        // With the tick interval equal to the total, the timer only matters for its single
        // onFinish after three seconds.
        peekTimer = new PeekTimer(3000, 3000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btBack:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    // 放音子程序
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (player == null) return;
            // 如果当前正在播放就退出
            if (player.isPlaying()) return;
            String audioPath = (String) v.getTag();
            if (audioPath == null) return;
            // 开始播放指定的音频文件
            player.reset();
            try {
                player.setDataSource(audioPath);
                // prepare() blocks until the file is ready; on IOException nothing starts and
                // playingViewId keeps its old value.
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            player.start();
            playingViewId = v.getId();
        }
    }

    // 候选字母栏的触屏或触笔交互监听子类
    @SuppressLint("ClickableViewAccessibility")
    public class LetterTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press and release only swap the background; the letter is inserted on release or
            // cancel.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                // 将当前字母写入第一个设空挡格，如全部挡格已填则拒绝后续插入
                String wordState = wordText.getText().toString();
                // The first "_ " marks the next empty slot; for example, in "c _ _ " it is at
                // index 2.
                int index = wordState.indexOf("_ ");
                if (index > -1) {
                    activity.playClickSound();
                    String letter = ((TextView) v).getText().toString();
                    // Only the underscore is replaced and the trailing space is kept, so "_ _ _ "
                    // plus "c" becomes "c _ _ ".
                    wordState = wordState.substring(0, index) + letter + wordState.substring(index + 1);
                    wordText.setText(wordState);
                } else {
                    activity.playWrongSound();
                }
            }
            // Returning true consumes the whole gesture, so these views never raise separate click
            // events.
            return true;
        }
    }

    // 按钮触屏监听器
    @SuppressLint("ClickableViewAccessibility")
    public class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String text;
                int index;
                switch (((Button) v).getText().toString()) {
                    case "清空":
                        activity.playClickSound();
                        // 清空答案
                        wordText.setText(hiddenLetters);
                        break;
                    case "删除":
                        activity.playClickSound();
                        // 删除一个字母
                        text = wordText.getText().toString();
                        // Delete clears the slot before the first blank. For "c a _ ", index 4
                        // gives "c " + "_ " + "_ " = "c _ _ ".
                        index = text.indexOf("_ ");
                        if (index >= 2) {
                            text = text.substring(0, index - 2) + "_ " + text.substring(index);
                        } else {
                            // With no blanks (index -1), the last slot is cleared, so "c a t "
                            // becomes "c a _ ". With index 0 the last slot is already blank, so
                            // the text stays the same.
                            text = text.substring(0, text.length() - 2) + "_ ";
                        }
                        wordText.setText(text);
                        break;
                    case "确定":
                        activity.playClickSound();
                        // 确定拼写
                        String correct = wordItem.word;
                        text = wordText.getText().toString();
                        StringBuilder spelled = new StringBuilder();
                        SpannableString ssSpell = new SpannableString(text);
                        String typedLetter;
                        // The letter at 2i is compared with the correct letter, ignoring case. The
                        // colour span covers both the letter and its space, and an unfilled "_" is
                        // coloured red.
                        for (int i = 0; i < correct.length(); i ++) {
                            // 逐个点亮拼写结果的对错
                            typedLetter = text.substring(2 * i, 2 * i + 1);
                            spelled.append(typedLetter);
                            ssSpell.setSpan(
                                    typedLetter.toLowerCase().equals(correct.substring(i, i + 1).toLowerCase()) ?
                                        new ForegroundColorSpan(Color.GREEN) :
                                        new ForegroundColorSpan(Color.RED),
                                    2 * i, 2 * i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // Later letter or delete edits read the text through toString(), which
                        // drops these colour spans.
                        wordText.setText(ssSpell);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }
    // 偷看答案的计时器，到时恢复偷看提示
    public class PeekTimer extends CountDownTimer {
        public PeekTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // 隐藏答案，恢复偷看提示
            if (peekView == null) return;
            // Writes back the prompt string that PeekClickListener checks for, which re-enables
            // peeking.
            peekView.setText("点此偷看");
        }
    }

    // 偷看答案按钮的交互监听类
    public class PeekClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks act only while the label shows the prompt, so tapping the revealed word does
            // not restart the timer.
            if (peekView.getText().equals("点此偷看")) {
                // 显示正确答案，重置计时器
                peekView.setText(wordItem.word);
                // Cancelling before starting restarts the full three-second countdown.
                peekTimer.cancel();
                peekTimer.start();
            }
        }
    }
}
