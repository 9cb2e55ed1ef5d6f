/*
 * A tappable tile with a title and subtitle that toggles between a green selected background and a
 * gray unselected one on every click or long click, then forwards the event with its control id to
 * an OnControlClickListener. It intercepts all touches so its inner views never receive them and
 * the tile handles taps as a whole. Selection lives in the selected field, which select, unselect
 * and toggle keep in step with the background.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ControlButton extends RelativeLayout {
    private RelativeLayout buttonLayout;
    private TextView title;
    private TextView subTitle;
    private boolean selected;
    private OnControlClickListener onButtonClick;
    private View.OnClickListener onClick;
    private View.OnLongClickListener onLongClick;
    /**
     * Caller-assigned identifier passed back in every callback; separate from the view id set
     * through setId.
     */
    private int ctrlId;

    public interface OnControlClickListener {
        void onClick(int ctrlId, ControlButton ctrl);
        boolean onLongClick(int ctrlId, ControlButton ctrl); }

    public ControlButton(Context context) {
        this(context, null); }

    public ControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs); }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.controlbutton, this, true);
        selected = false;
        buttonLayout = (RelativeLayout) findViewById(R.id.controlbutton);
        title = (TextView) findViewById(R.id.title);
        subTitle = (TextView) findViewById(R.id.subtitle);
        // The toggle happens before the listener runs, so the listener sees the new state through
        // isSelected.
        onClick = (View v) -> {
            toggle();
            if (onButtonClick != null)
                onButtonClick.onClick(ctrlId, ControlButton.this); };
        onLongClick = (View v) -> {
            toggle();
            // Long clicks toggle too; the return value is the listener's, or false when there is
            // none.
            return onButtonClick != null && onButtonClick.onLongClick(ctrlId, ControlButton.this); };
        setOnClickListener(onClick);
        setOnLongClickListener(onLongClick); }

    public void setTitle(CharSequence value) {
        title.setText(value); }

    public CharSequence getTitle() {
        return title.getText(); }

    /**
     * size is in pixels, not sp.
     */
    public void setTitleFont(float size, boolean bold) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        title.setTypeface(null, Typeface.BOLD); }

    public void setSubTitle(CharSequence value) {
        subTitle.setText(value); }

    public void setSubTitleFont(float size, boolean bold) {
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        subTitle.setTypeface(null, Typeface.BOLD); }

    public CharSequence getSubTitle() {
        return subTitle.getText(); }

    public void select() {
        buttonLayout.setBackgroundResource(R.drawable.btn_green_9patch);
        // White text is used in both states; only the background drawable changes.
        title.setTextColor(0xFFFFFFFF);
        subTitle.setTextColor(0xFFFFFFFF);
        selected = true; }

    public void unselect() {
        buttonLayout.setBackgroundResource(R.drawable.btn_gray_9patch);
        title.setTextColor(0xFFFFFFFF);
        subTitle.setTextColor(0xFFFFFFFF);
        selected = false; }

    public void toggle() {
        if (selected)
            unselect();
        else
            select(); }

    /**
     * Returns this class's own flag, which View.setSelected does not update.
     */
    @Override
    public boolean isSelected() {
        return selected; }

    /**
     * This overload sets the control listener, not a View.OnClickListener; the view's own click
     * handler stays the one set in init.
     */
    public void setOnClickListener(OnControlClickListener listener) {
        onButtonClick = listener; }

    public int getControlId() {
        return ctrlId; }

    public void setControlId(int id) {
        ctrlId = id; }

    /**
     * Returning true sends every touch to this layout's own onTouchEvent, so title and subtitle
     * never consume taps and the whole tile receives click and long click.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true; }
}
