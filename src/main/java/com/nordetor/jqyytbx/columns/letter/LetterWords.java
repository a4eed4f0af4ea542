/*
 * Loads the words of the current unit through request 125. For each word it downloads the two
 * audio files that are not yet in the book's audio folder, and it shows the list only once every
 * started download has finished. pendingDownloads counts downloads in flight: it rises in download
 * and falls in each completion callback. Whichever of dispatchResponse or the last callback sees
 * the count at zero calls showWords. A waiting popup covers the screen from view creation until
 * showWords or onDestroyView closes it.
 */
package com.nordetor.jqyytbx.columns.letter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.audio.model.RecordState;
import app.audio.model.UnitInfo;
import app.util.audio.files.AudioFiles;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The letter words of the unit chosen in the letter unit list (bookdata/simplewords), their audio
 * downloaded into the book's audio folder; a tapped word opens LetterMain at that word.
 */
public class LetterWords extends BaseFragment {
    /**
     * Each reply appends to this list, and the list is handed to RecordState on tap.
     */
    public final ArrayList<UnitInfo> words = new ArrayList<>();
    /**
     * Zero means no download is in flight.
     */
    public int pendingDownloads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "LetterWords";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, MainApp.currentBook.currentUnit.unitname);
        // Kept as a string because the request takes it that way, and later screens read it from
        // RecordState.
        RecordState.unitId = String.valueOf(MainApp.currentBook.currentUnit._id);
        // A focusable popup shown over the decor view, so it blocks the screen until the words are
        // shown.
        popup = new PopupWindow(View.inflate(getContext(), R.layout.popwindow_waiting, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        new ApiRequestTask(activity).loadSimpleWords("125", RecordState.unitId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set so that a download finishing after the view is gone skips showWords, which would
        // otherwise touch rootView.
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Rows: [id, type, word, meaning, phonetic, audio0File, audio0Url, audio1File, audio1Url,
     * videoFile, videoUrl, imageFile, imageUrl, video1File, video1Url].
     */
    @Override
    public void dispatchResponse(int fid, String nonce, JSONArray data, String flag, byte[] fileBytes) {
        if (fid != 125 || data == null) return;
        // This is the same folder the downloads write to and AudioFiles checks. For example,
        // bookId 7 gives filesDirPath + "/book7/audio/".
        String audioDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "/audio/";
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            UnitInfo word = new UnitInfo();
            word.id = row.optInt(0);
            word.type = row.optInt(1);
            word.word = row.optString(2);
            word.meaning = row.optString(3);
            word.phonetic = row.optString(4);
            word.audio0File = row.optString(5);
            word.audio1File = row.optString(7);
            word.audioFile = row.optString(9);
            word.audioUrl = row.optString(10);
            word.imageFile = row.optString(11);
            word.imageUrl = row.optString(12);
            word.video1File = row.optString(13);
            word.videoUrl = row.optString(14);
            // Columns 6 and 8 hold the two audio URLs. They are used only for these downloads, and
            // each call may raise pendingDownloads before the zero check after the loop.
            download(row.optString(6), audioDir + word.audio0File, word.audio0File);
            download(row.optString(8), audioDir + word.audio1File, word.audio1File);
            words.add(word);
        }
        // If every file already existed, no download started, so the list is shown here straight
        // away.
        if (pendingDownloads == 0) showWords();
    }

    /** Downloads a word's audio file that is not in the book's audio folder yet. */
    public void download(String url, String path, String fileName) {
        // Rows with no file name, and files already on disk, never raise the counter.
        if (fileName.isEmpty() || AudioFiles.fileExists(path)) return;
        pendingDownloads++;
        new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onDownloaded(String result) {
                // The counter drops on every completion, and the last completion shows the list
                // unless the view is gone.
                pendingDownloads--;
                if (pendingDownloads == 0 && !destroyed) showWords();
            }
        }).executeOnExecutor(ApiRequestTask.threadPool, url, path);
    }

    public void showWords() {
        // Nulled after dismissing, so a later showWords or onDestroyView does not dismiss it
        // again.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        ArrayList<String> names = new ArrayList<>();
        // Pipe separators in the meaning become full-width semicolons, so "a|b" shows as "a；b".
        for (UnitInfo word : words) names.add(word.word + "  " + word.meaning.replace("|", "；"));
        ListView list = rootView.findViewById(R.id.lvUnitlist);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.playClickSound();
                RecordState.letterWords = words;
                RecordState.letterWordIndex = position;
                activity.navController.navigate(R.id.id_lettermain, null, null);
            }
        });
    }
}
