/*
 * Shows the current unit's word list and opens the word reader at a tapped word. On the first
 * visit it requests the list (request 110), and dispatchResponse parses the reply into
 * unitInfo.m_wordlist, counts the questions and starts background downloads of missing audio.
 * Later visits reuse the cached m_wordlist. showWords rebuilds the string rows the ArrayAdapter
 * holds, so adapter must be set in onViewCreated first.
 */
package com.nordetor.jqyytbx.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.audio.model.WordItem;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The current unit's words (request 110, bookdata/wordlist3). The reply fills the unit's
 * m_wordlist and question count, which WordRead reads; the word and sentence audio not yet on disk
 * is downloaded to book<bookId>/audio/, where WordRead looks for it. A tapped word opens WordRead
 * at that word (StudyingIndex).
 */
public class WordList extends BaseFragment {
    /**
     * The book's current unit, taken when the view is created.
     */
    public BookInfo.UnitInfo unitInfo;
    /**
     * Backing list of the adapter; showWords clears and refills it.
     */
    public final ArrayList<String> rows = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unitInfo = MainApp.currentBook.currentUnit;
        activity.setTitles(MainApp.currentBook.bookName, unitInfo.unitname);
        ListView list = rootView.findViewById(R.id.lvWordlist);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.playClickSound();
                // The index is stored on the unit before navigating, so the reader starts at that
                // word.
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_wordread, null, null);
            }
        });
        // 本单元的单词已经取过时直接显示
        if (unitInfo.m_wordlist == null) {
            // The reply arrives in dispatchResponse with fid 110.
            new ApiRequestTask(activity).loadWordList(String.valueOf(110), String.valueOf(unitInfo._id), "0");
        } else {
            showWords();
        }
    }

    @Override
    public void dispatchResponse(int fid, String nonce, JSONArray data, String flag, byte[] fileBytes) {
        // Other replies and null data are ignored, and the list stays empty.
        if (fid != 110 || data == null) return;
        // Gson maps the JSON array onto WordItem fields; the list is cached on the unit for later
        // visits.
        unitInfo.m_wordlist = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<WordItem>>(){}.getType());
        // Reset so a fresh list is not counted on top of an old total.
        unitInfo.m_questionCount = 0;
        String audioDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/";
        // e.g. three words with 2, 0 and 1 sentences give 4 + 2 + 3 = 9 questions.
        for (WordItem word : unitInfo.m_wordlist) {
            // 每个单词读、写各一题，每个例句一题
            unitInfo.m_questionCount += word.sentences.size() + 2;
            // audioFile and audioFile2 of each word are both saved under book<bookId>/audio/.
            download(word.audioUrl, audioDir + word.audioFile);
            download(word.audioUrl2, audioDir + word.audioFile2);
        }
        showWords();
    }

    public void showWords() {
        rows.clear();
        for (WordItem word : unitInfo.m_wordlist) {
            // Each row is the word, two spaces and its meaning, with every "|" shown as "；".
            rows.add(word.word + "  " + word.meaning.replace("|", "；"));
        }
        adapter.notifyDataSetChanged();
    }

    public void download(String url, String path) {
        // Skips empty URLs and files already on disk, so a repeated reply only fetches what is
        // missing.
        if (url == null || url.isEmpty() || new File(path).exists()) return;
        // The listener ignores progress and completion; downloads run on the shared thread pool
        // and their results are not tracked.
        new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onDownloaded(String result) {
            }
        }).executeOnExecutor(ApiRequestTask.threadPool, url, path);
    }
}
