package app.util.audio.files;

import base.net.api.task.ApiRequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared string, path and request-parameter helpers.
 */
public class AudioFiles {
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String buildPath(StringBuilder sb, Object first, String second) {
        return sb.append(first).append(second).toString();
    }

    public static HashMap<String, String> paramsOf(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static HashMap<String, String> paramsOf(String key1, String value1, String key2, String value2) {
        HashMap<String, String> map = paramsOf(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static void addBookParams(int id, Map<String, String> map, String idKey, String key2, String value2) {
        map.put(idKey, String.valueOf(id));
        map.put(key2, value2);
    }

    public static void putAndPrepare(int id, Map<String, String> map, String idKey, ApiRequestTask task, Map<String, String> data) {
        map.put(idKey, String.valueOf(id));
        task.addCommonParams(data);
    }

    // 去掉末尾 count 个字符（从 start 起）
    public static String trimLast(StringBuilder sb, int count, int start) {
        return sb.substring(start, Math.max(start, sb.length() - count));
    }

    // 带签名查询串的下载地址
    public static String buildUrl(String base, String signedQuery) {
        return base + "?" + signedQuery;
    }
}
