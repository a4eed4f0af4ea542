/*
 * Lists the video sections of the unit chosen in rhymeHome, whose id and name are read from
 * RecordState. On view creation, the fragment either shows sections already loaded or shows a
 * waiting popup and requests them. dispatchResponse appends one map per JSON row to videos, giving
 * each an access level under "UserType". showVideoList binds those maps through SimpleAdapter, and
 * SectionViewBinder draws the lock and free marks. A click on an open section stores the position,
 * name and list in RecordState and navigates to the rhyme main screen.
 */
package com.nordetor.jqyytbx.columns.rhyme;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.media.audio.wav.WavConverter;
import app.core.common.AdLauncher;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.audio.model.RecordState;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class rhymeList extends BaseFragment {
    public ListView sectionList;
    /**
     * Holds one map per section. dispatchResponse fills it, and a click shares it by reference
     * through RecordState.videoList.
     */
    public ArrayList<HashMap<String, Object>> videos;

    /**
     * Handles two cases: Strings into TextViews, and the Integer access level into the row's
     * RelativeLayout. Anything else returns false, so SimpleAdapter binds it the default way.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && data instanceof String) {
                ((TextView)view).setText((String)data);
                return true;
            }
            if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout layout = (RelativeLayout)view;
                int accessPower = (Integer)data;
                ImageView lockMark = (ImageView)layout.findViewById(R.id.ivLock);
                TextView freeMark = (TextView)layout.findViewById(R.id.tvFree);
                // 0 means locked: dark background and lock icon. Values from 1 to 99 show the free
                // mark, so the open first row marked 1 is labelled free. 101 and 102 show neither
                // mark.
                if (accessPower == 0) {
                    layout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lockMark.setVisibility(View.VISIBLE);
                    freeMark.setVisibility(View.GONE);
                } else {
                    layout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lockMark.setVisibility(View.GONE);
                    if (accessPower < 100) {
                        freeMark.setVisibility(View.VISIBLE);
                    } else {
                        freeMark.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentDestination = "RhymeList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopped is set before the popup goes, matching rhymeHome. Dismissing here keeps the
        // waiting popup from lingering over the next screen.
        stopped = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public final void showVideoList() {
        // Keys map in order to the views: UserType to rlSection, VideoName and SubName to the two
        // TextViews. UserType must stay an Integer for the binder's layout branch to run.
        SimpleAdapter adapter = new SimpleAdapter(activity, videos, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(adapter);
        // The click listener is attached only once a list exists to click.
        sectionList.setOnItemClickListener(new SectionClickListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("经典童谣", RecordState.unitName);

        sectionList = (ListView)rootView.findViewById(R.id.lvSectionlist);
        // Sections loaded earlier by this fragment instance are shown without a new request.
        if (videos != null && videos.size() > 0) {
            showVideoList();
        } else {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // A fresh list is made only here, and dispatchResponse appends to it.
            videos = new ArrayList<HashMap<String, Object>>();
            ApiRequestTask task = new ApiRequestTask(activity);
            // dispatchResponse handles only taskId 80, the value passed here.
            task.loadVideoList("80", "137", String.valueOf(RecordState.unitId));
        }
    }

    @Override
    public void dispatchResponse(int taskId, String nonce, JSONArray array, String path, byte[] data) {
        // Other task ids are ignored, and the popup stays up for them.
        if (taskId == 80) {
            if (array != null) {
                // Each row is read by position: id, name, file name, URL, media type, script,
                // part, sub name and one more integer. Missing cells fall back to 0 or an empty
                // string.
                for (int i = 0; i < array.length(); i++) {
                    JSONArray row = array.optJSONArray(i);
                    int sectionId = row.optInt(0, 0);
                    String sectionName = row.optString(1, "");
                    String fileName = row.optString(2, "");
                    String url = row.optString(3, "");
                    int type = row.optInt(4, 0);
                    String script = row.optString(5, "");
                    int part = row.optInt(6, 0);
                    String subName = row.optString(7, "");
                    int noTrans = row.optInt(8, 0);
                    // With neither flag set, only the first row (i == 0) gets 1 and the rest get
                    // 0. For example, three rows give 1, 0, 0, so only the first is open.
                    // autoNextPaused gives every row 102 and freeOnly gives 101.
                    int userType = MainApp.autoNextPaused?102:(MainApp.currentBook.freeOnly ? 101 : (i < 1 ? 1 : 0));

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("VideoID", sectionId);
                    map.put("VideoName", sectionName);
                    map.put("SubName", subName);
                    map.put("FileName", fileName);
                    map.put("FileURL", url);
                    map.put("MediaType", type);
                    map.put("UserType", userType);
                    map.put("Script", script);
                    map.put("Part", part);
                    videos.add(map);
                }
                // Called even when no row was added, which leaves an empty list on screen.
                showVideoList();
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public class SectionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> section = (HashMap<String, Object>)parent.getItemAtPosition(position);
            if (section == null) return;
            // UserType is converted through its string form, with 0 passed as the default. A value
            // of zero or less opens an ad and stops there.
            int accessPower = WavConverter.parseInt(String.valueOf(section.get("UserType")), 0);
            if (accessPower <= 0) {
                AdLauncher ad = new AdLauncher(activity);
                ad.show();
                return;
            }

            activity.playClickSound();
            // The rhymemain destination gets the position, name and the videos list itself;
            // assignment shares the same list object.
            RecordState.sectionPosition = position;
            RecordState.videoName = (String)section.get("VideoName");
            RecordState.videoList = videos;

            activity.navController.navigate(R.id.id_rhymemain, null, null);
        }
    }
}
