/*
 * One result row: a word or text with meaning and pinyin, audio link, score, time span and
 * correctness, plus the phonetic, audio files, list index and playing flag of a dictation word.
 */
package app.audio.model;

public class ResultItem {
    public String word;
    public String meaning;
    public String pinyin;
    public String text;
    public int type;
    public String id;
    public String name;
    public String audioUrl;
    public String extra;
    public int score;
    public int duration;
    public int start;
    public int end;
    public boolean correct;
    // 听写单词：音标、单词与例句音频、列表位置、正在播放
    public String phonetic;
    public String audioFileName;
    public String sentenceFileName;
    public String sentenceAudioUrl;
    public int index;
    public boolean playing;
}
