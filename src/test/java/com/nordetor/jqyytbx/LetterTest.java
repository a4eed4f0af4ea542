/*
 * Exercises the letter column of book 126: opening a word from its unit's word list, stepping
 * through the words, spelling a word from letter audio, and scoring a recording. openWord is the
 * shared entry point. It saves the book, starts the app and taps through the column and the word
 * list to reach LetterMain. The tests then inspect LetterMain fields, the audio player's data
 * source through its shadow, preferences, and the TempLetter and Letter.data files. A fake
 * microphone may be installed and is cleared after every test.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import app.core.common.base.AudioOffsets;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.letter.LetterMain;
import com.nordetor.jqyytbx.columns.letter.LetterWords;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

public class LetterTest extends AppTestBase {

    /** Book 126's letter column, its first unit's words, then LetterMain at the tapped word. */
    public static LetterMain openWord(int position) {
        ServerTest.saveBook(1024, 126);
        MainActivity main = startApp();
        // Waits for the unit list so the column can be found before it is tapped.
        waitFor(() -> MainApp.currentBook.unitList != null);
        RhymeTest.openColumn(main, "字母入门");
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        // The word list reuses the lvUnitlist id, and taps must wait until its loading popup has
        // closed.
        waitFor(() -> main.currentFragment instanceof LetterWords && main.currentFragment.popup == null);
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, position, position);
        // The tapped position becomes the starting word, so position 1 opens on the second of
        // three.
        idle(100);
        return (LetterMain) main.currentFragment;
    }

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wordListOpensTheTappedWordAndStepsThroughTheUnit() {
        LetterMain letter = openWord(1);
        assertEquals("apple", letter.wordText.getText().toString());
        assertEquals("爱背单词（第2/3个）", letter.titleText.getText().toString());
        // audio0Button's tag holds the path of the word's audio, which must already exist on disk.
        assertTrue(new File((String) letter.audio0Button.getTag()).length() > 0);
        letter.previousButton.performClick();
        assertEquals("A", letter.wordText.getText().toString());
        // On the first item the previous button turns into 返回.
        assertEquals("返回", letter.previousButton.getText().toString());
        letter.nextButton.performClick();
        // Stepping forward from the first item lands on a page that shows the spelling layout.
        assertEquals(View.VISIBLE, letter.spellLayout.getVisibility());
        letter.nextButton.performClick();
        letter.nextButton.performClick();
        letter.nextButton.performClick();
        assertEquals("ant", letter.wordText.getText().toString());
        letter.nextButton.performClick();
        // On the last page the next button reads 返回, and clicking it returns to the word list.
        assertEquals("返回", letter.nextButton.getText().toString());
        letter.nextButton.performClick();
        idle(100);
        assertTrue(letter.activity.currentFragment instanceof LetterWords);
    }

    @Test
    public void lettersAreSpelledFromLetterDataOnlyWhileTheSettingIsOn() throws Exception {
        LetterMain letter = openWord(1);
        idle(100);
        // TempLetter holds the letter clips joined for the current word.
        byte[] spelled = Files.readAllBytes(new File(MainApp.filesDirPath, "TempLetter").toPath());
        StringBuilder clips = new StringBuilder();
        // Walks the file in steps of one clip's length, taken from AudioOffsets.offsets[1], and
        // takes two bytes at fixed positions from each clip. The expected string follows the
        // letters of apple in order.
        for (int i = 0; i < spelled.length; i += AudioOffsets.offsets[1]) clips.append((char) spelled[i + 21]).append((char) spelled[i + 22]);
        assertEquals("A2P2P2L2E3", clips.toString());
        // After 9 s the spelling has finished and the player holds the word's own audio.
        idle(9000);
        assertEquals(DataSource.toDataSource((String) letter.audio0Button.getTag()), shadowOf(letter.audioPlayer).getDataSource());

        letter.rootView.findViewById(R.id.ivMenu).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.swLetterSound)).setChecked(false);
        // Turning off letter sound is saved as AbdcLetterSound false and leaves AbdcWordAnimate
        // true.
        settings.findViewById(R.id.btOK).performClick();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("AbdcLetterSound", true));
        assertTrue(prefs.getBoolean("AbdcWordAnimate", false));

        // The old TempLetter is deleted so the next word can show whether it gets rebuilt.
        assertTrue(new File(MainApp.filesDirPath, "TempLetter").delete());
        letter.nextButton.performClick();
        letter.nextButton.performClick();
        idle(100);
        assertEquals("ant", letter.wordText.getText().toString());
        // With the setting off, no TempLetter is written and the player goes straight to the
        // word's audio.
        assertFalse(new File(MainApp.filesDirPath, "TempLetter").exists());
        assertEquals(DataSource.toDataSource((String) letter.audio0Button.getTag()), shadowOf(letter.audioPlayer).getDataSource());
        letter.rootView.findViewById(R.id.ivMenu).performClick();
        // Reopening the menu shows the switch still off.
        assertFalse(((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.swLetterSound)).isChecked());
    }

    @Test
    public void recordingGetsAScore() {
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LetterMain letter = openWord(2);
        letter.nextButton.performClick();
        // Going one page on from the third word leads to a page whose record layout starts
        // recording; recordState turns 1.
        letter.recordLayout.performClick();
        assertEquals(1, letter.recordState);
        waitFor(() -> letter.scored);
        // The score text is 得分： followed by a number, which must be above zero for the tone.
        assertTrue(Integer.parseInt(letter.scoreText.getText().toString().substring("得分：".length())) > 0);
        // The recorded file's path sits in playRecordButton's tag and must hold more than 44
        // bytes.
        assertTrue(new File((String) letter.playRecordButton.getTag()).length() > 44);
    }

    @Test
    public void wordIsPlayedUnspelledWithoutLetterDataAndAMissingFilePlaysNothing() {
        LetterMain letter = openWord(0);
        MainActivity main = letter.activity;
        // Deleting Letter.data before reopening a word removes the source of letter clips.
        assertTrue(new File(MainApp.filesDirPath, "Letter.data").delete());
        letter.previousButton.performClick();
        waitFor(() -> main.currentFragment instanceof LetterWords && main.currentFragment.popup == null);
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 1, 1);
        // Reopens the word list at apple, so the word is loaded without Letter.data.
        idle(100);
        LetterMain apple = (LetterMain) main.currentFragment;
        assertEquals("apple", apple.wordText.getText().toString());
        // Without letter data no TempLetter is built, and the word audio plays unspelled.
        assertFalse(new File(MainApp.filesDirPath, "TempLetter").exists());
        assertEquals(DataSource.toDataSource((String) apple.audio0Button.getTag()), shadowOf(apple.audioPlayer).getDataSource());

        // Deletes the audio file of item 2. Once that word is reached, its button carries no tag
        // and nothing plays.
        assertTrue(new File(apple.audioDir + apple.items.get(2).audio0File).delete());
        apple.nextButton.performClick();
        apple.nextButton.performClick();
        assertEquals("ant", apple.wordText.getText().toString());
        assertEquals(null, apple.audio0Button.getTag());
    }
}
