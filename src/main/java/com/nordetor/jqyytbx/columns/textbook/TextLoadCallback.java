/*
 * Counts the unit's finished audio downloads, moves the loading bar with the count, and closes the
 * popup once loadedCount reaches totalToLoad.
 */
package com.nordetor.jqyytbx.columns.textbook;

import base.net.api.task.DownloadTask;

/**
 * Counts the unit's audio downloads on the loading bar and closes the popup when all are in.
 */
public class TextLoadCallback implements DownloadTask.DownloadListener {
    public final TextbookMain main;

    public TextLoadCallback(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onProgress(Integer... values) {
    }

    @Override
    public void onDownloaded(String path) {
        main.loadedCount++;
        if (main.loadingBar != null) main.loadingBar.setProgress(main.loadedCount);
        // The >= check covers extra callbacks too, and setting popup to null makes later calls
        // skip the dismiss.
        if (main.loadedCount >= main.totalToLoad && main.popup != null) {
            main.popup.dismiss();
            main.popup = null;
        }
    }
}
