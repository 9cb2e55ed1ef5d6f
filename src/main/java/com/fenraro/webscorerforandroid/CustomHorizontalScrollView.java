/*
 * Horizontal scroll view whose touch scrolling can be switched on and off at run time through a
 * flag that starts false. While the flag is off it neither intercepts its children's touches nor
 * claims a gesture at the first down event, so touches reach the content; while on, both paths
 * fall through to normal scroll handling.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private boolean enableScrolling;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events
        // if we're not scrolling
        return this.enableScrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }
        else {
            // Declining the down event is what blocks scrolling: a view that returns false here is
            // not sent the rest of that gesture, so later move events never arrive.
            return this.enableScrolling && super.onTouchEvent(ev);
        }
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }
}
