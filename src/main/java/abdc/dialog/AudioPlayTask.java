/*
 * Plays one audio file through the MediaPlayer owned by the given AbdcMain. It stops any current
 * playback, resets, loads the file by descriptor, prepares synchronously and starts; any exception
 * is printed and reported through the callback's onError.
 */
package abdc.dialog;

import com.nordetor.jqyytbx.columns.abdc.AbdcMain;

import java.io.File;
import java.io.FileInputStream;

// 音频播放任务
public class AudioPlayTask implements Runnable {
    public final AbdcMain activity;
    public final File audioFile;
    public final AbdcMain.PlaybackCallback callback;

    public AudioPlayTask(AbdcMain act, File file, AbdcMain.PlaybackCallback cb) {
        activity = act;
        audioFile = file;
        callback = cb;
    }

    @Override
    public void run() {
        try (FileInputStream fis = new FileInputStream(audioFile)) {
            if (activity.mediaPlayer.isPlaying()) activity.mediaPlayer.stop();
            // reset() returns the player to its idle state, which setDataSource needs even after a
            // completed or stopped track.
            activity.mediaPlayer.reset();
            activity.mediaPlayer.setDataSource(fis.getFD());
            activity.mediaPlayer.prepare();
            activity.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            ((AbdcMain.PlaybackControl.ErrorCallback) callback).onError();
        }
    }
}
