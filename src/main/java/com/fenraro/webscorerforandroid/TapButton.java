/*
 * Compound view that inflates a two-part or a single tap-button layout into itself and exposes its
 * title, clock and prompt text views. The layout is chosen once, in the constructor, from index 0
 * of the TapButton styleable. The value "singletap", in any letter case, selects the single
 * layout. Because onInterceptTouchEvent always returns true, touches are handled by this view
 * instead of its children. Background reads and writes go to the inner tapbutton layout.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TapButton extends RelativeLayout {

    private RelativeLayout buttonLayout;
    private TextView title;
    private TextView clock;
    private TextView prompt;
    private boolean twoButton;
    private boolean singleButton;

    public TapButton(Context context) {
        this(context, null);
    }

    public TapButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With no attributes, as in the Context-only constructor, singleButton stays false and the
        // two-part layout is used.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TapButton);

            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);

                switch(attr) {
                    // First styleable attribute selects the button type
                    case 0:
                        String buttonType = a.getString(attr);
                        if (buttonType != null) {
                            singleButton = buttonType.equalsIgnoreCase("singletap");
                        }
                }

            }
            // recycle hands the TypedArray back to the framework, so it must not be read after
            // this.
            a.recycle();
        }

        // Must run after attribute parsing, because singleButton decides which layout is inflated.
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (!singleButton) {
            inflater.inflate(R.layout.tapbutton, this, true);
        } else {
            inflater.inflate(R.layout.singletapbutton, this, true);
        }

        twoButton = false;

        // These lookups need the layout inflated above. title and prompt are null-checked where
        // they are used, but clock and buttonLayout are not.
        buttonLayout = (RelativeLayout)this.findViewById(R.id.tapbutton);
        title = (TextView)this.findViewById(R.id.title);
        clock = (TextView)this.findViewById(R.id.clock);
        prompt = (TextView)this.findViewById(R.id.prompt);
    }

    /**
     * Reads and sets the inner layout's background rather than this outer view's.
     */
    @Override
    public Drawable getBackground() {
        return(buttonLayout.getBackground());
    }

    @Override
    public void setBackground(Drawable background) {
        buttonLayout.setBackground(background);
    }

    /**
     * Intercepting every event sends touches to this view's own onTouchEvent, so the whole button
     * acts as one touch target.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return true;
    }

    public void setTitle(CharSequence text) {
        if (title != null) {
            title.setText(text);
        }
    }

    public CharSequence getTitle() {
        if (title != null) {
            return(title.getText());
        }
        // Returns empty text when the inflated layout has no title view.
        return"";
    }

    public void setText(CharSequence text) {
        clock.setText(text);
    }

    public CharSequence getText() {
        return(clock.getText());
    }

    public boolean isTwoButton() {
        return twoButton;
    }

    /**
     * Besides storing the value for isTwoButton, this only swaps the prompt string.
     */
    public void setTwoButton(boolean twoButton) {
        this.twoButton = twoButton;

        if (prompt != null) {
            if (twoButton) {
                prompt.setText(R.string.tap_to_record_same_time);
            } else {
                prompt.setText(R.string.tap_to_record_time);
            }
        }
    }

    public void setPrompt(CharSequence text) {
        if (prompt != null) {
            prompt.setText(text);
        }
    }

}
