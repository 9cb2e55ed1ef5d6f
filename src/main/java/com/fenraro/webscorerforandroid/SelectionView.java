/*
 * A compound row with a title label and a clickable selection text, configured from XML attributes
 * of the SelectionView styleable. The two-argument constructor only reads those attributes into
 * fields. onFinishInflate then inflates the grid or the plain layout into this view and applies
 * the fields, so the accessors that touch title or selection depend on that inflation having run.
 * While enabled, clicks on the selection go to an optional SelectionViewListener.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelectionView extends LinearLayout {
    public interface SelectionViewListener{
        public void svOnSelectionClicked(SelectionView view, TextView clickedTextView);
    }
    private TextView title;
    private TextView selection;
    private String titleText = null;
    /**
     * Selection width and height and leftMargin hold pixels converted from dp strings. A value of
     * 0 means unset and keeps the inflated layout's value.
     */
    private int selectionWidth = 0;
    private int selectionHeight = 0;
    /**
     * Text sizes are in sp; 0 leaves the inflated size.
     */
    private int textSize = 0;
    private int selectionTextSize = 0;
    private int leftMargin = 0;
    private int lines = 0;
    private boolean grid = false;
    private boolean rightAlign = false;
    private boolean enable = true;
    private SelectionViewListener listener;

    public SelectionView(Context context) {
        super(context);
    }
    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SelectionView);
        int count = ta.getIndexCount();
        // getIndexCount and getIndex visit only the attributes actually set, so unset ones keep
        // their field defaults.
        for( int n=0; n<count; ++n ){
            int attr = ta.getIndex(n);
            // Indices into R.styleable.SelectionView
            switch(attr){
            case 0:
                grid = ta.getBoolean(attr, false);
                break;
            case 1:
                selectionHeight = (int) RaceUtils.dpString2px(context,ta.getString(attr));
                break;
            case 2:
                leftMargin = (int) RaceUtils.dpString2px(context,ta.getString(attr));
                break;
            case 3:
                lines = ta.getInt(attr,0);
                break;
            case 4:
                rightAlign = ta.getBoolean(attr, false);
                break;
            // Text size strings take an optional sp suffix: "14sp" and "14" both give 14, and
            // "12.5sp" is truncated to 12. A value that cannot be parsed is ignored and leaves 0.
            case 5:
                try{
                    String value = ta.getString(attr);
                    if( value!=null ){
                        if( value.endsWith("sp") ) {
                            selectionTextSize = (int) Float.parseFloat(value.substring(0, value.length() - 2));
                        } else {
                            selectionTextSize = (int) Float.parseFloat(value);
                        }
                    }
                } catch(NumberFormatException e){
                }
                break;
            case 6:
                try{
                    String value = ta.getString(attr);
                    if( value!=null ){
                        if( value.endsWith("sp") ) {
                            textSize = (int) Float.parseFloat(value.substring(0, value.length() - 2));
                        } else {
                            textSize = (int) Float.parseFloat(value);
                        }
                    }
                } catch(NumberFormatException e){
                }
                break;
            case 7:
                titleText = ta.getString(attr);
                break;
            case 8:
                selectionWidth = (int) RaceUtils.dpString2px(context,ta.getString(attr));
                break;
            }
        }
        // The TypedArray has to be recycled once all values have been copied out.
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if( grid ){
            // Both layouts must provide sv_label and sv_selection, because every later step finds
            // its views by those ids.
            inflater.inflate(R.layout.selectionview_grid, this);
        } else {
            inflater.inflate(R.layout.selectionview, this);
        }
        title = findViewById(R.id.sv_label);
        if( textSize>0 ){
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        }
        if( lines>0 ){
            title.setLines(lines);
        }
        if( titleText!=null ){
            setTitle(titleText);
        }
        selection = findViewById(R.id.sv_selection);
        if( selectionTextSize>0 ){
            selection.setTextSize(TypedValue.COMPLEX_UNIT_SP,selectionTextSize);
        }
        if( selectionWidth>0 ){
            selection.setWidth(selectionWidth);
        }
        if( selectionHeight > 0 ){
            // LayoutParams here is LinearLayout.LayoutParams, so the selection's parent in the
            // inflated layout must be a LinearLayout.
            LayoutParams params = (LayoutParams) selection.getLayoutParams();
            params.height = selectionHeight;
            selection.setLayoutParams(params);
        }
        if( leftMargin > 0 ){
            LayoutParams params = (LayoutParams) selection.getLayoutParams();
            // Sets the left margin and zeroes the other three, replacing any margins given by the
            // layout.
            params.setMargins(leftMargin, 0, 0, 0);
            selection.setLayoutParams(params);
        }
        if( rightAlign ){
            selection.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        if( enable ) {
            // The listener is read at click time, so setListener works whether it is called before
            // or after inflation.
            selection.setOnClickListener((View view) -> {
                if (listener != null) {
                    listener.svOnSelectionClicked(this,(TextView)view);
                }
            });
        } else {
            selection.setEnabled(false);
            selection.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
    }
    public TextView getSelectionView() {
        return selection;
    }
    public String getTitle() {
        // title and selection exist only after init, so this and the other accessors must not be
        // called before inflation finishes.
        return title.getText().toString();
    }
    public void setTitle(String title) {
        this.title.setText(title);
    }
    public String getSelection() {
        return selection.getText().toString();
    }
    public void setSelection(String field) {
        this.selection.setText(field);
    }
    public SelectionViewListener getListener() {
        return listener;
    }

    public void setListener(SelectionViewListener listener) {
        this.listener = listener;
    }
    public boolean isEnable() {
        return enable;
    }
    /**
     * Unlike init, this only toggles the enabled state and the arrow drawable at the selection's
     * right edge. It does not add or remove the click listener.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        selection.setEnabled(enable);
        if( this.enable) {
            selection.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        } else {
            selection.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
    }
}
