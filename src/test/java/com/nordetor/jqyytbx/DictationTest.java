/*
 * Drives the dictation column through the real UI under Robolectric: from Home's column to the
 * unit list, then the type dialog, then each of the four dictation screens. Every test enters
 * through openUnits and open. The other helpers either read back what a screen shows (rows, marks)
 * or act as a user would (spell). Playback is checked through the data source of the shadow
 * MediaPlayer and moved forward with idle, so each assertion depends on how much virtual time has
 * passed before it.
 */
package com.nordetor.jqyytbx;

import java.io.IOException;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.File;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.model.ResultItem;
import app.audio.model.TimedValue;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.tingxie.DictationUnit;
import com.nordetor.jqyytbx.columns.tingxie.DtTextOnline;
import com.nordetor.jqyytbx.columns.tingxie.DtTextPaper;
import com.nordetor.jqyytbx.columns.tingxie.DtWordOnline;
import com.nordetor.jqyytbx.columns.tingxie.DtWordPaper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class DictationTest extends AppTestBase {

    /** Home's 听写助手, as a user goes; returns on the unit list. */
    public static MainActivity openUnits() {
        // The book is saved before startApp so that startup loads it. The wait for unitList
        // matters because the column opened next lists those units.
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        waitFor(() -> MainApp.currentBook.unitList != null);
        RhymeTest.openColumn(main, "听写助手");
        assertTrue(main.currentFragment instanceof DictationUnit);
        return main;
    }

    /** Taps a unit, then a button of the type dialog; returns once the screen has its list. */
    public static <T> T open(MainActivity main, int unit, int button, Class<T> screen) {
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, unit, unit);
        // The latest dialog is the type dialog that the item click just opened. The unit index
        // serves as both the position and the id of that click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        // idle lets the navigation run. The wait then covers the loading popup, which the screen
        // clears once its list has loaded.
        idle(100);
        waitFor(() -> main.currentFragment.popup == null);
        // The cast throws ClassCastException if the button led to a different screen than
        // expected.
        return screen.cast(main.currentFragment);
    }

    /** The shown texts of each row of a list, as its adapter makes them. */
    public static List<String> rows(ListView list) {
        // Builds a fresh row for every adapter position with getView(i, null, list), so rows that
        // were never laid out are read too. The visible texts of one row are joined with single
        // spaces, e.g. "hello /həˈləʊ/ 你好".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            shown(list.getAdapter().getView(i, null, list), row);
            out.add(String.join(" ", row));
        }
        return out;
    }

    /**
     * Collects texts depth first. A view that is not VISIBLE cuts off its whole subtree, which is
     * how hidden words drop out of the rows. Buttons are TextViews, so their labels count as well.
     */
    public static void shown(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Types a word by tapping letter tiles in the rows of letterLayout. For each character, every
     * tile whose text equals that character is tapped, so a doubled letter such as "nn" goes
     * through the tiles twice.
     */
    public static void spell(DtWordOnline online, String letters) {
        for (char c : letters.toCharArray()) {
            for (int r = 0; r < online.letterLayout.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) online.letterLayout.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    TextView tile = (TextView) row.getChildAt(i);
                    if (tile.getText().toString().equals(String.valueOf(c))) GamesTest.tap(tile);
                }
            }
        }
    }

    /** The colour of each letter of the checked answer. */
    public static String marks(TextView answer) {
        // The answer text must be Spanned; a plain String would make this cast throw.
        Spanned text = (Spanned) answer.getText();
        StringBuilder out = new StringBuilder();
        // Adds one character per ForegroundColorSpan, in the order getSpans returns them: G for
        // opaque green 0xFF00FF00, R for opaque red 0xFFFF0000, and ? for any other colour.
        // Letters without a span add nothing.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            out.append(span.getForegroundColor() == 0xFF00FF00 ? 'G' : span.getForegroundColor() == 0xFFFF0000 ? 'R' : '?');
        }
        return out.toString();
    }

    @Test
    public void typeDialogOpensEachScreenAndUpReturnsToTheUnits() {
        MainActivity main = openUnits();
        // The three arrays are parallel. Index i pairs a dialog button with the fragment class it
        // must open and the destination name that fragment must report.
        int[] buttons = {R.id.btTextPaper, R.id.btTextOnline, R.id.btWordPaper, R.id.btWordOnline};
        Class<?>[] screens = {DtTextPaper.class, DtTextOnline.class, DtWordPaper.class, DtWordOnline.class};
        String[] names = {"DTTextPaper", "DTTextOnline", "DTWordPaper", "DTWordOnline"};
        for (int i = 0; i < 4; i++) {
            Object screen = open(main, 0, buttons[i], screens[i]);
            assertEquals(names[i], main.currentFragment.currentDestination);
            // Position 0 of the unit list is the unit with _id 1201 in the saved book. The text
            // screens leave m_wordtype at 0.
            assertEquals(1201, MainApp.currentBook.currentUnit._id);
            // 调试模式下四个级别都选中：单词听写取全部类型
            assertEquals(i < 2 ? 0 : 15, MainApp.currentBook.currentUnit.m_wordtype);
            // Up must land on the unit list each round, because the next round clicks that list
            // again.
            main.onSupportNavigateUp();
            idle(100);
            assertTrue(main.currentFragment instanceof DictationUnit);
        }
        // ItemStudied2 holds only the latest study note. The last round was word dictation, which
        // is why the note names 单词.
        assertEquals("您听写了 Unit 1的单词。", main.getSharedPreferences("YSMJFiles", 0).getString("ItemStudied2", ""));
    }

    @Test
    public void paperScreensListTheUnitsItemsOfTheChosenLevels() {
        MainActivity main = openUnits();
        DtTextPaper texts = open(main, 0, R.id.btTextPaper, DtTextPaper.class);
        assertEquals(List.of("Hello! I'm Mike. 你好！我是迈克。", "Hi, my name is Sarah. 嗨，我的名字是萨拉。", "Goodbye, friend! 再见，朋友！"),
                rows(texts.textListView));
        // 三句共用一个音频文件，只下载一次
        assertEquals(1, texts.pendingDownloads);
        // The second sentence covers 2.5 to 5.0 seconds of the shared audio file.
        TimedValue second = texts.textAdapter.items.get(1);
        assertEquals(2.5, second.start, 0);
        assertEquals(5.0, second.end, 0);

        // Returns to the units and then drives the type dialog by hand instead of through open, so
        // that the third level can be unchecked before the button is pressed.
        main.onSupportNavigateUp();
        idle(100);
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbLevel3)).setChecked(false);
        dialog.findViewById(R.id.btWordPaper).performClick();
        idle(100);
        waitFor(() -> main.currentFragment.popup == null);
        DtWordPaper words = (DtWordPaper) main.currentFragment;
        // With the third level off, the word type becomes 11 instead of the 15 that every level
        // gives.
        assertEquals(11, MainApp.currentBook.currentUnit.m_wordtype);
        // 第三级（类型 3）的 my friend 不列出
        assertEquals(List.of("hello /həˈləʊ/ 你好", "name /neɪm/ 名字", "goodbye /ɡʊdˈbaɪ/ 再见"), rows(words.wordListView));
        // Three words are listed, and six audio files are counted and all six loaded.
        assertEquals(6, words.totalAudioCount);
        assertEquals(6, words.loadedCount);
    }

    @Test
    public void wordDictationPlaysWordAndSentenceThenTheNextWordAfterTheInterval() {
        MainActivity main = openUnits();
        DtWordOnline online = open(main, 0, R.id.btWordOnline, DtWordOnline.class);
        ((SeekBar) online.rootView.findViewById(R.id.sbRepeat)).setProgress(1);
        ((SeekBar) online.rootView.findViewById(R.id.sbInterval)).setProgress(2);
        // The two seek bars map their progress differently: repeat progress 1 reads as 2 times,
        // while interval progress 2 reads as 2 seconds.
        assertEquals("重复次数：2次", online.repeatText.getText().toString());
        assertEquals("读音间隔：2秒", online.intervalText.getText().toString());
        // The first argument is the failure message. With words hidden, only the meanings are
        // visible, so each row yields one text.
        assertEquals("meaning shown, word hidden", List.of("你好", "名字", "再见", "我的朋友"), rows(online.wordListView));

        // The label flips to 暂停 once dictation runs and back to 开始 when it pauses.
        online.actionButton.performClick();
        assertEquals("暂停", online.actionButton.getText().toString());
        String mp3 = online.audioBasePath;
        assertEquals(DataSource.toDataSource(mp3 + "w_hello.mp3"), shadowOf(online.mediaPlayer).getDataSource());
        // The answer shows one "_ " per letter: five for hello.
        assertEquals("_ _ _ _ _ ", online.answerText.getText().toString());
        // 8 秒的读音放完，隔 2 秒再读例句
        idle(9900);
        // At 9.9 s the word file is still the data source. The next 0.2 s crosses the 8 s reading
        // plus the 2 s interval, so s_hello is loaded.
        assertEquals(DataSource.toDataSource(mp3 + "w_hello.mp3"), shadowOf(online.mediaPlayer).getDataSource());
        idle(200);
        assertEquals(DataSource.toDataSource(mp3 + "s_hello.mp3"), shadowOf(online.mediaPlayer).getDataSource());
        assertEquals("hello", online.currentWord.word);
        // Another 10 s ends the sentence and moves on to name, whose answer shows four blanks.
        idle(10000);
        assertEquals("name", online.currentWord.word);
        assertEquals(DataSource.toDataSource(mp3 + "w_name.mp3"), shadowOf(online.mediaPlayer).getDataSource());
        assertEquals("_ _ _ _ ", online.answerText.getText().toString());

        // Pausing stops the sequence: 20 s later, name is still the current word.
        online.actionButton.performClick();
        assertEquals("开始", online.actionButton.getText().toString());
        idle(20000);
        assertEquals("name", online.currentWord.word);
    }

    @Test
    public void spellingRightMovesOnAndWrongIsMarkedLetterByLetter() {
        MainActivity main = openUnits();
        // Unit position 1 holds the colour words, with red first and green second.
        DtWordOnline online = open(main, 1, R.id.btWordOnline, DtWordOnline.class);
        online.wordListView.performItemClick(null, 0, 0);
        assertEquals("red", online.currentWord.word);
        spell(online, "red");
        assertEquals("r e d ", online.answerText.getText().toString());
        GamesTest.tap(online.rootView.findViewById(R.id.btOK));
        // All three letters are right, so each is marked G. A right answer moves on to the next
        // word within 900 ms.
        assertEquals("GGG", marks(online.answerText));
        idle(900);
        ResultItem green = online.currentWord;
        assertEquals("green", green.word);
        assertEquals("_ _ _ _ _ ", online.answerText.getText().toString());

        // Typing "gren" and deleting once leaves "gre". Adding "nn" then gives "grenn", which
        // differs from "green" only at the fourth letter, hence GGGRG.
        spell(online, "gren");
        GamesTest.tap(online.rootView.findViewById(R.id.btDel));
        assertEquals("g r e _ _ ", online.answerText.getText().toString());
        spell(online, "nn");
        GamesTest.tap(online.rootView.findViewById(R.id.btOK));
        assertEquals("GGGRG", marks(online.answerText));
        idle(900);
        // After a wrong answer the same word is still current 900 ms later.
        assertEquals(green, online.currentWord);
        GamesTest.tap(online.rootView.findViewById(R.id.btClear));
        assertEquals("_ _ _ _ _ ", online.answerText.getText().toString());
    }

    @Test
    public void refusedListClosesTheLoadingPopupAndLeavesTheScreenUsable() {
        MainActivity main = openUnits();
        // Unit index 2 is locked in this book. Navigating straight to the text screen skips the
        // type dialog.
        MainApp.currentBook.currentUnit = MainApp.currentBook.unitList.get(2);
        main.navController.navigate(R.id.id_dttextonline, null, null);
        idle(100);
        DtTextOnline online = (DtTextOnline) main.currentFragment;
        // The refusal arrives as a toast. After it, the loading popup must be closed and the text
        // list left empty.
        waitFor(() -> "本单元尚未解锁".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, online.popup);
        assertFalse(online.unitInfo.m_dttextlist.size() > 0);
        main.onSupportNavigateUp();
        idle(100);
        assertTrue(main.currentFragment instanceof DictationUnit);
    }

    @Test
    public void deleteAndCheckBeforeAnyTextPlayedLeaveTheAnswerAlone() {
        MainActivity main = openUnits();
        DtTextOnline online = open(main, 0, R.id.btTextOnline, DtTextOnline.class);
        // Del and OK before anything has played must not fail, and must not pick an item, so
        // currentItem stays null.
        GamesTest.tap(online.rootView.findViewById(R.id.btDel));
        GamesTest.tap(online.rootView.findViewById(R.id.btOK));
        assertEquals(null, online.currentItem);
    }

    @Test
    public void wordWhoseAudioIsMissingIsPassedAndTheNextOnePlays() {
        MainActivity main = openUnits();
        DtWordOnline online = open(main, 0, R.id.btWordOnline, DtWordOnline.class);
        // Deleting the word file makes its playback fail. EMULATE makes the shadow player report
        // calls made in a wrong state the way a real player would.
        assertTrue(new File(online.audioBasePath + "w_hello.mp3").delete());
        shadowOf(online.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        online.actionButton.performClick();
        // The test passes only once dictation has moved past hello to name.
        waitFor(() -> online.currentWord != null && online.currentWord.word.equals("name"));
    }

    @Test
    public void textWhoseAudioFailedToLoadPlaysOnceItLoads() {
        MainActivity main = openUnits();
        DtTextPaper texts = open(main, 0, R.id.btTextPaper, DtTextPaper.class);
        TimedValue first = texts.textAdapter.items.get(0);
        // The IOException registered for this data source makes loading the first text fail, as it
        // would while its file is still being fetched.
        ShadowMediaPlayer.addException(DataSource.toDataSource(texts.audioBasePath + first.audioFileName), new IOException("still downloading"));
        texts.textListView.performItemClick(null, 0, 0);
        assertFalse(texts.mediaPlayer.isPlaying());
        // resetStaticState drops the exception but also the media the shadow knew, so
        // registerMedia runs again before the second tap.
        ShadowMediaPlayer.resetStaticState();
        registerMedia();
        // The same row, tapped again, must now play.
        texts.textListView.performItemClick(null, 0, 0);
        assertTrue(texts.mediaPlayer.isPlaying());
    }
}
