/*
 * Tests of the video-learning column, opened from Home through the first unit. openSongList and
 * openSong follow RhymeTest's helpers; openSong also waits for sentences and prepares the video
 * for the tests. The tests cover the lock prompt, sentence highlighting, playing again after the
 * end, scoring a recorded sentence and the settings dialog. The @After step clears the
 * ShadowAudioRecord source so microphone input set up by one test does not carry over into the
 * next.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.song.songList;
import com.nordetor.jqyytbx.columns.song.songMain;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

public class SongTest extends AppTestBase {

    public static MainActivity openSongList() {
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        waitFor(() -> MainApp.currentBook.unitList != null);
        // openColumn matches this title exactly, so it must equal the grid item's title character
        // for character.
        RhymeTest.openColumn(main, "视频学习");
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        idle(100);
        // The cast in openSong relies on this wait having made songList current.
        waitFor(() -> main.currentFragment instanceof songList && main.currentFragment.popup == null);
        return main;
    }

    public static songMain openSong() throws Exception {
        MainActivity main = openSongList();
        ((ListView) main.findViewById(R.id.lvSectionlist)).performItemClick(null, 0, 0);
        idle(100);
        songMain song = (songMain) main.currentFragment;
        waitFor(() -> song.sentenceCount > 0);
        prepareVideo(song.videoView);
        return song;
    }

    @After
    public void quietMicrophone() {
        // The audio source is static shadow state, so it must be cleared after every test,
        // recording or not.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void unitVideosListedLockedOnePromptsPurchaseFreeOneOpens() throws Exception {
        MainActivity main = openSongList();
        ListView videos = main.findViewById(R.id.lvSectionlist);
        // Unit 0 lists two videos. The second is locked and only raises the purchase prompt,
        // leaving songList current.
        assertEquals(2, videos.getAdapter().getCount());
        assertTrue(texts(main.getWindow().getDecorView()).contains("Let's talk"));
        videos.performItemClick(null, 1, 1);
        assertEquals("本课本尚未激活，激活后可使用全部内容。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(main.currentFragment instanceof songList);

        // The free first video opens songMain.
        videos.performItemClick(null, 0, 0);
        idle(100);
        songMain song = (songMain) main.currentFragment;
        waitFor(() -> song.sentenceCount == 3);
        // The video path is built from the file name, with the book id and the file name repeated
        // as query parameters.
        assertEquals("https://app.vendor.example/files/song_hello.mp4?book=12&filename=song_hello.mp4", song.videoView.videoPath);
        assertEquals("歌词", song.lyricTab.getText().toString());
    }

    @Test
    public void playbackHighlightsTheCurrentSentence() throws Exception {
        songMain song = openSong();
        song.videoView.seekTo(3000);
        idle(200);
        // currentIndex, the adapter's selectedIndex and the sentence's isHighlighted flag must all
        // agree on sentence 1 at 3000 ms.
        assertEquals(1, song.currentIndex);
        assertEquals(1, song.sentenceAdapter.selectedIndex);
        assertTrue(song.sentences.get(1).isHighlighted);
    }

    @Test
    public void playAfterTheEndMovesTheHighlightAgain() throws Exception {
        songMain song = openSong();
        shadowOf(song.videoView).getOnCompletionListener().onCompletion(song.videoView.mediaPlayer);
        // After completion, the play button must restart playback so that later seeks still move
        // the highlight.
        song.playButton.performClick();
        idle(100);
        song.videoView.seekTo(3000);
        idle(200);
        assertEquals(1, song.currentIndex);
        assertTrue(song.sentences.get(1).isHighlighted);
        // The seek bar must show exactly the player's current position after the seek.
        assertEquals(song.videoView.getCurrentPosition(), song.videoSeekBar.getProgress());
    }

    @Test
    public void recordedSentenceGetsAScore() throws Exception {
        // Microphone input and the RECORD_AUDIO grant are both set before the fragment opens, so
        // the tap on llRecord can record straight away.
        RecordTest.microphone(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        songMain song = openSong();
        // Sentence 0 is selected first, then pronunciation mode is switched on; the record tap
        // acts on that sentence.
        song.sentenceList.performItemClick(null, 0, 0);
        song.pronunButton.performClick();
        song.rootView.findViewById(R.id.llRecord).performClick();
        // playState is 1 while recording and must be back to 0 once the score is in.
        assertEquals(1, song.playState);
        // The wait ends when score is non-negative; scoreValue is then expected to parse as a
        // positive integer.
        waitFor(() -> song.sentences.get(0).score >= 0);
        assertTrue(Integer.parseInt(song.sentences.get(0).scoreValue) > 0);
        assertTrue(song.scoreText.getText().toString().startsWith("得分："));
        assertEquals(0, song.playState);
    }

    @Test
    public void settingsChoiceAppliesAndNextLockedVideoPromptsPurchase() throws Exception {
        songMain song = openSong();
        song.rootView.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.rbPlayNext)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        idle(100);
        // Here the rbEn choice shows up as sentenceType 1, where rhymeMain uses textMode.
        assertEquals(1, song.sentences.get(0).sentenceType);
        View row = song.sentenceList.getAdapter().getView(0, null, song.sentenceList);
        assertEquals(View.GONE, row.findViewById(R.id.tvcn).getVisibility());

        // With play-next set, completion reaches the locked second video. The prompt shows and
        // songMain stays the current fragment.
        shadowOf(song.videoView).getOnCompletionListener().onCompletion(song.videoView.mediaPlayer);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(song.activity.currentFragment == song);
    }
}
