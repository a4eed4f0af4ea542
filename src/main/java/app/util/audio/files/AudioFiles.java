/*
 * Small stateless helpers that assemble strings, paths and URLs, check files, open preference
 * editors, style list rows and fill request parameter maps.
 */
package app.util.audio.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import base.net.api.task.ApiRequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared string, path and request-parameter helpers.
 */
public class AudioFiles {
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Appends to the builder passed in, so the builder keeps the new text and a reused builder
     * piles it up.
     */
    public static String buildPath(StringBuilder sb, Object first, String second) {
        return sb.append(first).append(second).toString();
    }

    public static String buildPath(StringBuilder sb, Object first, String second, String third) {
        return sb.append(first).append(second).append(third).toString();
    }

    public static StringBuilder joinWith(String text, String tail) {
        return new StringBuilder(text).append(tail);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** True when the path is a file with content. */
    public static boolean fileExists(String path) {
        File file = new File(path);
        // A zero-length file counts as missing, as does a folder with that name.
        return file.exists() && file.isFile() && file.length() > 0;
    }

    public static SharedPreferences.Editor getPrefs(Context context, String name, int mode) {
        // Returns only an editor; changes take effect once the caller applies or commits it.
        return context.getSharedPreferences(name, mode).edit();
    }

    /** A list row's look: its background and the visibility of one of its views. */
    public static void setItemState(View row, int backgroundRes, int viewId, int visibility) {
        row.setBackgroundResource(backgroundRes);
        row.findViewById(viewId).setVisibility(visibility);
    }

    /** Sets a row layout's orientation and gravity and gives layout params of that size. */
    public static LinearLayout.LayoutParams createLayoutParams(LinearLayout layout, int orientation, int gravity, int width, int height) {
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }

    public static HashMap<String, String> paramsOf(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static HashMap<String, String> paramsOf(String key1, String value1, String key2, String value2) {
        // Built on the one-pair version; if key2 equals key1, value2 replaces value1.
        HashMap<String, String> map = paramsOf(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static void addBookParams(int id, Map<String, String> map, String idKey, String key2, String value2) {
        map.put(idKey, String.valueOf(id));
        map.put(key2, value2);
    }

    /**
     * The id goes into map, while the task's common parameters go into data, which may be a
     * different map.
     */
    public static void putAndPrepare(int id, Map<String, String> map, String idKey, ApiRequestTask task, Map<String, String> data) {
        map.put(idKey, String.valueOf(id));
        task.addCommonParams(data);
    }

    // 去掉末尾 count 个字符（从 start 起）
    public static String trimLast(StringBuilder sb, int count, int start) {
        // Math.max keeps the end at or after start, so a count larger than the text gives an empty
        // string. For example, "a=1&b=2&" with count 1 and start 0 gives "a=1&b=2".
        return sb.substring(start, Math.max(start, sb.length() - count));
    }

    // 带签名查询串的下载地址
    public static String buildUrl(String base, String signedQuery) {
        // Nothing is encoded here; the query is joined to the base exactly as given, as produced
        // for example by WavConverter.sign in mode 1.
        return base + "?" + signedQuery;
    }
}
