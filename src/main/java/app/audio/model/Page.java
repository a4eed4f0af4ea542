/*
 * Models one page of text: its id, title and content, its segments with per-segment audio, score
 * and record or playback state, and the hbMain text adapter bound to it.
 */
package app.audio.model;

import com.nordetor.jqyytbx.columns.huiben.hbMain;

import java.util.ArrayList;

public class Page {
    public String pageId;
    public String title;
    public String content;
    public ArrayList<Segment> segments;
    /**
     * Starts false; segments starts null, so it must be assigned before use.
     */
    public boolean loaded = false;
    /**
     * Keeps a live hbMain adapter, so a Page held after that screen closes still keeps the adapter
     * reachable.
     */
    public hbMain.HbTextAdapter adapter;
    // 绘本页：图片文件名、图片链接（第 12 列）、是否暂停
    public String imageName;
    public String imageUrl;
    public boolean paused;

    public static class Segment {
        public String id;
        public String text;
        public String pinyin;
        public String audioPath;
        public int index;
        public boolean done;
        public boolean recordable;
        public boolean visible;
        public boolean highlighted;
        public String translation;
        // 每句的音频文件名和链接、得分与录音/播放状态
        public String audioFile;
        public String audioUrl;
        public int score;
        public boolean recording;
        public boolean playing;
        public boolean recorded;
    }
}
