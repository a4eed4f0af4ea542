/*
 * Restores the QR drawable's square bounds to the App_size_dp72 dimension when the enlarged popup
 * closes, so the same drawable fits its list row again.
 */
package com.nordetor.jqyytbx.columns;

import android.widget.PopupWindow;

import com.nordetor.jqyytbx.R;

// 大图的关闭监听
public class BigImageDismissListener implements PopupWindow.OnDismissListener {
    public final BigImageClickListener clickListener;

    public BigImageDismissListener(BigImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDismiss() {
        BigImageClickListener listener = this.clickListener;
        // The big ImageView resizes the drawable's bounds while it shows it, and this object is
        // also the row's compound drawable, so the row size is written back for both width and
        // height.
        listener.drawable.setBounds(0, 0, listener.adapter.appMarket.getResources().getDimensionPixelSize(R.dimen.App_size_dp72), clickListener.adapter.appMarket.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
    }
}
