/*
 * Serializable record for one word: its place in a sentence, unit and word ids, text,
 * translations, audio names and links, example sentences, and best scores and levels per task.
 */
package app.audio.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WordItem implements Serializable {
    public int index;
    /**
     * sentenceIndex and wordIndex start at -1, while index starts at 0.
     */
    public int sentenceIndex = -1;
    public int wordIndex = -1;

    public String unitId;
    public int wordId;

    public String word;
    public String text;
    public String pinyin;

    public String translation;
    public String meaning;

    public String audioPath;
    // 绘本单词的音频文件名
    public String audioName;
    public String level;
    public String category;
    /**
     * score is a string that starts as "-1", unlike the int scores below, which start at 0 until
     * set.
     */
    public String score = "-1";

    public int start;
    public int end;

    public boolean selected = false;
    public boolean marked = false;

    // 音标、单词和例句读音（文件名与下载地址）、例句
    public String phonetic;
    public String audioFile, audioUrl, audioFile2, audioUrl2;
    public ArrayList<String> sentences;
    // 读、写、两个例句的最高得分（十分之一分，-1 为没有）和档次
    public int readScore, readLevel, writeScore, writeLevel, useScore, useLevel, useScore2, useLevel2;
}
