/*
 * Plain data for one section of a unit: its ids, names, page range and picture, plus the dialogue
 * lines built for it.
 */
package com.nordetor.jqyytbx.userdata;

import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaMain;

import java.util.ArrayList;

/**
 * One section of a unit (a dialogue), as the allunit reply gives it with its unit (field names are
 * the reply's keys). dialogdatalist holds the lines JalvoniaMain has built for it.
 */
public class SectionData {
    public int _id;
    public String sectionname;
    public String sectioncn;
    public int page_start;
    public int page_end;
    // 图片文件名（在 /book<id>/section/ 下）及其下载地址
    public String photo;
    public String photourl;
    /**
     * Null until set, since the field has no initializer.
     */
    public ArrayList<JalvoniaMain.DialogueItem> dialogdatalist;
}
