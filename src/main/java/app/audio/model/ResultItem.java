package app.audio.model;

/**
 * Plain holder; numbers start at zero, correct false.
 */
public class ResultItem {
    public String word;
    public String meaning;
    public String pinyin;
    public String text;
    public String type;
    public String id;
    public String name;
    public String audioUrl;
    public String extra;
    public int score;
    public int duration;
    public int start;
    public int end;
    public boolean correct;
}
