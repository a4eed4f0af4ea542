/*
 * Tests of the word column: listing a unit's words, word cards with audio and navigation, scoring
 * a recorded word, the unit results page, the word book, the settings dialog, moving on to the
 * next unit and a refused microphone. openWordList opens the column for a given unit and returns
 * only when the list has rows and every word's audio file exists under the book12 audio folder.
 * openWord taps a row and returns the WordRead fragment that takes over. text reads a TextView
 * from that fragment. The @After step clears the microphone source that scoring tests set.
 */
package com.nordetor.jqyytbx;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.word.WordFinish;
import com.nordetor.jqyytbx.columns.word.WordList;
import com.nordetor.jqyytbx.columns.word.WordRead;

import java.io.File;

import app.audio.model.WordItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WordTest extends AppTestBase {

    /** Home's 单词学习, then a unit, as a user goes; returns once its words and their audio are there. */
    public static MainActivity openWordList(int unit) {
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        waitFor(() -> MainApp.currentBook.unitList != null);
        RhymeTest.openColumn(main, "单词学习");
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, unit, unit);
        idle(100);
        waitFor(() -> main.currentFragment instanceof WordList && ((WordList) main.currentFragment).rows.size() > 0);
        String dir = MainApp.filesDirPath + "/book12/audio/";
        // Every word's audioFile must exist before returning, so a card opened next can play at
        // once.
        waitFor(() -> MainApp.currentBook.currentUnit.m_wordlist.stream().allMatch(w -> new File(dir + w.audioFile).exists()));
        return main;
    }

    public static WordRead openWord(MainActivity main, int index) {
        ((ListView) main.findViewById(R.id.lvWordlist)).performItemClick(null, index, index);
        idle(100);
        // The cast assumes the tapped row has made WordRead the current fragment.
        return (WordRead) main.currentFragment;
    }

    public static String text(WordRead read, int id) {
        return ((TextView) read.rootView.findViewById(id)).getText().toString();
    }

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void unitWordsListedAndTappedWordOpensItsCardAndPlays() {
        MainActivity main = openWordList(0);
        WordList list = (WordList) main.currentFragment;
        // Unit 0 has six words. Each row is the word, two spaces, then its meaning.
        assertEquals(6, list.rows.size());
        assertEquals("hello  你好；喂", list.rows.get(0));
        WordRead read = openWord(main, 2);
        assertEquals("goodbye", text(read, R.id.tvWorden));
        assertEquals("/ˌɡʊdˈbaɪ/", text(read, R.id.tvPhonetic));
        // Row index 2 is shown 1-based in the title, as word 3 of 6.
        assertEquals("读音（第3/6个）", text(read, R.id.tvTitle));
        assertEquals("下一个", text(read, R.id.btNxt));
        // The word opens playing with audio0Icon at level 0, and its second audio icon is enabled.
        assertTrue(read.audio1Icon.isEnabled());
        assertTrue(read.mediaPlayer.isPlaying());
        assertEquals(0, read.audio0Icon.getDrawable().getLevel());
    }

    @Test
    public void nextAndPreviousMoveThroughTheWords() {
        MainActivity main = openWordList(0);
        WordRead read = openWord(main, 0);
        // On the first word the previous button is INVISIBLE.
        assertEquals(View.INVISIBLE, read.preButton.getVisibility());
        read.nextButton.performClick();
        idle(100);
        // read is fetched again after the move, so the test does not rely on keeping the same
        // fragment object.
        read = (WordRead) main.currentFragment;
        assertEquals("hi", text(read, R.id.tvWorden));
        assertEquals("读音（第2/6个）", text(read, R.id.tvTitle));
        // For "hi" the second audio icon is disabled, unlike for "goodbye".
        assertFalse(read.audio1Icon.isEnabled());
        read.preButton.performClick();
        idle(100);
        assertEquals("hello", text((WordRead) main.currentFragment, R.id.tvWorden));
    }

    @Test
    public void recordedWordIsScoredAndLastWordLeadsToTheUnitResults() {
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openWordList(0);
        WordRead read = openWord(main, 5);
        // On the last of the six words the next button is labelled as an end button.
        assertEquals("结束", text(read, R.id.btNxt));
        idle(8100);
        read.rootView.findViewById(R.id.rlRecord).performClick();
        // recordState is 1 while recording.
        assertEquals(1, read.recordState);
        waitFor(() -> read.scoreReceived);
        WordItem word = read.currentWord;
        assertTrue(word.readLevel >= 3);
        // The shown score is readScore divided by 10 with integer division, e.g. 850 shows as 85.
        assertEquals("得分：" + word.readScore / 10, text(read, R.id.tvScore));
        assertEquals(View.VISIBLE, read.shieldLayout.getVisibility());
        // The recording is saved under the user id and the word's id. Being longer than 44 bytes,
        // the size of a plain PCM WAV header, means samples were written.
        assertTrue(new File(MainApp.filesDirPath + "/book12/audio/1024_120106.wav").length() > 44);

        read.nextButton.performClick();
        idle(100);
        WordFinish finish = (WordFinish) main.currentFragment;
        // The rate below comes from 1 of 17: 1 / 17 = 0.0588, shown with one decimal as 5.9%.
        assertEquals("Hello!", ((TextView) finish.rootView.findViewById(R.id.tvTitle)).getText().toString());
        // 6 个单词共 17 题，答对 1 题
        assertEquals("5.9%", ((TextView) finish.rootView.findViewById(R.id.tvRightrate)).getText().toString());
        // The unit's readscore averages one scored word over all six and then drops a factor of
        // 10, both with integer division, e.g. 850 / 6 = 141 and 141 / 10 = 14.
        assertEquals(word.readScore / 6 / 10, finish.unitInfo.readscore);
    }

    @Test
    public void wordIsAddedToTheWordBookOnce() {
        MainActivity main = openWordList(0);
        WordRead read = openWord(main, 0);
        read.rootView.findViewById(R.id.btAddword).performClick();
        waitFor(() -> "添加单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // A successful add marks the current book as modified.
        assertTrue(MainApp.currentBook.modified);
        read.rootView.findViewById(R.id.btAddword).performClick();
        // A second add of the same word must fail with a failure toast; the word is not added
        // twice.
        waitFor(() -> "未能正确添加单词“hello，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsAreSavedOnOkAndDroppedOnCancel() {
        MainActivity main = openWordList(0);
        WordRead read = openWord(main, 0);
        read.rootView.findViewById(R.id.ivMenu).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbInterval)).setProgress(5);
        ((SeekBar) dialog.findViewById(R.id.sbRepeat)).setProgress(2);
        ((Switch) dialog.findViewById(R.id.swAutonext)).setChecked(true);
        // The values are stored only on OK, and OK also closes the dialog.
        dialog.findViewById(R.id.btOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(5, MainApp.settings.autoNextInterval);
        // The repeat setting is the seek bar progress plus one, so 2 becomes 3, and that 3 is also
        // saved under "AutoNextRepeat".
        assertEquals(3, MainApp.settings.autoNextRepeat);
        assertEquals(3, main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("AutoNextRepeat", 0));

        read.rootView.findViewById(R.id.ivMenu).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Opening the dialog again shows the saved 5-second interval.
        assertEquals("读音间隔：5秒", ((TextView) dialog.findViewById(R.id.tvInterval)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.sbInterval)).setProgress(1);
        dialog.findViewById(R.id.btCancel).performClick();
        // Cancel drops the new progress of 1, and the saved interval stays at 5.
        assertEquals(5, MainApp.settings.autoNextInterval);
    }

    @Test
    public void finishOpensTheNextUnitUntilALockedOne() {
        MainActivity main = openWordList(0);
        // Word 5 is the last one, so next leads to WordFinish, whose next button opens unit 1.
        openWord(main, 5).nextButton.performClick();
        idle(100);
        ((WordFinish) main.currentFragment).nextButton.performClick();
        idle(100);
        waitFor(() -> main.currentFragment instanceof WordList && ((WordList) main.currentFragment).rows.size() > 0);
        assertEquals("red  红色；红色的", ((WordList) main.currentFragment).rows.get(0));
        // Unit 1's list starts with its own first word, and currentUnitIndex moves to 1.
        assertEquals(1, MainApp.currentBook.currentUnitIndex);

        openWord(main, 5).nextButton.performClick();
        idle(100);
        WordFinish finish = (WordFinish) main.currentFragment;
        // The unit after unit 1 is locked, so next only raises the prompt and the finish page
        // stays current.
        finish.nextButton.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(main.currentFragment == finish);
    }

    @Test
    public void deniedMicrophoneLeavesTheWordReadyForTheNextTap() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied and a rationale to show, tapping record brings up a rationale
        // dialog instead of recording.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        WordRead read = openWord(openWordList(0), 5);
        idle(8100);
        read.rootView.findViewById(R.id.rlRecord).performClick();
        idle(100);
        // android.R.id.button2 is the dialog's negative button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idle(100);
        // Declining must reset recordState to 0 so the next tap on record can try again.
        assertEquals(0, read.recordState);
    }
}
