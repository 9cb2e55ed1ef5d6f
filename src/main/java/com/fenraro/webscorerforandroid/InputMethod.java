/*
 * Base layout for an on-screen input method: it collects typed characters in a buffer and reports
 * key presses to an InputListener. It holds only shared state, with the input type defaulting to
 * Numpad, the digit limit to 14 and both custom key values to empty strings. start,
 * onSoftKeyboardStateChanged and dispatchIMKeyEvent do nothing here. The custom and custom2
 * buttons are not assigned in this class, so the methods that configure or hide them rely on those
 * fields being set first.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class InputMethod extends RelativeLayout {

    public final static int NUMPAD_CUSTOM_KEY = 1;
    public final static int NUMPAD_CUSTOM2_KEY = 2;
    protected InputType type;
    protected Context context;
    protected InputListener listener;
    protected RelativeLayout myself;
    protected Button custom, custom2;
    /**
     * Set through enable(false); this class only stores the flag.
     */
    protected boolean disabled;
    /**
     * Digit limit, 14 unless setMaxDigits changes it; this class stores it but does not enforce
     * it.
     */
    protected int maxDigits;
    protected String customValue, custom2Value;
    protected StringBuffer buffer;

    public InputMethod(Context context) {
        super(context);
        init(context);
    }

    public InputMethod(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.type = InputType.Numpad;
        this.buffer = new StringBuffer();
        disabled = false;
        maxDigits = 14;
        customValue = "";
        custom2Value = "";
    }

    public void start() {

    }

    public void enable(boolean enable) {
        disabled = !enable;
    }

    public void clearBuffer() {
        // Deleting the whole range empties the buffer in place, keeping the same StringBuffer
        // object.
        buffer.delete(0, buffer.length());
    }

    public void setBuffer(String s) {
        // Clearing first means the buffer holds exactly s afterwards instead of having s appended.
        clearBuffer();
        buffer.append(s);
    }

    public String getBuffer() {
        return buffer.toString();
    }

    public InputListener getListener() {
        return listener;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public void configureCustomButton(String caption, String value) {
        custom.setText(caption);
        customValue = value;
    }

    public void hideCustomButton(boolean b) {
        custom.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    public void configureCustom2Button(String caption, String value) {
        custom2.setText(caption);
        custom2Value = value;
    }

    public int getMaxDigits() {
        return maxDigits;
    }

    public void setMaxDigits(int maxDigits) {
        this.maxDigits = maxDigits;
    }

    public InputType getType() {
        return type;
    }

    public void setType(InputType type) {
        this.type = type;
    }

    public void onSoftKeyboardStateChanged(boolean visible) {

    }

    public boolean dispatchIMKeyEvent(KeyEvent event) {
        // Returns false, so callers treat the key event as not handled unless a subclass overrides
        // this.
        return false;
    }

    public enum InputType {
        Numpad,
        Scanner,
        Keyboard,
        Camera
    }

    /**
     * Key-press callbacks; each passes the input method that raised it along with a string
     * argument.
     */
    public interface InputListener {
        void numPadNumKeyClicked(InputMethod inputMethod, String s);

        void numPadDeleteClicked(InputMethod inputMethod, String s);

        void numPadEnterClicked(InputMethod inputMethod, String s);

        void numPadCustomKeyClicked(InputMethod inputMethod, int key, String s);
    }
}
