/*
 * Dictation unit list: tapping a unit opens DictationTypeDialog, and the chosen type picks one of
 * four screens after the word flags are stored on the current unit.
 */
package com.nordetor.jqyytbx.columns.tingxie;

import app.dictation.dialog.DictationTypeDialog;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.UnitList;
import com.nordetor.jqyytbx.userdata.BookInfo;

/**
 * The dictation column's unit list: a tapped unit asks for the kind of dictation, which opens its
 * screen.
 */
public class DictationUnit extends UnitList implements DictationTypeDialog.TypeSelectListener {
    public static final int[] SCREENS = {R.id.id_dttextpaper, R.id.id_dttextonline, R.id.id_dtwordpaper, R.id.id_dtwordonline};

    @Override
    public void openUnit(BookInfo.UnitInfo unit) {
        new DictationTypeDialog(activity, this).show();
    }

    @Override
    public void onTypeSelected(int type, int wordFlags) {
        // Type 0 opens no screen; types 1–4 map to SCREENS[0..3], e.g. 3 goes to SCREENS[2].
        if (type == 0) return;
        // The flags are stored on the current unit before navigating.
        MainApp.currentBook.currentUnit.m_wordtype = wordFlags;
        activity.navController.navigate(SCREENS[type - 1], null, null);
    }
}
