/*
 * Compound view that shows a racer's label, distance, status and time as four TextViews and takes
 * every touch itself. The constructors build the views in code through create. The label spans the
 * top, the distance sits below it, and status and time are pinned to the bottom-left and
 * bottom-right corners. The setters pass text, size, colour, style and position changes to the
 * matching child, most of them to the label.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomButton extends RelativeLayout {
    /**
     * Label at the top; the plain setText, getText, setTextColor and setTextSize methods all act
     * on it.
     */
    private TextView racerInfo;
    private TextView distInfo;
    private TextView status;
    private TextView time;

    public CustomButton(Context context) {
        this(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    /**
     * Returning true sends every touch to this layout's own handling, so the children never get
     * clicks and the whole box acts as one button.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //  Make sure to swallow every touch.
        return true;
    }

    /**
     * Inflates racerbox_wide into this layout and rebinds the four fields to the inflated views.
     */
    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.racerbox_wide, this, true);

        racerInfo = (TextView) findViewById(R.id.racer_info);
        distInfo = (TextView) findViewById(R.id.racer_dist);
        status = (TextView) findViewById(R.id.racer_status);
        time = (TextView) findViewById(R.id.racer_time);
    }

    private void create(Context context) {
        Resources r = context.getResources();
        // Any existing params are forced to fill the parent in both directions.
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) getLayoutParams();
        if (parms == null) {
            parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else {
            parms.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parms.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(parms);

        racerInfo = new TextView(context);
        racerInfo.setId(R.id.rb_racer_info);
        racerInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        racerInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.label_text_size));
        racerInfo.setTypeface(null, Typeface.BOLD);
        racerInfo.setSingleLine(true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        racerInfo.setLayoutParams(lp);
        addView(racerInfo);

        distInfo = new TextView(context);
        distInfo.setId(R.id.rb_racer_dist);
        distInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        distInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.label_small_text_size));
        distInfo.setTypeface(null, Typeface.BOLD);
        distInfo.setSingleLine(true);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // BELOW refers to the label's id, which is why the label gets setId before this rule is
        // added.
        lp.addRule(RelativeLayout.BELOW, R.id.rb_racer_info);
        lp.topMargin = (int) r.getDimension(R.dimen.box_distance_top_margin);
        distInfo.setLayoutParams(lp);
        addView(distInfo);

        status = new TextView(context);
        status.setId(R.id.rb_racer_status);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.label_xsmall_text_size));
        status.setTypeface(null, Typeface.NORMAL);
        status.setSingleLine(true);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 4dp inset is converted to pixels, so the corner gap scales with screen density.
        lp.leftMargin = (int) RaceUtils.dp2px(context, 4);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        status.setLayoutParams(lp);
        addView(status);

        time = new TextView(context);
        time.setId(R.id.rb_racer_time);
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.label_xsmall_text_size));
        time.setTypeface(null, Typeface.NORMAL);
        time.setSingleLine(true);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int) RaceUtils.dp2px(context, 4);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        time.setLayoutParams(lp);
        addView(time);
    }

    public void setText(CharSequence text) {
        racerInfo.setText(text);
    }

    public CharSequence getText() {
        return racerInfo.getText();
    }

    public void setTextColor(int color) {
        racerInfo.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        racerInfo.setTextSize(unit, size);
    }

    /**
     * The one-argument setTextSize overloads use TextView's default unit, scaled pixels.
     */
    public void setTextSize(float size) {
        racerInfo.setTextSize(size);
    }

    /**
     * Adds CENTER_IN_PARENT without clearing the label's other rules.
     */
    public void centerInParent() {
        LayoutParams lp = (LayoutParams) racerInfo.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        racerInfo.setLayoutParams(lp);
    }

    public void setStatus(CharSequence text) {
        status.setText(text);
    }

    public void centerStatus() {
        LayoutParams lp = (LayoutParams) status.getLayoutParams();
        // A subject of 0 removes the left alignment, and 1 turns horizontal centering on.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        status.setLayoutParams(lp);
    }

    public void hideStatus(boolean bHide) {
        // INVISIBLE rather than GONE keeps the status view's space reserved.
        status.setVisibility(bHide ? View.INVISIBLE : View.VISIBLE);
    }

    public void setTime(CharSequence text) {
        time.setText(text);
    }

    public void setTimeVisibility(int visibility) {
        time.setVisibility(visibility);
    }

    public void setDistText(CharSequence text) {
        distInfo.setText(text);
    }

    public void setDistTextSize(int unit, float size) {
        distInfo.setTextSize(unit, size);
    }

    public void setDistTextSize(float size) {
        distInfo.setTextSize(size);
    }

    public void setDistTextStyle(Typeface style) {
        distInfo.setTypeface(style);
    }

    public void setDistTextGravity(int gravity) {
        distInfo.setGravity(gravity);
    }

    public void setDistTopMargin(int margin) {
        LayoutParams lp = (LayoutParams) distInfo.getLayoutParams();
        lp.topMargin = margin;
        distInfo.setLayoutParams(lp);
    }

    public TextView getRacerInfo() {
        return racerInfo;
    }

    /**
     * Only swaps the field: the given view is not added to this layout and the old one stays, but
     * later label setters act on the new view.
     */
    public void setRacerInfo(TextView innerButton) {
        this.racerInfo = innerButton;
    }
}
