/*
 * Lists the videos of MainApp.currentBook.currentUnit. View creation resets unit.m_songlist, shows
 * a waiting popup and sends request 80 with the book and unit ids. dispatchResponse turns each row
 * into a map keyed as songMain reads it, plus a UserType that decides whether a tap opens the
 * video or prompts purchase. A tap on an open video stores its position as unit.StudyingIndex and
 * navigates to songMain, which reads the list and the index from the unit.
 */
package com.nordetor.jqyytbx.columns.song;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import app.core.common.AdLauncher;
import app.media.audio.wav.WavConverter;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.rhyme.rhymeList;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The videos of the unit picked in the unit list (request 80). They go to unit.m_songlist, and a
 * tapped one becomes unit.StudyingIndex for songMain.
 */
public class songList extends BaseFragment {
    public BookInfo.UnitInfo unitInfo;
    public ListView videoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "SongList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is focusable, so it is closed on pause rather than left over the next screen.
        stopped = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unitInfo = MainApp.currentBook.currentUnit;
        activity.setTitles("视频学习", unitInfo.unitname);
        videoList = rootView.findViewById(R.id.lvSectionlist);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position matches the map's index, since the adapter shows m_songlist
                // directly.
                HashMap<String, Object> song = unitInfo.m_songlist.get(position);
                // Same rule as songMain's list loop: UserType 0 prompts purchase.
                if (WavConverter.parseInt(String.valueOf(song.get("UserType")), 0) <= 0) {
                    new AdLauncher(activity).show();
                    return;
                }
                activity.playClickSound();
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_songmain, null, null);
            }
        });

        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Reset before the request, so the reply appends to an empty list and rows from an earlier
        // unit never show.
        unitInfo.m_songlist = new ArrayList<>();
        new ApiRequestTask(activity).loadVideoList("80", String.valueOf(MainApp.currentBook.bookId), String.valueOf(unitInfo._id));
    }

    @Override
    public void dispatchResponse(int funcId, String nonce, JSONArray data, String warn, byte[] binary) {
        if (funcId != 80) return;
        if (data != null) {
            // Rows as songMain reads them: id, name, file, url, media type, script, part, sub
            // name, course type. The first freecount videos of the unit are free.
            for (int i = 0; i < data.length(); i++) {
                JSONArray row = data.optJSONArray(i);
                // The order of the checks matters. autoNextPaused gives 102, then freeOnly gives
                // 101, then rows at or past freecount get 0. For example, freecount 3 locks rows 3
                // onward while rows 0 to 2 stay 1. Any positive value opens the video.
                int userType = 1;
                if (MainApp.autoNextPaused) {
                    userType = 102;
                } else if (MainApp.currentBook.freeOnly) {
                    userType = 101;
                } else if (i >= unitInfo.freecount) {
                    userType = 0;
                }
                HashMap<String, Object> songMap = new HashMap<>();
                songMap.put("VideoID", row.optInt(0, 0));
                songMap.put("VideoName", row.optString(1, ""));
                songMap.put("SubName", row.optString(7, ""));
                songMap.put("FileName", row.optString(2, ""));
                songMap.put("FileURL", row.optString(3, ""));
                songMap.put("MediaType", row.optInt(4, 0));
                songMap.put("VideoType", row.optInt(8, 0));
                songMap.put("UserType", userType);
                songMap.put("Script", row.optString(5, ""));
                songMap.put("Part", row.optInt(6, 0));
                unitInfo.m_songlist.add(songMap);
            }
            // Binds UserType, VideoName and SubName to rlSection, tvSectionName and tvSubName in
            // that order, with SectionViewBinder handling the binding.
            SimpleAdapter adapter = new SimpleAdapter(activity, unitInfo.m_songlist, R.layout.item_videosection,
                    new String[]{"UserType", "VideoName", "SubName"},
                    new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
            adapter.setViewBinder(new rhymeList.SectionViewBinder());
            videoList.setAdapter(adapter);
        }
        // Placed outside the data check, so the popup closes even when the reply carries no data.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
