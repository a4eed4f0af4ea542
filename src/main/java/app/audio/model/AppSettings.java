/*
 * Holds app-wide settings, per-user options and a list of display slots in public fields,
 * reachable through a static instance. Only the user id is written back to SharedPreferences,
 * through setUserId; every other field lives only in memory.
 */
package app.audio.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSettings {
    public static AppSettings instance;
    public int theme;
    public String language;
    public int volume;
    public int userId=0;
    public boolean autoPlay=true;
    public boolean showHints=false;
    public boolean vibrate=true;
    public int fontSize=0;
    public int playbackMode=1;
    public int retries;
    public boolean notify;
    public String apiKey;
    public String baseUrl;
    public ArrayList<Slot> slots;
    /**
     * Created with the object, so extras is non-null until someone replaces it, unlike slots,
     * which starts null.
     */
    public Map<String,String> extras =  new HashMap<String, String>();
    public String userName;
    // 声音开关（OpenAudio）
    public boolean soundEnabled = true;
    public boolean letterSound = true;
    public boolean autoNext;
    public int autoNextInterval;
    public int autoNextRepeat = 1;
    public int launchCount;
    public String tradeNo;
    public String shareText;

    @Override
    public void finalize() {
    }
    public static class Slot {
        public int index;
        public String name;
        public int count;
        public String key;
        // 1 图片 2 视频; priority>100 的为首页轮播
        public int type;
        public int priority;
        public String fileName;
        public int actionType;
        public String actionTarget;
    }
    // 保存新的用户ID；为 0 或与当前相同时不做处理
    public void setUserId(Context ctx, int NewUserId) {
        // Zero is treated as no id, so it never overwrites an id already held or stored.
        if (NewUserId == 0) { return; }
        // An unchanged id returns early, so the same id costs no preference write.
        if (this.userId == NewUserId) { return; }
        this.userId = NewUserId;
        // The application context is used, so the same "YSMJFiles" store is reached whatever
        // Activity or Fragment context is passed; MODE_PRIVATE keeps it to this app.
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor Prefeditor = sharedPreferences.edit();
        Prefeditor.putInt("UserID", NewUserId);
        // apply() writes in the background, but the field was set first, so reads in this process
        // see the new id at once.
        Prefeditor.apply();
    }
}
