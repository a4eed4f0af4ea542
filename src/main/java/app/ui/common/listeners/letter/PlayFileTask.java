/*
 * Plays a local file through LetterMain's audioPlayer and falls back to callback when anything
 * fails.
 */
package app.ui.common.listeners.letter;

import com.nordetor.jqyytbx.columns.letter.LetterMain;

import java.io.File;
import java.io.FileInputStream;

// 异步播放文件的任务类，负责打开本地文件流，初始化 AudioPlayer 并播放。
public class PlayFileTask implements Runnable {
    public final LetterMain letterMain;
    public final File file;
    public final LetterMain.PlaybackCallback callback;

    public PlayFileTask(LetterMain letterMain, File file, LetterMain.PlaybackCallback callback) {
        this.letterMain = letterMain;
        this.file = file;
        this.callback = callback;
    }

    /**
     * Any failure, including a missing file, goes to callback, which then plays the word audio.
     */
    @Override
    public void run() {
        // The stream exists only to hand its descriptor to the player, and try-with-resources
        // closes it after start() returns; on success the callback is not called here.
        try (FileInputStream fis = new FileInputStream(file)) {
            // 初始化播放器
            if (letterMain.audioPlayer.isPlaying()) letterMain.audioPlayer.stop();
            letterMain.audioPlayer.reset();
            letterMain.audioPlayer.setDataSource(fis.getFD());
            letterMain.audioPlayer.prepare();
            letterMain.audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onComplete();
        }
    }
}
