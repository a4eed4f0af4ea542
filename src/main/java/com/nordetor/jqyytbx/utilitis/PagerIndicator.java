/*
 * Draws a row of half-transparent dots centred in the view, one per page. It then draws a white
 * dot at currentPage plus offset, so a fractional offset places that dot between two others while
 * a page scrolls.
 */
package com.nordetor.jqyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots under a pager: one per page, the current one filled and sliding with the page offset.
 */
public class PagerIndicator extends View {
    public int pageCount;
    public int dotSize = 20;
    public int currentPage;
    public float offset;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (pageCount <= 0) return;
        float radius = dotSize / 2f;
        // Dot centres are 1.5 dot sizes apart. With the default 20 px dots, 4 pages in a 300 px
        // view start at (300 - 30*3)/2 = 105 and sit at 105, 135, 165 and 195.
        float gap = dotSize * 1.5f;
        float left = (getWidth() - gap * (pageCount - 1)) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(0x80FFFFFF);
        for (int i = 0; i < pageCount; i++) canvas.drawCircle(left + gap * i, y, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(left + gap * (currentPage + offset), y, radius, paint);
    }
}
