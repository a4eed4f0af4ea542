/*
 * Builds a dialog whose text view lists each entry of a JSON row on its own line, with padding.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;

import org.json.JSONArray;

/**
 * Shows one result row the server sends (reply 119) as text.
 */
public class ResultDialog {
    public final Dialog dialog;
    public final View contentView;

    public ResultDialog(MainActivity activity, JSONArray row) {
        dialog = new Dialog(activity, R.style.DialogTools);
        TextView text = new TextView(activity);
        StringBuilder sb = new StringBuilder();
        // Each entry is converted with optString and followed by a newline; e.g. ["a",3] gives the
        // two lines a and 3.
        for (int i = 0; i < row.length(); i++) sb.append(row.optString(i)).append('\n');
        text.setText(sb);
        text.setPadding(32, 32, 32, 32);
        // The dialog's content is not set here; only contentView holds the text view.
        contentView = text;
    }
}
