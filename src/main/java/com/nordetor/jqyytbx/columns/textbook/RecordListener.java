/*
 * Runs after the recorder finishes a take. It converts the raw PCM take to WAV, then switches to
 * the UI thread, where it clears the recording state and resets the icons. When the unit is
 * scored, it also sends the WAV for scoring with ProgressListener as the reply handler.
 */
package com.nordetor.jqyytbx.columns.textbook;

import app.media.audio.wav.WavConverter;
import app.util.audio.files.AudioFiles;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;

import com.nordetor.jqyytbx.application.MainApp;

import model.SentenceInfo;

/**
 * The recorder's job after a read-along take: converts it to WAV, sends it for scoring when the
 * sentence is scored, and updates the panel.
 */
public class RecordListener implements AudioPlayer.Job {
    public final TextbookMain main;

    public RecordListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void execute() {
        // Same base that TextbookRecordPermission passes to the recorder; e.g. user 42 and
        // sentence 7 give <audioBasePath>42_7.
        final String base = main.audioBasePath + MainApp.settings.userId + "_" + main.audioId;
        // Reads <base>_out.pcm and writes <base>.wav, the name PlayRecordClickListener looks for.
        WavConverter.convert(base + "_out.pcm", base + ".wav", true);
        main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen may be gone by the time the conversion ends; then nothing is touched.
                if (main.destroyed) return;
                main.recording = 0;
                main.recordIcon.setImageLevel(1);
                main.playButton.setImageResource(com.nordetor.jqyytbx.R.drawable.ic_bottom_play);
                // The take is shown as playable only if the WAV file was actually written.
                boolean recorded = AudioFiles.fileExists(base + ".wav");
                main.playRecordIcon.setImageLevel(recorded ? 1 : 0);
                // Scoring needs a WAV, a scored unit (hasScore) and a selected sentence.
                if (recorded && main.hasScore && main.currentIndex >= 0) {
                    SentenceInfo sentence = (SentenceInfo) main.sectionSentences.get(main.currentIndex);
                    // The spinner stays until ProgressListener hides it.
                    main.scoreProgress.setVisibility(android.view.View.VISIBLE);
                    new AudioFileConverter(sentence.englishText, MainApp.settings.userId + "_" + main.audioId, base + ".wav",
                            main.unitInfo._id, "pcm", main.progressListener);
                }
            }
        });
    }
}
