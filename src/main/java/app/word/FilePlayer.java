/*
 * Plays an audio file through the WordMain screen's shared MediaPlayer. Any playback already
 * running is stopped first. The file is opened and handed over by file descriptor, then prepared
 * synchronously and started. On any exception the callback is cast to PlayErrorListener and
 * notified, so the callback passed in must implement that interface.
 */
package app.word;

import com.nordetor.jqyytbx.columns.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class FilePlayer implements Runnable {
    public FilePlayer(WordMain wordMain, File audioFile, WordMain.PlayListener cb) { activity = wordMain; file = audioFile; callback = cb; }
    public final WordMain activity; public final File file; public final WordMain.PlayListener callback;
    @Override public void run() {
        try (FileInputStream is = new FileInputStream(file)) {
            if (activity.mediaPlayer.isPlaying()) activity.mediaPlayer.stop();
            activity.mediaPlayer.reset();
            // The stream stays open through prepare and start, and try-with-resources closes it
            // afterwards.
            activity.mediaPlayer.setDataSource(is.getFD());
            activity.mediaPlayer.prepare();
            activity.mediaPlayer.start();
        } catch (Exception e) { e.printStackTrace(); ((WordMain.PlayErrorListener) callback).onError(); }
    }
}
