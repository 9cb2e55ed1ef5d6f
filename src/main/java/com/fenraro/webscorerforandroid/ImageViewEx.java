/*
 * An image view that darkens itself with a grey color filter while it is touched, with an optional
 * duration read from its XML attributes. When duration is zero, the filter is removed when the
 * finger lifts. When duration is positive, a handler removes it that many milliseconds after touch
 * down, whenever the finger lifts. The touch listener returns false, so normal click handling
 * still runs.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {

    private final Handler handler = new Handler();
    /**
     * Posted by the touch listener when duration is positive, so that the darkening filter is
     * cleared later through this one shared callback.
     */
    private final Runnable runnable = () -> setColorFilter(null);
    /**
     * Milliseconds the press tint stays on screen; zero means it lasts until ACTION_UP.
     */
    private int duration = 0;
    private Object appContext = null;

    public ImageViewEx(Context context) {
        this(context, null);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewEx);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            //noinspection SwitchIntDef
            switch (attr) {
                // duration
                case 0:
                    duration = a.getInt(attr, 0);
                    break;
            }
        }
        a.recycle();
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setColorFilter(Color.argb(255, 155, 155, 155), PorterDuff.Mode.DARKEN);
                if (duration > 0) {
                    handler.postDelayed(runnable, duration);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (duration == 0) {
                    setColorFilter(null);
                }
            }

            // Returning false leaves the event unconsumed, so click listeners on this view still
            // fire.
            return false;
        });

    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Object getAppContext() {
        return appContext;
    }

    public void setAppContext(Object appContext) {
        this.appContext = appContext;
    }
}
