/*
 * Enlarges a row's QR code: a click plays the click sound and opens a focusable, white, square
 * popup that is 70% of the shorter screen side. The popup shows the row's own QR drawable, and the
 * code then registers a BigImageDismissListener so that the drawable's row-sized bounds are
 * restored when the popup closes.
 */
package com.nordetor.jqyytbx.columns;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

// 二维码图片的点击事件（变大图）
public class BigImageClickListener implements View.OnClickListener {

    /**
     * Used only to reach the owning fragment through appMarket, for its activity and resources.
     */
    public final AppMarket.MarketAdapter adapter;
    // 二维码图片对象
    public final Drawable drawable;

    public BigImageClickListener(AppMarket.MarketAdapter adapter, Drawable drawable) {
        this.adapter = adapter;
        this.drawable = drawable;
    }

    @Override
    public void onClick(View v) {
        this.adapter.appMarket.activity.playClickSound();
        PopupWindow bigImagePop = new PopupWindow();
        // On a 1080×1920 screen, the shorter side is 1080, so the popup is 756 pixels on each
        // side.
        int size = (int)(Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
        bigImagePop.setHeight(size);
        bigImagePop.setWidth(size);
        bigImagePop.setBackgroundDrawable(new ColorDrawable(this.adapter.appMarket.getResources().getColor(R.color.colorWhite)));
        bigImagePop.setFocusable(true);
        View rlView = View.inflate(this.adapter.appMarket.activity, R.layout.popwindow_bigimg,null);
        ImageView ivBigImage = rlView.findViewById(R.id.ivBigimg);
        ivBigImage.setImageDrawable(this.drawable);
        bigImagePop.setContentView(rlView);
        bigImagePop.showAtLocation(this.adapter.appMarket.activity.getWindow().getDecorView(), Gravity.CENTER,0,0);
        bigImagePop.setOnDismissListener(new BigImageDismissListener(this));
    }
}
