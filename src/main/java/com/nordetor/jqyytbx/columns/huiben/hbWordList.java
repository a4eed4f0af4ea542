/*
 * Lists the words of the picture book whose key RecordState.bookKey holds, requested as function
 * 135 with word type "word". dispatchResponse turns each row into a WordItem, publishes the whole
 * list as RecordState.wordItems and shows "word  meaning" lines. A tap stores the row position in
 * RecordState.currentIndex and opens the word reading screen, which indexes into wordItems. The
 * game button gets its handler only once the words have arrived.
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
import app.audio.model.WordItem;

import com.nordetor.jqyytbx.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 绘本单词：当前绘本的单词（135，wordtype "word"），点一个进入单词读音，或进入单词游戏。
 */
public class hbWordList extends BaseFragment {
    public ListView wordList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "HBWordlist";
        return inflater.inflate(R.layout.fragment_hbwordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from the book picked on the previous screen, passed through RecordState.
        activity.setTitles(RecordState.title, "绘本单词");
        wordList = rootView.findViewById(R.id.lvWordlist);
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.playClickSound();
                // Positions match wordItems because both lists are filled in the same loop and in
                // the same order.
                RecordState.currentIndex = position;
                activity.navController.navigate(R.id.id_huibenwordread, null, null);
            }
        });
        new ApiRequestTask(activity).loadHbWords(String.valueOf(135), String.valueOf(RecordState.bookKey), "word");
    }

    @Override
    public void dispatchResponse(int fid, String nonce, JSONArray data, String flag, byte[] fileBytes) {
        if (fid == 135 && data != null) {
            // 每行：单词ID, 单词, 释义, 音标, 音频文件名, 音频链接
            ArrayList<WordItem> items = new ArrayList<>();
            ArrayList<String> lines = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONArray row = data.optJSONArray(i);
                WordItem item = new WordItem();
                item.wordId = row.optInt(0, 0);
                item.word = row.optString(1, "");
                item.meaning = row.optString(2, "");
                item.phonetic = row.optString(3, "");
                item.audioName = row.optString(4, "");
                item.audioUrl = row.optString(5, "");
                items.add(item);
                // Pipe separators in the meaning become full-width semicolons, so a meaning "a|b"
                // shows as "a；b".
                lines.add(item.word + "  " + item.meaning.replace("|", "；"));
            }
            RecordState.wordItems = items;
            wordList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, lines));
            // 单词到了才能进游戏
            rootView.findViewById(R.id.btGame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_huibengamelink, null, null);
                }
            });
        }
    }
}
