/*
 * Counts finished downloads for the online text dictation, advances its progress bar, and closes
 * the loading popup when the count reaches totalCount.
 */
package app.dictation.dialog;

import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.columns.tingxie.DtTextOnline;

public class DtTextOnlineProgressListener implements DownloadTask.DownloadListener {
    public final DtTextOnline textOnline;

    public DtTextOnlineProgressListener(DtTextOnline textOnline) {
        this.textOnline = textOnline;
    }

    @Override
    public void onDownloaded(String filePath) {
        textOnline.loadedCount++;
        textOnline.progressBar.setProgress(textOnline.loadedCount);
        // Because of >= and the nulling of popup, callbacks beyond the total only advance the bar
        // and never dismiss again.
        if (textOnline.loadedCount >= textOnline.totalCount) {
            if (textOnline.popup != null) {
                textOnline.popup.dismiss();
                textOnline.popup = null;
            }
        }
    }

    @Override
    public void onProgress(Integer... progress) {
    }
}
