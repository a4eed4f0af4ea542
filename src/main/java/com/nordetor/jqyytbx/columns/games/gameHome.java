/*
 * Shows the word game home screen with two entries, link and crossword, and makes them clickable
 * only once the current book's game parameters are known. If MainApp.currentBook.paramsLoaded is
 * false, onViewCreated sends an asynchronous request. dispatchResponse then stores six time and
 * rate limits on the shared current book, sets the flag and wires both entries. If the flag is
 * already set, the entries are wired at once, so later visits skip the request.
 */
package com.nordetor.jqyytbx.columns.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.core.common.ui.listeners.CrossClickListener;
import app.core.common.ui.listeners.LinkClickListener;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;

public class gameHome extends BaseFragment {
    public LinearLayout linkLinkLayout;
    public LinearLayout crossWordLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        currentDestination = "GameHome";
        return layoutInflater.inflate(R.layout.fragment_gamehome, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "单词游戏");
        linkLinkLayout = rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = rootView.findViewById(R.id.llCrossWord);
        ImageView linkImageView = rootView.findViewById(R.id.ivLinkLink);
        ImageView crossImageView = rootView.findViewById(R.id.ivCrossword);
        // The game entries only become clickable once the game parameters are loaded
        if (!MainApp.currentBook.paramsLoaded) {
            // Until the response arrives, both entry layouts have no click listener, so taps on
            // them do nothing.
            ApiRequestTask task = new ApiRequestTask(activity);
            HashMap<String, String> map = new HashMap<>();
            // The funcid 121 must match the check in dispatchResponse, which wires the entries
            // once the parameters arrive.
            map.put("funcid", String.valueOf(121));
            task.addCommonParams(map);
            task.mode = 1;
            task.url = "https://games.backend.example/v3/game/gamepara";
            task.executeOnExecutor(ApiRequestTask.threadPool);
        } else {
            linkLinkLayout.setOnClickListener(new LinkClickListener(this));
            crossWordLayout.setOnClickListener(new CrossClickListener(this));
        }
        linkImageView.setImageResource(R.drawable.pic_link);
        crossImageView.setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void dispatchResponse(int funcId, String nonce, JSONArray jsonArray, String errMsg, byte[] jsonBytes) {
        // Responses with any other funcId are ignored here.
        if (funcId == 121) {
            // A null or empty array leaves paramsLoaded false and the entries unwired, so the next
            // onViewCreated sends the request again.
            if (jsonArray != null && jsonArray.length() > 0) {
                // Only the first inner array is read. Each optInt falls back to its default when
                // its slot is missing or not a number. For example, [45, 90, 100] gives link
                // limits 45 and 90 and a cross time limit of 100, and keeps 95, 70 and 98 for the
                // other three.
                JSONArray paramsArray = jsonArray.optJSONArray(0);
                MainApp.currentBook.linkTimeLimit = paramsArray.optInt(0, 60);
                MainApp.currentBook.linkRateLimit = paramsArray.optInt(1, 95);
                MainApp.currentBook.crossTimeLimit = paramsArray.optInt(2, 120);
                MainApp.currentBook.crossRateLimit = paramsArray.optInt(3, 95);
                MainApp.currentBook.gameTimeLimit = paramsArray.optInt(4, 70);
                MainApp.currentBook.gameRateLimit = paramsArray.optInt(5, 98);
                // The flag lives on the shared current book, so every later onViewCreated for this
                // book wires the entries directly.
                MainApp.currentBook.paramsLoaded = true;
                linkLinkLayout.setOnClickListener(new LinkClickListener(this));
                crossWordLayout.setOnClickListener(new CrossClickListener(this));
            }
        }
    }
}
