/*
 * A toolbar button: a RelativeLayout that inflates a layout holding two text labels and records
 * the drawable resource id and click listener it was given. ToolBar builds these, and later reads
 * the stored id, labels and listener back to clear, simulate clicks on, and rebuild its buttons.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToolbarButton extends RelativeLayout {
    private TextView text1;
    private TextView text2;
    private boolean largeButtons;
    private int resourceId;
    private boolean more;
    /**
     * Kept alongside the View's own listener because ToolBar.clickButton and ToolBar.restore need
     * to read it back.
     */
    private View.OnClickListener onClick;

    public ToolbarButton(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        largeButtons = false;        // default to small buttons
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ToolbarButton);
            int n = ta.getIndexCount();
            for (int i = 0; i < n; ++i) {
                int attr = ta.getIndex(i);
                // Only styleable index 0 is read, as largeButtons; ToolBar creates buttons with
                // the one-argument constructor, so for those it stays false.
                if (attr == 0) {    // largeButtons
                    largeButtons = ta.getBoolean(attr, false);
                }
            }
            ta.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches to this view, so the two findViewById lookups below only work after inflation.
        inflater.inflate(R.layout.toolbarbutton, this, true);
        text1 = findViewById(R.id.button_text1);
        text2 = findViewById(R.id.button_text2);
    }

    /**
     * Sets both the stored copy and the real listener, so getOnClick matches what a tap runs.
     */
    public void setClickListener(View.OnClickListener lis) {
        setOnClick(lis);
        setOnClickListener(lis);
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public View.OnClickListener getOnClick() {
        return onClick;
    }

    public void setOnClick(View.OnClickListener onclick) {
        this.onClick = onclick;
    }

    /**
     * Decides by image rather than by the more flag, so ToolBar.save drops any button showing a
     * 'more' image.
     */
    public boolean isMoreButton() {
        return resourceId == R.drawable.more || resourceId == R.drawable.more_large;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public TextView getText1() {
        return text1;
    }

    public TextView getText2() {
        return text2;
    }

    public boolean isLargeButtons() {
        return largeButtons;
    }

}
