/*
 * onCreate fills the static state in a fixed order: paths, helpers and the app id string, screen
 * size and version. Next come the device id, settings and current book from the "YSMJFiles"
 * preferences, and last the sound files copied from assets. Screens read these statics directly,
 * so they hold real values only after onCreate has run. AdHelper counts calls to prompt for
 * purchase, and exitApp finishes every activity in activityStack.
 */
package com.nordetor.jqyytbx.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import app.audio.model.AppSettings;
import stubs.cache.CacheProxy;
import app.core.common.AdLauncher;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The application: holds the state every screen shares (settings, current book, open activities,
 * paths, screen size, device id) and loads it at start.
 */
public class MainApp extends Application {
    public static MainApp instance;
    /**
     * A LinkedHashMap, so activities are finished in the order they were added.
     */
    public static Map<String, Activity> activityStack;
    public static String filesDirPath;
    // 缓存的视频、音频，文件名为 <bookId>_<文件名>
    public static String videoCacheDir;
    public static final CacheProxy proxyServer = new CacheProxy();
    public static AppSettings settings;
    public static BookInfo currentBook;
    // 测试模式/特定模式
    public static boolean isDebugMode = false;
    public static boolean autoNextPaused = false;
    // 特定模式下的固定课本ID
    public static int playbackMode = 0;
    public static int screenWidth;
    public static int screenHeight;
    // 设备ID
    public static String cacheKey;
    public static String appVersion = "";
    public static String wxAppId;
    // 查词后的购买提示
    public static AdHelper adHelper;

    // 反馈音效和字母拼读音（Letter.data），首次启动时从assets复制到filesDir
    public static final String[] SOUND_FILES = {"click.mp3", "wrong.mp3", "right.mp3", "sucess.mp3", "fail.mp3", "Letter.data"};

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        activityStack = new LinkedHashMap<>();
        isDebugMode = false;
        autoNextPaused = false;
        playbackMode = 0;
        filesDirPath = getFilesDir().getAbsolutePath();
        videoCacheDir = filesDirPath + "/videocache/";
        adHelper = new AdHelper();
        wxAppId = getString(R.string.wechat_app_id);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        try {
            // If the version can't be read, appVersion stays the empty string.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        cacheKey = prefs.getString("DeviceID", null);
        // Generated once and stored, so the same id comes back on later starts until the app's
        // data is cleared.
        if (cacheKey == null) {
            cacheKey = UUID.randomUUID().toString();
            prefs.edit().putString("DeviceID", cacheKey).apply();
        }

        settings = new AppSettings();
        // Defaults on first start are user 0, sound and letter sound on, and auto-next off with an
        // interval of 2 and 1 repeat.
        settings.userId = prefs.getInt("UserID", 0);
        settings.soundEnabled = prefs.getBoolean("OpenAudio", true);
        settings.letterSound = prefs.getBoolean("LetterSound", true);
        settings.autoNext = prefs.getBoolean("AutoNext", false);
        settings.autoNextInterval = prefs.getInt("AutoNextInterval", 2);
        settings.autoNextRepeat = prefs.getInt("AutoNextRepeat", 1);

        currentBook = new BookInfo();
        // Only the book id is restored; 0 means no book chosen, which AdLauncher treats as such.
        currentBook.bookId = prefs.getInt("CurBook", 0);

        for (String name : SOUND_FILES) {
            File target = new File(filesDirPath, name);
            // Existing files are never overwritten, so a copy is made only when the file is
            // missing. A failed copy is logged and the loop goes on with the next file.
            if (target.exists()) continue;
            try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; ) out.write(buffer, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static CacheProxy getProxyServer() {
        return proxyServer;
    }

    /**
     * The purchase prompt while the book is not activated, shown at every n-th call.
     */
    public static class AdHelper {
        public int count;

        public void maybeShowAd(MainActivity activity, int n) {
            // The count lasts for the app's lifetime and grows on every call. With n = 3 the
            // prompt can appear on calls 3, 6, 9 and so on, and only while the book is not
            // activated.
            count++;
            if (count % n == 0 && !currentBook.activated) new AdLauncher(activity).launch();
        }
    }

    public void finishAllActivities() {
        // Iterates over a copy, so changes to the map during finish() don't disturb the loop; the
        // map is emptied afterwards.
        for (Activity activity : new ArrayList<>(activityStack.values())) {
            activity.finish();
        }
        activityStack.clear();
    }

    /**
     * Leaves the app by finishing every open screen; the process itself is left to the system.
     */
    public static void exitApp() {
        instance.finishAllActivities();
    }
}
