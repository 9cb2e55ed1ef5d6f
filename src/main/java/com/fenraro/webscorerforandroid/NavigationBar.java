/*
 * Custom title bar with a left and a right button, each made of an image inside a clickable frame
 * plus a text label, and a title between them. Every constructor calls init, which inflates the
 * navigationbar layout into this view, looks up the parts and installs touch and focus listeners.
 * The touch listeners tint a label while it is pressed, and the focus listeners move focus away
 * from a frame whose image is not visible. The push methods save each side's text, visibilities
 * and image on a per-side stack, and the pop methods restore them, so a temporary change such as
 * createLeftCancelButton can be undone.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Stack;

public class NavigationBar extends RelativeLayout {
    protected TextView title;
    private RelativeLayout navNar;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView leftLabel;
    private TextView rightLabel;
    private FrameLayout leftLayout;
    private FrameLayout rightLayout;

    /**
     * Snapshots pushed by pushLeftButton and pushRightButton and restored by the pop methods; each
     * side has its own stack so the two can be saved and restored independently.
     */
    private Stack<ButtonState> leftStack;
    private Stack<ButtonState> rightStack;
    /**
     * The current image resource of each button, kept here because the ImageView background cannot
     * be read back as a resource id; the push methods store it and setDefaultImages resets it.
     */
    private int leftResId;
    private int rightResId;
    private View.OnTouchListener onButtonTouch;
    private View.OnTouchListener onLabelTouch;

    public NavigationBar(Context context) {
        super(context);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Height of the bar in pixels, read from the navbar_height dimension through the application
     * context, so no instance is needed.
     */
    public static int navBarHeight() {
        return FenraroApplication.getContext().getResources().getDimensionPixelSize(R.dimen.navbar_height);
    }

    protected void init (Context context) {
        leftStack = new Stack<ButtonState>();
        rightStack = new Stack<ButtonState>();
        leftResId = R.drawable.navleft;
        rightResId = R.drawable.navright;

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout's views as children of this bar, so the findViewById calls below
        // find them.
        layoutInflater.inflate(R.layout.navigationbar, this, true);

        navNar = (RelativeLayout) findViewById(R.id.navbar);
        leftLayout = (FrameLayout) findViewById(R.id.leftBtn_layout);
        rightLayout = (FrameLayout) findViewById(R.id.rightBtn_layout);
        leftButton = (ImageView) findViewById(R.id.leftNavbarBtn);
        rightButton = (ImageView) findViewById(R.id.rightNavbarBtn);
        leftLabel = (TextView) findViewById(R.id.leftlabel);
        rightLabel = (TextView) findViewById(R.id.rightlabel);
        title = (TextView) findViewById(R.id.navbarTitle);

        // In the layout editor's preview the listeners below are skipped, leaving only the
        // inflated views.
        if(this.isInEditMode())
            return;

        // Both touch listeners return false, so the touch still reaches the view's own handling
        // and click listeners still fire; they only change the label color.
        onButtonTouch = (v1, event) -> {
            final TextView label;
            if (v1 == leftLayout)
                label = leftLabel;
            else if (v1 == rightLayout)
                label = rightLabel;
            else
                return false;

            setLabelColor(label, event.getAction());
            return false;
        };
        onLabelTouch = (v1, event) -> {
            final TextView label = (TextView) v1;
            setLabelColor(label, event.getAction());
            return false;
        };
        leftLayout.setOnTouchListener(onButtonTouch);
        rightLayout.setOnTouchListener(onButtonTouch);
        leftLabel.setOnTouchListener(onLabelTouch);
        rightLabel.setOnTouchListener(onLabelTouch);

        // When the left frame gains focus while its image is not visible, focus passes to the left
        // label, which then serves as the text button.
        leftLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
                if(leftButton.getVisibility() != View.VISIBLE)
                    leftLabel.requestFocus();
        });

        // With the right image not visible, focus skips the frame and moves to the next view below
        // it within the bar's parent; if the parent is not a ViewGroup or no such view exists,
        // focus stays on the frame.
        rightLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                if(rightButton.getVisibility() != View.VISIBLE)
                {
                    // Send focus to next view
                    final FocusFinder ff = FocusFinder.getInstance();
                    if(navNar.getParent() instanceof ViewGroup) {
                        final View v2 = ff.findNextFocus((ViewGroup) navNar.getParent(), v, View.FOCUS_DOWN);
                        if (v2 != null)
                            v2.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Green on ACTION_DOWN and white on ACTION_UP; any other action leaves the color as it is.
     */
    private void setLabelColor(TextView label, int action) {
        final Resources resources = getResources();
        if(action==MotionEvent.ACTION_DOWN)
            label.setTextColor(resources.getColor(R.color.green));
        else if(action==MotionEvent.ACTION_UP)
            label.setTextColor(resources.getColor(R.color.white));
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden image and label taking up their space in the
     * layout.
     */
    public void hideLeftButton(boolean isHidden){
        leftButton.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        leftLabel.setVisibility(isHidden? View.INVISIBLE : View.VISIBLE);
    }

    public void showCancelLabel(){
        leftLabel.setVisibility(VISIBLE);
    }

    public void hideRightButton(boolean isHidden){
        rightButton.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        rightLabel.setVisibility(isHidden? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * When hiding, the label width is first set from the measured width of txt plus padding, so
     * the invisible label still reserves room for that text; when showing, its height goes back to
     * wrap content.
     */
    public void hideRightButton(boolean isHidden, String txt) {
        if(isHidden) {
            final Paint tp = rightLabel.getPaint();
            final float width = tp.measureText(txt);
            rightLabel.setWidth(rightLabel.getPaddingLeft() + getPaddingRight() + (int) width);
        } else {
            final ViewGroup.LayoutParams params = rightLabel.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rightLabel.setLayoutParams(params);
        }
        rightButton.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        rightLabel.setVisibility(isHidden? View.INVISIBLE : View.VISIBLE);
    }

    public int getRightButtonVisibility(){
        return rightButton.getVisibility();
    }

    public int getLeftButtonVisibility(){
        return leftButton.getVisibility();
    }

    public int getRightLabelVisibility(){
        return rightLabel.getVisibility();
    }

    public int getLeftLabelVisibility(){
        return leftLabel.getVisibility();
    }

    public String getLeftButtonText() {
        return leftLabel.getText().toString();
    }

    public void setLeftButtonText(String newTitle) {
        leftLabel.setText(newTitle);
    }

    public String getRightButtonText() {
        return rightLabel.getText().toString();
    }

    public void setRightButtonText(String newTitle) {
        rightLabel.setText(newTitle);
    }

    public void setRightButtonImage(int resId) {
        rightResId = resId;
        rightButton.setBackgroundResource(resId);
    }

    public void setLeftButtonImage(int resId) {
        leftResId = resId;
        leftButton.setBackgroundResource(resId);
    }

    /**
     * Leaves only a Cancel label: the image is set GONE so it takes no space, and setFocusLeft
     * will then focus the label.
     */
    public void createLeftCancelButton(){
        final Resources resources;
        resources = getResources();
        leftLabel.setText(resources.getString(R.string.cancel));
        leftLabel.setVisibility(VISIBLE);
        leftButton.setVisibility(GONE);
    }

    public void createRightDoneButton() {
        final Resources resources;
        resources = getResources();
        rightLabel.setText(resources.getString(R.string.done));
        rightLabel.setVisibility(VISIBLE);
        rightButton.setVisibility(GONE);
    }

    public void createLeftDoneButton() {
        final Resources resources;
        resources = getResources();
        leftLabel.setText(resources.getString(R.string.done));
        leftLabel.setVisibility(VISIBLE);
        leftButton.setVisibility(GONE);
    }

    public void setDefaultImages() {
        setLeftButtonImage(R.drawable.navleft);
        leftButton.setVisibility(VISIBLE);
        setRightButtonImage(R.drawable.navright);
        rightButton.setVisibility(VISIBLE);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String newTitle) {
        title.setText(newTitle);
    }

    /**
     * Makes the title focusable in both touch and key modes, then asks its parent to give it
     * focus.
     */
    public void setFocus() {
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);
        final ViewParent parent = title.getParent();
        parent.requestChildFocus(title, title);
    }

    /**
     * The listener goes on both the frame and the label so either can be tapped; it is also kept
     * in the frame's tag, which is where getLeftButtonOnClickListener reads it back. The right
     * side sets no tag.
     */
    public void setLeftButtonOnClickListener(View.OnClickListener onLeftButtonClickListener) {
        leftLayout.setOnClickListener(onLeftButtonClickListener);
        leftLayout.setTag(onLeftButtonClickListener);
        leftLabel.setOnClickListener(onLeftButtonClickListener);
    }

    /**
     * Returns null until setLeftButtonOnClickListener has stored a listener in the tag.
     */
    public View.OnClickListener getLeftButtonOnClickListener() {
        return (View.OnClickListener) leftLayout.getTag();
    }

    public void setRightButtonOnClickListener(View.OnClickListener onRightButtonClickListener) {
        rightLayout.setOnClickListener(onRightButtonClickListener);
        rightLabel.setOnClickListener(onRightButtonClickListener);
    }

    public View getLeftButtonView() {
        return leftLayout;
    }

    public View getRightButtonView() {
        return rightLayout;
    }

    public void setTitleOnClickListener(View.OnClickListener onClickListener) {
        title.setOnClickListener(onClickListener);
    }

    /**
     * Pushes both sides at once; pair each call with popButtons so the left and right stacks stay
     * at the same depth.
     */
    public void pushButtons() {
        pushLeftButton();
        pushRightButton();
    }

    public void popButtons() {
        popLeftButton();
        popRightButton();
    }

    public void pushLeftButton(){
        ButtonState buttonState = new ButtonState(leftLabel, leftButton, leftResId);
        leftStack.push(buttonState);
    }

    /**
     * Does nothing on an empty stack. Otherwise it restores text, label and image visibility and
     * the image, going through setLeftButtonImage so leftResId again matches the restored image.
     */
    public void popLeftButton(){
        if(!leftStack.empty()){
            ButtonState buttonState = leftStack.pop();
            setLeftButtonText(buttonState.getLabel().toString());
            leftLabel.setVisibility(buttonState.getLabelVisibility());
            setLeftButtonImage(buttonState.getResId());
            leftButton.setVisibility(buttonState.getImageVisibility());

        }
    }

    public void pushRightButton(){
        ButtonState buttonState = new ButtonState(rightLabel, rightButton, rightResId);
        rightStack.push(buttonState);
    }

    public void popRightButton(){
        if(!rightStack.empty()){
            ButtonState buttonState = rightStack.pop();
            setRightButtonText(buttonState.getLabel().toString());
            rightLabel.setVisibility(buttonState.getLabelVisibility());
            setRightButtonImage(buttonState.getResId());
            rightButton.setVisibility(buttonState.getImageVisibility());
        }
    }

    public TextView getRightLabel(){
        return rightLabel;
    }

    public TextView getLeftLabel(){
        return leftLabel;
    }

    /**
     * Focuses the frame when the image is visible, otherwise the label, so focus lands on
     * whichever part shows the button.
     */
    public void setFocusRight(){
        if(rightButton.getVisibility()==View.VISIBLE) {
            rightLayout.requestFocus();
        }else {
            rightLabel.requestFocus();
        }
    }

    public void setFocusLeft(){
        if(leftButton.getVisibility()==View.VISIBLE){
            leftLayout.requestFocus();
        }else{
            leftLabel.requestFocus();
        }
    }

    /**
     * Snapshot of one button taken at push time: label text, label and image visibility, and the
     * image resource id passed in.
     */
    private static class ButtonState {
        private final CharSequence label;
        private final int labelVisibility;
        private final int imageVisibility;
        private final int resId;

        public ButtonState(TextView label, ImageView imageView, int resId){
            this.label = label.getText();
            this.resId = resId;
            this.labelVisibility = label.getVisibility();
            this.imageVisibility = imageView.getVisibility();
        }

        public CharSequence getLabel() {
            return label;
        }

        public int getLabelVisibility() {
            return labelVisibility;
        }

        public int getImageVisibility() {
            return imageVisibility;
        }

        public int getResId() {
            return resId;
        }
    }
}
