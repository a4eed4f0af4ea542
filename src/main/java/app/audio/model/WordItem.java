package app.audio.model;

import java.io.Serializable;

/**
 * Serializable, so added fields must be serializable too.
 */
public class WordItem implements Serializable {
    public int index;
    /**
     * Both indexes default to -1.
     */
    public int sentenceIndex = -1;
    public int wordIndex = -1;

    public String unitId;
    public String wordId;

    public String word;
    public String text;
    public String pinyin;

    public String translation;
    public String meaning;

    public String audioPath;
    // 绘本单词：音标、音频文件名和链接
    public String phonetic;
    public String audioName;
    public String audioUrl;
    public String level;
    public String category;
    /**
     * score is text and defaults to "-1".
     */
    public String score = "-1";

    public int start;
    public int end;

    public boolean selected = false;
    public boolean marked = false;
}
