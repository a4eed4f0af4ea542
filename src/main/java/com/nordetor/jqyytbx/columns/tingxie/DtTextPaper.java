/*
 * Runs a paper-dictation screen that reads the sentences of the current unit aloud, one timed
 * slice of an audio file at a time, with user-set repeat count, pause between items, shuffle,
 * looping and playback speed. onViewCreated restores the settings from SharedPreferences, then
 * either lists the unit's sentences at once or requests them and fills the list in
 * dispatchResponse, which also starts audio downloads. playItem seeks the shared MediaPlayer to an
 * item's start and arms a PlaybackTimer for the item's length. The timer's onFinish either replays
 * the item or posts the next playItem on advanceHandler after the interval. The fields
 * currentItem, repeatCount, playbackTimer and advanceHandler carry this chain, and stopPlayback or
 * onDestroyView cancel it.
 */
package com.nordetor.jqyytbx.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import app.dictation.dialog.DtTextPaperProgressListener;
import app.audio.model.TimedValue;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtTextPaper extends BaseFragment {
    /**
     * Taken from MainApp.currentBook.currentUnit when the fragment is built, so it reflects
     * whichever unit was current at construction time.
     */
    public final BookInfo.UnitInfo unitInfo;
    public ProgressBar loadingProgress;
    public TextView intervalLabel;
    public SeekBar intervalSeekBar;
    public TextView repeatLabel;
    public SeekBar repeatSeekBar;
    public Switch orderSwitch;
    public Switch loopSwitch;
    public SeekBar speedSeekBar;
    public TextView speedLabel;
    public ListView textListView;
    public TextListAdapter textAdapter;
    public Button actionButton;
    /**
     * Pause between items in whole seconds, 0 to 8 from the interval seek bar.
     */
    public int intervalSeconds;
    /**
     * How many times each item is read before moving on, 1 to 5, stored as seek bar progress plus
     * one.
     */
    public int repeatTimes;
    public boolean shuffleOrder;
    public boolean loopEnabled;
    // 播放倍速，以 0.1 倍为单位
    public int playbackSpeed;
    /**
     * Item being played or last paused; its index is its adapter position, and stopPlayback keeps
     * it so the action button can resume there.
     */
    public TimedValue currentItem;
    public MediaPlayer mediaPlayer;
    /**
     * Path last loaded into mediaPlayer; playItem reloads only when the requested path differs, so
     * items sharing one file just seek.
     */
    public String currentAudioPath;
    /**
     * Timer covering the current item's slice; set to null once it fires or is cancelled, which
     * onFinish checks to ignore stale callbacks.
     */
    public PlaybackTimer playbackTimer;
    /**
     * Number of completed reads of currentItem, compared against repeatTimes in onFinish.
     */
    public int repeatCount;
    /**
     * Prefix, not a directory: audio file names are appended directly to it, with no separator in
     * between.
     */
    public String audioBasePath;
    /**
     * File names already present or already queued for download, used so that each name is fetched
     * at most once.
     */
    public List<String> knownFiles;
    public int pendingDownloads;
    public int downloadedCount;
    /**
     * Holds the delayed runnable that starts the next item; clearing its callbacks cancels a
     * pending advance.
     */
    public Handler advanceHandler;

    /**
     * Halts the chain without forgetting the current item: cancels the timer and any pending
     * advance, hides the play icon and pauses the player. The row highlight and currentAudioPath
     * are left in place, so a restart resumes on the same item without reloading the file. It does
     * nothing if the activity is finishing, the view is destroyed or the player has already been
     * released.
     */
    public static void stopPlayback(DtTextPaper paper){
        if(paper.activity.isFinishing() || paper.destroyed || paper.mediaPlayer == null){
            return;
        }
        if(paper.playbackTimer != null){
            paper.playbackTimer.cancel();
            paper.playbackTimer = null;
        }
        if(paper.advanceHandler != null){
            paper.advanceHandler.removeCallbacksAndMessages(null);
        }
        if(paper.currentItem != null){
            paper.currentItem.playing = false;
            View itemView = paper.getItemViewAt(paper.textListView, paper.currentItem.index);
            if(itemView != null){
                itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }
        if(paper.mediaPlayer.isPlaying()){
            paper.mediaPlayer.pause();
        }
        paper.actionButton.setText("");
    }

    /**
     * Rebuilds the adapter from the unit's sentence list, shuffled when shuffleOrder is set. Items
     * are copied into a new list so shuffling does not reorder unitInfo.m_dttextlist. Each item's
     * index is rewritten to its new position, because playItem, getItemViewAt and the click
     * listener all treat index and list position as the same number. currentItem is cleared first,
     * since its old index would point to the wrong row after reordering.
     */
    public final void populateList(){
        if(unitInfo.m_dttextlist.size() > 0){
            if(currentItem != null){
                currentItem.playing = false;
                currentItem = null;
            }
            ArrayList<TimedValue> items = new ArrayList<>(unitInfo.m_dttextlist);
            if(shuffleOrder){
                Collections.shuffle(items);
            }
            for(int index = 0; index < items.size(); index++){
                items.get(index).index = index;
                items.get(index).playing = false;
            }
            textAdapter = new TextListAdapter(getContext(), items);
            textListView.setAdapter(textAdapter);
            textListView.setOnItemClickListener(new ItemClickListener());
        }
        else{
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the on-screen row for an adapter position, or null when that row is scrolled out of
     * view, since ListView keeps child views only for visible rows. Example: with positions 5 to 9
     * visible, index 7 maps to child 2.
     */
    public View getItemViewAt(ListView listView, int index){
        if(listView == null){
            return null;
        }
        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = listView.getLastVisiblePosition();
        if(index < firstPosition || index > lastPosition){
            return null;
        }
        return listView.getChildAt(index - firstPosition);
    }

    /**
     * Starts reading the item at the given adapter position and arms the timer that ends it. Any
     * running timer and pending advance are cancelled first, so only one chain of items is ever
     * active.
     */
    public static void playItem(DtTextPaper paper, int index){
        if(index < 0 || paper.textAdapter == null || paper.textAdapter.items == null || index > paper.textAdapter.items.size() - 1){
            return;
        }
        final TimedValue target = paper.textAdapter.items.get(index);
        if(target == null || paper.mediaPlayer == null){
            return;
        }
        if(paper.playbackTimer != null){
            paper.playbackTimer.cancel();
            paper.playbackTimer = null;
        }
        if(paper.advanceHandler != null){
            paper.advanceHandler.removeCallbacksAndMessages(null);
        }
        // Unhighlight the previous row only if it is on screen; off-screen rows pick up the right
        // background from getView when redrawn.
        if(paper.currentItem != null){
            View previousView = paper.getItemViewAt(paper.textListView, paper.currentItem.index);
            if(previousView != null){
                previousView.setBackgroundResource(R.drawable.shape_textview);
                previousView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            paper.currentItem.playing = false;
        }
        paper.currentItem = target;
        View targetView = paper.getItemViewAt(paper.textListView, target.index);
        if(targetView != null){
            targetView.setBackgroundResource(R.drawable.shape_textview_p);
            targetView.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
        }
        paper.currentItem.playing = true;
        boolean playReady = true;
        // Plain concatenation, e.g. base ".../book7" and name "a.mp3" give ".../book7a.mp3".
        final String audioPath = paper.audioBasePath + target.audioFileName;
        // The source is reset and prepared only for a new file; a missing file or a failed prepare
        // sets playReady to false so nothing is started.
        if(!audioPath.equals(paper.currentAudioPath)){
            playReady = new File(audioPath).exists();
            if(playReady){
                paper.mediaPlayer.reset();
                try{
                    paper.currentAudioPath = audioPath;
                    paper.mediaPlayer.setDataSource(audioPath);
                    paper.mediaPlayer.prepare();
                }
                catch(IOException e){
                    e.printStackTrace();
                    playReady = false;
                    // The player is left unprepared, so no path counts as loaded.
                    paper.currentAudioPath = null;
                }
            }
        }
        if(playReady){
            // Speed control needs API 23; the params are only written when the current speed
            // differs from playbackSpeed tenths by more than 0.01.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Math.abs((paper.mediaPlayer.getPlaybackParams().getSpeed() - paper.playbackSpeed / 10.f)) > 0.01){
                paper.mediaPlayer.setPlaybackParams(paper.mediaPlayer.getPlaybackParams().setSpeed(paper.playbackSpeed / 10.f));
            }
            paper.mediaPlayer.seekTo((int)(target.start * 1000));
            paper.mediaPlayer.start();
        }
        // An end time of about zero means "to the end of the file", so the span runs from start to
        // the player's duration. Example: start 2.5 and end 6.0 give 3500 ms.
        long playRange = target.end > 0.001 ?
                (int)((target.end - target.start) * 1000) :
                paper.mediaPlayer.getDuration() - (int)(target.start * 1000);
        // Scales wall-clock length by the speed: 3500 ms at playbackSpeed 15 gives 3500 * 10 / 15
        // = 2333 ms. The timer is armed even when playReady is false, so the sequence still moves
        // on after that span.
        playRange = playRange * 10 / paper.playbackSpeed;
        // Ticks every 17 ms but onTick does nothing; only onFinish drives the next step.
        paper.playbackTimer = paper.new PlaybackTimer(playRange, 17);
        paper.playbackTimer.start();
        // Scroll the list so the item being read is visible.
        if(paper.currentItem.index < paper.textListView.getFirstVisiblePosition() || paper.currentItem.index > paper.textListView.getLastVisiblePosition()){
            paper.textListView.requestFocusFromTouch();
            paper.textListView.setSelection(paper.currentItem.index);
        }
        paper.actionButton.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Value read by BaseFragment; it is not used elsewhere in this class.
        this.currentDestination = "DTTextPaper";
        return inflater.inflate(R.layout.fragment_dttextpaper, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if(popup != null){
            popup.dismiss();
            popup = null;
        }
        if(playbackTimer != null){
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if(advanceHandler != null){
            advanceHandler.removeCallbacksAndMessages(null);
        }
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reads the current unit eagerly, so MainApp.currentBook must be set before the fragment is
     * created.
     */
    public DtTextPaper() {
        super();
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a unit there is nothing to show, so the whole setup, including the super call,
        // is skipped.
        if(unitInfo == null){
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("","课文纸质听写");
        // Records the unit name under a key built from the activity's itemPosition.
        SharedPreferences.Editor edit = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
        edit.putString("ItemStudied" + activity.itemPosition, "" + unitInfo.unitname + "");
        edit.apply();

        // audioBasePath is assigned inside the call, so it is set before the listing and before
        // any later playItem or download.
        knownFiles = WavConverter.listFiles(audioBasePath = MainApp.filesDirPath + "/book" + MainApp.currentBook.bookId + "");
        final TextView titleView = rootView.findViewById(R.id.tvTitle);
        intervalLabel = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatLabel = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedLabel = rootView.findViewById(R.id.tvSpeed);
        textListView = rootView.findViewById(R.id.lvTextlist);
        actionButton = rootView.findViewById(R.id.btAction);
        // Restores saved settings; defaults are no pause, three repeats, fixed order, no loop and
        // normal speed (10 tenths).
        SharedPreferences mSharedPreferences = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        intervalSeconds = mSharedPreferences.getInt("DTTextInterval", 0);
        repeatTimes = mSharedPreferences.getInt("DTTextRepeat", 3);
        shuffleOrder = mSharedPreferences.getBoolean("DTTextDisturb", false);
        loopEnabled = mSharedPreferences.getBoolean("DTTextLoop", false);
        playbackSpeed = mSharedPreferences.getInt("DTTextSpeed", 10);
        // The repeat bar runs 0 to 4 and shows repeatTimes minus one, so it covers 1 to 5 repeats.
        intervalSeekBar.setMax(8);
        intervalSeekBar.setProgress(intervalSeconds);
        intervalLabel.setText(String.format(Locale.getDefault(), "", intervalSeconds));
        repeatSeekBar.setMax(4);
        repeatSeekBar.setProgress(repeatTimes - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "", repeatTimes));
        orderSwitch.setChecked(shuffleOrder);
        loopSwitch.setChecked(loopEnabled);
        // The speed bar's progress is playbackSpeed minus 3, so progress 0 means 0.3x.
        speedSeekBar.setProgress(playbackSpeed - 3);
        String strSpeedValue = String.format(Locale.CHINESE, "", playbackSpeed / 10.);
        // A label suffix is picked by speed band: below 6, 6 to 7, 8 to 9, exactly 10, 11 to 12,
        // 13 to 15, and 16 or more.
        if(playbackSpeed < 6){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 8){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 10){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed == 10){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 13){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 16){
            strSpeedValue = strSpeedValue + "";
        }
        else{
            strSpeedValue = strSpeedValue + "";
        }
        speedLabel.setText(strSpeedValue);
        // With no sentences cached for this unit, a loading popup is shown and the list is
        // requested; dispatchResponse handles the reply under the same request code.
        if(unitInfo.m_dttextlist == null || unitInfo.m_dttextlist.size() <= 0){
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            final View loadingView = View.inflate(getContext(), R.layout.popwindow_loading, null);

            loadingProgress = loadingView.findViewById(R.id.pbLoading);
            loadingProgress.setProgress(0);
            popup.setContentView(loadingView);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
            apiRequestTask.loadDictation(String.valueOf(114));
        }
        else{
            populateList();
        }
        // Each time the view is set up, the repeat counter starts from zero.
        repeatCount = 0;
        titleView.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));
        actionButton.setText("");
        speedSeekBar.setProgress(playbackSpeed - 3);
        strSpeedValue = String.format(Locale.CHINESE, "", playbackSpeed / 10.);
        if(playbackSpeed < 6){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 8){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 10){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed == 10){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 13){
            strSpeedValue = strSpeedValue + "";
        }
        else if(playbackSpeed < 16){
            strSpeedValue = strSpeedValue + "";
        }
        else{
            strSpeedValue = strSpeedValue + "";
        }
        speedLabel.setText(strSpeedValue);
        // The player is created after the list, so an item clicked during setup is ignored by
        // playItem's null check.
        mediaPlayer = new MediaPlayer();
        // When a file plays to its end, only the playing flag is cleared and rows are redrawn; the
        // timer still decides what happens next.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(destroyed){
                    return;
                }
                if(currentItem != null){
                    currentItem.playing = false;
                    textAdapter.notifyDataSetChanged();
                }
            }
        });
        // Clears the current item so the next start begins at row 0. Returning false makes
        // MediaPlayer also call the completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if(currentItem != null){
                    currentItem.playing = false;
                    currentItem = null;
                    textAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        // The button label selects between starting and stopping. Starting resets repeatCount and
        // resumes at the item stopPlayback left current, or at row 0.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionButton.getText().toString().equals("")){
                    //开始听写
                    repeatCount = 0;
                    playItem(DtTextPaper.this, currentItem != null ? currentItem.index : 0);
                }
                else{
                    //停止
                    stopPlayback(DtTextPaper.this);
                }
            }
        });
        // Changes are saved only when the value really differs, which also avoids a click sound
        // for repeated callbacks at the same position.
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(intervalSeconds != progress){
                    activity.playClickSound();
                    String strInterval = String.format(Locale.CHINESE, "", progress);
                    intervalLabel.setText(strInterval);
                    intervalSeconds = progress;
                    SharedPreferences.Editor edit = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                    edit.putInt("DTTextInterval", intervalSeconds);
                    edit.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 4 maps to 1 to 5 repeats.
                ++progress;
                if(progress != repeatTimes){
                    activity.playClickSound();
                    String strRepeat = String.format(Locale.CHINESE, "", progress);
                    repeatLabel.setText(strRepeat);
                    repeatTimes = progress;
                    SharedPreferences.Editor edit = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                    edit.putInt("DTTextRepeat", repeatTimes);
                    edit.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(loopEnabled != isChecked){
                    activity.playClickSound();
                    loopEnabled = isChecked;
                    SharedPreferences.Editor edit = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("DTTextLoop", loopEnabled);
                    edit.apply();
                }
            }
        });
        // Playback is stopped before the list is rebuilt, since the rebuild renumbers items and
        // drops currentItem.
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(shuffleOrder != isChecked){
                    activity.playClickSound();
                    stopPlayback(DtTextPaper.this);
                    shuffleOrder = isChecked;
                    SharedPreferences.Editor edit = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("DTTextDisturb", shuffleOrder);
                    edit.apply();
                    populateList();
                }
            }
        });
        // Progress plus 3 gives tenths of normal speed. The new value is saved at once, and
        // playItem applies it when the next item starts.
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                playbackSpeed = progress + 3;
                String strSpeed = String.format(Locale.CHINESE, "", playbackSpeed / 10.);
                if(playbackSpeed < 6){
                    strSpeed = strSpeed + "";
                }
                else if(playbackSpeed < 8){
                    strSpeed = strSpeed + "";
                }
                else if(playbackSpeed < 10){
                    strSpeed = strSpeed + "";
                }
                else if(playbackSpeed == 10){
                    strSpeed = strSpeed + "";
                }
                else if(playbackSpeed < 13){
                    strSpeed = strSpeed + "";
                }
                else if(playbackSpeed < 16){
                    strSpeed = strSpeed + "";
                }
                else{
                    strSpeed = strSpeed + "";
                }
                speedLabel.setText(strSpeed);
                SharedPreferences.Editor edit = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
                edit.putInt("DTTextSpeed", playbackSpeed);
                edit.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shows each item's text and translation; the highlight and play icon come from the item's
     * state each time a row is bound.
     */
    public class TextListAdapter extends BaseAdapter {
        public ArrayList<TimedValue> items;
        public LayoutInflater inflater;
        public TextListAdapter(Context context, ArrayList<TimedValue> list){
            this.items = list;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // 加载布局
            TextListAdapter.ViewHolder holder;
            // Recycled rows reuse the child views cached in their tag instead of looking them up
            // again.
            if (view == null) {
                view = inflater.inflate(R.layout.item_dttext, viewGroup, false);
                holder = new TextListAdapter.ViewHolder();
                holder.icon = view.findViewById(R.id.ivclickplay);
                holder.showenText = view.findViewById(R.id.tvShowen);
                holder.phoneticText = view.findViewById(R.id.tvPhonetic);
                holder.chineseText = view.findViewById(R.id.tvTxtcn);
                view.setTag(holder); // 用holder存储多个控件
            } else {
                holder = (TextListAdapter.ViewHolder)view.getTag();
            }
            TimedValue t = items.get(position);
            // 为ImageView和TextView设置资源
            view.setBackgroundResource(currentItem != null && t.index == currentItem.index ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.showenText.setText(t.text);
            // The phonetic line is always hidden on this screen.
            holder.phoneticText.setVisibility(View.GONE);
            holder.chineseText.setText(t.shownText);
            if(t.playing){
                holder.icon.setVisibility(View.VISIBLE);
            }
            else{
                holder.icon.setVisibility(View.GONE);
            }
            return view;
        }
        public class ViewHolder{
            public ImageView icon;
            public TextView showenText;
            public TextView phoneticText;
            public TextView chineseText;
        }
    }

    /**
     * position equals the item's index because populateList numbered items in list order.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tapped item restarts its repeat count.
            repeatCount = 0;
            playItem(DtTextPaper.this, position);
        }
    }

    @Override
    public void dispatchResponse(int reqType, String nonce , JSONArray flatArr, String err, byte[] data) {
        if(reqType == 114){
            //下载课文列表
            pendingDownloads = 0;
            downloadedCount = 0;
            loadingProgress.setProgress(0);
            // A null array leaves the list unchanged; pendingDownloads stays 0, so the popup is
            // closed below.
            if(flatArr != null) {
                // 每行依次为：id、英文、译文、课文文件名、录音下载地址、开始时间、结束时间
                unitInfo.m_dttextlist = new ArrayList<>();
                for(int i = 0; i < flatArr.length(); i++){
                    JSONArray sqlInfo = flatArr.optJSONArray(i);
                    sqlInfo.optInt(0,0);
                    String englishText = sqlInfo.optString(1, "");
                    String chineseText = sqlInfo.optString(2, "");
                    String fileName = sqlInfo.optString(3, "");
                    String fileUrl = sqlInfo.optString(4, "");
                    String startTime = sqlInfo.optString(5, "0");
                    String endTime = sqlInfo.optString(6, "0");
                    TimedValue t = new TimedValue();
                    t.text = englishText;
                    t.shownText = chineseText;
                    t.audioFileName = fileName;
                    // Times are seconds as decimal strings; a value that is not a number throws
                    // NumberFormatException and stops parsing.
                    t.start = Double.parseDouble(startTime);
                    t.end = Double.parseDouble(endTime);
                    unitInfo.m_dttextlist.add(t);

                    // URLs of two characters or fewer are treated as absent, so no download is
                    // made for them.
                    if(fileUrl.length() > 2) {
                        // 跳过已存在或已加入下载的文件
                        String filePath = audioBasePath + fileName;
                        // Only names that are neither known nor queued, and whose resolved path
                        // stays inside the audio directory, are downloaded. Adding the name right
                        // away keeps a repeated name later in the same reply from being fetched
                        // twice.
                        if(!knownFiles.contains(fileName) && isWithinAudioBase(filePath)) {
                            pendingDownloads++;
                            // 执行异步下载流程
                            DownloadTask mTask = new DownloadTask(new DtTextPaperProgressListener(this));
                            mTask.executeOnExecutor(ApiRequestTask.threadPool, fileUrl, filePath);
                            knownFiles.add(fileName);
                        }
                    }
                }
                // The list is shown before downloads finish; playItem skips items whose file does
                // not exist yet.
                populateList();
            }
            // The progress bar counts downloads, so its maximum is the number queued.
            loadingProgress.setMax(pendingDownloads);
            // Nothing was queued, so the popup closes at once; otherwise it stays up.
            if(downloadedCount >= pendingDownloads) {
                //不用下载了
                if(popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        }
    }

    /**
     * Checks that a download target resolves, after canonicalisation, to a path under the
     * directory that holds the audio files. Because audioBasePath normally lacks a trailing
     * separator, its parent is used as the base. Example: base ".../files/book7" gives directory
     * ".../files", and ".../files/book7a.mp3" passes, while a name containing "../../x" resolves
     * outside and fails. Any IOException while resolving returns false.
     */
    private boolean isWithinAudioBase(String filePath) {
        File base = new File(audioBasePath).getAbsoluteFile();
        if(!audioBasePath.isEmpty() && !audioBasePath.endsWith(File.separator)){
            base = base.getParentFile();
        }
        if(base == null){
            return false;
        }
        try{
            String basePath = base.getCanonicalPath();
            String targetPath = new File(filePath).getCanonicalPath();
            // The separator is appended so that a sibling such as ".../filesX" does not match
            // ".../files" by prefix.
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }
        catch(IOException e){
            return false;
        }
    }

    /**
     * Countdown for one item's slice; its finish decides whether to repeat the item, move to the
     * next one, wrap around, or stop.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A cancelled or replaced timer has already been cleared by its canceller, so its late
            // finish is ignored.
            if(destroyed || playbackTimer == null){
                return;
            }
            playbackTimer = null;
            if(advanceHandler != null){
                advanceHandler.removeCallbacksAndMessages(null);
            }
            if(activity.isFinishing() || destroyed || mediaPlayer == null){
                return;
            }
            // The player is paused here because the slice usually ends before the file does.
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }
            if(currentItem == null){
                return;
            }
            int nextIndex = -1;
            // With repeatTimes 3, finishes one and two replay the item, and the third resets the
            // count and moves on.
            ++repeatCount;
            if(repeatCount < repeatTimes){
                //继续重复读
                nextIndex = currentItem.index;
            }
            else {
                repeatCount = 0;
                //隐藏当前条目的播放图标
                currentItem.playing = false;
                View itemView = getItemViewAt(textListView, currentItem.index);
                if(itemView != null){
                    itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
                //试下一条
                if(currentItem.index < textAdapter.items.size() - 1){
                    nextIndex = currentItem.index + 1;
                }
                else if(loopEnabled){
                    nextIndex = 0;
                }
            }
            if(nextIndex >= 0){
                // The next item starts after intervalSeconds, e.g. 4 gives a 4000 ms delay;
                // stopPlayback or a new playItem clear this post.
                advanceHandler = new Handler();
                final int targetIndex = nextIndex;
                advanceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextPaper.this, targetIndex);
                    }
                }, intervalSeconds * 1000);
            }
            else{
                // End of the list without looping: clear the highlight and the current item, so a
                // later start begins at row 0.
                View itemView = getItemViewAt(textListView, currentItem.index);
                if(itemView != null){
                    itemView.setBackgroundResource(R.drawable.shape_textview);
                    itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("");
            }
        }
    }

}
