package app.dictation.dialog;

import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.columns.tingxie.DtTextOnline;

public class DtTextOnlineProgressListener implements DownloadTask.DownloadListener {
    public final DtTextOnline paper;

    public DtTextOnlineProgressListener(DtTextOnline paper) {
        this.paper = paper;
    }

    @Override
    public void onDownloaded(String filePath) {
        // Called once per finished file; the popup closes when loadedCount reaches totalCount and
        // is cleared so it is dismissed only once.
        paper.loadedCount++;
        paper.progressBar.setProgress(paper.loadedCount);
        if (paper.loadedCount >= paper.totalCount) {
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
