/*
 * Exercises the picture-book column of book 126: the book list, the page pager with automatic
 * line-by-line playback, recording and scoring a line or a word, the word list, and the matching
 * game over a book's words. openHome, openBook and openWords form a nested path in, and each waits
 * for its adapter before returning. page and highlighted read a page's state from the pager's
 * child views. Recording tests feed the microphone through RecordTest.microphone and grant
 * RECORD_AUDIO, and quietMicrophone clears that source after every test.
 */
package com.nordetor.jqyytbx;

import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.IOException;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.audio.model.Page;
import app.audio.model.RecordState;
import app.audio.model.WordItem;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.huiben.hbGameLink;
import com.nordetor.jqyytbx.columns.huiben.hbHome;
import com.nordetor.jqyytbx.columns.huiben.hbWordList;
import com.nordetor.jqyytbx.columns.huiben.hbWordRead;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

public class HuibenTest extends AppTestBase {

    /** Book 126's Home item 绘本故事, as a user goes; returns once the picture books are listed. */
    public static MainActivity openHome() {
        ServerTest.saveBook(1024, 126);
        MainActivity main = startApp();
        waitFor(() -> MainApp.currentBook.unitList != null);
        RhymeTest.openColumn(main, "绘本故事");
        hbHome home = (hbHome) main.currentFragment;
        // The list's adapter is set only once the books have loaded.
        waitFor(() -> home.bookList.getAdapter() != null);
        return main;
    }

    /** The first picture book opened from the list; returns once its pages are shown. */
    public static ViewPager openBook(MainActivity main) {
        ((ListView) main.findViewById(R.id.lvHbBooks)).performItemClick(null, 0, 0);
        idle(100);
        ViewPager pager = main.findViewById(R.id.vpHBMain);
        waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    /** The word list of the first picture book, reached through its pages' 单词 menu. */
    public static ListView openWords(MainActivity main) {
        openBook(main);
        // llMenu on the pages screen leads to the book's word list.
        main.findViewById(R.id.llMenu).performClick();
        idle(100);
        ListView words = main.findViewById(R.id.lvWordlist);
        waitFor(() -> words.getAdapter() != null);
        return words;
    }

    public static Page page(ViewPager pager, String title) {
        // Searches only the pages the ViewPager currently holds as children, meaning the current
        // page and those kept beside it. Any other title fails with an AssertionError naming it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Page page = (Page) pager.getChildAt(i).getTag();
            if (page.title.equals(title)) return page;
        }
        throw new AssertionError(title);
    }

    /** Whether a page's line is drawn as the one playing (accent colour). */
    public static boolean highlighted(Page page, int line) {
        // Builds a fresh row from the page's adapter. tv1 in any colour other than black counts as
        // the line playing.
        View row = page.adapter.getView(line, null, null);
        return ((TextView) row.findViewById(R.id.tv1)).getCurrentTextColor() != Color.BLACK;
    }

    @After
    public void quietMicrophone() {
        // Clears the shadow recording source so the next test's microphone does not start with
        // this one's audio.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void bookListOpensPagesThatPlayAndTurn() {
        MainActivity main = openHome();
        assertEquals("HBHome", main.currentFragment.currentDestination);
        ListView books = main.findViewById(R.id.lvHbBooks);
        assertEquals(2, books.getAdapter().getCount());
        assertEquals("My Cat 我的猫", books.getAdapter().getItem(1));

        ViewPager pager = openBook(main);
        assertEquals("HBMain", main.currentFragment.currentDestination);
        // Opening the first book sets the book key to 12601.
        assertEquals(12601, RecordState.bookKey);
        assertEquals("The Big Carrot 大萝卜", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
        assertEquals("1/3", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        Page first = page(pager, "1");
        assertEquals("Grandpa has a big carrot.", first.segments.get(0).text);
        assertEquals("爷爷有一个大萝卜。", first.segments.get(0).translation);
        File image = new File(MainApp.filesDirPath + "/book126/12601/img/hb12601_1.jpg");
        // The page image is fetched into book126/12601/img, so the test waits for a non-empty
        // file.
        waitFor(() -> image.length() > 0);

        // 第一页自动逐句播放
        assertTrue(highlighted(first, 0));
        idle(8100);
        assertTrue(highlighted(first, 1));
        assertFalse(highlighted(first, 0));

        // Turning to page 2 must pause page 1 and start page 2.
        pager.setCurrentItem(1);
        idle(100);
        assertEquals("2/3", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(first.paused);
        assertFalse(page(pager, "2").paused);
    }

    @Test
    public void recordedLineIsScored() {
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openHome();
        Page first = page(openBook(main), "1");
        // The record icon of row 0 starts recording that line, and its segment reports recording
        // at once.
        first.adapter.getView(0, null, null).findViewById(R.id.record_iv).performClick();
        assertTrue(first.segments.get(0).recording);
        waitFor(() -> first.segments.get(0).score > 0);
        Page.Segment line = first.segments.get(0);
        // Once a score exists, recording is over, and the take has been saved as a .wav file.
        assertFalse(line.recording);
        assertTrue(line.audioPath.endsWith(".wav"));
        View row = first.adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.score_ll).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.hf_iv).getVisibility());
    }

    @Test
    public void wordListOpensTheWordThatIsRecordedAndScored() {
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openHome();
        ListView words = openWords(main);
        assertEquals("HBWordlist", main.currentFragment.currentDestination);
        assertEquals(6, words.getAdapter().getCount());
        // Each item reads as the word, two spaces, then its meaning.
        assertEquals("pull  拉；拔", words.getAdapter().getItem(2));

        words.performItemClick(null, 2, 2);
        idle(100);
        hbWordRead read = (hbWordRead) main.currentFragment;
        assertEquals("单词读音（第3/6个）", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("pull", read.wordEnText.getText().toString());
        // The meaning 拉；拔 is shown with one sense per line.
        assertEquals("拉\n拔", ((TextView) main.findViewById(R.id.tvWordcn)).getText().toString());
        read.audioImage.performClick();
        assertTrue(read.mediaPlayer.isPlaying());
        // Waits out the word's audio before recording starts.
        idle(8100);

        main.findViewById(R.id.rlRecord).performClick();
        // recordState is 1 while recording is in progress.
        assertEquals(1, read.recordState);
        waitFor(() -> read.hasResult);
        assertEquals(View.VISIBLE, read.scoreLayout.getVisibility());
        assertTrue(read.scoreText.getText().toString().startsWith("得分："));
        // 得分： is three characters long; what follows it is the score, which must be positive.
        assertTrue(Integer.parseInt(read.scoreText.getText().toString().substring(3)) > 0);
        main.onSupportNavigateUp();
        idle(100);
        assertEquals("HBWordlist", main.currentFragment.currentDestination);
    }

    @Test
    public void gamePlayedThroughEndsInResultAndKeepsTheWordOrder() {
        MainActivity main = openHome();
        openWords(main);
        List<String> order = new ArrayList<>();
        // The word order is captured before the game starts, so it can be compared afterwards.
        for (WordItem item : RecordState.wordItems) order.add(item.word);
        main.findViewById(R.id.btGame).performClick();
        idle(100);
        hbGameLink game = (hbGameLink) main.currentFragment;
        assertEquals("HBGameLink", game.currentDestination);

        List<hbGameLink.Tile> tiles = new ArrayList<>();
        for (int r = 0; r < game.linkItemLayout.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) game.linkItemLayout.getChildAt(r);
            // Each tile view's tag holds its Tile, and rows are read top to bottom, left to right.
            for (int c = 0; c < row.getChildCount(); c++) tiles.add((hbGameLink.Tile) row.getChildAt(c).getTag());
        }
        assertEquals(12, tiles.size());
        // 打乱的是格子，不是单词表
        boolean pairedInOrder = true;
        // pairedInOrder stays true only if every even position shows a word and the tile after it
        // has the same text, i.e. tiles laid out unshuffled. The test requires it to be false.
        for (int i = 0; i < tiles.size(); i += 2) {
            pairedInOrder &= tiles.get(i).showWord && tiles.get(i).wordText.equals(tiles.get(i + 1).wordText);
        }
        assertFalse(pairedInOrder);
        List<String> after = new ArrayList<>();
        for (WordItem item : RecordState.wordItems) after.add(item.word);
        // Shuffling the tiles must leave RecordState.wordItems in its original order.
        assertEquals(order, after);

        // Each word tile is matched with its meaning tile: 100 ms between the taps, then 600 ms
        // for both to reach state 5. Since no pairing is wrong, the rate is 100.00%.
        for (hbGameLink.Tile word : tiles) {
            if (!word.showWord) continue;
            for (hbGameLink.Tile meaning : tiles) {
                if (!meaning.showWord && meaning.wordText.equals(word.wordText)) {
                    GamesTest.tap(word.tileView);
                    idle(100);
                    GamesTest.tap(meaning.tileView);
                    idle(600);
                    assertEquals(5, word.state);
                    assertEquals(5, meaning.state);
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString().startsWith("用时  0:"));
        assertEquals("正确率  100.00%", ((TextView) dialog.findViewById(R.id.tvRate)).getText().toString());

        dialog.findViewById(R.id.btBack).performClick();
        idle(100);
        assertTrue(main.currentFragment instanceof hbWordList);
    }

    @Test
    public void leavingBeforeThePagesArriveReturnsToTheBookList() {
        MainActivity main = openHome();
        ((ListView) main.findViewById(R.id.lvHbBooks)).performItemClick(null, 0, 0);
        // 10 ms is too short for the pages to arrive; leaving at that point must still return to
        // the book list.
        idle(10);
        main.onSupportNavigateUp();
        idle(100);
        assertEquals("HBHome", main.currentFragment.currentDestination);
    }

    @Test
    public void recordingThatCannotBeReadIsNotStarted() {
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openHome();
        openWords(main).performItemClick(null, 2, 2);
        idle(100);
        hbWordRead read = (hbWordRead) main.currentFragment;
        View playRecord = main.findViewById(R.id.rlPlayRecord);
        // The tag of rlPlayRecord holds the recording's path. The exception registered for it
        // makes playback fail, so recordState stays 0 and the player stays silent.
        ShadowMediaPlayer.addException(DataSource.toDataSource((String) playRecord.getTag()), new IOException("no recording yet"));
        playRecord.performClick();
        idle(100);
        assertEquals(0, read.recordState);
        assertFalse(read.mediaPlayer.isPlaying());

        // After the word's audio ends, a real recording is made. Once its result arrives,
        // recordState is back to 0 and nothing plays.
        idle(8100);
        main.findViewById(R.id.rlRecord).performClick();
        waitFor(() -> read.hasResult);
        idle(100);
        assertEquals(0, read.recordState);
        assertFalse(read.mediaPlayer.isPlaying());
    }
}
