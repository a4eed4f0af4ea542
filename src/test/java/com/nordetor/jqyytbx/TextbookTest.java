/*
 * Tests of the textbook column: the unit list, sentence playback inside a section, moving between
 * sections, settings, scoring a recording and retrying audio that failed to load. openUnits opens
 * the column from Home with book 12. openFirstUnit then taps unit 0 and waits until TextbookMain
 * has no popup and holds sentences. assertMarks reads the laid-out rows to check which sentence is
 * drawn as playing. The @After step clears the microphone source shared through ShadowAudioRecord.
 */
package com.nordetor.jqyytbx;

import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.IOException;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.UnitList;
import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

import model.SentenceInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

public class TextbookTest extends AppTestBase {

    public static MainActivity openUnits() {
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        waitFor(() -> MainApp.currentBook.unitList != null);
        // This column title must match a Home grid item exactly.
        RhymeTest.openColumn(main, "课文详解");
        return main;
    }

    public static TextbookMain openFirstUnit() {
        MainActivity main = openUnits();
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        idle(100);
        // The cast relies on the tap on unit 0 having already made TextbookMain current.
        TextbookMain textbook = (TextbookMain) main.currentFragment;
        // Both conditions matter: tests read sectionSentences and click rows right after this
        // returns.
        waitFor(() -> textbook.popup == null && textbook.sectionSentences.size() > 0);
        return textbook;
    }

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void unitsListedAndLockedUnitPromptsPurchase() {
        MainActivity main = openUnits();
        assertTrue(main.currentFragment instanceof UnitList);
        // The unit list here is the shared UnitList fragment, marked with destination
        // "TextbookUnit".
        assertEquals("TextbookUnit", main.currentFragment.currentDestination);
        ListView units = main.findViewById(R.id.lvUnitlist);
        assertEquals(3, units.getAdapter().getCount());
        // In this column position 2 is the locked unit; RhymeTest finds the rhyme column locked at
        // position 1.
        units.performItemClick(null, 2, 2);
        assertEquals("本课本尚未激活，激活后可使用全部内容。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(main.currentFragment instanceof UnitList);
    }

    @Test
    public void unitOpensItsFirstSectionAndTappedSentencePlays() {
        TextbookMain textbook = openFirstUnit();
        assertEquals(3, textbook.sectionSentences.size());
        assertEquals("Let's talk", textbook.sectionTitleView.getText().toString());
        // Tapping sentence 1 selects it, flags it as playing and starts the player; that
        // sentence's audio lasts 2000 ms.
        textbook.listView.performItemClick(null, 1, 1);
        assertEquals(1, textbook.adapter.selectedIndex);
        assertTrue(((SentenceInfo) textbook.sectionSentences.get(1)).playing);
        assertTrue(textbook.mediaPlayer.isPlaying());
        assertEquals(2000, textbook.durationMs);

        // The first unit has two sections. On the second one the next button turns INVISIBLE, and
        // prev goes back to the first.
        textbook.nextButton.performClick();
        assertEquals("Let's learn", textbook.sectionTitleView.getText().toString());
        assertEquals(2, textbook.sectionSentences.size());
        assertEquals(View.INVISIBLE, textbook.nextButton.getVisibility());
        textbook.prevButton.performClick();
        assertEquals("Let's talk", textbook.sectionTitleView.getText().toString());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void rowOfThePlayingSentenceIsDrawnMarked() {
        TextbookMain textbook = openFirstUnit();
        textbook.listView.performItemClick(null, 0, 0);
        // The second tap moves the mark from row 0 to row 1.
        textbook.listView.performItemClick(null, 1, 1);
        idle(10);
        assertMarks(textbook, false, true, false);
        // After sentence 1's duration plus 100 ms, playback has moved on by itself to index 2, and
        // the mark follows it.
        idle(textbook.durationMs + 100);
        assertEquals(2, textbook.currentIndex);
        assertMarks(textbook, false, false, true);
    }

    /** Each shown row's highlight and playing icon. */
    public static void assertMarks(TextbookMain textbook, boolean... marked) {
        // A row counts as marked when it has any background and its English text's left drawable
        // comes from ic_icon_indicator_d instead of ic_icon_indicator.
        for (int i = 0; i < marked.length; i++) {
            // getChildAt counts laid-out children, so index i matches adapter position i only
            // while the list is scrolled to the top.
            View row = textbook.listView.getChildAt(i);
            TextView english = row.findViewById(R.id.tven);
            assertEquals(marked[i], row.getBackground() != null);
            assertEquals(marked[i] ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator,
                    shadowOf(english.getCompoundDrawables()[0]).getCreatedFromResId());
        }
    }

    @Test
    public void settingsChangeSpeedAndTextMode() {
        TextbookMain textbook = openFirstUnit();
        textbook.rootView.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.sbSpeed)).setProgress(2);
        ((RadioButton) settings.findViewById(R.id.rbZh)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        // Speed step 2 becomes a textSpeed of 5, which plays the next sentence at 0.5 speed.
        assertEquals(5, textbook.textSpeed);
        View row = textbook.adapter.getView(0, null, textbook.listView);
        // The rbZh choice hides the English view of a freshly built row and keeps the Chinese
        // text.
        assertEquals(View.GONE, row.findViewById(R.id.tven).getVisibility());
        assertEquals("你好！我是怀特老师。", ((TextView) row.findViewById(R.id.tvcn)).getText().toString());
        textbook.listView.performItemClick(null, 0, 0);
        assertEquals(0.5f, textbook.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
    }

    @Test
    public void recordedSentenceGetsAScore() {
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TextbookMain textbook = openFirstUnit();
        // Sentence 0 is selected before pronunciation mode is switched on, so the recording is
        // scored against it.
        textbook.listView.performItemClick(null, 0, 0);
        textbook.pronunButton.performClick();
        textbook.rootView.findViewById(R.id.llRecord).performClick();
        // recording is 1 while the microphone is in use.
        assertEquals(1, textbook.recording);
        SentenceInfo sentence = (SentenceInfo) textbook.sectionSentences.get(0);
        // The wait ends once shieldCount is non-negative, and the score counts only if it is
        // positive.
        waitFor(() -> sentence.shieldCount >= 0);
        assertTrue(sentence.shieldCount > 0);
        assertTrue(textbook.scoreText.getText().toString().startsWith("得分：" + sentence.scoreValue));
        // The score text starts with the sentence's scoreValue, and the play-record icon switches
        // to drawable level 1.
        assertEquals(1, textbook.playRecordIcon.getDrawable().getLevel());
    }

    @Test
    public void sentenceWhoseAudioFailedToLoadPlaysOnceItLoads() {
        TextbookMain textbook = openFirstUnit();
        String path = textbook.getAudioPath((SentenceInfo) textbook.sectionSentences.get(1));
        // From here on, setting this exact path as the player's data source throws the
        // IOException, so the first tap cannot start playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("still downloading"));
        textbook.listView.performItemClick(null, 1, 1);
        assertFalse(textbook.mediaPlayer.isPlaying());
        // Clearing the shadow's static state removes the exception along with all registered
        // media, so registerMedia must run again before the retry.
        ShadowMediaPlayer.resetStaticState();
        registerMedia();
        // The same sentence is tapped again and must now play, so the failed load does not block
        // it.
        textbook.listView.performItemClick(null, 1, 1);
        assertTrue(textbook.mediaPlayer.isPlaying());
    }
}
