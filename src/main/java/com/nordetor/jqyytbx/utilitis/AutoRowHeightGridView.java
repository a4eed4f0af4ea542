/*
 * Makes the grid as tall as all its rows need. After each layout it raises every cell of a row to
 * at least the tallest measured height in that row.
 */
package com.nordetor.jqyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A grid that gives each row the height of its tallest cell and shows all its rows (it sits in a
 * scrolling page).
 */
public class AutoRowHeightGridView extends GridView {
    public AutoRowHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size lets GridView measure the full height of all rows
        // instead of the parent's limit. Shifting right by two keeps the size inside the bits a
        // MeasureSpec holds for its size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int columns = getNumColumns();
        // Without a positive column count the loop below would step by zero or backwards, so it is
        // skipped.
        if (columns <= 0) return;
        // Children are taken in runs of getNumColumns(). With 3 columns and 7 children the rows
        // are 0–2, 3–5 and 6 alone, and Math.min on end keeps the short last row in range.
        for (int start = 0; start < getChildCount(); start += columns) {
            int height = 0;
            int end = Math.min(start + columns, getChildCount());
            for (int i = start; i < end; i++) height = Math.max(height, getChildAt(i).getMeasuredHeight());
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getHeight() != height) child.setMinimumHeight(height);
            }
        }
    }
}
