/*
 * Tests recording and scoring in the rhyme column, and the microphone permission paths, under
 * Robolectric. The static microphone helper installs a fake AudioRecord source. JalvoniaTest and
 * LetterTest use it as well, and every test clears it afterwards. recordFirstSentence grants the
 * permission, opens the rhyme through RhymeTest, records the first sentence and waits for its
 * score. The scoring tests build on it, while the permission tests deny the permission instead and
 * check that nothing is recorded.
 */
package com.nordetor.jqyytbx;

import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.IOException;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.rhyme.rhymeMain;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

public class RecordTest extends AppTestBase {

    /** The microphone's part: 16 kHz 16-bit samples at real-time pace, a tone or silence. */
    public static void microphone(final int amplitude) {
        // Every AudioRecord read in the app is answered by this source until clearSource is
        // called.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lives across reads, so the sine keeps its phase from one buffer
            // to the next.
            int sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                // Writes 16-bit little-endian samples two bytes at a time. With an odd length the
                // last byte is left unwritten.
                for (int i = 0; i + 1 < length; i += 2, sample++) {
                    // A 440 Hz sine at 16000 samples per second. An amplitude of 0 gives all-zero
                    // samples, that is silence.
                    short value = (short) (amplitude * Math.sin(sample * 2 * Math.PI * 440 / 16000));
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    // 16000 samples of 2 bytes are 32 bytes per millisecond, so a 3200-byte read
                    // sleeps 100 ms, which is real-time pace.
                    Thread.sleep(length / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes, although the buffer has already been
                    // filled.
                    return 0;
                }
                return length;
            }
        });
    }

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    public static rhymeMain recordFirstSentence(int amplitude) throws Exception {
        microphone(amplitude);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rhymeMain rhyme = RhymeTest.openRhyme();
        rhyme.sentenceList.performItemClick(null, 0, 0);
        // The record button and then llRecord start recording; playState 1 marks it.
        rhyme.recordButton.performClick();
        rhyme.rootView.findViewById(R.id.llRecord).performClick();
        assertEquals(1, rhyme.playState);
        // Waits until the first sentence's shield count is no longer negative, which the tests
        // treat as scored.
        waitFor(() -> rhyme.sentences.get(0).shieldCount >= 0);
        return rhyme;
    }

    @Test
    public void recordingWithSoundIsScoredAndCanBePlayedBack() throws Exception {
        rhymeMain rhyme = recordFirstSentence(8000);
        rhymeMain.Sentence sentence = rhyme.sentences.get(0);
        // The tone at 8000 scores at least 60, with 3 or more shields and a file longer than 44
        // bytes.
        assertTrue(Integer.parseInt(sentence.scoreLabel) >= 60);
        assertTrue(sentence.shieldCount >= 3);
        assertTrue(new File(sentence.audioPath).length() > 44);
        assertEquals(1, rhyme.playRecordIcon.getDrawable().getLevel());
        // Recording is stopped first; playing the take back then sets playState 3.
        rhyme.stopRecording();
        rhyme.rootView.findViewById(R.id.llPlayrecord).performClick();
        assertEquals(3, rhyme.playState);
    }

    @Test
    public void silenceScoresLow() throws Exception {
        rhymeMain rhyme = recordFirstSentence(0);
        // Silence gives a score label of 0 and no shields.
        assertEquals("0", rhyme.sentences.get(0).scoreLabel);
        assertEquals(0, rhyme.sentences.get(0).shieldCount);
    }

    @Test
    public void deniedMicrophoneRecordsNothingAndShowsTheRationale() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied and the rationale flag set, tapping record shows the
        // explanation dialog. playState stays 0 and no file is written.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        rhymeMain rhyme = RhymeTest.openRhyme();
        rhyme.sentenceList.performItemClick(null, 0, 0);
        rhyme.recordButton.performClick();
        rhyme.rootView.findViewById(R.id.llRecord).performClick();
        idle(100);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertTrue(((TextView) rationale.findViewById(android.R.id.message)).getText().toString().startsWith("系统需要麦克风权限"));
        assertEquals(0, rhyme.playState);
        assertFalse(new File(rhyme.sentences.get(0).audioPath).exists());
    }

    @Test
    public void oneGrantAnswersWhenTheRationaleModeAsksForOnePermission() {
        MainActivity main = startApp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // MainApp.autoNextPaused is set before the permission request is made.
        MainApp.autoNextPaused = true;
        int[][] answer = new int[1][];
        // Asks for two permissions, but the result answers only the first. The callback must
        // receive that single grant as it came.
        main.requestPermissionsWithRationale(9, (code, grants) -> answer[0] = grants, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, answer[0]);
    }

    @Test
    public void unreadableRecordingIsNotStarted() throws Exception {
        microphone(8000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rhymeMain rhyme = RhymeTest.openRhyme();
        // Loading the sentence's own audio is made to throw, so recording is not started and the
        // play-record control does nothing: playState stays 0 after both taps.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rhyme.sentences.get(0).audioPath), new IOException("unreadable"));
        rhyme.sentenceList.performItemClick(null, 0, 0);
        rhyme.recordButton.performClick();
        rhyme.rootView.findViewById(R.id.llRecord).performClick();
        waitFor(() -> rhyme.sentences.get(0).shieldCount >= 0);
        idle(100);
        assertEquals(0, rhyme.playState);
        rhyme.rootView.findViewById(R.id.llPlayrecord).performClick();
        assertEquals(0, rhyme.playState);
    }
}
