/*
 * Plain data holder with public fields and no behaviour. Every field starts at its Java default
 * except shieldCount, which starts at -1.
 */
package model;

/**
 * One sentence of a textbook unit (a sentancelist2 row) with its playing and read-along state.
 */
public class SentenceInfo {
    public int id, index, sectionId, status, level, isLocked, score, shieldCount = -1, showMode;
    public double startTime, endTime, playFrom, playTo;
    public boolean playing, showDetail;
    public String sectionTitle, audioName, englishText, scoreValue, scoreComment;
    public String shield1, shield2, shield4, shield5, audioPath, speechUrl, chineseText, audioKey, wordUrl, scoreUrl, extraUrl;
    public String recordDuration, extraAudioName, wordAudio, recordTime, wordText, wordTranslation, wordPhonetic, wordRecord;
    public String wordScoreUrl, recordSeconds, recordScore, wordScoreText, sentenceAudio, sentenceRecordUrl, sentenceRecord;
    public String sortOrder, recordMode, recordText;
}
