/*
 * Lists the units of the current book's word game in a grid, showing each unit's accuracy and
 * time, and adds a continue-mode panel with totals. onViewCreated shows a waiting popup, sends a
 * funcid 122 request and attaches an adapter over a still-empty units list. dispatchResponse fills
 * that list, refreshes the adapter, reveals the continue panel and dismisses the popup. A tap on a
 * unit or on the panel either calls AdLauncher when it is locked, or sets the static RecordState
 * fields and opens the link or crossword game, chosen by MainApp.currentBook.gameType.
 */
package com.nordetor.jqyytbx.columns.games;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.core.common.AdLauncher;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.audio.model.RecordState;
import app.audio.model.UnitInfo;
import app.media.audio.wav.WavConverter;
import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.AutoRowHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameUnit extends BaseFragment {
    /**
     * Filled only by dispatchResponse, in the order the server sends. Each item's index equals its
     * position here, and both the adapter and the click listener read it by grid position.
     */
    public ArrayList<UnitInfo> units;
    public TextView continueCountText;
    public TextView continueRateText;
    public LinearLayout continueLayout;
    /**
     * Kept from onCreateView so the adapter can inflate grid cells later.
     */
    public LayoutInflater layoutInflater;

    public GameUnitAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.layoutInflater = layoutInflater;
        currentDestination = "GameUnit";
        return layoutInflater.inflate(R.layout.fragment_gameunit, viewGroup, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        destroyed = true;
        // Setting popup to null makes the check at the end of dispatchResponse skip a second
        // dismiss if the response arrives after the stop.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "单词游戏");
        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountText = rootView.findViewById(R.id.tvContinueCount);
        continueRateText = rootView.findViewById(R.id.tvContinueRate);
        // INVISIBLE hides the panel but keeps its space in the layout until dispatchResponse fills
        // the totals and shows it.
        continueLayout.setVisibility(View.INVISIBLE);
        // The waiting popup is centered on the activity's decor view and stays up until
        // dispatchResponse or onStop dismisses it.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(contentView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // A fresh list on each view creation means getCount returns 0 until the response arrives.
        units = new ArrayList<>();

        ApiRequestTask task = new ApiRequestTask(activity);
        // The funcid 122 must match the check in dispatchResponse.
        String funcid = String.valueOf(122);
        String gameType = String.valueOf(MainApp.currentBook.gameType);

        HashMap<String, String> map = AudioFiles.paramsOf("funcid", funcid, "marketid", "E");
        AudioFiles.addBookParams(MainApp.currentBook.bookId, map, "bookid", "gametype", gameType);
        task.addCommonParams(map);
        task.mode = 1;
        task.url = "https://games.backend.example/v3/game/gameunit";
        task.executeOnExecutor(ApiRequestTask.threadPool);

        AutoRowHeightGridView gameUnitGridView = rootView.findViewById(R.id.gvGameUnit);
        adapter = new GameUnitAdapter();
        gameUnitGridView.setAdapter(adapter);
        gameUnitGridView.setOnItemClickListener(new UnitClickListener());
        // The column count is MainApp.screenWidth divided by the pixel value of 78dp, using
        // integer division. For example, 1080 / 234 gives 4 columns.
        gameUnitGridView.setNumColumns(MainApp.screenWidth / WavConverter.dpToPx(activity, 78.0F));
    }

    @Override
    public void dispatchResponse(int funcId, String nonce, JSONArray jsonArray, String errMsg, byte[] jsonBytes) {
        if (funcId == 122) {
            // Both totals stay 0 when no row with unit id 0 arrives, so the panel then shows zero
            // passes and 0%.
            int accuracy = 0;
            int continueCount = 0;
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray gameArray = jsonArray.optJSONArray(i);
                    // A missing score defaults to -1. Because the adapter and the click listener
                    // test score <= 0, such a unit shows and behaves as locked.
                    int gameScore = gameArray.optInt(0, -1);
                    int unitId = gameArray.optInt(1, 0);
                    String unitName = gameArray.optString(2, "");
                    int rateFieldValue = gameArray.optInt(3, 0);
                    int timeFieldValue = gameArray.optInt(4, 0);
                    // A row with unit id 0 carries the totals of the continue mode
                    if (unitId == 0) {
                        accuracy = rateFieldValue;
                        continueCount = timeFieldValue;
                    } else {
                        UnitInfo unitItem = new UnitInfo();
                        unitItem.title = unitName;
                        // A rate or time of zero is shown as "--".
                        if (rateFieldValue == 0) {
                            unitItem.rate = "--";
                        } else {
                            // The rate arrives scaled by 100 and is cut by integer division. For
                            // example, 9550 becomes "95%".
                            unitItem.rate = rateFieldValue / 100 + "%";
                        }
                        if (timeFieldValue == 0) {
                            unitItem.time = "--";
                        } else {
                            // The time is read as seconds and split into minutes and seconds
                            // without zero-padding. For example, 135 becomes 2'15" and 65 becomes
                            // 1'5".
                            unitItem.time = timeFieldValue / 60 + "'" + (timeFieldValue % 60) + "\"";
                        }
                        unitItem.score = gameScore;
                        unitItem.unitId = unitId;
                        // The index is taken before add, so it equals the item's position in
                        // units.
                        unitItem.index = units.size();
                        units.add(unitItem);
                    }
                }
            }

            // This runs even when jsonArray is null, so the panel still appears with zero totals
            // and the popup is still removed.
            adapter.notifyDataSetChanged();
            continueLayout.setVisibility(View.VISIBLE);
            String continuePassLabel = "已连过" + continueCount + "关";
            continueCountText.setText(continuePassLabel);
            // Uses the same scaling by 100 as the per-unit rate.
            String continueAccurateLabel = "总正确率" + (accuracy / 100) + "%";
            continueRateText.setText(continueAccurateLabel);
            FrameLayout continueTitleLayout = rootView.findViewById(R.id.flContinueTitle);
            // The panel is locked only when the book is not activated and MainApp.autoNextPaused
            // is false. Either flag being true unlocks it.
            if (!MainApp.currentBook.activated && !MainApp.autoNextPaused) {
                Drawable img_lock = getResources().getDrawable(R.drawable.ic_locked);
                continueTitleLayout.setForeground(img_lock);
            } else {
                continueTitleLayout.setForeground(null);
            }

            continueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flags are checked again at tap time, so the tap follows their current
                    // values rather than the lock icon drawn above.
                    if (!MainApp.currentBook.activated && !MainApp.autoNextPaused) {
                        new AdLauncher(activity).launch();
                    } else {
                        activity.playClickSound();
                        // Continue mode uses unitId "0", the same id as the totals row, with
                        // mode -100 and level 0. A single unit instead uses its own index and
                        // level -1.
                        RecordState.unitId = "0";
                        RecordState.mode = -100;
                        RecordState.level = 0;
                        // Zeroes the run counters before the game screen opens.
                        RecordState.attempts = 0;
                        RecordState.correct = 0;
                        // A gameType of 0 opens the link game, and any other value opens the
                        // crossword.
                        if (MainApp.currentBook.gameType == 0) {
                            activity.navController.navigate(R.id.id_gamelink, null, null);
                        } else {
                            activity.navController.navigate(R.id.id_gamecross, null, null);
                        }
                    }
                }
            });

            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    /**
     * Reads units directly. getItem returns null and getItemId returns the position, so callers
     * must use the position to look up an item.
     */
    public class GameUnitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A cell is inflated and its child views cached in the tag only once. Recycled cells
            // reuse the cached ViewHolder.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_gameunit, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.titleText = view.findViewById(R.id.tvTitle);
                viewHolder.rateText = view.findViewById(R.id.tvRate);
                viewHolder.timeText = view.findViewById(R.id.tvTime);
                viewHolder.foregroundLayout = view.findViewById(R.id.flGameUnit);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            UnitInfo item = units.get(position);
            ArrayList<String> parts = WavConverter.splitWords(item.title);
            String wordName;
            String wordType;
            // Decided by how many parts the title splits into. One part gives a name with no type,
            // two or three parts give the first as name and the second as type, and any other
            // count uses the whole title as the name.
            if (parts.size() == 1) {
                wordName = parts.get(0);
                wordType = "";
            } else if (parts.size() == 2 || parts.size() == 3) {
                wordName = parts.get(0);
                wordType = parts.get(1);
            } else {
                wordName = item.title;
                wordType = "";
            }
            wordType = wordType.replace("-", "");
            String title;
            // Without a type, at most the first two space-separated words are shown, so "good
            // morning everyone" becomes "good morning".
            if ("".equals(wordType)) {
                String[] words = wordName.split(" ");
                if (words.length <= 1) {
                    title = words[0];
                } else {
                    title = words[0] + " " + words[1];
                }
            } else {
                // With a type, the name and type are combined through AudioFiles with a single
                // space between them.
                title = AudioFiles.buildPath(AudioFiles.newBuilder(wordName), " ", wordType);
            }
            viewHolder.titleText.setText(title);
            viewHolder.rateText.setText(item.rate);
            viewHolder.timeText.setText(item.time);
            // The foreground is set or cleared on every bind, because a recycled cell still
            // carries the lock icon from its previous unit.
            if (item.score <= 0) {
                Drawable img_lock = getResources().getDrawable(R.drawable.ic_locked);
                viewHolder.foregroundLayout.setForeground(img_lock);
            } else {
                viewHolder.foregroundLayout.setForeground(null);
            }
            return view;
        }

        public class ViewHolder {
            public TextView titleText;
            public TextView rateText;
            public TextView timeText;
            public FrameLayout foregroundLayout;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The grid position indexes units directly, which matches each item's index.
            UnitInfo item = units.get(position);
            if (item == null) {
                return;
            }
            // A locked unit calls AdLauncher instead of opening the game.
            if (item.score <= 0) {
                new AdLauncher(activity).launch();
            } else {
                activity.playClickSound();
                // RecordState receives the same list object, and the unit's index is stored as
                // mode.
                RecordState.units = units;
                RecordState.unitId = String.valueOf(item.unitId);
                RecordState.mode = item.index;
                RecordState.level = -1;
                if (MainApp.currentBook.gameType == 0) {
                    activity.navController.navigate(R.id.id_gamelink, null, null);
                } else {
                    activity.navController.navigate(R.id.id_gamecross, null, null);
                }
            }
        }
    }
}
