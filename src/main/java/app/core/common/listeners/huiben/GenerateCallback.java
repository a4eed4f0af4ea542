/*
 * Runs as the recorder's finishing job, on the recording thread. It turns the take's raw PCM into
 * a WAV beside it, updates the segment's flags and audio path, starts a scoring request and asks
 * the list to redraw.
 */
package app.core.common.listeners.huiben;

import android.os.Handler;
import android.os.Looper;

import app.audio.model.Page;
import app.media.audio.wav.WavConverter;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;

import com.nordetor.jqyytbx.columns.huiben.hbMain;

/**
 * Runs when a line's recording ends: converts it to WAV, marks the line recorded (its score row
 * and replay icon show) and has it scored. A page paused meanwhile is left alone.
 */
public class GenerateCallback implements AudioPlayer.Job {
    public final hbMain.HbTextAdapter adapter;
    public final String path;
    public final Page.Segment item;
    public final String key;

    public GenerateCallback(hbMain.HbTextAdapter adapter, String path, Page.Segment item, String key) {
        this.adapter = adapter;
        this.path = path;
        this.item = item;
        this.key = key;
    }

    @Override
    public void execute() {
        // When the page is paused the take is dropped: no WAV is made, no flag changes and nothing
        // is scored.
        if (adapter.page.paused) {
            return;
        }
        WavConverter.convert(path + "_out.pcm", path + ".wav", true);
        item.recording = false;
        item.audioPath = path + ".wav";
        item.recordable = true;
        item.recorded = true;
        new AudioFileConverter(item.text, key, item.audioPath, 0, "pcm", new AudioFileConverter.ResultListener() {
            @Override
            public void onScoreResult(int code, String score, int stars, String comment) {
                // A score that isn't a number, such as the "0" or other text sent on failure,
                // becomes 0.
                item.score = WavConverter.parseInt(score, 0);
                adapter.notifyDataSetChanged();
            }
        });
        // execute() is not on the UI thread, so the list refresh is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
