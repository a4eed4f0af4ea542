package app.audio.model;

import com.nordetor.jqyytbx.columns.huiben.hbMain;

import java.util.ArrayList;

/**
 * segments and adapter are null until assigned; loaded starts false.
 */
public class Page {
    public String pageId;
    public String title;
    public String content;
    public ArrayList<Segment> segments;
    public boolean loaded = false;
    public hbMain.hbTextAdapter adapter;

    /**
     * Per-segment data; flags start false.
     */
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
    }
}
