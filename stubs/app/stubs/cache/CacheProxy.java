/*
 * getProxyUrl returns its argument as it is, null included.
 */
package stubs.cache;

/**
 * Stand-in for the media caching proxy library the app streams its videos and audio through
 * (a served library for it can't be had here): it hands the URL on unchanged, so the media is
 * streamed straight from the server.
 */
public class CacheProxy {
    public String getProxyUrl(String url) {
        return url;
    }
}
