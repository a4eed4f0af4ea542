/*
 * Shows the picture-book stories of the current book. On view creation it requests function 120
 * with the book id. dispatchResponse then fills parallel id and name lists and sets a plain text
 * adapter. Tapping a row stores the story's id and title in the static RecordState before
 * navigating to the reading screen, which reads them from there.
 */
package com.nordetor.jqyytbx.columns.huiben;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.audio.model.RecordState;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 绘本故事：本书的绘本列表（小单元，120），点一本进入绘本阅读。
 */
public class hbHome extends BaseFragment {
    public ListView bookList;
    /**
     * Kept in step with bookNames by index, since a tap looks up both lists at the same position.
     */
    public final ArrayList<Integer> bookIds = new ArrayList<>();
    public final ArrayList<String> bookNames = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "HBHome";
        return inflater.inflate(R.layout.fragment_hbhome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "绘本故事");
        bookList = rootView.findViewById(R.id.lvHbBooks);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.playClickSound();
                // hbMain 读取绘本ID和标题
                RecordState.bookKey = bookIds.get(position);
                RecordState.title = bookNames.get(position);
                activity.navController.navigate(R.id.id_huibenmain, null, null);
            }
        });
        // The reply arrives later in dispatchResponse. Until then the list has no adapter, so
        // nothing can be tapped.
        new ApiRequestTask(activity).loadSmallUnits(String.valueOf(120), String.valueOf(MainApp.currentBook.bookId));
    }

    @Override
    public void dispatchResponse(int fid, String nonce, JSONArray data, String flag, byte[] fileBytes) {
        if (fid == 120 && data != null) {
            // 每行：绘本ID, 名称, ...
            bookIds.clear();
            bookNames.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONArray row = data.optJSONArray(i);
                // A missing id becomes 0 and a missing name becomes an empty string, so the list
                // can still be shown.
                bookIds.add(row.optInt(0, 0));
                bookNames.add(row.optString(1, ""));
            }
            // The adapter wraps bookNames itself, so the rows show names only.
            bookList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, bookNames));
        }
    }
}
