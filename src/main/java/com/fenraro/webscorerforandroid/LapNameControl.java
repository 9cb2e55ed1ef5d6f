/*
 * Compound view that inflates the lapnamecontrol layout into itself, giving a label and an
 * editable name field. The lap number is only stored here for callers; nothing in the view reads
 * it.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LapNameControl extends LinearLayout {

    private Context context;
    private TextView label;
    private EditText name;
    /**
     * Set only through setLap; 0 until then.
     */
    private int lap;

    public LapNameControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LapNameControl);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            a.getIndex(i);
        }
        // The styled attributes are recycled before init, so the view's contents come from the
        // inflated layout.
        a.recycle();
        init(context);
    }
    public LapNameControl(Context context){
        super(context);
        init(context);
    }
    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's views become children of this control, so
        // findViewById below must run after inflation.
        inflater.inflate(R.layout.lapnamecontrol, this, true);

        label = (TextView)findViewById(R.id.label);
        name = (EditText)findViewById(R.id.name);
    }

    public void showClearAll(boolean show){
        if (!show) {
            // Passing 0 for all four sides removes every compound drawable, not only the clear
            // icon.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else{
            // Shows the clear icon on the right (end) side of the name field.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_24dp, 0);
        }
    }

    public void setLabel(String value){
        label.setText(value);
    }

    public String getName(){
        // Returns the current text, an empty string when the field is blank.
        return name.getText().toString();
    }

    public void setName(String value){
        name.setText(value);
    }

    /**
     * Gives callers the field itself, e.g. to attach listeners to it.
     */
    public EditText getEditName() {
        return name;
    }

    public int getLap() {
        return lap;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }
}
