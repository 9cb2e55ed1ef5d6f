/*
 * Switch that remembers the listener it was given so it can detach it briefly and change the
 * checked state without the listener firing. Both state restore and setCheckedSilent remove the
 * listener, apply the change, then reattach the saved one.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class CustomSwitch extends Switch {
    /**
     * Kept here because the view offers no getter for its listener, and the silent paths need it
     * to reattach.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = null;

    public CustomSwitch(final Context context) {
        super(context);
    }

    public CustomSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitch(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.changeListener = listener;
        super.setOnCheckedChangeListener(this.changeListener);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restore state without notifying the listener; the default implementation invokes it.
        super.setOnCheckedChangeListener(null);
        super.onRestoreInstanceState(state);
        super.setOnCheckedChangeListener(this.changeListener);
    }

    /**
     * Changes the checked state for programmatic updates, such as showing a stored value, without
     * calling the listener.
     */
    public void setCheckedSilent(boolean checked) {
        super.setOnCheckedChangeListener(null);
        super.setChecked(checked);
        super.setOnCheckedChangeListener(this.changeListener);
    }
}
