/*
 * One recorder instance, reached through Holder.INSTANCE, which the JVM creates on first use of
 * Holder. Each take runs on its own thread that copies 16-bit mono PCM into a file until the
 * recording flag clears. That thread then stops and releases its AudioRecord and, if runJob is
 * still set, runs the job itself.
 */
package base.net.api.task;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.media.audio.wav.WavConverter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The recorder (one for the app): play(basePath, job) records the microphone as raw PCM (16 kHz,
 * mono, 16-bit) to basePath + "_out.pcm"; stop() ends the take and then runs the job, off the UI
 * thread; release() ends it without running the job.
 */
public class AudioPlayer {
    public interface Job {
        void execute();
    }

    public static class Holder {
        public static final AudioPlayer INSTANCE = new AudioPlayer();
    }

    public AudioRecord recorder;
    public Thread worker;
    public volatile boolean recording;
    public volatile boolean runJob;
    public Job job;
    // 开始录音时通知
    public Job listener;

    public synchronized void play(String basePath, Job job) {
        // Clears both flags first so any earlier take's loop ends.
        release();
        this.job = job;
        int bufferSize = AudioRecord.getMinBufferSize(WavConverter.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, WavConverter.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 3200));
        // The worker uses these locals, not the fields, so a later play() that replaces recorder
        // and job doesn't change the take already running.
        final AudioRecord take = recorder;
        final Job finish = job;
        final String pcmPath = basePath + "_out.pcm";
        recording = true;
        runJob = true;
        take.startRecording();
        worker = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[3200];
                try (OutputStream out = new FileOutputStream(pcmPath)) {
                    while (recording) {
                        int read = take.read(buffer, 0, buffer.length);
                        if (read > 0) out.write(buffer, 0, read);
                        else Thread.sleep(10);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                take.stop();
                take.release();
                if (runJob && finish != null) finish.execute();
            }
        };
        worker.start();
        // The listener runs on the caller's thread right after the worker starts.
        if (listener != null) listener.execute();
    }

    public void setListener(Job listener) {
        this.listener = listener;
    }

    public synchronized void stop() {
        recording = false;
    }

    public synchronized void release() {
        runJob = false;
        recording = false;
    }
}
