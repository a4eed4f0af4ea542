/*
 * A ScrollView for use inside another scrolling parent: every intercept check asks its ancestors
 * not to intercept, so this view keeps the gesture.
 */
package com.nordetor.jqyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

// 使用 ChildScrollView 做为ScrollView 的子项,解决 ScrollView 嵌套导致子ScrollView无法滚动的问题

public class ChildScrollView extends ScrollView {

    public ChildScrollView(Context context) {
        this(context, null);
    }

    public ChildScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getParent() must be non-null, which holds while the view is attached and receiving
        // touches.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
