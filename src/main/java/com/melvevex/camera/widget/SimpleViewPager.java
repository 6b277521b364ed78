/*
 * A ViewPager whose swipe paging can be turned off with setScrollble. When off, it neither
 * intercepts nor handles touches, so its children still receive them while the pager stays on its
 * page. Page changes made from code are not affected.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SimpleViewPager extends ViewPager {
    public SimpleViewPager(Context context) {
        super(context);
    }

    public SimpleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private boolean scrollble = true;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollble) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollble) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Takes effect from the next touch event; a gesture already in progress is not cancelled.
     */
    public void setScrollble(boolean scrollble) {
        this.scrollble = scrollble;
    }
}
