/*
 * Background job that turns a generated PCM recording into a WAV file and loads it into the
 * textbook screen's player. It first marks the shared textbook state as busy and refreshes the
 * subtitle and seek bar on the UI thread. It then converts the "_out.pcm" path built from baseName
 * into baseName + ".wav". If the WAV is ready, record mode hands it to an AudioFileConverter with
 * the current item's book, the lesson id and the profile id, while other modes flag it as ready. A
 * final UI-thread step loads the WAV into the player and refreshes progress. run() and both posted
 * steps return early once the textbook is destroyed.
 */
package app.textbook.speech.dialog.settings;

import android.view.View;

import app.audio.util.files.AudioFiles;
import app.media.convert.wav.WavConverter;
import base.net.api.task.AudioFileConverter;
import base.net.api.task.AudioPlayer;
import app.audio.model.EvalParams;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

public class AudioGenerateTask implements AudioPlayer.Job {
    public final TextbookMain.Controller holder;
    public final String baseName;
    public final String lessonId;

    @Override
    public void run() {
        // Checked before any shared state is touched, so a job that runs after the screen closed
        // changes nothing.
        if (this.holder.textbook.destroyed) {
            return;
        }
        // playState 2 holds while conversion runs, until the UI step below sets 3. wavReady and
        // autoPlay are cleared before the new file exists.
        this.holder.textbook.playState = 2;
        this.holder.textbook.wavReady = false;
        this.holder.textbook.autoPlay = false;
        // View changes are posted with runOnUiThread. The destroyed check is repeated inside
        // because the screen can close before the post executes.
        this.holder.textbook.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder.textbook.destroyed) {
                    return;
                }
                holder.textbook.subtitleView.setText(holder.textbook.sourceTextView.getText());
                holder.textbook.seekBar.setProgress(holder.textbook.progress);
            }
        });
        String pcmPath = AudioFiles.buildPath(new StringBuilder(), this.baseName, "_out.pcm");
        String wavPath = this.baseName + ".wav";
        //PCM 转换为 WAV
        WavConverter.convert(pcmPath, wavPath, true);
        // When conversion leaves no usable WAV, nothing further happens and playState stays 2.
        if (AudioFiles.isFileReady(wavPath)) {
            if (this.holder.textbook.recordMode) {
                // currentIndex must be a valid position in items; that item supplies the book
                // passed to the converter.
                EvalParams params = this.holder.textbook.items.get(this.holder.textbook.currentIndex);
                new AudioFileConverter(params.currentBook, this.lessonId, wavPath, this.holder.textbook.profile._id, "pcm", this.holder.textbook.new ProgressListener(null));
            } else {
                this.holder.textbook.wavReady = true;
                if (this.holder.textbook.autoPlay) {
                    this.holder.textbook.playButtonIcon.setImageLevel(1);
                    // The cache path is dirPath + bookId + "_" joined with fileKey and ".wav". A
                    // non-empty regular file there sets cacheIcon to level 1, otherwise to level
                    // 0.
                    String saveFilePath = AudioFiles.buildFilePath(new StringBuilder().append(this.holder.textbook.dirPath).append(MainApp.settings.bookId).append("_"), this.holder.textbook.fileKey, ".wav");
                    File file = new File(saveFilePath);
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        this.holder.textbook.cacheIcon.setImageLevel(1);
                    } else {
                        this.holder.textbook.cacheIcon.setImageLevel(0);
                    }
                    this.holder.textbook.playState = 0;
                }
            }
            this.holder.textbook.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (holder.textbook.destroyed) {
                        return;
                    }
                    holder.textbook.loading = false;
                    holder.textbook.playState = 3;
                    if (holder.textbook.recordMode) {
                        holder.textbook.progressLayout.setVisibility(View.VISIBLE);
                        holder.textbook.hintText.setText("");
                    }
                    if (holder.textbook.player.isPlaying()) {
                        holder.textbook.player.pause();
                        holder.textbook.playButton.setImageResource(R.drawable.ic_bottom_play);
                    }
                    // reset comes before setDataSource so the player accepts a new source.
                    // currentPath is set to the WAV path in the same expression.
                    holder.textbook.player.reset();
                    try {
                        holder.textbook.player.setDataSource(holder.textbook.currentPath = wavPath);
                        holder.textbook.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    long secondsTime = holder.textbook.computeTime(0.0, 0.0);
                    holder.textbook.updateProgress(secondsTime);
                    // lastIcon is pointed at cacheIcon and set to level 0, replacing any level
                    // chosen above.
                    holder.textbook.lastIcon = holder.textbook.cacheIcon;
                    holder.textbook.lastIcon.setImageLevel(0);
                }
            });
        }
    }

    public AudioGenerateTask(TextbookMain.Controller holder, String baseName, String lessonId) {
        this.holder = holder;
        this.baseName = baseName;
        this.lessonId = lessonId;
    }
}
