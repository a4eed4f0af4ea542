/*
 * Runs a word-matching board. restartGame clears the grid, shows a waiting popup and sends a
 * request; dispatchResponse then builds one word tile and one meaning tile per returned entry,
 * shuffles them and lays them out four per row. TileTouchListener moves each Tile through its
 * states. The first accepted press starts a CountDownTimer, two tiles with the same word and
 * translation count as a match, and any other pair flashes red. updateTileView draws each state,
 * updateStats renders accuracy and time from either the fragment counters or RecordState depending
 * on RecordState.mode, and finishGame stops the timer, reports the result and opens the result
 * dialog.
 */
package com.nordetor.jqyytbx.columns.games;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import common.app.base.dialog.result.GameResultDialog;
import common.app.base.dialog.result.GameResultHandler;
import app.audio.model.RecordState;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import common.app.base.support.ColorPalette;
import common.app.base.support.FrameAnimation;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

/**
 * The touch listener, the timer callbacks and the static finishGame all share these public fields;
 * finishGame reaches them through the instance it is passed.
 */
public class gameLink extends BaseFragment {

	public static final int DEFAULT_INDEX = 0;

	/**
	 * Both tiles of a pair hold the same word and translation, and isWord only chooses which text
	 * is shown. view and the cell's tag link tile and cell in both directions until the tile
	 * reaches the disappear state.
	 */
	public static class Tile {
		public int state;
		public String word;
		public String translation;
		public boolean isWord;
		public FrameAnimation animation = null;
		public LinearLayout view;
		/**
		 * Set while a delayed reset from the wrong state is scheduled, so that redrawing a red
		 * tile does not queue a second reset.
		 */
		public boolean wrongPending = false;
	}
	public int pairCount;       // 一共多少对（1 词 1 释义）
	public int correctCount;    // 已匹配的对数
	/**
	 * Null when nothing is selected. It is set when a first tile is released and cleared after a
	 * deselect, a match or a miss.
	 */
	public Tile selectedTile;                    // 当前被选中的那一格（最多一格）
	public LinearLayout linkItemContainer;
	public ArrayList<Tile> tiles;

	public ArrayList<Drawable> bombFrames;
	public CountDownTimer timer;
	/**
	 * Counts every comparison of two different tiles, matched or not; outside mode -100 it is the
	 * denominator of the shown rate.
	 */
	public int attempts;
	public long remainingMillis; // 闯关模式为剩余时间，否则为已用时间
	public TextView rateText;
	public TextView timeText;
	public LinearLayout gameLayout;

	public gameLink() {
		super();
	}

	// 闯关模式每关时长（毫秒）：linkTimeLimit * 1000 * (linkRateLimit / 100) ^ level
	public class TileTouchListener implements View.OnTouchListener
	{
		public TileTouchListener(){}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(final View v, MotionEvent event)
		{
			// The tag is the Tile attached in dispatchResponse, and child 0 is the TextView box
			// added there.
			Tile tile = (Tile)v.getTag();
			LinearLayout ll = (LinearLayout)v;
			final TextView tv = (TextView)ll.getChildAt(0);
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Tiles in the wrong, animation or disappear states ignore the press, though the
				// DOWN is still consumed; their later UP is then rejected by the press-state
				// check.
				if(tile.state==Tile_state_default || tile.state==Tile_state_select)
				{
					// The timer is created lazily on the first accepted press, so the clock does
					// not run while the board loads; restartGame nulls it so each round gets a new
					// one.
					if(timer == null){
						if(RecordState.mode == -100){
							BookInfo currentBook = MainApp.currentBook;
							double levelLimit = currentBook.linkTimeLimit * 1000;
							// Level time shrinks geometrically: linkTimeLimit 60, linkRateLimit 90,
							// level 2 gives 0.9^2 * 60000 = 48600 ms.
							final int totalMillis = (int)(Math.pow(currentBook.linkRateLimit / 100.0, RecordState.level) * levelLimit);
							// Ticks every 77 ms. onTick stores the time left and forces it to 0
							// when it falls outside (0, totalMillis], so updateStats then shows
							// "--".
							timer = new CountDownTimer(totalMillis,77) {
								@Override
								public void onFinish() {
									//结束单词连连看挑战
									remainingMillis = 0;
									updateStats();
									// Reaching the end of the countdown is reported as a timeout.
									finishGame(gameLink.this, true);
								}

								@Override
								public void onTick(long millisUntilFinished) {
									if(!activity.isFinishing()){
										remainingMillis = millisUntilFinished;
										if(remainingMillis <= 0 || remainingMillis > totalMillis){
											remainingMillis = 0;
										}
										updateStats();
									}

								}
							};

						}
						else{
							// Outside mode -100, a 24-hour countdown serves only as a stopwatch:
							// elapsed = 86,400,000 − millisUntilFinished, so 86,395,000 left shows
							// 5000 ms used. Its onFinish does nothing.
							timer = new CountDownTimer(24 * 60 * 60 * 1000,77) {
								@Override
								public void onFinish() {
									// doNothing
								}

								@Override
								public void onTick(long millisUntilFinished) {
									if(!activity.isFinishing()){
										remainingMillis = 24 * 60 * 60 * 1000 - millisUntilFinished;
										if(remainingMillis <= 0 || remainingMillis > 24 * 60 * 60 * 1000 ){
											remainingMillis = 0;
										}
										updateStats();
									}

								}
							};
						}
						timer.start();

					}

					tile.wrongPending = false;
					// The UP branch acts only on a tile in the press state, so this assignment is
					// what lets the release select or compare.
					tile.state = Tile_state_press;
					tv.setBackgroundResource(R.drawable.shape_gameitem_press);
				}
				return true;
			}
			else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
			{
				// CANCEL is handled like UP, so a cancelled gesture on a pressed tile still
				// selects or compares it.
				if(tile.state != Tile_state_press){
					return false;
				}

				if(selectedTile != null)
				{
					//检测是否抬起的同一个
					if(selectedTile == tile){
						// Releasing the already selected tile a second time deselects it and
						// starts no comparison.
						tile.state =Tile_state_default;
						selectedTile = null;
						updateTileView(v);   // 取消选中
						return true;
					}
					// A match is decided by equal strings, not by tile identity, so tiles from two
					// entries with identical word and meaning would also match.
					if(selectedTile.word.equals(tile.word) && selectedTile.translation.equals(tile.translation))
					{
						attempts++;
						correctCount++;
						// In mode -100 the shared RecordState counters are also updated;
						// restartGame does not reset them.
						if(RecordState.mode == -100){
							RecordState.attempts += 1;
							RecordState.correct += 1;
						}
						selectedTile.state = Tile_state_animation;
						updateTileView(selectedTile.view);
						// Both listeners are removed so that matched tiles cannot be pressed again
						// while they animate or after they disappear.
						selectedTile.view.setOnTouchListener(null);
						tile.state = Tile_state_animation;
						updateTileView(v);
						v.setOnTouchListener(null);
						selectedTile = null;
						updateStats();
						// The final match calls finishGame, which plays the success sound in place
						// of the right sound.
						if (correctCount >= pairCount){
							// 全部配对完成
							finishGame(gameLink.this, false);
						}else{
							activity.playRightSound();
						}
						return true;
					}
					else   // 答错
					{
						attempts++;
						if(RecordState.mode == -100){
							RecordState.attempts += 1;
						}
						// Both tiles turn red, and updateTileView schedules their return to
						// default after 500 ms. Clearing the selection makes the next release
						// start a new pair.
						selectedTile.state = Tile_state_wrong;
						updateTileView(selectedTile.view);
						tile.state = Tile_state_wrong;
						updateTileView(v);
						selectedTile = null;
						updateStats();
						activity.playWrongSound();
						return true;
					}
				}
				else  // 尚无选中格
				{
					// A first release with nothing selected only marks this tile; the comparison
					// happens on the next tile's release.
					tile.state = Tile_state_select;
					selectedTile = tile;
					updateTileView(v);
				}
				return true;
			}
			return false;
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		currentDestination = "GameLink";
		return inflater.inflate(R.layout.fragment_gamelink, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The popup is dismissed and the timer cancelled here, so no tick updates views after
		// destruction.
		destroyed = true;
		if(popup != null)
		{
			popup.dismiss();
			popup = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		System.gc();//手动GC
	}

	/**
	 * Rewrites the text and background from tile.state on every call. It is called when the board
	 * is built, after each touch transition, and again from the animation-end and delayed-reset
	 * callbacks with the same view.
	 */
	public final void updateTileView(View v) {

		final Tile tile = (Tile)v.getTag();
		final LinearLayout ll = (LinearLayout)v;
		TextView tv = (TextView)ll.getChildAt(0);

		tv.setText(tile.isWord ? tile.word : tile.translation);
		if(tile.state == Tile_state_default){
			// 默认
			tv.setBackgroundResource(R.drawable.shape_gameitem_default);
		}else if(tile.state == Tile_state_press){
			// 按下
			tv.setBackgroundResource(R.drawable.shape_gameitem_press);
		}else if(tile.state == Tile_state_select){
			// 选中
			tv.setBackgroundResource(R.drawable.shape_gameitem_select);
		}else if(tile.state == Tile_state_animation){
			// 正确答案待消除动画
			tv.setText("");
			// The null check keeps repeated redraws during playback from restarting the animation.
			// onAnimationEnd clears it and moves the tile to the disappear state.
			if(tile.animation == null){
				tile.animation = new FrameAnimation(new FrameAnimation.AnimationListener() {
					@Override
					public void onAnimationEnd() {
						tile.animation = null;
						tile.state = Tile_state_disappear;
						updateTileView(ll);
					}

					@Override
					public void onAnimationStart() {

					}

				});
				for (Drawable d : bombFrames) {
					tile.animation.addFrame(d, 80);
				}
				// Duration is frames × 80 ms, so the six bomb frames give 480 ms.
				tile.animation.setDuration(bombFrames.size() * 80);
				tv.setBackground(tile.animation);
				tile.animation.start();
			}
		}else if(tile.state == Tile_state_wrong){
			// 答错瞬间红色需要留一段时间再恢复成默认态
			tv.setBackgroundResource(R.drawable.shape_gameitem_wrong);
			if(!tile.wrongPending){
				tile.wrongPending = true;
				// The Handler is created on the thread that called updateTileView, which for touch
				// events is the UI thread, so the reset redraws the view there.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 还原默认态
						tile.state = Tile_state_default;
						tile.wrongPending = false;
						updateTileView(ll);
					}
				},500);

			}
		}else if(tile.state == Tile_state_disappear){
			// 消失态
			tv.setText("");
			tv.setBackground(null);
			tv.setBackgroundResource(R.drawable.shape_gameitem_disapear);
			// The tag and the back-link are cleared for a tile that is finished; its listener was
			// already removed when it matched.
			v.setTag(null);
			tile.view = null;
		}

	};

	/**
	 * Values stored in Tile.state: default → press → select, then animation → disappear on a
	 * match, or wrong → default after 500 ms on a miss.
	 */
	static final int Tile_state_default = 0;        // 初始态（不计时）
	static final int Tile_state_press = 1;        // 按下态（首次按下启动计时器）
	static final int Tile_state_select = 2;       // 选中态

	static final int Tile_state_animation = 3;      // 已正确配对（播帧动画）
	static final int Tile_state_wrong = 4;          // 答错（红色，0.5 秒后恢复默认态）
	static final int Tile_state_disappear = 5; // 已正确配对且动画播完（最终空位）





	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		activity.setTitles("单词游戏","单词连连看");
		//返回按钮
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				activity.navController.navigate(R.id.id_gameunit,null,null);
			}
		});

		//拿出节点
		linkItemContainer = rootView.findViewById(R.id.llLinkItem);
		timeText = rootView.findViewById(R.id.tvTimes);
		rateText = rootView.findViewById(R.id.tvRate);
		gameLayout = rootView.findViewById(R.id.llGameLink);

		// Loaded once per view creation and shared by every tile's FrameAnimation, which adds
		// these same Drawable instances as frames.
		bombFrames = new ArrayList<>();
		bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
		bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
		bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
		bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
		bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
		bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));

		//重新开始游戏
		restartGame();
	}
	/**
	 * The old popup and timer are cleared before the grid is emptied. The new waiting popup stays
	 * up until dispatchResponse dismisses it after building the board.
	 */
	public final void restartGame(){
		if(popup != null)
		{
			popup.dismiss();
			popup = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		System.gc();
		linkItemContainer.removeAllViews();
		// 弹出提示
		popup = new PopupWindow();
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		View layout = View.inflate(getContext(), R.layout.popwindow_waiting, null);
		popup.setContentView(layout);
		popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);


		// A fresh tiles list is created so that dispatchResponse appends to an empty board for
		// this round.
		timer = null;
		selectedTile = null;
		tiles = new ArrayList<>();
		ApiRequestTask task = new ApiRequestTask(activity);
		// 123 is the id dispatchResponse checks to build the board.
		String funcId = String.valueOf(123);
		String unitId = RecordState.unitId;
		String index = String.valueOf(RecordState.level);
		HashMap params = new HashMap();
		params.put("funcid", funcId);
		params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
		params.put("unitid", unitId);
		params.put("index", index);
		task.addCommonParams(params);
		task.mode = 1;
		task.url = "https://api.example/v3/game/gamelink";
		task.executeOnExecutor(ApiRequestTask.threadPool, new String[0]);
		Random rand = new Random();
		// Picks a random background resource from ColorPalette for each round.
		int colorIndex = rand.nextInt(ColorPalette.colors.length);
		gameLayout.setBackgroundResource(ColorPalette.colors[colorIndex]);

		remainingMillis = 0;
		attempts = 0;
		correctCount = 0;
		// pairCount starts at 0 and dispatchResponse increments it once per entry; the last match
		// is detected when correctCount reaches it.
		pairCount = 0;
		updateStats();

	}
	/**
	 * Rate example: 3 correct out of 4 attempts formats as "75.00%". Time example: remainingMillis
	 * 83456 gives m = 1, mill = 23456, s = 23.456, shown as "1:23.456". A value of 0 shows "--".
	 */
	public final void updateStats() {
		// 第一行：正确率
		String rateDisplay = "正确率  --";
		if(RecordState.mode == -100){
			if(RecordState.attempts != 0){
				DecimalFormat df = new DecimalFormat("0.00%");
				rateDisplay = "正确率  " + df.format(RecordState.correct * 1.0 / RecordState.attempts);
			}
		}else{
			if(attempts != 0){
				DecimalFormat df = new DecimalFormat("0.00%");
				rateDisplay = "正确率  " + df.format(correctCount * 1.0 / attempts);
			}
		}

		rateText.setText(rateDisplay);

		// 第二行：关卡或用时，时间格式 M:SS.mmm
		String timeDisplay = "用时";
		if(RecordState.mode == -100){
			// The level is shown 1-based, so level 0 reads as the first level.
			timeDisplay = "第" + (RecordState.level + 1) + "关" + "  剩下";
		}
		if (remainingMillis == 0) {
			timeDisplay += "  --";
		} else {
			long m = (remainingMillis/1000/60);
			long mill = remainingMillis%( 1000 * 60);
			DecimalFormat dfe = new DecimalFormat("00.000");
			double s = mill * 1.0 / 1000;
			timeDisplay += "  " + m + ":" +  dfe.format(s);
		}
		timeText.setText(timeDisplay);
	}

	// 结束本局：播放音效、上报成绩并弹出结果窗
	public static void finishGame(gameLink link, boolean timeout) {
		// Static, so it reads and changes all round state through link.
		BaseActivity activity = link.activity;
		// On timeout the fail player is rewound and played only when the settings enable sound;
		// otherwise the success sound plays.
		if (timeout) {
			MediaPlayer player = activity.failPlayer;
			if (player != null && MainApp.settings.soundEnabled) {
				player.seekTo(0);
				activity.failPlayer.start();
			}
		} else {
			activity.playSuccessSound();
		}
		if (link.timer != null) {
			link.timer.cancel();
			link.timer = null;
		}
		String score;
		String rate;
		// The rate is sent in hundredths of a percent, so 3 of 4 gives 7500. The score is the
		// 1-based level in mode -100; otherwise it is remainingMillis rounded to seconds, so 83456
		// gives 83.
		if (RecordState.mode == -100) {
			rate = RecordState.attempts != 0
					? String.valueOf(Math.round(RecordState.correct * 10000.0 / RecordState.attempts))
					: "0";
			score = String.valueOf(RecordState.level + 1);
		} else {
			rate = link.attempts == 0 ? "0" : String.valueOf(Math.round(link.correctCount * 10000.0 / link.attempts));
			score = link.remainingMillis != 0L ? String.valueOf(Math.round(link.remainingMillis / 1000.0)) : "0";
		}
		// Reports the result through ApiRequestTask.finishGame with request id 124, the unit id
		// and the book's gameType.
		new ApiRequestTask(link.activity).finishGame(String.valueOf(124), RecordState.unitId,
				score, rate, String.valueOf(MainApp.currentBook.gameType));
		int nextAction;
		String title;
		if (RecordState.mode == -100) {
			// In mode -100, a timeout gives -1 and a cleared board gives 1.
			nextAction = timeout ? -1 : 1;
			title = "您一共连过了" + (RecordState.level + 1) + "关!";
		} else {
			// 1 while the mode value is below the last index of units, else 0.
			nextAction = RecordState.mode < RecordState.units.size() - 1 ? 1 : 0;
			// Outside mode -100 the dialog title reuses the time text as last drawn by
			// updateStats.
			title = link.timeText.getText().toString();
		}
		new GameResultDialog(link.activity, title, link.rateText.getText().toString(), nextAction,
				new GameResultHandler(link)).show();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void dispatchResponse(int funcId, String nonce, JSONArray jsonArray, String detail, byte[] binaryData) {
		// 123 is the id sent by restartGame.
		if (funcId == 123) {
			// 词条数据已返回
			if(jsonArray != null) {
				// Each entry is read as an array whose elements 0 and 1 are the word and the
				// meaning; a missing element becomes "".
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONArray entry = jsonArray.optJSONArray(i);
					String word = entry.optString(0, "");
					String mean = entry.optString(1, "");

					Tile wordTile = new Tile();
					wordTile.word = word;
					wordTile.translation = mean;
					wordTile.state = Tile_state_default;
					wordTile.isWord = true;
					tiles.add(wordTile);

					Tile meanTile = new Tile();
					meanTile.word = word;
					meanTile.translation = mean;
					meanTile.state = Tile_state_default;
					meanTile.isWord = false;
					tiles.add(meanTile);

					pairCount++;
				}
			}



			// 打乱顺序
			Collections.shuffle(tiles);

			// A single listener instance serves every cell, and it reads the tile from each cell's
			// tag.
			View.OnTouchListener tileTouchlistener = new TileTouchListener();

			int paddingCell = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
			LinearLayout row = null;
			for (int i = 0; i < tiles.size(); i++) {
				final Tile tile = tiles.get(i);
				// A new row starts every four tiles, so 5 pairs give 10 tiles in rows of 4, 4 and
				// 2.
				if (i % 4 == 0) {
					row = new LinearLayout(activity);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					));
					linkItemContainer.addView(row);
				}
				// Each cell has width 0 and weight 1, so four cells share the row width equally
				// while the box keeps a fixed 80dp square.
				LinearLayout cell = new LinearLayout(activity);
				cell.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
						0,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						1
				);
				lp0.setMargins(paddingCell,paddingCell, paddingCell,paddingCell);
				lp0.gravity = Gravity.CENTER;
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(paddingCell,paddingCell, paddingCell,paddingCell);
				cell.setLayoutParams(lp0);

				TextView box = new TextView(activity);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp80),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp80)
				);
				lp1.gravity = Gravity.CENTER;
				box.setGravity(Gravity.CENTER);
				box.setBackgroundResource(R.drawable.shape_gameitem_default);
				box.setTextColor(Color.WHITE);
				box.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				box.setLayoutParams(lp1);
				cell.addView(box);
				row.addView(cell);
				// The tag and tile.view link cell and tile in both directions; the listener and
				// updateTileView depend on this link.
				cell.setTag(tile);
				tile.view = cell;
				cell.setOnTouchListener(tileTouchlistener);
				updateTileView(cell);
			}
			// 最后一行补齐空位，保证 4 列对齐
			if (row != null) {
				// Spaces with the same weight fill a short last row. With 10 tiles the last row
				// holds 2, so 2 Spaces are added; a full row gets none.
				int need = 4 - row.getChildCount();
				for (int t = 0; t < need; t++) {
					Space sp = new Space(activity);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					lp.setMargins(paddingCell,paddingCell, paddingCell,paddingCell);
					sp.setLayoutParams(lp);
					row.addView(sp);
				}
			}


			// 隐藏等待窗
			if (popup != null) {
				// The waiting popup is dismissed only once the board has been built.
				popup.dismiss();
				popup = null;
			}

		}
	}
}
