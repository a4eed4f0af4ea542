/*
 * Robolectric tests drive the rhyme column as a user would: a saved user and book, app start, a
 * tap on the Home grid item, then taps on the unit list and the section list. The static helpers
 * build on one another: openColumn, then openRhymeHome, then openRhyme. SongTest, TextbookTest and
 * WordTest also call openColumn. Each helper waits until the expected fragment is current and its
 * popup field is null, so callers can read its views at once. The tests cover lock prompts,
 * sentence highlighting during playback, the settings dialog and the round trip through the
 * full-screen player.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.ListView;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.HomeFragment;
import com.nordetor.jqyytbx.columns.rhyme.rhymeHome;
import com.nordetor.jqyytbx.columns.rhyme.rhymeList;
import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;
import com.nordetor.jqyytbx.columns.video.FilmPlayOnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RhymeTest extends AppTestBase {

    /** Taps the Home grid item with this title. */
    public static void openColumn(MainActivity main, String title) {
        // The cast assumes Home is showing; any other fragment fails with ClassCastException, not
        // with the AssertionError below.
        HomeFragment home = (HomeFragment) main.currentFragment;
        // Index i in functionItems is passed as the grid position and id, so this only works while
        // the grid lists items in functionItems order.
        for (int i = 0; i < home.functionItems.size(); i++) {
            if (home.functionItems.get(i).title.equals(title)) {
                GridView grid = main.findViewById(R.id.gvFunctions);
                grid.performItemClick(null, i, i);
                idle(100);
                return;
            }
        }
        // Reached only when no item's title is exactly equal to the one asked for.
        throw new AssertionError("no " + title);
    }

    public static MainActivity openRhymeHome() {
        // User 1024 with book 12 is the setup shared by every column test here; with it the book
        // loads three units.
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        // The column is tapped only after the book's unit list is set.
        waitFor(() -> MainApp.currentBook.unitList != null);
        openColumn(main, "经典童谣");
        waitFor(() -> main.currentFragment instanceof rhymeHome && main.currentFragment.popup == null);
        return main;
    }

    public static rhymeMain openRhyme() throws Exception {
        MainActivity main = openRhymeHome();
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        // Unit 0 is the one these tests treat as open; other units may be locked.
        idle(100);
        waitFor(() -> main.currentFragment instanceof rhymeList && main.currentFragment.popup == null);
        ((ListView) main.findViewById(R.id.lvSectionlist)).performItemClick(null, 0, 0);
        idle(100);
        // The cast relies on the tap on section 0 having already made rhymeMain the current
        // fragment.
        rhymeMain rhyme = (rhymeMain) main.currentFragment;
        // Waiting for a positive sentenceCount means the later seeks have sentences to land on.
        waitFor(() -> rhyme.sentenceCount > 0);
        // Callers then seek, read positions and fire the completion listener on this same
        // videoView.
        prepareVideo(rhyme.videoView);
        return rhyme;
    }

    @Test
    public void unitsListedAndLockedUnitPromptsPurchase() {
        MainActivity main = openRhymeHome();
        ListView units = main.findViewById(R.id.lvUnitlist);
        // Three units are listed; position 1 is locked, while openRhyme shows that position 0
        // opens.
        assertEquals(3, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        assertEquals("本课本尚未激活，激活后可使用全部内容。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The prompt must not replace the fragment; Home's unit list stays current.
        assertTrue(main.currentFragment instanceof rhymeHome);
    }

    @Test
    public void unitVideosListedAndLockedVideoPromptsPurchase() {
        MainActivity main = openRhymeHome();
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        waitFor(() -> main.currentFragment instanceof rhymeList && main.currentFragment.popup == null);
        ListView videos = main.findViewById(R.id.lvSectionlist);
        // Unit 0 holds two videos, and only the first one opens.
        assertEquals(2, videos.getAdapter().getCount());
        assertTrue(texts(main.getWindow().getDecorView()).contains("Good Morning"));
        videos.performItemClick(null, 1, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(main.currentFragment instanceof rhymeList);
    }

    @Test
    public void playbackHighlightsSentencesAndSettingsPickTextAndNextItem() throws Exception {
        rhymeMain rhyme = openRhyme();
        // At 3000 ms the second sentence (index 1) is current, and the adapter's highlightedIndex
        // must follow currentIndex.
        rhyme.videoView.seekTo(3000);
        idle(200);
        assertEquals(1, rhyme.currentIndex);
        assertEquals(1, rhyme.sentenceAdapter.highlightedIndex);

        rhyme.rootView.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.rbPlayNext)).setChecked(true);
        // Both radio choices take effect only when OK is pressed.
        settings.findViewById(R.id.btOK).performClick();
        idle(100);
        // textMode 1 follows from the rbEn choice. A row built fresh from the adapter then hides
        // its tvcn view.
        assertEquals(1, rhyme.sentences.get(0).textMode);
        ListView list = rhyme.sentenceList;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.tvcn).getVisibility());

        // Calling the completion listener directly ends playback. With play-next chosen, the next
        // video is unit 0's second one, which is locked, so a prompt is expected.
        shadowOf(rhyme.videoView).getOnCompletionListener().onCompletion(rhyme.videoView.mediaPlayer);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void repeatedVideoMovesTheHighlightAgain() throws Exception {
        rhymeMain rhyme = openRhyme();
        rhyme.rootView.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.rbRecycle)).setChecked(true);
        // rbRecycle makes completion start the same video again.
        settings.findViewById(R.id.btOK).performClick();
        shadowOf(rhyme.videoView).getOnCompletionListener().onCompletion(rhyme.videoView.mediaPlayer);
        idle(100);
        // After the restart the index is back at the first sentence.
        assertEquals(0, rhyme.currentIndex);
        rhyme.videoView.seekTo(2500);
        idle(200);
        assertEquals(1, rhyme.currentIndex);
        // The seek bar's progress is in milliseconds, equal to the position just sought.
        assertEquals(2500, rhyme.videoSeekBar.getProgress());
    }

    @Test
    public void fullScreenPlayerReturnsItsPosition() throws Exception {
        rhymeMain rhyme = openRhyme();
        rhyme.videoView.seekTo(1200);
        rhyme.rootView.findViewById(R.id.btFullScreen).performClick();
        Intent request = shadowOf(rhyme.activity).getNextStartedActivityForResult().intent;
        // The current position travels to the full-screen player in the "time" int extra.
        assertEquals(1200, request.getIntExtra("time", 0));
        // The full-screen activity is built from the exact intent that was requested, as the
        // system would start it.
        FilmPlayOnActivity film = Robolectric.buildActivity(FilmPlayOnActivity.class, request).setup().get();
        prepareVideo(film.videoView);
        // The player resumes at the 1200 ms handed over in the intent.
        assertEquals(1200, film.videoView.getCurrentPosition());
        film.videoView.seekTo(4200);
        film.finish();
        // The film's result intent carries 4200 back. rhymeMain stores it as pausePosition and
        // moves to the sentence at that time, index 1.
        shadowOf(rhyme.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(film).getResultIntent());
        assertEquals(4200, rhyme.pausePosition);
        assertEquals(1, rhyme.currentIndex);
    }
}
