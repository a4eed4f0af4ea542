/*
 * Routes callbacks from many listener interfaces through one class, using the integer `kind` and
 * the `target` object to pick a branch and the object to act on. Constructors fix `kind` and set
 * `target`. `onRecordResult`, `onApplyInsets`, `onCountdownTick` and a few others branch on
 * `kind`, while the remaining callbacks cast `target` to one fixed type whatever `kind` is. With
 * kind 19, `target` is an ordered string map that converts to and from a JSON array of pairs.
 * `buildPacket` returns kind 23 wrapping a byte array. Callers must pair each kind with the target
 * type its branches cast to, or a ClassCastException follows.
 */
package com.nordetor.jqyytbx.columns.textbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.danci.WordBook;
import com.nordetor.jqyytbx.columns.tingxie.DtTextOnline;
import com.nordetor.jqyytbx.columns.tingxie.DtTextPaper;
import com.nordetor.jqyytbx.columns.tingxie.DtWordOnline;
import com.nordetor.jqyytbx.columns.tingxie.DtWordPaper;
import com.nordetor.jqyytbx.columns.video.Sentence;
import com.nordetor.jqyytbx.columns.video.VideoRecordPermission;
import com.nordetor.jqyytbx.columns.video.VideoSettingsClick;
import com.nordetor.jqyytbx.columns.video.VideoSettingsListener;
import com.nordetor.jqyytbx.columns.video.videoMain;
import com.nordetor.jqyytbx.columns.word.WordList;
import com.nordetor.jqyytbx.columns.word.WordMain;
import com.nordetor.jqyytbx.columns.word.WordRead;
import com.nordetor.jqyytbx.columns.word.WordReadPermission;
import com.nordetor.jqyytbx.utilitis.AppEventListener;
import com.nordetor.jqyytbx.utilitis.AppUtils;
import com.nordetor.jqyytbx.utilitis.AudioRecorder;
import com.nordetor.jqyytbx.utilitis.BitmapListener;
import com.nordetor.jqyytbx.utilitis.DialogResultListener;
import com.nordetor.jqyytbx.utilitis.GameDataHelper;
import com.nordetor.jqyytbx.utilitis.PayFailedListener;
import com.nordetor.jqyytbx.utilitis.PayResponseListener;
import com.nordetor.jqyytbx.utilitis.PermissionHelper;
import com.nordetor.jqyytbx.utilitis.PermissionResultListener;
import com.nordetor.jqyytbx.utilitis.ScoreListener;
import com.nordetor.jqyytbx.utilitis.ViewAnimations;
import com.nordetor.jqyytbx.wxapi.WXPayEntryActivity;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;

import accessibility.LegacyNodeProvider;
import accessibility.ModernNodeProvider;
import accessibility.NodeInfo;
import accessibility.ViewCommand;
import account.LogoutCallback;
import graphics.InsetValues;
import logging.ErrorReporter;
import network.SsidInfo;
import objects.ObjectUtils;
import packet.KeyBlock;
import progress.ProgressListener;
import security.Randoms;
import text.Strings;
import viewcompat.InsetsImpl;
import viewcompat.InsetsListener;
import viewcompat.ViewRegistry;
import viewcompat.ViewSupport;
import viewcompat.WindowInsetsWrapper;

public class MultiCallback implements AppEventListener, PayResponseListener,
		VideoSettingsListener, PermissionResultListener,
		BitmapListener, DialogResultListener,
		ScoreListener,
		InsetsListener,
		ProgressListener, ViewCommand,
		PayFailedListener {
	/**
	 * Branch selector, fixed at construction; the branches here test 0, 1 to 4, 6, 7, 11, 19, 20
	 * and 21, and default branches take any other value.
	 */
	public final int kind;
	/**
	 * Object each callback casts to its expected type; the (int, boolean) constructor leaves it
	 * null.
	 */
	public Object target;

	public MultiCallback(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Joins the fields in a fixed order: checksum, head, time, random12, kind, version, key,
	 * length, random14, separator, an empty iv, random16. The total is 24 plus the key length, so
	 * a 16-byte key gives 40 bytes. `code` needs at least two chars, or charAt throws
	 * StringIndexOutOfBoundsException.
	 */
	public static MultiCallback buildPacket(String code, long timestamp, KeyBlock airKiss, short length,
			SsidInfo ssid) throws UnsupportedEncodingException {
		SecureRandom random = Randoms.secureRandom;
		// Masking with 0xFF keeps only the low 8 bits of each char.
		byte[] head = {(byte) (code.charAt(0) & 0xFF), (byte) (code.charAt(1) & 0xFF)};

		// Little-endian: the least significant byte comes first, so timestamp 0x0102 yields 02 01
		// followed by six zero bytes.
		byte[] time = {(byte) timestamp, (byte) (timestamp >> 8), (byte) (timestamp >> 16),
				(byte) (timestamp >> 24), (byte) (timestamp >> 32), (byte) (timestamp >> 40),
				(byte) (timestamp >> 48), (byte) (timestamp >> 56)};
		byte[] random12 = new byte[2];
		Randoms.get().nextBytes(random12);
		// prepare() runs before kind, version and key are read; cloning the key means later
		// changes to airKiss.key leave this packet unchanged.
		airKiss.prepare();
		byte[] kindTmp = {airKiss.kind};
		byte[] version = {airKiss.version};
		byte[] key = airKiss.key.clone();
		// Low byte first, so length 300 (0x012C) becomes 2C 01.
		byte[] lenbyte = {(byte) length, (byte) (length >> 8)};
		byte[] random14 = new byte[2];
		Randoms.get().nextBytes(random14);
		byte[] ivbyte = new byte[0].clone();
		byte[] random16 = new byte[4];
		Randoms.get().nextBytes(random16);
		byte[] checksum = {0x01};
		byte[] separator = {0x00};

		byte[][] dataList = {
				checksum, head, time, random12, kindTmp, version, 
				key, lenbyte, random14, separator, ivbyte, random16
		};

		// Sums the part sizes so the result array is allocated once at its final size.
		int totalLength = 0;
		for (int i = 0; i < dataList.length; i++) {
			totalLength += dataList[i].length;
		}
	
		// concatenate all parts into one array
		int curLength = 0;
		byte[] contents = null;
		for (int i = 0; i < dataList.length; i++) {
			byte[] item = dataList[i];
			if (contents == null) {
				// copyOf pads the first part with zeros up to the total length, and each later
				// part overwrites its slice at curLength.
				contents = Arrays.copyOf(item, totalLength);
				curLength = item.length;
			} else {
				System.arraycopy(item, 0, contents, curLength, item.length);
				curLength += item.length;
			}
		}
		// Kind 23 marks a target that holds these packet bytes.
		return new MultiCallback(23, contents);
	}

	/**
	 * Expects an array of two-element string arrays, e.g. [["a","1"],["b","2"]], and keeps them in
	 * order. A repeated key overwrites the value but keeps its first position. On a parse error,
	 * the map keeps the pairs read so far, and target is never null.
	 */
	public MultiCallback(String json) {
		this.kind = 19;
		this.target = new LinkedHashMap<String, String>();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONArray pair = arr.getJSONArray(i);
				((LinkedHashMap<String, String>) this.target).put(pair.getString(0), pair.getString(1));
			}
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
	}

	/**
	 * Both branches refresh MainApp. target must be a PermissionHelper, since the cast on `owner`
	 * runs before the refresh.
	 */
	@Override
	public void onRecordPermissionGranted() {
		switch (kind) {
		case 11:
			Object owner = ((PermissionHelper) target).owner;
			MainApp.refresh();
			return;

		default:
			Object defaultOwner = ((PermissionHelper) target).owner;
			MainApp.refresh();
		}
	}

	/**
	 * Calls II1lI and returns true only when DrawerLayout.Ill1 accepts the view and O08OOooo(view)
	 * is not 2; otherwise it returns false and leaves the layout untouched.
	 */
	@Override
	public boolean onDrawerTouch(View view) {
		DrawerLayout layout = (DrawerLayout) this.target;
		if (DrawerLayout.Ill1(view) && layout.O08OOooo(view) != 2) {
			layout.II1lI(view);
			return true;
		}
		return false;
	}

	/**
	 * Code 1 stores pay status 1 and refreshes purchases without finishing the activity; any other
	 * code schedules finishDelayed(1000).
	 */
	@Override
	public void onPayResponse(int code) {
		WXPayEntryActivity activity = (WXPayEntryActivity) this.target;
		if (code == 1) {
			AppUtils.setPayStatus(activity, 1);
			AppUtils.refreshPurchase(activity);
			return;
		}
		int state = WXPayEntryActivity.payState;
		activity.finishDelayed(1000);
	}

	@Override
	public void onAppEvent() {
		switch (kind) {
		case 11:
			MainApp.refresh();
			return;

		default:
			MainApp.refresh();
			return;
		}
	}


	/**
	 * The settings icon is reset whatever the result. A result of 0 keeps every setting unchanged.
	 * A changed play mode is copied to the first sentenceCount sentences and then redrawn, so
	 * sentenceCount must not exceed sentences.size().
	 */
	@Override
	public void onVideoSettings(int result, int playMode, boolean autoPlay, boolean showTranslation, int interval) {
	VideoSettingsClick holder = (VideoSettingsClick)this.target;
		videoMain video = null;
			video = holder.video;
		Drawable drawable = video.getResources().getDrawable(R.drawable.ic_settings_gray);
		holder.settingsButton.setCompoundDrawablesWithIntrinsicBounds( (Drawable)null, drawable,(Drawable) null,(Drawable) null);
		if (result != 0) {
			video.autoPlay = autoPlay;
			video.intervalSeconds = interval;
			video.showTranslation = showTranslation;
			if (playMode != video.playMode) {
				video.playMode = playMode;
				int count=video.sentenceCount;
				int i = 0;
				while(i < count) {
					((Sentence)video.sentences.get(i)).playMode = video.playMode;
					i++;
				}
				video.sentenceAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Takes the same finishing path as a non-1 pay response.
	 */
	@Override
	public void onPayFailed() {
		int state = WXPayEntryActivity.payState;
		((WXPayEntryActivity) this.target).finishDelayed(1000);
	}

	/**
	 * Only request code 9 is acted on. An empty grantResults array counts as denied, so the denial
	 * toast shows.
	 */
	@Override
	public void onRecordResult(int[] grantResults, int requestCode) {
		// 9 is the record permission request, 0 means granted
		switch (kind) {
		case 0: {
			if (requestCode == 9) {
				int length = grantResults.length;
				TextbookRecordPermission holder = (TextbookRecordPermission)this.target;
				TextbookMain main=holder.textbook;
			
				if (length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A negative audioId means no sentence is selected; readSeconds below 1 passes
					// silently without recording.
					if (main.audioId < 0) {
						Toast.makeText(main.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
					}else if (main.readSeconds >= 1) {
						main.recording=1;
						// The name joins user and sentence ids, e.g. user 42 and audio 7 give
						// "42_7".
						String fileName = MainApp.currentUser.userId + "_" + main.audioId;
						String savePath = Strings.appendPair(new StringBuilder(), main.audioBasePath, fileName);
						if (main.recorder == null) {
							main.recorder = AudioRecorder.instance;
						}
						// The recorder is prepared before playback is stopped and the UI reset,
						// and it starts only after the new timer starts.
						main.recorder.prepare(savePath, new androidx.appcompat.app.u748du7c01u5c0au8a35u553fu75ecu8399_2(holder, savePath, fileName, 14));	
						//重置播放
						main.stopPlayback();
						main.recordIcon.setImageLevel(0);
						main.playRecordIcon.setImageLevel(0);
						main.startTimeText.setText("0:00.000");
						main.progressText.setText("0:00.000");
						main.audioSeekBar.setProgress(0);
						// Splits readSeconds for display, e.g. 75 gives minutes 1 and seconds 15,
						// shown as "1:15.000".
						int minutes = main.readSeconds / 60;
						int seconds = main.readSeconds - minutes * 60;
						int milliseconds = 0;
						String totalDuration = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds,
								milliseconds);
						main.endTimeText.setText(totalDuration);
						// The seek bar counts milliseconds, so 75 seconds gives a max of 75000.
						main.audioSeekBar.setMax(main.readSeconds * 1000);
						main.audioSeekBar.setProgress(0);
						main.playButton.setImageResource(R.drawable.ic_pause);
						// Both timers are cancelled and cleared before the new one is created, so
						// only one countdown runs.
						if (main.playTimer != null) {
							main.playTimer.cancel();
							main.playTimer = null;
						}
						if (main.fadeTimer != null) {
							main.fadeTimer.cancel();
							main.fadeTimer = null;
						}
						main.fadeTimer = new com.nordetor.jqyytbx.columns.abdc.RecordTimer(main, main.readSeconds * 1000);
						main.fadeTimer.start();
						main.recorder.start();
					}
				} else {
					Toast.makeText(main.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
				}
			}
			return;
		}
		// The video screen's record request; it needs a non-empty sentence list and a currentIndex
		// inside it.
		case 6: {
			if (requestCode == 9) {
				int length = grantResults.length;
				VideoRecordPermission permission = (VideoRecordPermission)this.target;
				videoMain holder = permission.video;
				if (length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int count = holder.sentenceCount;
					if (count > 0) {
						int index = holder.currentIndex;
						if (index >= 0 && index < count) {
							Sentence item = (Sentence)holder.sentences.get(index);
							if (item == null) {
								Toast.makeText(holder.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
								return;
							}
							//停止播放
							holder.playState = 1;
							holder.videoView.pause();
							holder.playButton.setImageResource(R.drawable.ic_bottom_play);
							holder.playButton.setTag(1);
							if (holder.mediaPlayer != null) {
								if (holder.mediaPlayer.isPlaying()) {
									holder.mediaPlayer.stop();
								}
							}
							if (holder.recordTimer != null) {
								holder.recordTimer.cancel();
								holder.recordTimer = null;
							}
							// A running recorder is stopped first, and the IllegalStateException
							// from one that is not running is only logged. Then the shared
							// instance replaces it.
							if (holder.recorder != null) {
								try {
									holder.recorder.stop();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
								holder.recorder = null;
							}
							holder.recordHint.setText("点击停止");
							holder.recordIcon.setImageLevel(0);
							holder.recordStatus.setText("正在录音");
							holder.playRecordIcon.setImageLevel(0);
							holder.resetPlayback();
							holder.scoreText.setText("");
							holder.showRecordTime(holder.recordDuration,0);
							String fileName = MainApp.currentUser.userId + "_" + item.id;
							String savePath = Strings.appendPair(new StringBuilder(), holder.recordDir, fileName);
							holder.recorder = AudioRecorder.instance;
							// A fresh token is created for each recording started here.
							holder.recordToken = AppUtils.createToken(8);
							holder.recorder.prepare(savePath, new androidx.transition.bx3zuusfbr_2(permission, savePath, item, fileName, 4));
							holder.recorder.start();
							holder.recordTimer = new com.nordetor.jqyytbx.columns.abdc.RecordTimer(holder, holder.recordDuration);
							holder.recordTimer.start();
						} else {
							Toast.makeText(holder.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(holder.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
				}
			}
			return;
		}
		// The word-reading screen, used for every kind other than 0 and 6.
		default: {
			if (requestCode == 9) {
				int length = grantResults.length;
				WordReadPermission permission = (WordReadPermission)this.target;
				WordRead holder = permission.wordRead;
				if (length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					holder.recordIcon.setImageLevel(0);
					holder.recordButton.setImageResource(R.drawable.ic_record_u);
					String fileName = MainApp.currentUser.userId + "_" + holder.word.id;
					// The file goes under the app data directory, in the current book's audio
					// folder, named userId_wordId.
					String savePath = Strings.appendTriple(new StringBuilder().append(MainApp.dataDir).append("/book"),
							MainApp.currentBook.bookId, "/audio/", fileName);
					if (holder.recorder == null) {
						holder.recorder = AudioRecorder.instance;
					}
					holder.recorder.prepare(savePath, new androidx.appcompat.app.u748du7c01u5c0au8a35u553fu75ecu8399_2(permission, savePath, fileName, 18));
					// recordSeconds is converted to milliseconds for the timer, e.g. 5 becomes
					// 5000.
					holder.recordTimer = new com.nordetor.jqyytbx.columns.abdc.RecordTimer(holder, 1000 * holder.recordSeconds);
					holder.recordTimer.start();
					holder.recorder.start();
				} else {
					Toast.makeText(holder.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
				}
			}
			return;
		}
		}
	}

	@Override
	public void showBitmap(Bitmap bitmap) {
		WordMain wordMain = (WordMain) this.target;
		wordMain.coverImage.setImageBitmap(bitmap);
	}

	/**
	 * Only request code 13 with choice 1 clears USER_NICK to an empty string; apply() writes the
	 * preference asynchronously.
	 */
	@Override
	public void onNickCleared(int which, int requestCode) {
		if (requestCode == 13) {
			if (which == 1) {
				SharedPreferences.Editor edit = ((LogoutCallback) target).owner.activity
						.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
				edit.putString("USER_NICK", "");
				edit.apply();
			}
		}
	}

	/**
	 * Always false, so no bundle result is handled here.
	 */
	public boolean handleBundleResult(int requestCode, int resultCode, Bundle data) {
		return false;
	}

	/**
	 * Always returns null.
	 */
	public NodeInfo createNodeInfo(int virtualViewId) {
		return null;
	}

	public NodeInfo findFocus(int focus) {
		return null;
	}

	/**
	 * Kind 20 handles an AppBarLayout, kind 21 a CollapsingToolbarLayout, and any other kind a
	 * ScrimInsetsFrameLayout. `applied` stays null when the view does not fit system windows,
	 * which clears the stored insets.
	 */
	@Override
	public WindowInsetsWrapper onApplyInsets(View view, WindowInsetsWrapper insets) {
		WindowInsetsWrapper applied = null;
		boolean on = true;
		boolean off = false;
		switch (kind) {
		case 20: {
			AppBarLayout appBar = (AppBarLayout) target;
			WeakHashMap map = ViewRegistry.viewMap;
			if (ViewSupport.fitsSystemWindows(appBar)) {
				applied = insets;
			}
			// Relayout happens only when the stored insets actually change, which avoids a layout
			// pass on repeated identical insets.
			if (!ObjectUtils.equal(appBar.O08OOooo, applied)) {
				appBar.O08OOooo = applied;
				// Drawing is enabled only when v3cpt is set and the top inset is above 0.
				appBar.setWillNotDraw(!(appBar.v3cpt != null
						&& appBar.getTopInset() > 0 ? true : off));
				appBar.requestLayout();
			}
			// The app bar returns the insets unconsumed, while kind 21 and the default branch
			// consume the system insets.
			return insets;
		}
		case 21: {
			CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) target;
			WeakHashMap map = ViewRegistry.viewMap;
			if (ViewSupport.fitsSystemWindows(toolbarLayout)) {
				applied = insets;
			}
			if (!ObjectUtils.equal(toolbarLayout.丨I1iI1L, applied)) {
				toolbarLayout.丨I1iI1L = applied;
				toolbarLayout.requestLayout();
			}
			return insets.impl.consumeSystemInsets();
		}
		default: {
			ScrimInsetsFrameLayout scrimLayout = (ScrimInsetsFrameLayout) target;
			// The Rect is created once and reused on later calls.
			if (scrimLayout.ty8gyp2akhaij6zg == null) {
				scrimLayout.ty8gyp2akhaij6zg = new Rect();
			}
			scrimLayout.ty8gyp2akhaij6zg.set(insets.getLeftInset(), insets.getTopInset(), insets.getRightInset(),
					insets.getBottomInset());
			scrimLayout.L1丨IiiLi(insets);
			InsetsImpl impl = insets.impl;
			// Reads as (system insets non-empty and II1lI_3 set) ? false : true, so the layout
			// draws only when both hold.
			scrimLayout.setWillNotDraw(!impl.getSystemInsets().equals(InsetValues.NONE)
					&& scrimLayout.II1lI_3 != null ? false : on);
			WeakHashMap map = ViewRegistry.viewMap;
			ViewSupport.invalidateOnAnimation(scrimLayout);
			return impl.consumeSystemInsets();
		}
		}
	}

	/**
	 * Returns early if the activity is finishing or the screen is destroyed. Code 0 is a scored
	 * result, and any other code hides the stars but still shows the score text.
	 */
	@Override
	public void showScore(int code, String score, int stars, String feedback) {
		WordRead holder = (WordRead) this.target;

		if (holder.activity.isFinishing() || holder.destroyed) {
			return;
		}
		if (code == 0) {
			// Best scores are stored as int tenths. Score "8.57" against best 80 gives 85.7, which
			// is higher, so 85 is stored (truncated). A non-numeric score throws
			// NumberFormatException.
			double scaled = Double.parseDouble(score) * 10;
			if (scaled > holder.word.bestScore) {
				holder.word.bestScore = (int) (Double.parseDouble(score) * 10);
				holder.word.stars = stars;
				// Progress is saved only when the unit id is not negative; the item count sent is
				// items.size() + 2.
				if (holder.unit._id >= 0) {
					String questionCount = String.valueOf(holder.unit.m_questionCount);
					String wordId = String.valueOf(holder.word.id);
					String itemCount = String.valueOf(holder.word.items.size() + 2);
					String bestScore = String.valueOf(holder.word.bestScore);
					String rightCount = String.valueOf(holder.word.rightCount);
					String wrongCount = String.valueOf(holder.word.wrongCount);
					String attempts = String.valueOf(holder.word.attempts);
					GameDataHelper saveHelper = new GameDataHelper(holder.activity);
					saveHelper.save(String.valueOf(111), questionCount, wordId, itemCount, bestScore, rightCount, wrongCount, attempts);
				}
				holder.refreshScore();
			}
			// Converts tenths back for display, e.g. 85 becomes "8.5".
			DecimalFormat format = new DecimalFormat("0.0");
			String best = format.format((float) holder.word.bestScore / 10);
			Locale locale = Locale.CHINESE;
			holder.bestScoreText.setText(Strings.concat("本人最高得分：", best));
			holder.bestScoreLayout.setVisibility(View.VISIBLE);
			// Each star is filled when stars reaches its position, e.g. 3 fills the first three
			// and leaves two empty.
			if (stars >= 1) {
				holder.star1.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				holder.star1.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (stars >= 2) {
				holder.star2.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				holder.star2.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (stars >= 3) {
				holder.star3.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				holder.star3.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (stars >= 4) {
				holder.star4.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				holder.star4.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (stars >= 5) {
				holder.star5.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				holder.star5.setImageResource(R.drawable.ic_shield_full_u);
			}
			// 显示星星
			holder.starLayout.setVisibility(View.VISIBLE);
		} else {
			holder.starLayout.setVisibility(View.INVISIBLE);
		}
		// 显示本次
		holder.currentScoreLayout.setVisibility(View.VISIBLE);
		Locale locale = Locale.CHINESE;
		String text = "得分：".concat(score);
		holder.currentScoreText.setText(text);
		holder.feedbackText.setText(feedback);
		holder.scored = true;
		// When recording is enabled, the hint, button and pulse are restored with recordSeconds in
		// the text.
		if (holder.recordEnabled) {
			text = String.format(locale, "点击录音，%d秒后自动结束", holder.recordSeconds);
			holder.recordHint.setText(text);
			holder.recordButton.setImageResource(R.drawable.ic_record);
			ViewAnimations.startPulse(holder.recordIcon);
		}
	}

	/**
	 * Each call adds 1 to loadedCount whatever the message. The popup is dismissed and cleared
	 * when the count reaches totalCount, e.g. on the third tick when totalCount is 3, and later
	 * ticks find it null.
	 */
	@Override
	public void onCountdownTick(String message) {
		switch (kind) {
		case 1:
			DtTextOnline holder1 = ((DtTextOnline) this.target);
			holder1.loadedCount = holder1.loadedCount + 1;
			holder1.progressBar.setProgress(holder1.loadedCount);
			if (holder1.loadedCount >= holder1.totalCount) {
				if (holder1.progressPopup != null) {
					holder1.progressPopup.dismiss();
					holder1.progressPopup = null;
				}
			}
			return;
		case 2:
			DtTextPaper holder2 = ((DtTextPaper) this.target);
			holder2.loadedCount = holder2.loadedCount + 1;
			holder2.progressBar.setProgress(holder2.loadedCount);
			if (holder2.loadedCount >= holder2.totalCount) {
				if (holder2.progressPopup != null) {
					holder2.progressPopup.dismiss();
					holder2.progressPopup = null;
				}
			}
			return;
		case 3:
			DtWordOnline holder3 = ((DtWordOnline) this.target);
			holder3.loadedCount = holder3.loadedCount + 1;
			holder3.progressBar.setProgress(holder3.loadedCount);
			if (holder3.loadedCount >= holder3.totalCount) {
				if (holder3.progressPopup != null) {
					holder3.progressPopup.dismiss();
					holder3.progressPopup = null;
				}
			}
			return;
		case 4:
			DtWordPaper holder4 = ((DtWordPaper) this.target);
			holder4.loadedCount = holder4.loadedCount + 1;
			holder4.progressBar.setProgress(holder4.loadedCount);
			if (holder4.loadedCount >= holder4.totalCount) {
				if (holder4.progressPopup != null) {
					holder4.progressPopup.dismiss();
					holder4.progressPopup = null;
				}
			}
			return;
		case 7:
			WordList holder7 = ((WordList) this.target);
			holder7.loadedCount = holder7.loadedCount + 1;
			holder7.progressBar.setProgress(holder7.loadedCount);
			if (holder7.loadedCount >= holder7.totalCount) {
				if (holder7.progressPopup != null) {
					holder7.progressPopup.dismiss();
					holder7.progressPopup = null;
					// The list adapter refreshes only on the tick that dismisses the popup.
					holder7.adapter.notifyDataSetChanged();
				}
			}
			return;
		default:
			WordBook book = ((WordBook) this.target);
			book.loadedCount = book.loadedCount + 1;
			book.progressBar.setProgress(book.loadedCount);
			if (book.loadedCount >= book.totalCount) {
				if (book.progressPopup != null) {
					book.progressPopup.dismiss();
					book.progressPopup = null;
					book.adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The inverse of the JSON constructor: it writes pairs in map order, and on any error it
	 * reports the error and returns "[]". target must be a String map.
	 */
	public String toJsonString() {
		try {
			JSONArray arr = new JSONArray();
			for (Map.Entry<String, String> e : ((LinkedHashMap<String, String>) this.target).entrySet()) {
				JSONArray pair = new JSONArray();
				pair.put(e.getKey()).put(e.getValue());
				arr.put(pair);
			}
			return arr.toString();
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
		return new JSONArray().toString();
	}

	/**
	 * The boolean is ignored, and target stays null until assigned.
	 */
	public MultiCallback(int kind, boolean unused) {
		this.kind = kind;
	}

	/**
	 * Kind 19 gets an empty ordered map. Any other kind gets a node provider bound to this object,
	 * modern on API 26 (O) and above and legacy below.
	 */
	public MultiCallback(int kind) {
		this.kind = kind;
		switch (kind) {
		default:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				this.target = new ModernNodeProvider(this);
				break;
			}

			this.target = new LegacyNodeProvider(this);
			break;
		case 19:
			this.target = new LinkedHashMap<String, String>();
			break;
		}

	}
}
