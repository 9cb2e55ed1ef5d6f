/*
 * EditText that reports focus changes and Back presses to an optional listener. onKeyPreIme sees
 * Back before the soft keyboard does. It drops focus, hides the keyboard, notifies the listener
 * and consumes the key.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

public class CustomEditText extends EditText {
    public interface CustomEditTextListener {
        void onBackClicked(CustomEditText editText);
        void onFocusChanged(CustomEditText editText, boolean hasFocus);
    }

    private CustomEditTextListener listener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true stops Back from being handled further; when the field is unfocused, false
     * lets normal Back handling run.
     */
    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // If focused, check for BACK key.
        if (this.hasFocus() && keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            clearFocus();
            if (imm != null)
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            if (listener != null)
                listener.onBackClicked(this);
            return true;
        }
        return false;
    }

    public CustomEditTextListener getListener() {
        return listener;
    }

    public void setListener(CustomEditTextListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole background drawable, so any earlier background is lost.
     */
    public void setBorder() {
        Drawable background = ResourcesCompat.getDrawable(this.getResources(),
                R.drawable.edittext_border, null);
        setBackground(background);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // super runs first so the view's focus state is settled before the listener is told.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null)
            listener.onFocusChanged(CustomEditText.this, focused);
    }
}
