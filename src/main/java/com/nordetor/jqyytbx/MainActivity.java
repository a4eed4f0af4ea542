/*
 * Hosts the app's fragments: it wires the toolbar, drawer and navigation controller, and sets the
 * drawer and title bar from the shared MainApp state (currentBook, settings, isDebugMode,
 * playbackMode). Each custom handler reads the inherited currentFragment.currentDestination string
 * and calls the inherited navController, so a destination must publish its name before these
 * handlers can route from it. At startup it may launch the AdLauncher and sends a funcid 52
 * request through ApiRequestTask. Server replies come back through handleServerResponse: fids 52,
 * 95 and 96 are handled here, and every other fid goes to the current fragment. The back item's
 * title, set in updateBackItem, decides what ToolbarMenuListener does when it is tapped.
 */
package com.nordetor.jqyytbx;

import static com.nordetor.jqyytbx.application.MainApp.currentBook;
import static com.nordetor.jqyytbx.application.MainApp.isDebugMode;
import static com.nordetor.jqyytbx.application.MainApp.playbackMode;
import static com.nordetor.jqyytbx.application.MainApp.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.BaseActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.core.common.AdLauncher;
import base.net.api.task.ApiRequestTask;
import common.ui.dialog.support.ConfirmDialog;
import app.wechat.qrlogin.UserSelectDialog;
import app.wechat.qrlogin.WxQrLoginDialog;

public class MainActivity extends BaseActivity {

	public DrawerLayout drawerLayout;
	public NavigationView navView;

	/**
	 * Set only by the fid 52 branch of handleServerResponse: userName from data index 3, and hwKey
	 * below from index 1. Both stay null until such a reply arrives with non-null data.
	 */
	public String userName;
	public String hwKey;

	//顶部标题和子标题
	public TextView titleView;
	public TextView subTitleView;

	//Drawer菜单部分
	public TextView userIdView;
	public int itemPosition;
	/**
	 * Lists id_home and nav_host_fragment as top-level destinations, so those show the drawer
	 * toggle instead of an up arrow. onSupportNavigateUp reuses it for its fallback.
	 */
	public AppBarConfiguration appBarConfig;

	//返回项，在创建选项菜单之后的得到
	public MenuItem backMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set first, because every findViewById call below and
		// findNavController by view id look up views inside it.
		setContentView(R.layout.activity_main);

		// 使用 Toolbar 替代 ActionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// 设置抽屉和导航视图
		drawerLayout = findViewById(R.id.drawer_layout);
		navView = findViewById(R.id.nav_view);

		// 定义顶层目的地
		appBarConfig = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment)
				.setOpenableLayout(drawerLayout)
				.build();

		// Stored in the inherited field that all the listeners and onSupportNavigateUp below
		// navigate with.
		navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // 将 Toolbar 与 Navigation 组件绑定
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);

        // NavigationView 与 Navigation 组件绑定
        NavigationUI.setupWithNavController(navView, navController);

		// 使用自定义的 Drawer 选项点击处理
		navView.setNavigationItemSelectedListener(new NavItemListener());

		// Adds a listener that rewrites the user ID line each time the drawer opens, because the
		// book can change after onCreate has set it once.
		drawerLayout.addDrawerListener(new DrawerUserIdListener());

        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

		// The toolbar's first child view acts as a home shortcut. It relies on that child being
		// the one the user taps, so it depends on the order of the toolbar's children.
		toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	playClickSound();
		    	// A tap while already on "HOME" only plays the sound, which avoids pushing a
		    	// second home entry.
		    	if (!currentFragment.currentDestination.equals("HOME"))
		            navController.navigate(R.id.id_home, null,null);
			}
		});

		//修正图标的大小
		int desiredWidthPx = getResources().getDimensionPixelSize(R.dimen.App_size_dp48); // 图标宽度
		int desiredHeightPx = getResources().getDimensionPixelSize(R.dimen.App_size_dp48); // 图标高度
		// 从资源文件加载图标
		Bitmap srcImg = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
		// Both sides use App_size_dp48, so the logo is forced square whatever the source image's
		// aspect ratio. The false argument turns off filtering while scaling.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcImg, desiredWidthPx, desiredHeightPx, false);
		toolbar.setLogo(new BitmapDrawable(getResources(), scaledBitmap));


		//Drawer菜单部分 >start<
		View vHeader;

		vHeader = navView.getHeaderView(0);
		// Header view 0 is the drawer header. Its ID text is written here and again in
		// DrawerUserIdListener.
		userIdView = vHeader.findViewById(R.id.tvUserID);

        userIdView.setTextColor(Color.WHITE);
        userIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

        // Formats user and book ids, e.g. userId 12 and bookId 7 give "ID：E12-B7".
        String id = String.format(Locale.CHINESE, "ID：E%d-B%d", settings.userId,currentBook.bookId);
        userIdView.setText(id);

        // Items and sub-items are taken by position, so the menu resource must keep this order:
        // group 0 holds activate, select book and system settings, and group 1 holds contact,
        // product info and market.
        Menu menu = navView.getMenu();
        MenuItem useItem,infoItem;

        //使用设置 start
        useItem = menu.getItem(0);
        useItem.setTitle("使用设置");
        SubMenu subMenu = useItem.getSubMenu();

        //激活使用
        infoItem = subMenu.getItem(0);
        infoItem.setTitle("激活使用");

        //测试模式且未激活
        if (isDebugMode && !currentBook.activated)
        	infoItem.setVisible(false);

        //选择课本
        infoItem = subMenu.getItem(1);

        //特定模式下不显示选择课本
        if (isDebugMode && playbackMode>0)
        	infoItem.setVisible(false);
        else {
	        // Book 533 never shows the select-book entry. NavItemListener and the title bar click
	        // repeat the same check.
	        infoItem.setTitle("选择课本");
			if (currentBook.bookId == 533)
				infoItem.setVisible(false);
        }
        
        //系统设置
        infoItem = subMenu.getItem(2);
        infoItem.setTitle("系统设置");

        //应用信息 start
        useItem = menu.getItem(1);

        useItem.setTitle("应用信息");
        subMenu = useItem.getSubMenu();

        //联系我们
        infoItem = subMenu.getItem(0);
        infoItem.setTitle("联系我们");

        //产品信息
        infoItem = subMenu.getItem(1);
        infoItem.setTitle("产品信息");

        //应用市场
        infoItem = subMenu.getItem(2);
        infoItem.setTitle("应用市场");
        
        String str = settings.extras.get("LogTimes");
        // The market item stays hidden until launchCount reaches the "LogTimes" value. For example,
        // "5" with launchCount 3 hides it. A missing key leaves it visible outside the debug case.
        // A non-numeric value makes parseInt throw.
        if ((str!=null && settings.launchCount<Integer.parseInt(str)) || (isDebugMode && !currentBook.activated))
        	infoItem.setVisible(false);
        //Drawer菜单部分 >finish< 

        // 1.获取支持的ActionBar并判断是否为空
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 2. 获取自定义的标题和子标题（替代默认标题）
            actionBar.setDisplayShowTitleEnabled(false); // 不显示默认标题
            
            // Custom title views stand in for the hidden default title. setTitles writes to them,
            // and the title-bar click compares against titleView.
            titleView = findViewById(R.id.tvBarTitle);
            subTitleView = findViewById(R.id.tvSubBarTitle);
            setTitles(currentBook.bookName, currentBook.bookSubName);
            
            //点击课本标题可以换课本
            LinearLayout mTitleBar = findViewById(R.id.llTitleBar);
            //特定模式下不可点击标题换课本
            if (isDebugMode && playbackMode>0) {
            } else {
            	// Not registered in debug playback mode (isDebugMode with playbackMode > 0), so
            	// the title bar cannot switch books there.
            	mTitleBar.setOnClickListener(new View.OnClickListener() {
            		@Override	 
            		public void onClick(View v) {
                		//因为在目的地发生了变化，因此在显示的同时也要判断一下
                		if (titleView.getText().toString().equals(currentBook.bookName)) {
                			playClickSound();
                			// The click acts only while the title still equals the book name;
                			// destinations that set their own title through setTitles disable it,
                			// and book 533 only gets the sound.
                			if (currentBook.bookId != 533)
                				navController.navigate(R.id.id_selectBook, null, null);
                		}
                	}
            	});
            }
        } else {
            // Without an ActionBar, titleView and subTitleView stay null, so a later setTitles
            // call would have no views to write to.
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }
        
        //未激活或没有课本时启动
        if (!currentBook.activated || currentBook.bookId==0) {
        	// Runs when the book is not activated or when bookId is 0, meaning no book is
        	// selected.
        	AdLauncher adLauncher = new AdLauncher(this);
	    	adLauncher.launch();
        }

        // 向服务端请求 hwkey
        ApiRequestTask task = new ApiRequestTask(this);
        // funcid 52 is the same fid that handleServerResponse matches to read hwKey and userName.
        String funcId = String.valueOf(52);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", funcId);
        task.addCommonParams(params);
        task.mode = 1;
        task.url = "https://api.example/v3/Serve/gethwkey";
        // Runs the request on the shared thread pool instead of the serial executor, so it does
        // not wait behind other AsyncTasks.
        task.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, new String[0]);
    }


	@Override
	public boolean onSupportNavigateUp() {
		// While the current fragment's popup is showing, up is consumed without sound or
		// navigation. Unlike dispatchTouchEvent, this line does not null-check currentFragment.
		if (currentFragment.popup != null && currentFragment.popup.isShowing())
			return true;
		
		boolean handled = true;  
		playClickSound();
		// Maps each named destination to a fixed parent by navigating forward to it. A navigate
		// call adds a back-stack entry rather than popping one; only "SelectBook" pops.
		switch (currentFragment.currentDestination) {
		case "HBHome":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "HBMain":
			navController.navigate(R.id.id_huibenhome, null,null);
			break;
		case "HBWordlist":
			navController.navigate(R.id.id_huibenmain, null,null);
			break;
		case "HBWordRead":
			navController.navigate(R.id.id_huibenwordlist, null,null);
			break;
		case "HBWordWrite":
			navController.navigate(R.id.id_huibenwordread, null,null);
			break;
		case "HBWordMain":
			navController.navigate(R.id.id_huibenwordlist, null,null);
			break;
		case "HBGameLink":
			navController.navigate(R.id.id_huibenwordlist, null,null);
			break;

		case "PatternList":
			navController.navigate(R.id.id_patternunit, null,null);
			break;
		case "PatternUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "PatternFollow":
			navController.navigate(R.id.id_patternmain, null,null);
			break;
		case "PatternMain":
			navController.navigate(R.id.id_patternlist, null,null);
			break;
		case "PhoneticMain":
			navController.navigate(R.id.id_phonetichome, null,null);
			break;
		case "PhoneticSayfast":
			navController.navigate(R.id.id_phoneticexercise, null,null);
			break;
					 
		case "PhoneticRead":
			navController.navigate(R.id.id_phoneticmain, null,null);
			break;
		case "PhoneticHome":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "PhoneticExercise":
			navController.navigate(R.id.id_phoneticfollow, null,null);
			break;
		case "PhoneticFollow":
			navController.navigate(R.id.id_phoneticread, null,null);
			break;
		case "PhoneticYulan":
			navController.navigate(R.id.id_phonetichome, null,null);
			break;
		case "PDHome":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "PDMain":
			navController.navigate(R.id.id_pinduhome, null,null);
			break;
		case "VideoList":
			navController.navigate(R.id.id_videounit, null,null);
			break;
		case "WordvideoList":
			navController.navigate(R.id.id_wordvideounit, null,null);
			break;
		case "WordvideoUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "VideoMain":
			// The unit id picks where a video was opened from: -300 goes back to the find-video
			// list, -200 to favorites, and any other id to the video list.
			int id = currentBook.currentUnit._id;
			if (id==-300) 
				navController.navigate(R.id.id_findvideo, null,null);
			else if (id==-200) 
				navController.navigate(R.id.id_favoritelist, null,null);
			else
				navController.navigate(R.id.id_videolist, null,null);
			break;
		case "FindVideo":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "FavoriteList":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "VideoUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "WordList":
			navController.navigate(R.id.id_wordunit, null,null);
			break;
		case "WordBook":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "WordWrite":
		case "WordMain":
		case "WordRead":
		case "WordExercise1":
		case "WordExercise2":
			// A unit id of -100 returns word screens to the word book. Every other unit returns to
			// the word list.
			if (currentBook.currentUnit._id == -100)
				navController.navigate(R.id.id_wordbook, null,null);
			else
				navController.navigate(R.id.id_wordlist, null,null);
			break;
		case "WordFinish":
			navController.navigate(R.id.id_wordlist, null,null);
			break;
		case "JalvoniaUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "JalvoniaSection":
			navController.navigate(R.id.id_dianduunit, null,null);
			break;
		case "SongList":
			navController.navigate(R.id.id_songunit, null,null);
			break;
		case "SongUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "SongMain":
			navController.navigate(R.id.id_songlist, null,null);
			break;
		case "TextbookMain":
			navController.navigate(R.id.id_textbookunit, null,null);
			break;
		case "TextbookUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "JalvoniaMain":
			navController.navigate(R.id.id_diandusection, null,null);
			break;
		case "ExerUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "ExerBook":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "ExerStart":
			navController.navigate(R.id.id_exerciseunit, null,null);
			break;
		case "ExerType1":
		case "ExerType2":
		case "ExerType3":
		case "ExerType4":
			// For all ExerType cases and exerFinish, a unit id of -400 returns to the exercise
			// book. Any other id returns to the exercise start page.
			if (currentBook.currentUnit._id!=-400)
				navController.navigate(R.id.id_exerstart, null,null);
			else
				navController.navigate(R.id.id_exerbook, null,null);
			break;
		case "ExerType5":
		case "ExerType6":
		case "ExerType7":
		case "ExerType8":
			if (currentBook.currentUnit._id!=-400)
				navController.navigate(R.id.id_exerstart, null,null);
			else
				navController.navigate(R.id.id_exerbook, null,null);
			break;
		case "ExerType9":
		case "ExerType11":
		case "ExerType14":
		case "ExerType15":
		case "ExerType16":
			if (currentBook.currentUnit._id!=-400)
				navController.navigate(R.id.id_exerstart, null,null);
			else
				navController.navigate(R.id.id_exerbook, null,null);
			break;
		case "exerFinish":
			if (currentBook.currentUnit._id!=-400)
				navController.navigate(R.id.id_exerstart, null,null);
			else
				navController.navigate(R.id.id_exerbook, null,null);
			break;
		case "GameHome":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "GameUnit":
			navController.navigate(R.id.id_gamehome, null,null);
			break;
		case "GameLink":
			navController.navigate(R.id.id_gameunit, null,null);
			break;
		case "GameCross":
			navController.navigate(R.id.id_gameunit, null,null);
			break;
		case "LetterInduction":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "LetterMain":
			navController.navigate(R.id.id_letterwords, null,null);
			break;
		case "LetterUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "LetterWords":
			navController.navigate(R.id.id_letterunit, null,null);
			break;
		case "AbdcMain":
			navController.navigate(R.id.id_abdcunit, null,null);
			break;
					 
		case "AbdcUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "DTTextOnline":
		case "DTTextPaper":
		case "DTWordOnline":
		case "DTWordPaper":
			navController.navigate(R.id.id_dictationunit, null,null);
			break;
		case "DictationUnit":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "RhymeHome":
			navController.navigate(R.id.id_home, null,null);
			break;
		case "RhymeMain":
			navController.navigate(R.id.id_rhymelist, null,null);
			break;
		case "RhymeList":
			navController.navigate(R.id.id_rhymehome, null,null);
			break;
		case "SelectBook":
			// Select-book has no fixed parent, so it pops back to whichever screen opened it.
			navController.popBackStack(); 
			break;
		case "WordUnit":
			navController.navigate(R.id.id_home, null,null);
			break;

		default:
			handled = false;       
				 
		}    
				 
		// 没有的话就原样处理 
		if (!handled) {    
			// Destinations not listed fall back to the standard up handling, using the same
			// top-level set that onCreate configured.
			handled = NavigationUI.navigateUp(navController, appBarConfig);  
        }
                 
		// super runs only if both the switch and NavigationUI failed to handle the action.
		return handled || super.onSupportNavigateUp();

	}
	
	/**
	 * A null argument leaves that line's current text unchanged, e.g. setTitles("Unit 1", null)
	 * changes only the main title.
	 */
	public void setTitles (String title, String footer) {
		if (title!=null) titleView.setText(title);
		if (footer!=null) subTitleView.setText(footer);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Returning false without calling super drops every touch for this window while the popup
	    // shows. currentFragment is null-checked first because touches can arrive before a
	    // fragment has registered.
	    if (currentFragment != null && currentFragment.popup != null && currentFragment.popup.isShowing()) {
	        return false; // 完全拦截事件
	    }
	    return super.dispatchTouchEvent(ev); // 正常分发事件
	}


    /**
     * 抽屉打开时刷新用户ID显示
     */
	public class DrawerUserIdListener implements DrawerLayout.DrawerListener {
	    @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
	    /**
	     * Rebuilds the same "ID：E%d-B%d" text as onCreate, so a book changed since then shows its
	     * new bookId.
	     */
	    @Override public void onDrawerOpened(View drawerView) {
	        String id = String.format(Locale.CHINESE, "ID：E%d-B%d", settings.userId,currentBook.bookId);
	        userIdView.setText(id);
	    }
	    @Override public void onDrawerStateChanged(int newState) {}
	    @Override public void onDrawerClosed(View drawerView) {}
	}
	
	
    /**
     * Drawer 选项点击事件
     */
    public class NavItemListener implements NavigationView.OnNavigationItemSelectedListener {
        /**
         * Plays the sound, closes the drawer and marks the item checked before the id is
         * inspected, so a rejected select-book tap still closes the drawer.
         */
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
	    	playClickSound();
			drawerLayout.closeDrawers();
			navView.setCheckedItem(item);

	        int id = item.getItemId();
	        if (id == R.id.menu_sysinfo) {
	            navController.navigate(R.id.id_sysInfo, null,null);
	        } else if (id == R.id.menu_productinfo) {
	            navController.navigate(R.id.id_productInfo, null,null); 
	        } else if (id == R.id.menu_selectbook) {
	            //特定模式下不能切换课本
	        	if (isDebugMode && playbackMode>0)
	        		return false;
	        	//课本533不能切换
	        	if (currentBook.bookId==533)
	        		return false;
	            // Reached only outside debug playback mode and for books other than 533, the same
	            // conditions that hide this menu entry in onCreate.
	            navController.navigate(R.id.id_selectBook, null,null);
	        } else if (id == R.id.menu_activateuse) {
	            navController.navigate(R.id.id_goBuy, null,null);
	        } else if (id == R.id.menu_market) {
	            navController.navigate(R.id.id_AppMarket, null,null);
	        } else if (id == R.id.menu_contactus) {
	            navController.navigate(R.id.id_contactus, null,null); 
	        } else {
	            return false;
	        }

			// Every branch returns false. The checked state therefore comes only from the explicit
			// setCheckedItem call above.
			return false;
        }

    }
    
    /**
     * 外部菜单点击事件
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    	@Override
    	public boolean onMenuItemClick(MenuItem item) {
    		playClickSound();
        	// Routes by the item's title text instead of its id, so it depends on the exact
        	// strings written by updateBackItem: "首页" goes home, "退出" asks to exit, and "购买"
        	// launches the AdLauncher.
        	String title = item.getTitle().toString();
        	switch (title) {
        	case "首页":
	            navController.navigate(R.id.id_home, null,null);
	            break;
        		
        	case "退出":
        		showExitDialog();
        		break;
        		
        	case "购买":
        		AdLauncher adLauncher = new AdLauncher(MainActivity.this);
            	adLauncher.launch();
                break;
        	}
    		
    		return false;
    	}
    	
    }

    /**
     * 修改按钮文字
     */
    public void updateBackItem() {
		// Does nothing until onCreateOptionsMenu has found the item. An unactivated book outside
		// debug mode always shows "购买", whatever the destination; otherwise "HOME" shows "退出" and
		// any other destination shows "首页".
		if (backMenuItem == null) return;
		if (!isDebugMode && !currentBook.activated) {
			backMenuItem.setTitle("购买");
		} else if (currentFragment.currentDestination.equals("HOME")) {
			backMenuItem.setTitle("退出");
		} else {
			backMenuItem.setTitle("首页");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Stores the back item so updateBackItem can retitle it later, and sets its first title
		// straight away.
		backMenuItem = menu.findItem(R.id.action_menu_back);
		updateBackItem();
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void handleServerResponse(int fid, String nonce, JSONArray data, String flag, byte[] fileBytes) {
		// fid 52 answers the request sent at the end of onCreate. A null data array leaves hwKey
		// and userName unchanged.
		if (fid == 52) {
			if (data==null) return;
			// optString with a "" default turns a missing or null entry into an empty string, so
			// these fields become non-null once a reply is parsed.
			hwKey = data.optString(1,"");
			data.optString(2,"");
			userName = data.optString(3,"");
			data.optString(4,"");
			if (hwKey != null && hwKey.length() > 3 && userName != null) {
				userName.length();
			}
			return;
		}
		
        switch (fid) {
        //微信扫码授权
        case 95:
            // 获取三个参数
            final String nonceStr = data.optString(0);
            final String timestamp = data.optString(1);
            final String signature = data.optString(2);
            
            // For fid 95, data indexes 0, 1 and 2 carry the nonce, timestamp and signature that
            // the QR login dialog needs before it can be shown.
            WxQrLoginDialog qrLoginDialog = new WxQrLoginDialog(
                    MainActivity.this,
                    nonceStr,
                    timestamp,
                    signature,
                    new WxQrLoginDialog.AudioGenerateTask() {
                        @Override
                        public void onResult(OAuthErrCode code, String authCode) {
                            // 处理授权结果
                            if (code == OAuthErrCode.WechatAuth_Err_OK) {
                                ApiRequestTask task = new ApiRequestTask(MainActivity.this);
                            	// On a successful scan, the returned auth code is sent as a fid 96
                            	// request. A fid 96 reply then opens the user selection dialog
                            	// below.
                            	task.findPay(String.valueOf(96), authCode);
                            } else {
                                Toast.makeText(MainActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            qrLoginDialog.show();
            break;

        case 96:
            // Passes the whole fid 96 data array to the dialog without reading it here.
            UserSelectDialog userSelectDialog = new UserSelectDialog(this,data);
        	userSelectDialog.show();
            break;
        	
  		// Any fid not handled above goes to the current fragment with null in place of fileBytes.
  		// It is dropped if no fragment is registered.
  		default:
  			//交给当前界面处理
  			if (currentFragment != null)
  				currentFragment.dispatchResponse(fid, nonce, data, flag, null);  		
        	break;
        }
	}
    
	/**
	 * 显示退出确认对话框
	 */
	public void showExitDialog() {
        // 1. 准备对话框文本
        String message = "您将退出" + getString(R.string.app_name) + "。";

        // 2. 创建对话框
        new ConfirmDialog(
                this,                   // 上下文
                message,               // 第一个文本参数
                "确定要退出吗？",        // 第二个文本参数
                null,
                9,                     // 对话框类型
                new ExitDialogCallback() // 回调处理器
        ).show();
	}
    
    /**
     * 退出对话框回调处理器
     */
    public static class ExitDialogCallback implements ConfirmDialog.OnChoiceListener {

        /**
         * Handles only leixing 9, the type that showExitDialog passes, together with xuanze 1.
         * Every other combination closes the dialog without action. The class is static, so it
         * holds no reference to the activity.
         */
        @Override
        public void onChoice(int xuanze, int leixing, String tag) {
            // 仅处理类型为9（退出对话框）的确认操作
            if (leixing == 9 && xuanze == 1) {
                MainApp.exitApp();
            }

        }
    }

}
