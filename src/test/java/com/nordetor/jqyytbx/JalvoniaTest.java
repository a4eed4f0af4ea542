/*
 * Drives the dialogue-reading column end to end under Robolectric, the way a user taps through it:
 * the home column, then a unit, then a section, then the role and record dialogs. The static
 * helpers openSection, chooseRole, row and openRecordDialog build on each other, and
 * RecordTest.microphone supplies the audio source. Each test starts from a freshly saved book 12
 * and asserts on the visible text, the fields of JalvoniaMain and the files written under
 * MainApp.filesDirPath. The fake microphone is installed per test and cleared after every test, so
 * no audio source leaks from one test into the next.
 */
package com.nordetor.jqyytbx;

import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.IOException;
import android.os.SystemClock;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.UnitList;
import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaMain;
import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaSection;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JalvoniaTest extends AppTestBase {

    @After
    public void quietMicrophone() {
        // Clears the source that microphone installed, so a later test's AudioRecord does not read
        // this test's tone.
        ShadowAudioRecord.clearSource();
    }

    /** Home's 课文点读, then the unit and its section as a user taps them; the first line plays. */
    public static JalvoniaMain openSection(int unit, int section) {
        // Saves book 12 before the app starts. 1024 later shows up in the recorded file name
        // checked in recordedLineShowsItsScoreAndStars.
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        // The column list depends on the book's unit list, so opening the column earlier could
        // find nothing to tap.
        waitFor(() -> MainApp.currentBook.unitList != null);
        RhymeTest.openColumn(main, "课文点读");
        // The unit list is passed as both the position and the id of the click, so unit 0 is the
        // first row.
        assertTrue(main.currentFragment instanceof UnitList);
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, unit, unit);
        idle(100);
        // The section click likewise uses the section index as both position and id.
        assertTrue(main.currentFragment instanceof JalvoniaSection);
        ((ListView) main.findViewById(R.id.lvSectionlist)).performItemClick(null, section, section);
        idle(100);
        JalvoniaMain dialogue = (JalvoniaMain) main.currentFragment;
        // The wait ends only once the loading popup is gone and a current item exists, which is
        // when the first line has started playing.
        waitFor(() -> dialogue.popup == null && dialogue.currentItem != null);
        return dialogue;
    }

    public static View row(JalvoniaMain dialogue, int position) {
        // Passing null as the convert view builds a fresh row from the adapter's current data, so
        // assertions see the item's latest state rather than a stale on-screen view.
        return dialogue.dialogueAdapter.getView(position, null, dialogue.listView);
    }

    /** Picks a role (or all, with -1) in the role dialog of 我来读. */
    public static void chooseRole(JalvoniaMain dialogue, int position) {
        // Permission is granted first, so the record button opens the role dialog instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dialogue.recordButton.performClick();
        Dialog roles = ShadowDialog.getLatestDialog();
        if (position < 0) {
            roles.findViewById(R.id.cbSelectAll).performClick();
        } else {
            ListView list = roles.findViewById(R.id.lvRoles);
            // Clicks the checkbox of a row view built from the adapter, not of a laid-out child of
            // the list.
            list.getAdapter().getView(position, null, list).findViewById(R.id.cbSelect).performClick();
        }
        roles.findViewById(R.id.btOK).performClick();
        // Lets the dialog's OK handling run before the caller asserts on the role filter.
        idle(100);
    }

    @Test
    public void unitAndSectionOpenTheDialogueWithItsLines() {
        JalvoniaMain dialogue = openSection(0, 0);
        MainActivity main = dialogue.activity;
        assertEquals("Let's talk", ((TextView) dialogue.rootView.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("对话（第2-3页）", ((TextView) dialogue.rootView.findViewById(R.id.tvSectionCn)).getText().toString());
        assertEquals("角色：Mike; Sarah; ", dialogue.roleText.getText().toString());
        assertEquals(5, dialogue.sectionItems.size());
        // Both the section's audio and a role image must be on disk, not just referenced.
        assertTrue(new File(MainApp.filesDirPath + "/book12/mp3/dialog_120101.mp3").length() > 0);
        assertTrue(new File(MainApp.filesDirPath + "/book12/role/role_sarah.png").length() > 0);
        // the first line plays as soon as the files are there
        assertEquals(0, dialogue.currentItem.index);
        // The play button reads 暂停 while a line is playing.
        assertEquals("暂停", dialogue.playButton.getText().toString());
        assertEquals("Look, Mike and Sarah meet at school.", ((TextView) row(dialogue, 0).findViewById(R.id.tvInput)).getText().toString());
        // The studied entry is stored under a key made from ItemStudied and the activity's item
        // position.
        assertEquals("您点读了Unit 1的Let's talk", main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                .getString("ItemStudied" + main.itemPosition, ""));

        main.onSupportNavigateUp();
        idle(100);
        assertTrue(main.currentFragment instanceof JalvoniaSection);
        // Navigating up returns to the section list, which holds this unit's 2 sections.
        assertEquals(2, ((ListView) main.findViewById(R.id.lvSectionlist)).getAdapter().getCount());
    }

    @Test
    public void linesPlayOnAndATappedLinePlaysAlone() {
        JalvoniaMain dialogue = openSection(0, 0);
        // After 2.1 s the first line has finished and the second has begun, so two lines are
        // listed.
        idle(2100);
        assertEquals(2, dialogue.section.dialogdatalist.size());
        assertEquals(1, dialogue.currentItem.index);

        ((RadioButton) dialogue.rootView.findViewById(R.id.rbStopOne)).setChecked(true);
        dialogue.listView.performItemClick(null, 0, 0);
        assertEquals(0, dialogue.currentItem.index);
        assertTrue(dialogue.mediaPlayer.isPlaying());
        idle(2100);
        assertEquals(0, dialogue.currentItem.index);
        assertEquals("播放", dialogue.playButton.getText().toString());
    }

    @Test
    public void chosenRoleMarksItsLinesForRecording() {
        JalvoniaMain dialogue = openSection(0, 0);
        // Position 2 in the role list yields the role filter asserted next.
        chooseRole(dialogue, 2);
        assertEquals("Sarah", dialogue.roleFilter);
        assertEquals("我来读Sarah", dialogue.recordButton.getText().toString());
        assertEquals("请您点击“Sarah”发言的右上角录音图标跟读。", ShadowToast.getTextOfLatestToast());
        // 4.1 s of playback reveals three lines. Only a line spoken by the chosen role gets
        // recordState 1 and a visible record control.
        idle(4100);
        assertEquals(3, dialogue.section.dialogdatalist.size());
        assertEquals(0, dialogue.section.dialogdatalist.get(1).recordState);
        assertEquals(1, dialogue.section.dialogdatalist.get(2).recordState);
        assertEquals(View.GONE, row(dialogue, 1).findViewById(R.id.llUserRecord).getVisibility());
        assertEquals(View.VISIBLE, row(dialogue, 2).findViewById(R.id.llUserRecord).getVisibility());
    }

    /** 我来读 for all roles, then the record dialog of the second line, with a microphone. */
    public static Dialog openRecordDialog(JalvoniaMain dialogue) {
        // An amplitude of 8000 gives an audible tone that the scorer can rate.
        RecordTest.microphone(8000);
        chooseRole(dialogue, -1);
        idle(2100);
        row(dialogue, 1).findViewById(R.id.llUserRecord).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordedLineShowsItsScoreAndStars() throws Exception {
        JalvoniaMain dialogue = openSection(0, 0);
        Dialog record = openRecordDialog(dialogue);
        record.findViewById(R.id.ivRecord).performClick();
        // Real sleep rather than idle, because the fake microphone paces its reads with
        // Thread.sleep in real time.
        Thread.sleep(1500);
        record.findViewById(R.id.ivStop).performClick();
        TextView score = record.findViewById(R.id.tvScore);
        waitFor(() -> score.getText().toString().startsWith("得分："));
        // The score text prefix marks scoring as done. A third lit star on the dialog shows the
        // take earned three stars.
        assertEquals(R.drawable.ic_star_on2, shadowOf(((ImageView) record.findViewById(R.id.ivscorestar3)).getDrawable()).getCreatedFromResId());

        record.dismiss();
        idle(100);
        JalvoniaMain.DialogueItem line = dialogue.section.dialogdatalist.get(1);
        // After the dialog is dismissed, the line keeps the star count, and its row shows the
        // record-again control and the third star.
        assertEquals(3, line.starCount);
        assertEquals(0, line.itemType);
        View row = row(dialogue, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llRecordAgain).getVisibility());
        assertEquals(R.drawable.ic_star_on, shadowOf(((ImageView) row.findViewById(R.id.ivStarA_3)).getDrawable()).getCreatedFromResId());
        // the user's line now plays the recording
        dialogue.listView.performItemClick(null, 1, 1);
        // Tapping the line now plays the recorded wav, named from 1024 and the line's id, instead
        // of the section mp3.
        assertTrue(dialogue.currentAudioPath.endsWith("/book12/mp3/1024_1201012.wav"));
    }

    @Test
    public void settingsSpeedAndTextChoiceApply() {
        JalvoniaMain dialogue = openSection(0, 0);
        dialogue.rootView.findViewById(R.id.btSetting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.sbSpeed)).setProgress(17);
        // Progress 17 shows 2.0 in the dialog and is stored as playbackSpeed 20, both on the
        // fragment and in preferences.
        assertEquals("语速：2.0 很快", ((TextView) settings.findViewById(R.id.tvSpeed)).getText().toString());
        ((RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(20, dialogue.playbackSpeed);
        // Choosing English only sets showChinese to 1 and hides the Chinese text row.
        assertEquals(1, dialogue.showChinese);
        assertEquals(20, dialogue.activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("Diandu2Speed", 0));
        assertEquals(View.GONE, row(dialogue, 0).findViewById(R.id.tvCn).getVisibility());

        // a 2 s line now takes 1 s
        dialogue.listView.performItemClick(null, 0, 0);
        idle(1100);
        assertEquals(1, dialogue.currentItem.index);
    }

    @Test
    public void lineWhoseAudioFailedToLoadPlaysOnceItLoads() {
        // The first line's mp3 is made to throw on load, so opening the section leaves the player
        // idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainApp.filesDirPath + "/book12/mp3/dialog_120101.mp3"), new IOException("still downloading"));
        JalvoniaMain dialogue = openSection(0, 0);
        assertFalse(dialogue.mediaPlayer.isPlaying());
        // Resetting clears the queued exception, and registerMedia makes the files playable again
        // before the tap retries.
        ShadowMediaPlayer.resetStaticState();
        registerMedia();
        dialogue.listView.performItemClick(null, 0, 0);
        assertTrue(dialogue.mediaPlayer.isPlaying());
    }

    @Test
    public void stoppedTakesCountdownDoesNotStopTheNextTake() throws Exception {
        JalvoniaMain dialogue = openSection(0, 0);
        Dialog record = openRecordDialog(dialogue);
        TextView hint = record.findViewById(R.id.tvRecordText);
        // Reads the countdown shown in the hint as whole seconds and converts it to milliseconds.
        int countdown = Integer.parseInt(hint.getText().toString().replaceAll("\\D", "")) * 1000;
        long firstTake = SystemClock.uptimeMillis();
        // The start time of the first take is taken just before recording, so the deadline below
        // lands 50 ms after that take's countdown would have run out.
        record.findViewById(R.id.ivRecord).performClick();
        Thread.sleep(300);
        record.findViewById(R.id.ivStop).performClick();
        waitFor(() -> hint.getText().toString().equals("正在播放您的录音。"));
        // Stops the playback of the first take, then starts a second take while the first take's
        // countdown is still pending.
        record.findViewById(R.id.ivStop).performClick();
        record.findViewById(R.id.ivRecord).performClick();
        // Idles to just past the first take's deadline, then gives the second take a real second.
        // The hint must still say 录音中.
        idle(firstTake + countdown + 50 - SystemClock.uptimeMillis());
        Thread.sleep(1000);
        idle(10);
        assertTrue(hint.getText().toString().startsWith("录音中"));
    }
}
