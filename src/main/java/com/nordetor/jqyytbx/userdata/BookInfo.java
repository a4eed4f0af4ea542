/*
 * Holds the book in use as plain public fields: the properties the server reports, feature
 * counters, game parameters, the unit list with the current unit, and the dictionary's word-book
 * state. UnitInfo keeps per-unit data that the text, video, dictation, word and reading screens
 * fill and read. saveBookStatus stores one status integer in shared preferences.
 */
package com.nordetor.jqyytbx.userdata;

import android.content.Context;

import app.audio.model.ResultItem;
import app.audio.model.TimedValue;
import app.audio.model.WordItem;
import com.nordetor.jqyytbx.columns.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The current book: what bookinfo2 tells of it, its feature counters, its units and the unit in use.
 */
public class BookInfo {
    public int bookId;
    public boolean activated;
    public String bookName;
    public String bookSubName;
    public String bigBgImage;
    public boolean isHd;
    public boolean recommendEnabled;
    // 只开放免费内容
    public boolean freeOnly;
    public int bootProgress, downloading, bookTime, tableNum, witsFlag, transFlag, bookGrade;
    public int bookTypeId, bookLang, hkgFlag, biTableNum, bookZip, useDay, userSet;

    // 功能计数，决定首页显示哪些功能
    public int gameCount, signatureHash, exerciseCount, playbackMode, textbookCount, letterCount;
    public int huibenCount, pinyinCount, rhymeCount, videoCount, songCount, patternCount;

    public int selectedUnit, exerBookId, wordBookId;

    // 游戏参数（秒、百分比），gamepara 返回后 paramsLoaded 为真；gameType 0 连连看，1 填字
    public int linkTimeLimit, linkRateLimit, crossTimeLimit, crossRateLimit, gameTimeLimit, gameRateLimit;
    public boolean paramsLoaded;
    public int gameType;
    // 拼写时另加的干扰字母数
    public int extraLetterCount;
    /**
     * The unit that screens act on; WordList and DictationUnit read it.
     */
    public UnitInfo currentUnit;
    public int currentUnitIndex;
    public ArrayList<UnitInfo> unitList;
    // 单词本有改动
    public boolean modified;
    // 词典当前显示的词条；是否已添加到单词本
    public Dictionary.WordEntry wordEntry;
    public boolean wordAdded;

    /**
     * One unit of the book, as the allunit reply gives it (field names are the reply's keys).
     */
    public static class UnitInfo {
        public int _id;
        public String unitname;
        public String unittitle;
        // 0 及以下为未解锁
        public int userType;
        // 课文句子
        public ArrayList<model.SentenceInfo> m_textlist;
        // 免费的视频个数
        public int freecount;
        // 视频列表与当前学习的序号
        public ArrayList<HashMap<String, Object>> m_songlist;
        /**
         * Index of the item being studied; WordList sets it to the tapped word before opening the
         * reader.
         */
        public int StudyingIndex;
        // 听写：课文、单词（按 m_wordtype 的级别位筛选）
        public ArrayList<TimedValue> m_dttextlist = new ArrayList<>();
        public ArrayList<ResultItem> m_dtwordlist = new ArrayList<>();
        public int m_wordtype;
        public int wordcount;
        // 单词学习：单词表、当前单词、题数和单元统计（WordRead 计算）
        public ArrayList<WordItem> m_wordlist;
        public int m_questionCount, donecount, readscore, writescore, usescore, wordwrongcount;
        public String wordrightrate;
        // 课文点读：单元的各节，及正在学的一节
        public ArrayList<SectionData> m_sectionlist;
        public SectionData m_cursection;
    }

    // 保存付费记录的状态
    public static void saveBookStatus(Context context, int status) {
        // Writes to the application's YSMJFiles preferences; apply updates memory at once and
        // writes the file in the background.
        context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                .edit().putInt("BookStatus", status).apply();
    }
}
