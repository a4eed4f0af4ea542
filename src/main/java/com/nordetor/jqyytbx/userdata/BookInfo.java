package com.nordetor.jqyytbx.userdata;

import android.content.Context;

import com.nordetor.jqyytbx.columns.Dictionary;

import java.util.ArrayList;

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
    public int bootProgress, downloading, bookTime, tableNum, witsFlag, transFlag, bookGrade;
    public int bookTypeId, bookLang, hkgFlag, biTableNum, bookZip, useDay, userSet;

    // 功能计数，决定首页显示哪些功能
    public int gameCount, signatureHash, exerciseCount, playbackMode, textbookCount, letterCount;
    public int huibenCount, pinyinCount, rhymeCount, videoCount, songCount, patternCount;

    public int selectedUnit, exerBookId, wordBookId;
    public UnitInfo currentUnit;
    public ArrayList<UnitInfo> unitList;
    // 词典当前显示的词条；是否已添加到单词本
    public Dictionary.WordEntry wordEntry;
    public boolean wordAdded;

    /**
     * One unit of the book, as the allunit reply gives it (field names are the reply's keys).
     */
    public static class UnitInfo {
        public int _id;
    }

    // 保存付费记录的状态
    public static void saveBookStatus(Context context, int status) {
        context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                .edit().putInt("BookStatus", status).apply();
    }
}
