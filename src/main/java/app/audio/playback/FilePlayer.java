/*
 * Runnable that plays one local file through the media player owned by an hbWordMain. run opens
 * the file, stops anything still playing, resets, prepares synchronously and starts; the stream
 * closes as run leaves the try block. Any failure goes to the given callback instead of playback.
 */
package app.audio.playback;

import com.nordetor.jqyytbx.columns.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

public class FilePlayer implements Runnable {
     public final File file;
     public final hbWordMain main;
    public final hbWordMain.Callback callback;

     public FilePlayer(hbWordMain MainFrg,  File file, hbWordMain.Callback callback) {
         this.main = MainFrg;
         this.file = file;
         this.callback = callback;
     }

     @Override
     public void run() {
         try (FileInputStream fis = new FileInputStream(file)) {
             // 若上一段仍在播，先停
             if (main.mediaPlayer.isPlaying()) {
                 main.mediaPlayer.stop();
             }
             // The player must be idle again before setDataSource will accept a new source,
             // whether or not it was stopped.
             main.mediaPlayer.reset();
             main.mediaPlayer.setDataSource(fis.getFD());
             main.mediaPlayer.prepare(); // 同步
             main.mediaPlayer.start();
         } catch (Exception e) {
             e.printStackTrace();
             // 失败时直接回调
            ((hbWordMain.CompletionCallback) callback).onComplete();
        }
    }
}
