/*
 * Lists the units of book 137 and lets the user open one. When its view is created, the fragment
 * makes sure a unit folder exists under the app files directory. It then either shows units kept
 * from an earlier load, or shows a waiting popup and requests the unit list. dispatchResponse
 * turns the JSON rows into ProgressInfo objects, each with a userType access level, and hands them
 * to UnitAdapter. Clicking a locked unit opens an ad. Clicking any other unit stores it in the
 * static RecordState and navigates to the rhyme list screen.
 */
package com.nordetor.jqyytbx.columns.rhyme;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.core.common.AdLauncher;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.audio.model.ProgressInfo;
import app.audio.model.RecordState;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class rhymeHome extends BaseFragment {

    public ListView unitList;
    /**
     * Kept on the fragment instance, so a rebuilt view can show these units again without a new
     * request. It stays null until the first response arrives.
     */
    public ArrayList<ProgressInfo> units;
    /**
     * Binds each ProgressInfo to an item_simpleunit row, showing the unit name and a lock when
     * userType is zero or less.
     */
    public static class UnitAdapter extends BaseAdapter {
        public ArrayList<ProgressInfo> units;
        public LayoutInflater inflater;
        public UnitAdapter(Context context, ArrayList<ProgressInfo> list) {
            this.units = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.units.size();
        }

        @Override
        public Object getItem(int position) {
            return this.units.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the click listener reads the item itself, not this id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            UnitAdapter.ViewHolder holder;
            // A recycled row carries its ViewHolder as its tag, so findViewById runs only once per
            // inflated row.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_simpleunit, parent, false);
                holder = new UnitAdapter.ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.tvUnitName);
                holder.lockLayout = (LinearLayout) view.findViewById(R.id.llLock);

                view.setTag(holder);
            } else {
                holder = (UnitAdapter.ViewHolder) view.getTag();
            }

            ProgressInfo unit = this.units.get(position);
            holder.nameView.setText(unit.name);
            // Uses the same rule as UnitClickListener. For example, a part-2 unit gets userType 0
            // and shows the lock, while a part-1 unit gets 1 and hides it.
            if (unit.userType <= 0) {
                holder.lockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.lockLayout.setVisibility(View.GONE);
            }

            return view;
        }

        public static class ViewHolder {
            public TextView nameView;
            public LinearLayout lockLayout;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentDestination = "RhymeHome";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    /**
     * The loading popup is dismissed on pause so it does not stay over the next screen.
     * dispatchResponse checks for null because of this.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopped = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public final void showUnitList() {
        // Called from onViewCreated for cached units. With an empty list no adapter is set, so
        // whatever the list showed before stays, and only a toast appears.
        if (units.size() > 0) {
            UnitAdapter adapter = new UnitAdapter(this.getContext(), units);
            unitList.setAdapter(adapter);
        } else {
            Toast.makeText(this.getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "经典童谣");

        String path = MainApp.filesDirPath + "/book137/unit/";
        File dir = new File(path);
        if (!dir.exists()) {
            // If the folder cannot be created, the method returns early: no click listener is set
            // and no units are requested.
            if (!dir.mkdirs()) {
                return;
            }
        }

        unitList = (ListView)rootView.findViewById(R.id.lvUnitlist);
        unitList.setOnItemClickListener(new UnitClickListener());

        // Reuses units already loaded by this fragment instance instead of calling the server
        // again.
        if (units != null && units.size() > 0) {
            showUnitList();
        } else {
            // The waiting popup sits at the screen centre until dispatchResponse or onPause
            // dismisses it.
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ApiRequestTask task = new ApiRequestTask(activity);
            // dispatchResponse handles only taskId 120, the value passed here, so both must change
            // together.
            task.loadSmallUnits("120", "137");
        }
    }

    @Override
    public void dispatchResponse(int taskId, String nonce, JSONArray array, String path, byte[] data) {
        // Responses with any other task id are ignored, and the popup stays up for them.
        if (taskId == 120) {
            // A null array skips the rebuild, but the popup is still dismissed below.
            if (array != null) {
                // Each successful response replaces the whole list rather than appending to it.
                units = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Each row is read by position: id, name, file name, URL, media type, part.
                    // Missing cells fall back to 0 or an empty string.
                    JSONArray obj = array.optJSONArray(i);
                    int id = obj.optInt(0, 0);
                    String name = obj.optString(1, "");
                    String fileName = obj.optString(2, "");
                    String url = obj.optString(3, "");
                    int type = obj.optInt(4, 0);
                    int part = obj.optInt(5, 0);
                    // Rows whose part is zero or less are dropped.
                    if (part > 0) {
                        ProgressInfo pos = new ProgressInfo();
                        pos.id = id; pos.name = name; pos.fileName = fileName; pos.fileUrl = url;
                        pos.mediaType = type; pos.part = part;
                        // The access level is 102 when autoNextPaused is set and 101 when the book
                        // is free-only. Otherwise it is 2 - part: part 1 gives 1 (open), part 2
                        // gives 0 and part 3 gives -1 (both locked).
                        if (MainApp.autoNextPaused) {
                            pos.userType = 102;
                        } else {
                            if (MainApp.currentBook.freeOnly) {
                                pos.userType = 101;
                            } else {
                                pos.userType = 2 - part;
                            }
                        }
                        units.add(pos);
                    }
                }
                // Every collected unit is shown; none collected ends in the "no units" toast.
                if (units.size() > 0) {
                    showUnitList();
                } else {
                    Toast.makeText(this.getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the ProgressInfo from the adapter, so the unit matches the row as drawn.
            ProgressInfo unit = (ProgressInfo)parent.getItemAtPosition(position);
            if (unit == null) return;
            // Locked units open an ad through AdLauncher instead of navigating.
            if (unit.userType <= 0) {
                AdLauncher ad = new AdLauncher(activity);
                ad.show();
                return;
            }

            activity.playClickSound();
            // rhymeList reads these static fields for its title and for the unit id it sends in
            // its video request.
            RecordState.unitId = String.valueOf(unit.id); RecordState.unitName = unit.name;
            activity.navController.navigate(R.id.id_rhymelist, null, null);
        }
    }
}
