/*
 * Opens the dictionary from Home's shortcut and checks lookups for an English word, a Chinese
 * word, an unknown word and a blank query. It also covers adding a word to the word book, the
 * purchase prompt on every fifth lookup, and brightness swipes on the word video. query types into
 * the input and presses the query button. Results arrive asynchronously, so tests wait for the
 * expected text before asserting. definitions reads the texts of the definition area.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.Dictionary;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DictionaryTest extends AppTestBase {

    /** A returning user's Home, then its 词典 shortcut. */
    public static Dictionary openDictionary() {
        // The book is saved before startApp, so Home starts with a current book.
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        main.findViewById(R.id.llDictionary).performClick();
        idle(100);
        assertEquals("Dictionary", main.currentFragment.currentDestination);
        return (Dictionary) main.currentFragment;
    }

    public static void query(Dictionary dictionary, String word) {
        ((EditText) dictionary.rootView.findViewById(R.id.edInput)).setText(word);
        dictionary.rootView.findViewById(R.id.btQuery).performClick();
    }

    public static List<String> definitions(Dictionary dictionary) {
        return texts(dictionary.rootView.findViewById(R.id.llDef));
    }

    @Test
    public void englishWordShowsMeaningsExamplesAndPronunciation() {
        Dictionary dictionary = openDictionary();
        query(dictionary, "book");
        // The wait requires both example sentences, so the assertions below run against a filled
        // definition area.
        waitFor(() -> definitions(dictionary).contains("Please book a table for four.")
                && definitions(dictionary).contains("I read a book every night."));
        List<String> shown = definitions(dictionary);
        assertTrue(shown.contains("n. 书"));
        assertTrue(shown.contains("v. 预订"));
        assertTrue(shown.contains("我每晚读一本书。"));
        assertTrue(shown.contains("reserve;"));
        assertEquals("book", dictionary.wordText.getText().toString());
        assertEquals("book", dictionary.inputEdit.getText().toString());
        // 单词的读音由语音合成得到，写好后绑定到单词上
        waitFor(() -> dictionary.wordText.getTag() != null);
        // The tag of wordText holds the path of the synthesised file; a length above zero shows
        // the file was written.
        assertTrue(new File((String) dictionary.wordText.getTag()).length() > 0);
        // The add button stays hidden for book, while for apple the add test waits until it is
        // shown.
        assertEquals(View.GONE, dictionary.addWordButton.getVisibility());
    }

    @Test
    public void chineseWordShowsEnglishMeaningsAndExamples() {
        Dictionary dictionary = openDictionary();
        query(dictionary, "高兴");
        waitFor(() -> definitions(dictionary).contains("I am happy to see you.")
                && definitions(dictionary).contains("I am glad you came."));
        List<String> shown = definitions(dictionary);
        assertTrue(shown.contains("adj. happy"));
        assertTrue(shown.contains("adj. glad"));
        assertTrue(shown.contains("见到你我很高兴。"));
        assertTrue(shown.contains("快乐;"));
        assertEquals("高兴", dictionary.inputEdit.getText().toString());
    }

    @Test
    public void unknownWordIsReportedNotFound() {
        Dictionary dictionary = openDictionary();
        query(dictionary, "xyzzy");
        waitFor(() -> "xyzzy  抱歉，没有查到这个单词。".equals(dictionary.wordText.getText().toString()));
        assertTrue(definitions(dictionary).isEmpty());
    }

    @Test
    public void blankQueryStartsNoLookup() {
        Dictionary dictionary = openDictionary();
        // A query of spaces only must start no lookup, leave the clear button hidden and count no
        // ad.
        query(dictionary, "   ");
        idle(500);
        assertNull(dictionary.lookupRequestId);
        assertEquals(View.GONE, dictionary.clearButton.getVisibility());
        assertEquals(0, MainApp.adHelper.count);
    }

    @Test
    public void dictionaryWordIsAddedToWordBook() {
        Dictionary dictionary = openDictionary();
        query(dictionary, "apple");
        waitFor(() -> dictionary.addWordButton.isShown());
        List<String> shown = definitions(dictionary);
        assertTrue(shown.contains("n. 苹果"));
        assertTrue(shown.contains("I eat an apple every day."));
        assertEquals("apple 美: ˈæpəl  英:ˈæpl", dictionary.wordText.getText().toString());
        dictionary.addWordButton.performClick();
        waitFor(() -> "添加单词“apple”成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MainApp.currentBook.wordAdded);
    }

    @Test
    public void everyFifthLookupOffersPurchase() {
        Dictionary dictionary = openDictionary();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Four lookups leave the latest alert unchanged. The fifth creates the purchase prompt,
        // and that lookup still completes with its not-found text.
        for (int i = 0; i < 4; i++) query(dictionary, "xyzzy");
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        query(dictionary, "xyzzy");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, prompt);
        assertEquals("本课本尚未激活，激活后可使用全部内容。", shadowOf(prompt).getMessage().toString());
        waitFor(() -> "xyzzy  抱歉，没有查到这个单词。".equals(dictionary.wordText.getText().toString()));
    }

    @Test
    public void swipeOnPlayingVideoSetsBrightness() {
        Dictionary dictionary = openDictionary();
        query(dictionary, "apple");
        waitFor(() -> dictionary.playVideoButton.isShown());
        dictionary.playVideoButton.performClick();
        idle(100);
        View video = dictionary.wordVideoView;
        assertTrue(video.isShown());
        // All three events share one time. Moving up from the down point at y=150 to y=100 must
        // raise brightness above 0.5, and moving down to y=200 must lower it below 0.5.
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 150, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 100, 0));
        float brighter = dictionary.activity.getWindow().getAttributes().screenBrightness;
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 200, 0));
        float darker = dictionary.activity.getWindow().getAttributes().screenBrightness;
        assertTrue(brighter > 0.5f);
        assertTrue(darker < 0.5f);
    }
}
