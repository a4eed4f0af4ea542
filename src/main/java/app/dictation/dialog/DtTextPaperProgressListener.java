/*
 * Counts finished downloads for the paper text dictation, advancing loadingProgress and closing
 * the loading popup once pendingDownloads is reached.
 */
package app.dictation.dialog;

import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.columns.tingxie.DtTextPaper;

public class DtTextPaperProgressListener implements DownloadTask.DownloadListener {
    public final DtTextPaper paper;

    public DtTextPaperProgressListener(DtTextPaper paper) {
        this.paper = paper;
    }

    @Override
    public void onDownloaded(String filePath) {
        paper.downloadedCount++;
        paper.loadingProgress.setProgress(paper.downloadedCount);
        // popup is cleared after dismissal, so an extra callback does not dismiss it a second
        // time.
        if (paper.downloadedCount >= paper.pendingDownloads) {
            if (paper.popup != null) {
                paper.popup.dismiss();
                paper.popup = null;
            }
        }
    }

    @Override
    public void onProgress(Integer... progress) {
    }
}
