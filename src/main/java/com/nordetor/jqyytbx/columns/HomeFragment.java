/*
 * Builds a home screen for the current book from the static MainApp.currentBook and
 * MainApp.settings: a banner carousel of image files, a grid of learning-function tiles and a
 * toolbar of shortcut entries. onCreateView stores the inflater and inflates the layout.
 * onViewCreated binds the views, requests the unit list when it is missing, turns settings slots
 * into banner pages with a five-second auto-scroll, wires the toolbar and then calls
 * refreshFunctionList. refreshFunctionList rebuilds the shared functionItems list that both
 * FunctionAdapter and FunctionItemClickListener read by position, and dispatchResponse rebuilds it
 * again once units arrive. onDestroyView stops the scroll callbacks.
 */
package com.nordetor.jqyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.core.common.AdLauncher;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.audio.model.AppSettings;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.utilitis.AutoRowHeightGridView;
import com.nordetor.jqyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HomeFragment extends BaseFragment {
	
	/**
	 * One grid tile: title, subtitle and progress are shown as text, and actionId is the
	 * navigation destination opened when the tile is tapped.
	 */
	public static class FunctionItem {
		public String title;
		public String subtitle;
		public String progress;
		public int actionId;
	}
	
	/**
	 * Grid adapter backed directly by the outer functionItems list, so the count and cells follow
	 * whatever refreshFunctionList last built; it needs inflater from onCreateView.
	 */
	public class FunctionAdapter extends BaseAdapter {

		public class ViewHolder {
			public TextView titleView;
			public TextView subtitleView;
			public TextView progressView; // 学习进度
		}

		@Override
		public int getCount() {
			return functionItems.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; the click listener reads functionItems by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern: a new cell is inflated and its text views cached in the
		 * tag, while a recycled cell reuses its holder, so only the text and background are set
		 * per call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflating with attachToRoot false lets the GridView add the cell itself while
				// still applying the parent's layout params.
				convertView = inflater.inflate(R.layout.item_function, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.tvSubtitle);
				holder.progressView = (TextView) convertView.findViewById(R.id.tvStudy);
				ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FunctionItem item = functionItems.get(position);
			holder.titleView.setText(item.title);
			holder.subtitleView.setText(item.subtitle);
			holder.progressView.setText(item.progress);
			// Backgrounds repeat every 11 cells, e.g. position 12 uses index 1 (img_bg_item02).
			holder.titleView.setBackgroundResource(itemBackgrounds[position % itemBackgrounds.length]);
			return convertView;
		}
		
	}
	

	/**
	 * 处理 GridView 点击事件
	 */
	public class FunctionItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FunctionItem item = functionItems.get(position);
			if (item == null) {
				return;
			}
			if (MainApp.currentBook.bookId == 0) {
				AdLauncher adLauncher = new AdLauncher(activity);
				adLauncher.launch();
			} else {
				activity.itemPosition = position;
				activity.playClickSound();
				activity.navController.navigate(item.actionId, null, null);
			}
		}
    }

	
	/**
	 * Feeds ViewPager motion into the dot indicator: scrolling passes the page and fractional
	 * offset so the dots can be drawn mid-swipe, and selection snaps the offset back to 0.
	 */
	public class BannerPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {  
        }  
        @Override  
        
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
        	bannerIndicator.currentPage = position;
        	bannerIndicator.offset = positionOffset;
        	bannerIndicator.invalidate();
        }  
        @Override  
        public void onPageSelected(int position) {  
        	bannerIndicator.currentPage = position;
        	bannerIndicator.offset = 0;
        	bannerIndicator.invalidate();
        }  
   }   
	
	
	/**
	 * Pages are the prebuilt ImageViews in bannerViews, added to and removed from the pager by
	 * position; instantiateItem returns the view itself as the page key, which is why
	 * isViewFromObject can compare by identity.
	 */
	public class BannerPagerAdapter extends PagerAdapter {
		@Override  
		public boolean isViewFromObject(View view, Object object) {  
			return view == object;  
		}
		@Override  
		public int getCount() {  
			return bannerViews.size();
		}

		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(bannerViews.get(position));  
		}
		@Override  
		public Object instantiateItem(ViewGroup container, int position) {  
			container.addView(bannerViews.get(position));
			return bannerViews.get(position);  
		}
	}
	
	
	/**
	 * Eleven tile backgrounds, chosen in getView by position modulo this length, so adding or
	 * removing entries changes the repeat cycle.
	 */
	public static final int[] itemBackgrounds = new int[] { 
			R.drawable.img_bg_item01,
			R.drawable.img_bg_item02,
			R.drawable.img_bg_item03,
			R.drawable.img_bg_item04,
			R.drawable.img_bg_item05,
			R.drawable.img_bg_item06,
			R.drawable.img_bg_item07,
			R.drawable.img_bg_item08,
			R.drawable.img_bg_item09,
			R.drawable.img_bg_item10,
			R.drawable.img_bg_item11
	};

	public LinearLayout toolbarLayout;
	public LinearLayout gamesLayout;
	public LinearLayout exerBookLayout;
	public LinearLayout wordBookLayout;
	public LinearLayout dictionaryLayout;
	public RelativeLayout advsLayout;
	
	/**
	 * Rebuilt in place by refreshFunctionList; the adapter and the click listener both index it by
	 * grid position, so they must see the same list.
	 */
	public ArrayList<FunctionItem> functionItems;
	public FunctionAdapter functionAdapter;
	/**
	 * Saved in onCreateView because FunctionAdapter inflates cells through it.
	 */
	public LayoutInflater inflater;

	/**
	 * Kept as fields so onDestroyView can remove the pending auto-scroll callback.
	 */
	public Handler autoScrollHandler;
	public Runnable autoScrollRunnable;

	// 轮播部分
	public List<ImageView> bannerViews;
	public ViewPager bannerPager;
	public PagerIndicator bannerIndicator;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be stored before onViewCreated attaches the adapter, since getView uses it.
		this.inflater = inflater;
		currentDestination = "HOME";
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
    public void onDestroyView() {
		super.onDestroyView();
		destroyed = true;
		if (autoScrollHandler != null) {
			// Removing the repeating callback stops the runnable from touching bannerPager after
			// the view is gone; without it the runnable reposts itself forever.
			autoScrollHandler.removeCallbacks(autoScrollRunnable);
		}
	}


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// 显示教材标题
		BookInfo book = MainApp.currentBook;
		activity.setTitles(book.bookName, book.bookSubName);
		
		// The grid and functionItems are only set up when rootView is present; refreshFunctionList
		// at the end of this method relies on both.
		if (rootView != null) {
			toolbarLayout = (LinearLayout) rootView.findViewById(R.id.llToolbar);
			exerBookLayout = (LinearLayout) rootView.findViewById(R.id.llExerBook);
			gamesLayout = (LinearLayout) rootView.findViewById(R.id.llGames);
			wordBookLayout = (LinearLayout) rootView.findViewById(R.id.llWordBook);
			dictionaryLayout = (LinearLayout) rootView.findViewById(R.id.llDictionary);
			advsLayout = (RelativeLayout) rootView.findViewById(R.id.rladvs);
			GridView functionGridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gvFunctions);
		
			functionItems = new ArrayList<FunctionItem>();
			functionAdapter = new FunctionAdapter();
			functionGridView.setAdapter(functionAdapter);
			functionGridView.setOnItemClickListener(new FunctionItemClickListener());
		}

		ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.unitList;
		// Units are fetched only when currentBook has none yet; the response arrives later in
		// dispatchResponse, which fills unitList and rebuilds the grid.
		if (units == null || units.size() <= 0) {
			ApiRequestTask request = new ApiRequestTask(activity);
			// Request id 100 must match the case in dispatchResponse that stores the unit list.
			request.loadAllUnits(String.valueOf(100));
		}
		
		bannerViews = new ArrayList<ImageView>();
		
		ArrayList<AppSettings.Slot> slots = MainApp.settings.slots;
		if (slots != null) {
			for (final AppSettings.Slot slot : slots) {
				// Only slots with priority above 100 whose file exists under filesDirPath/advs
				// become pages, so size below counts pages actually built, not slots.
				if (slot.priority > 100) {
					String fileFullName = MainApp.filesDirPath + "/advs/" + slot.fileName;
					File file = new File(fileFullName);
					if (file.exists()) {
						ImageView imageView = new ImageView(activity);
						imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setImageURI(Uri.fromFile(file));
						imageView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								// A tap acts only when autoNextPaused is false and either the
								// LogTimes extra is absent or launchCount has reached it; for
								// example LogTimes "3" with launchCount 2 does nothing.
								String LogTimes = MainApp.settings.extras.get("LogTimes");
								if (!MainApp.autoNextPaused && (LogTimes == null ||
																MainApp.settings.launchCount >= Integer.parseInt(LogTimes))) {
									if (slot.actionType == 0) {  // 打开指定的 URL
										// Targets of three characters or fewer are ignored;
										// actionType 0 opens the target with ACTION_VIEW, 1 opens
										// the app-market screen with the target as "packagename",
										// and any other type does nothing.
										if (slot.actionTarget.length() > 3) {
											Uri url = Uri.parse(slot.actionTarget);
											Intent intent = new Intent(Intent.ACTION_VIEW, url);
											startIntent(intent);
										}
									} else if (slot.actionType == 1) { // 打开APP市场的指定应用
										if (slot.actionTarget.length() > 3) {
											Bundle bundle = new Bundle();
											bundle.putString("packagename", slot.actionTarget);
											activity.navController.navigate(R.id.id_AppMarket, bundle, null);
										}
									}
								}
							}
						});
						bannerViews.add(imageView);
					}
				}
			}
		}
		// Final so the auto-scroll runnable can read it; it is fixed for the life of this view
		// even if settings change later.
		final int size = bannerViews.size();
		if (size > 0) {
			bannerPager = (ViewPager) rootView.findViewById(R.id.vpBanner);  
			bannerPager.setAdapter(new BannerPagerAdapter());
			bannerPager.addOnPageChangeListener(new BannerPageListener());
			// 设置轮播图的当前页
			bannerPager.setCurrentItem(0);

			// The indicator is looked up before its first callback can fire and told the page
			// count so it draws one dot per banner.
			bannerIndicator = (PagerIndicator) view.findViewById(R.id.piBanner);
			bannerIndicator.pageCount = size;
			bannerIndicator.dotSize = 30;
			bannerIndicator.invalidate();

			autoScrollHandler = new Handler();
			// The runnable advances one page and wraps to 0 at the end, e.g. with size 3 and
			// current item 2 the next item is 3, which is at least size, so page 0 is shown; it
			// reposts itself every 5000 ms until onDestroyView removes it.
			autoScrollHandler.postDelayed(autoScrollRunnable = new Runnable() {
				@Override
				public void run() {
					int currentItem = bannerPager.getCurrentItem();
					int nextItem = currentItem + 1;
					if (nextItem >= size) {
						nextItem = 0;
					}
					bannerPager.setCurrentItem(nextItem);
					autoScrollHandler.postDelayed(this, 5000); // 延迟时间
				}
			}, 5000);
		} else {		
			// With no usable banner files the whole banner area is hidden, so no pager, indicator
			// or handler is created.
			advsLayout.setVisibility(View.GONE);
		}

		refreshFunctionList();
		// The toolbar entries only exist once a book is chosen (bookId above 0); with bookId 0 the
		// toolbar is hidden.
		if (MainApp.currentBook.bookId > 0) {
			if (MainApp.currentBook.exerciseCount > 0) {
				exerBookLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.playClickSound();
						// selectedUnit is set to the exercise book id before navigating, so the
						// destination opens on that unit.
						MainApp.currentBook.selectedUnit = MainApp.currentBook.exerBookId;
						activity.navController.navigate(R.id.id_exerbook, null, null);
					}
				});
			} else {
				exerBookLayout.setVisibility(View.GONE);
			}

			// 游戏入口
			if (MainApp.currentBook.gameCount > 0) {
				gamesLayout.setVisibility(View.VISIBLE);
				gamesLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.playClickSound();
						activity.navController.navigate(R.id.id_gamehome, null, null);
					}
				});
			} else {
				gamesLayout.setVisibility(View.GONE);
			}

			// 单词本入口
			if (MainApp.currentBook.gameCount > 0) {
				wordBookLayout.setVisibility(View.VISIBLE);
				wordBookLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.playClickSound();
						// As with the exercise book, selectedUnit is set to wordBookId before
						// navigating.
						MainApp.currentBook.selectedUnit = MainApp.currentBook.wordBookId;
						activity.navController.navigate(R.id.id_wordbook, null, null);
					}
				});
			} else {
				wordBookLayout.setVisibility(View.GONE);
			}

			// 字典入口
			dictionaryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navController.navigate(R.id.id_dictionary, null, null);
				}
			});

			// 显示工具条
			toolbarLayout.setVisibility(View.VISIBLE);
		} else {
			// 隐藏工具条
			toolbarLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void dispatchResponse(final int requestId, String nonce, final JSONArray array, String info, byte[] infobyte) {
		switch (requestId) {
		case 100: // 获取单元列表
			if (array != null) {
				Gson mapper = new Gson();
				// A TypeToken is needed because ArrayList's element type is erased at runtime;
				// without it Gson could not build UnitInfo objects. A null array leaves unitList
				// unchanged and skips the rebuild.
				Object unitList = mapper.fromJson(array.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
				MainApp.currentBook.unitList = (ArrayList<BookInfo.UnitInfo>)unitList;
				refreshFunctionList();
			}
		default:
			break;
		}
	}

	/**
	 * Rebuilds the grid from currentBook; it needs rootView and functionItems from onViewCreated,
	 * and it is also called from dispatchResponse after units load.
	 */
	public final void refreshFunctionList() {	
		Button bt = (Button)rootView.findViewById(R.id.btGoSelectBook);
		// This first block only runs while autoNextPaused is set and playbackMode is above 0; with
		// bookId 0 it turns the button into an exit prompt.
		if (MainApp.autoNextPaused && MainApp.playbackMode > 0) {
			if (MainApp.currentBook.bookId == 0) { // 用户信息丢失
				bt.setText("用户信息丢失，请重新打开App。");
				bt.setVisibility(View.VISIBLE);
				bt.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						// 退出App
						Toast.makeText(activity, "用户信息丢失，请重新打开App。", Toast.LENGTH_LONG).show();
						MainApp.exitApp();
						return;
					}
				});
			} else {
				bt.setVisibility(View.GONE);
			}
		}
		// This block runs after the first one and decides the button's final visibility: with no
		// book but a positive userId it shows the select-book action (replacing any exit
		// listener), otherwise it hides the button.
		if (MainApp.currentBook.bookId == 0 && MainApp.settings.userId > 0) { // 未选教材
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// userId is checked again at tap time, so a user id that drops to 0 after the
					// button was shown exits instead of navigating.
					if (MainApp.settings.userId > 0) {
						activity.navController.navigate(R.id.id_selectBook, null, null);
					} else {
						// 退出App
						Toast.makeText(activity, "用户信息丢失，请重新打开App。", Toast.LENGTH_LONG).show();
						MainApp.exitApp();
						return;
					}
				}
			});
		} else {
			bt.setVisibility(View.GONE);
		}

		// The list is emptied and refilled in a fixed order, each entry added only when its count
		// or flag on currentBook is positive.
		functionItems.clear();
		functionItems.trimToSize();

		SharedPreferences spf = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

		MainApp.isDebugMode = true;

		if (MainApp.currentBook.gameCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "单词学习";
			item.subtitle = "读音释义例句，趣背单词";
			// The progress key uses the item's index in the list, not its feature, so it depends
			// on which earlier entries were added; e.g. with gameCount 0 and signatureHash above 0
			// the reading entry below reads ItemStudied0.
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_wordunit;
			functionItems.add(item);
		}
		if (MainApp.currentBook.signatureHash > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "课文点读";
			item.subtitle = "场景对话，逐句点读学习";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_dianduunit;
			functionItems.add(item);
		}
		if (MainApp.currentBook.gameCount > 0 || MainApp.currentBook.signatureHash > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "听写助手";
			item.subtitle = "自动诵读录音，纸质练习";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_dictationunit;
			functionItems.add(item);
		}
		if (MainApp.currentBook.gameCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "爱背单词";
			item.subtitle = "疯狂背单词，熟悉为止";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_abdcunit;
			functionItems.add(item);
		}

		if (MainApp.currentBook.playbackMode > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "单词精讲";
			item.subtitle = "重点单词详解，深度解析";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_wordvideounit;
			functionItems.add(item);
		}

		if (MainApp.currentBook.textbookCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "课文详解";
			item.subtitle = "课文读音跟读，口语测评";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_textbookunit;
			functionItems.add(item);
		}
		// This entry, like the picture-book and phonics entries below, appears only for the book
		// whose bookId is 126.
		if (MainApp.currentBook.letterCount > 0 && MainApp.currentBook.bookId == 126) {
			FunctionItem item = new FunctionItem();
			item.title = "字母入门";
			item.subtitle = "字母发音拼写，笔画顺序";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_letterinduction;
			functionItems.add(item);
		}


		if (MainApp.currentBook.exerciseCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "同步练习";
			item.subtitle = "单元同步习题，海量题库";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_exerciseunit;
			functionItems.add(item);
		}

		if (MainApp.currentBook.huibenCount > 0 && MainApp.currentBook.bookId == 126) {
			FunctionItem item = new FunctionItem();
			item.title = "绘本故事";
			item.subtitle = "精美图画故事，拓展阅读";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_huibenhome;
			functionItems.add(item);
		}
		if (MainApp.currentBook.pinyinCount > 0 && MainApp.currentBook.bookId == 126) {
			FunctionItem item = new FunctionItem();
			item.title = "自然拼读";
			item.subtitle = "字母联系发音，看就能读";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_pinduhome;
			functionItems.add(item);
		}

		if (MainApp.currentBook.rhymeCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "经典童谣";
			item.subtitle = "经典儿歌童谣，边学边唱";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_rhymehome;
			functionItems.add(item);
		}
		// Shown when either the video count or the song count is non-zero.
		if (MainApp.currentBook.videoCount != 0 || MainApp.currentBook.songCount != 0) {
			FunctionItem item = new FunctionItem();
			item.title = "视频学习";
			item.subtitle = "课文歌曲视频，边看边学";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_songunit;
			functionItems.add(item);
		}
		if (MainApp.currentBook.patternCount != 0) {
			FunctionItem item = new FunctionItem();
			item.title = "重点句型";
			item.subtitle = "常用经典句型，举一反三";
			item.progress = spf.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
			item.actionId = R.id.id_patternunit;
			functionItems.add(item);
		}


		// The adapter is notified only when at least one entry was added, so a rebuild that
		// produces an empty list does not notify it.
		if (functionItems.size() > 0) {
			functionAdapter.notifyDataSetChanged();
		}
	}


}
