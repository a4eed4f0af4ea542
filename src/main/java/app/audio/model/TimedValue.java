/*
 * A text with start and end times as doubles, a tag, index, label and active flag, plus dictation
 * display fields.
 */
package app.audio.model;

public class TimedValue {
    public String text;
    public double start;
    public double end;
    public String tag;
    public int index;
    public String label;
    public boolean active;
    // 听写：译文、音频文件名、正在播放
    public String shownText;
    public String audioFileName;
    public boolean playing;
}
