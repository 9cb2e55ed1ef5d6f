/*
 * A title-and-value row whose title text, widths and title alignment come from XML attributes. The
 * constructor only stores those attribute values, because the child views do not exist yet.
 * onFinishInflate then inflates the infobox layout into this view and applies the stored values to
 * its two text views. The title and info getters and setters work on those children, so they rely
 * on onFinishInflate having run.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoBox extends LinearLayout {

    private String titleText = null;
    private int titleWidth = 0;
    private int infoWidth = 0;
    private boolean leftAlign = false;
    private TextView title;
    private TextView info;

    public InfoBox(Context context) {
        super(context);
    }

    public InfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoBox);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            //noinspection SwitchIntDef
            switch (attr) {
                // infoWidth
                case 0:
                    String infoW = a.getString(attr);
                    // Width attributes are read as strings, converted by RaceUtils.dpString2px and
                    // truncated to whole pixels. A result of zero leaves the layout's own width in
                    // place in init.
                    infoWidth = (int) RaceUtils.dpString2px(context, infoW);
                    break;

                // title
                case 1:
                    titleText = a.getString(attr);
                    break;

                // titleWidth
                case 2:
                    String titleW = a.getString(attr);
                    titleWidth = (int) RaceUtils.dpString2px(context, titleW);
                    break;

                // leftAlign
                case 3:
                    leftAlign = a.getBoolean(attr, false);
                    break;


            }
        }
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child inflation waits until here so that every attribute value read in the constructor
        // is available when it is applied.
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout's children directly to this view, so the ids looked up below are
        // found among them.
        inflater.inflate(R.layout.infobox, this, true);

        title = (TextView) findViewById(R.id.infolabel);
        if (null != titleText) {
            setTitle(titleText);
        }
        if (titleWidth > 0) {
            title.setWidth(titleWidth);
        }
        if (leftAlign) {
            // The title keeps the gravity from the layout unless leftAlign is set.
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        info = (TextView) findViewById(R.id.info);
        if (infoWidth > 0) {
            info.setWidth(infoWidth);
        }
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public String getInfo() {
        return info.getText().toString();

    }

    public void setInfo(String info) {
        this.info.setText(info);
    }
}
