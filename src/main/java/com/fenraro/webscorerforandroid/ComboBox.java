/*
 * A labelled text field with a side image button, configured from XML attributes read in the
 * constructor and built in onFinishInflate, which inflates the layout, applies the stored settings
 * and wires every callback to one ComboBoxListener. Custom-input touches, button taps, focus
 * changes and Done or Enter actions all go through that listener, each passing this ComboBox so
 * one listener can serve several boxes. The child views exist only after init has run, so the
 * setters and getters here need inflation to have finished first.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ComboBox extends LinearLayout {

    /**
     * Callbacks for the box; the boolean from cbOnEditorActionDone goes back to the editor as
     * whether the action was handled.
     */
    public interface ComboBoxListener {
        void cbOnButtonClicked(ComboBox combo, ImageViewEx btn);
        void cbOnFocusChanged(boolean hasFocus, ComboBox combo, TextView text);
        boolean cbOnEditorActionDone(ComboBox combo, TextView text); }

    /**
     * Values from XML attributes, held until init applies them; zero widths and a zero input type
     * leave the layout's own settings in place.
     */
    private String titleText = null;
    private int titleWidth = 0;
    private int boxWidth = 0;
    private String hint = null;
    private int inputType = 0;
    private boolean textEdit = false;
    private boolean leftAlign = false;

    private ComboBoxListener listener;
    private TextView title;
    private EditText editBox;
    private ImageViewEx button;

    /**
     * Remembers the last visibility asked for through setButtonVisibility, so setReadOnly(false)
     * does not reshow a button the caller hid.
     */
    private boolean buttonVisible = true;
    /**
     * When true, touches do not edit the field; a touch down is reported as a button click
     * instead.
     */
    private boolean customInput;

    public ComboBox(Context context) {
        super(context); }

    /**
     * Only attributes present in the XML are visited; width strings are converted from dp text to
     * pixels and truncated to int, and anything absent keeps its field default. The
     * single-argument constructor reads no attributes at all.
     */
    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
        final int count = a.getIndexCount();
        for (int i=0; i<count; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ComboBox_title:
                    titleText = a.getString(attr);
                    break;
                case R.styleable.ComboBox_titleWidth:
                    titleWidth = (int) RaceUtils.dpString2px(context, a.getString(attr));
                    break;
                case R.styleable.ComboBox_boxWidth:
                    boxWidth = (int) RaceUtils.dpString2px(context, a.getString(attr));
                    break;
                case R.styleable.ComboBox_hint:
                    hint = a.getString(attr);
                    break;
                case R.styleable.ComboBox_inputType:
                    inputType = a.getInteger(attr, 0);
                    break;
                case R.styleable.ComboBox_textEdit:
                    textEdit = a.getBoolean(attr, false);
                    break;
                case R.styleable.ComboBox_leftAlign:
                    leftAlign = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();
    }

    /**
     * onFinishInflate is called only for views inflated from XML, so this is where a ComboBox gets
     * its children.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(); }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's views directly as children of this LinearLayout.
        inflater.inflate(R.layout.combobox, this, true);
        title = (TextView) findViewById(R.id.cb_title);
        if (titleText != null)
            setTitle(titleText);
        if (titleWidth > 0)         title.setWidth(titleWidth);
        if (leftAlign)              title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editBox = (EditText) findViewById(R.id.cb_edit);
        // Tagging the child views with this ComboBox lets code that only receives the view find
        // its owner.
        editBox.setTag(this);
        if (boxWidth > 0)           editBox.setWidth(boxWidth);
        // Example: with the edit box at TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_CAP_SENTENCES (0x4001) and
        // an attribute of TYPE_TEXT_FLAG_CAP_WORDS (0x2000), the sentence flag is cleared and the
        // result is 0x2001; other attribute bits are simply OR-ed in.
        if (inputType != 0) {
            // Word capitalization replaces the default sentence capitalization
            int inp = editBox.getInputType();
            if ((inp & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0 && (inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0)
                inp &= ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            editBox.setInputType(inp | inputType); }
        // In custom-input mode every touch is consumed, so the EditText never handles it itself;
        // only ACTION_DOWN reports a click, passing the side button, and hides the cursor. Outside
        // that mode returning false leaves normal editing alone.
        editBox.setOnTouchListener((v, event) -> {
            if (customInput && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (listener != null)
                    listener.cbOnButtonClicked(ComboBox.this, button);
                ((EditText) v).setCursorVisible(false);
                return true; }
            else
                return customInput; });
        // Cursor visibility follows focus, so a cursor hidden by a touch or a Done action returns
        // when the field regains focus or is tapped.
        editBox.setOnFocusChangeListener((v, hasfocus) -> {
            EditText text = (EditText) v;
            text.setCursorVisible(hasfocus);
            if (listener != null)
                listener.cbOnFocusChanged(hasfocus, ComboBox.this, text); });
        editBox.setOnClickListener(v -> ((EditText) v).setCursorVisible(true));
        editBox.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL is the action id for an Enter key press, so Enter is treated like Done.
            // Without a listener, or for other actions, false lets the editor's default handling
            // continue.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                v.setCursorVisible(false);
                if (listener != null) {
                    return listener.cbOnEditorActionDone(ComboBox.this, v); } }
            return false; });
        if (!TextUtils.isEmpty(hint))
            editBox.setHint(hint);
        button = (ImageViewEx) findViewById(R.id.cb_image);
        button.setTag(this);
        button.setOnClickListener(v -> {
            if (listener != null)
                listener.cbOnButtonClicked(ComboBox.this, (ImageViewEx) v); });
        // INVISIBLE rather than GONE keeps the button's space, so text-edit boxes keep the same
        // width as ones with a button.
        if (textEdit)
            button.setVisibility(INVISIBLE); }

    /**
     * Leaving read-only shows the button again only for a box that is not text-edit and whose
     * button was last set VISIBLE.
     */
    public void setReadOnly(boolean readOnly) {
        if (readOnly) {
            button.setVisibility(INVISIBLE);
            editBox.setEnabled(false);
            editBox.setTextColor(Color.BLACK); }
        else {
            if (!textEdit && buttonVisible)
                button.setVisibility(VISIBLE);
            editBox.setEnabled(true); } }

    public String getTitle() {
        return title.getText().toString(); }

    public void setTitle(String value) {
        title.setText(value); }

    public EditText getEditBox() {
        return editBox; }

    public void setText(String value) {
        editBox.setText(value); }

    public String getText() {
        return editBox.getText().toString(); }

    public ImageViewEx getButton() {
        return button; }

    public ComboBoxListener getListener() {
        return listener; }

    public void setListener(ComboBoxListener listener) {
        this.listener = listener; }

    public boolean isCustomInput() {
        return customInput; }

    /**
     * The touch listener reads this on each event, so switching it takes effect at once.
     */
    public void setCustomInput(boolean value) {
        customInput = value; }

    public void setInputType(int value) {
        editBox.setInputType(value); }

    public void setHint(String hint) {
        editBox.setHint(hint); }

    /**
     * Any value other than VISIBLE makes a later setReadOnly(false) keep the button hidden.
     */
    public void setButtonVisibility(int value) {
        buttonVisible = value == VISIBLE;
        button.setVisibility(value); }
}
