/*
 * Counts finished downloads for an app market screen. Once the completed count reaches the pending
 * count, it closes the market's popup if one is open and refreshes its list adapter. Progress
 * updates are ignored.
 */
package app.ui.common.callbacks;

import android.widget.PopupWindow;

import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.columns.AppMarket;

public class AppMarketListener implements DownloadTask.DownloadListener {
    public final AppMarket market;

    public AppMarketListener(AppMarket market) {
        this.market = market;
    }

    @Override
    public void onProgress(Integer... values) {
    }

    @Override
    public void onDownloaded(String path) {
        market.completedCount = market.completedCount + 1;
        if (market.completedCount >= market.pendingCount) {
            PopupWindow popup = market.popup;
            if (popup != null) {
                popup.dismiss();
                market.popup = null;
            }
            market.adapter.notifyDataSetChanged();
        }
    }
}
