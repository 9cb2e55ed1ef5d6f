/*
 * On each size change with non-zero dimensions, stores the layout's width and its height plus the
 * status-bar height under portrait or landscape keys in the application's shared preferences. When
 * the stored height for the current orientation differs from the new one, it sends a
 * "ScreenSizeUpdated" broadcast carrying the orientation. Other code can then read the stored
 * sizes instead of measuring.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// This class is a RelativeLayout layout used to save the screen size at runtime for later reference

public class RelativeLayoutEx extends RelativeLayout {

    public RelativeLayoutEx(Context context) {
        super(context);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped so that an unmeasured or hidden layout never overwrites stored
        // values.
        if ((w != 0) && (h != 0)) {
            int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            int orientation = getResources().getConfiguration().orientation;
            SharedPreferences prefs = FenraroApplication.getInstance().getPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            boolean notify;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Only a height change triggers the broadcast, so a width-only change is stored
                // silently; the first call per orientation always notifies, because a missing key
                // reads as 0 and the sum is positive.
                notify = prefs.getInt("PortraitHeight",0) != (h+statusBarHeight);
                edit.putInt("PortraitHeight",h+statusBarHeight).putInt("PortraitWidth",w);
            } else {
                notify = prefs.getInt("LandscapeHeight",0) != (h+statusBarHeight);
                edit.putInt("LandscapeHeight",h+statusBarHeight).putInt("LandscapeWidth",w);
            }
            // apply writes to disk asynchronously, but the in-memory preferences are already
            // updated, so receivers of the broadcast read the new values.
            edit.apply();
            if (notify) {
                Intent intent = new Intent("ScreenSizeUpdated");
                intent.putExtra("orientation", orientation);
                FenraroApplication.getInstance().sendBroadcast(intent);
            }
        }
    }
}
