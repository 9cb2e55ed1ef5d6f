/*
 * A titled text-entry row made of a label and a CustomEditText, whose sizes, margin, alignment,
 * border and an optional trailing arrow come from XML attributes. The constructor only parses the
 * attributes into fields. onFinishInflate then inflates either the grid or the plain layout and
 * applies those fields to the child views. Editor actions, back presses, focus changes and taps on
 * the arrow are forwarded to an InputViewListener, so the owner learns of a finished entry, a
 * cancel, a focus change or an arrow tap without handling the edit text itself.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputView extends LinearLayout implements CustomEditText.CustomEditTextListener {

    private TextView title;
    private CustomEditText selection;
    private String titleText = null;
    private int selectionWidth = 0;
    private int selectionHeight = 0;
    private int titleWidth = 0;
    private int textSize = 0;
    private int selectionTextSize = 0;
    private int leftMargin = 0;
    private int lines = 0;
    private boolean grid = false;
    private boolean rightAlign = false;
    private boolean border = false;
    private boolean rightArrow = false;
    private boolean enable = true;
    /**
     * Optional; every callback checks it for null before calling it.
     */
    private InputViewListener listener;
    /**
     * Fetched in init and used to hide the soft keyboard once an entry is finished.
     */
    private InputMethodManager imm;

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            //noinspection SwitchIntDef
            switch (attr) {
                // selectionWidth
                case 11:
                    String slW = a.getString(attr);
                    // Dimension attributes are read as text and converted to pixels by
                    // RaceUtils.dpString2px. A value of zero or less is treated as unset in init,
                    // so the layout's own value stays.
                    selectionWidth = (int) RaceUtils.dpString2px(context, slW);
                    break;
                // selectionHeight
                case 2:
                    String slH = a.getString(attr);
                    selectionHeight = (int) RaceUtils.dpString2px(context, slH);
                    break;
                // titleWidth
                case 10:
                    String tlW = a.getString(attr);
                    titleWidth = (int) RaceUtils.dpString2px(context, tlW);
                    break;
                // textSize
                case 8:
                    String ts = a.getString(attr);
                    // Text sizes are kept as sp numbers: a trailing "sp" is stripped before
                    // parsing, so "18sp" and "18" both give 18, and "14.7sp" truncates to 14. An
                    // unparsable value is ignored and leaves the size at 0, which init treats as
                    // unset.
                    if (ts != null) {
                        try {
                            if(ts.endsWith("sp")) {
                                textSize = (int) Float.parseFloat(ts.substring(0, ts.length() - 2));
                            } else {
                                textSize = (int) Float.parseFloat(ts);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    break;

                // selectionTextSize
                case 3:
                    String sts = a.getString(attr);
                    if (sts != null) {
                        try {
                            if(sts.endsWith("sp")) {
                                // Uses the same sp parsing and zero-means-unset rule as textSize.
                                selectionTextSize = (int) Float.parseFloat(sts.substring(0, sts.length() - 2));
                            } else {
                                selectionTextSize = (int) Float.parseFloat(sts);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    break;

                // leftMargin
                case 4:
                    String lM = a.getString(attr);
                    leftMargin = (int) RaceUtils.dpString2px(context, lM);
                    break;

                // lines
                case 5:
                    // Line count for the title; 0 keeps the layout's own setting.
                    lines = a.getInt(attr, 0);
                    break;

                // title
                case 9:
                    titleText = a.getString(attr);
                    break;
                // rightAlign
                case 6:
                    rightAlign = a.getBoolean(attr, false);
                    break;

                // border
                case 0:
                    border = a.getBoolean(attr, false);
                    break;

                // rightArrow
                case 7:
                    rightArrow = a.getBoolean(attr, false);
                    break;

                // grid
                case 1:
                    grid = a.getBoolean(attr, false);
                    break;


            }
        }
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The grid flag picks one of two layouts, and both must provide input_label as a TextView
        // and input_text as a CustomEditText for the casts below.
        if (grid) {
            inflater.inflate(R.layout.inputview_grid, this, true);
        } else {
            inflater.inflate(R.layout.inputview, this, true);
        }

        title = (TextView) findViewById(R.id.input_label);
        if (textSize > 0) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (lines > 0) {
            title.setLines(lines);
        }
        if (null != titleText) {
            setTitle(titleText);
        }
        if (titleWidth > 0) {
            title.setWidth(titleWidth);
        }
        selection = (CustomEditText) findViewById(R.id.input_text);
        if (selectionTextSize > 0) {
            selection.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectionTextSize);
        }
        if (selectionWidth > 0) {
            selection.setWidth(selectionWidth);
        }
        if (selectionHeight > 0) {
            // The height is set through the layout params. The cast expects the params to be
            // LinearLayout's LayoutParams, which is the type this class inherits.
            LayoutParams lp = (LayoutParams) selection.getLayoutParams();
            lp.height = selectionHeight;
            selection.setLayoutParams(lp);
        }
        if (border) {
            selection.setBorder();
        }
        if (leftMargin > 0) {
            // Reads the params again, so a height set just above is kept when the margin is
            // applied.
            LayoutParams lp = (LayoutParams) selection.getLayoutParams();
            lp.setMargins(leftMargin, 0, 0, 0);
            selection.setLayoutParams(lp);
        }
        if (rightAlign) {
            selection.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        // The same edit_text_padding dimension is applied on the left and the right, and the top
        // and bottom padding are set to zero.
        int dp50 = getResources().getDimensionPixelSize(R.dimen.edit_text_padding);
        selection.setPadding(dp50, 0, dp50, 0);
        if (rightArrow) {
            final int arrowRes = R.drawable.arrowlarge;
            // Places the arrow as the right compound drawable, which is index 2 in the touch test
            // below.
            selection.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    arrowRes,
                    0);
            selection.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int loc[] = new int[2];
                    selection.getLocationOnScreen(loc);
                    // A release counts as an arrow tap when its screen x is within the drawable's
                    // width of the edit text's right edge. For example, with the edit text at x
                    // 100, a width of 400 and a 48 px arrow, any raw x of 452 or more hits it. The
                    // event is then consumed, so the edit text does not handle that tap.
                    if (event.getRawX() >= loc[0] + selection.getWidth() - selection.getCompoundDrawables()[2].getBounds().width()) {
                        if (listener !=null) {
                            listener.onInputViewDrawableClicked(this);
                        }
                        return true;
                    }
                }
                // Other touches return false, so normal focusing and cursor placement continue.
                return false;
            });
        }
        // This view receives the edit text's back and focus callbacks and relays them to its own
        // listener.
        selection.setListener(this);
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        selection.setOnEditorActionListener((v, actionId, event) -> {
            // If triggered by an enter key, this is the event; otherwise, this is null.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                // Done and the Enter key both finish the entry, and the text is trimmed before the
                // listener sees it.
                String text = v.getText().toString().trim();
                if (listener != null) {
                    listener.onInputViewDone(this, text);
                }
                // Clearing focus and hiding the keyboard end the editing session once the entry
                // has been reported.
                v.clearFocus();
                // Hide the keyboard
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            // Return true if you have consumed the action, else false.
            return false;
        });
    }

    public EditText getSelectionView() {
        return selection;
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public String getSelection() {
        return selection.getText().toString();
    }

    public void setSelection(String info) {
        selection.setText(info);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        // Keeps the flag and the edit text's enabled state in step; isEnable reads only the flag.
        this.enable = enable;
        selection.setEnabled(enable);
    }

    public InputViewListener getListener() {
        return listener;
    }

    public void setListener(InputViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackClicked(CustomEditText editText) {
        if (listener != null) {
            listener.onInputViewCancel(this);
        }
    }

    @Override
    public void onFocusChanged(CustomEditText editText, boolean hasFocus) {
        if (listener != null) {
            listener.onInputViewFocusChanged(this, hasFocus);
        }
    }

    public interface InputViewListener {
        void onInputViewFocusChanged(InputView inputView, boolean hasFocus);

        void onInputViewCancel(InputView inputView);

        void onInputViewDone(InputView inputView, String entry);

        void onInputViewDrawableClicked(InputView inputView);
    }
}
