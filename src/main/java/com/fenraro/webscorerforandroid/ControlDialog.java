/*
 * A titled strip of ControlButtons laid out left to right in a horizontally scrolling frame, with
 * a Cancel button. Buttons are stored by caller-chosen control id, while their view ids run 1, 2,
 * 3 and so on, so each new button can be placed RIGHT_OF the previous one. A click makes the
 * tapped button the only selected one, then the dialog listener is called through the handler
 * about 200 ms later. close clears buttons, listener and id counter so the dialog can be refilled;
 * ctrlType, userContext and racer are held here only for callers to read back.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ControlDialog extends RelativeLayout {
    /**
     * Created on the thread that constructs the view; used to delay listener calls.
     */
    private final Handler handler = new Handler();
    private TextView dialogTitle;
    private Button cancelButton;
    private View dlgSeparator;
    private RelativeLayout buttonFrame;
    private SparseArray<ControlButton> buttons;
    /**
     * View id of the most recently added button, 0 when empty; the next button gets this plus one
     * and is placed to its right.
     */
    private int lastButtonId;
    /**
     * Control id, not view id, of the selected button.
     */
    private int selectedId;
    private int ctrlType;
    private OnDialogClickListener onClickListener;
    private Context context;
    private Object userContext;
    private Racer racer;

    /**
     * Values for ctrlType; this class stores them but never branches on them.
     */
    public static final int CTRLTYPE_CONTROL = 1;
    public static final int CTRLTYPE_CORRECTION = 2;
    public static final int CTRLTYPE_DNSDNFDSQ = 3;
    public static final int CTRLTYPE_LAPCONTROL = 4;
    public static final int CTRLTYPE_TIMEEDITOR = 5;
    public static final int CTRLTYPE_CHECKIN = 6;
    public static final int CTRLTYPE_DELETERACERS = 7;

    public interface OnDialogClickListener {
        void onClick(int ctrlId, ControlButton button);
        void onLongClick(int ctrlId, ControlButton button);
        void onCancelClick(); }

    /**
     * Delivers a click or long click; it checks onClickListener again when it fires, so a close
     * during the 200 ms gap drops the call.
     */
    private class ControlRunnable implements Runnable {
        private final int ctrlId;
        private final ControlButton ctrl;
        private boolean longClick;

        public ControlRunnable(int id, ControlButton ctl) {
            ctrlId = id;
            ctrl = ctl; }

        public ControlRunnable(int id, ControlButton ctl, boolean lngClick) {
            ctrlId = id;
            ctrl = ctl;
            longClick = lngClick; }

        @Override
        public void run() {
            if (onClickListener != null) {
                if (longClick)
                    onClickListener.onLongClick(ctrlId, ctrl);
                else
                    onClickListener.onClick(ctrlId, ctrl);
            }
        }
    }

    public ControlDialog(Context context) {
        super(context);
        init(context); }

    public ControlDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ControlDialog);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            }
        }
        a.recycle();

        init(context); }

    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.controldialog, this, true);
        HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.buttonscroll);
        scroll.setHorizontalScrollBarEnabled(false);
        dialogTitle = (TextView) findViewById(R.id.dlgtitle);
        buttonFrame = (RelativeLayout) findViewById(R.id.buttonframe);
        cancelButton = (Button) findViewById(R.id.dlgcancel);
        dlgSeparator = findViewById(R.id.dlgseparator);
        buttons = new SparseArray<>();
        lastButtonId = 0;

        // Cancel notifies the listener first, because close then clears it.
        cancelButton.setOnClickListener((View v) -> {
            if (onClickListener != null)
                onClickListener.onCancelClick();
            close(); }); }

    public void setOnDialogClick(OnDialogClickListener listener) {
        onClickListener = listener; }

    public void setTitle(String value) {
        dialogTitle.setText(value); }

    /**
     * id is the key in buttons; adding a second button with the same id replaces the map entry,
     * while the earlier view stays in the frame.
     */
    public ControlButton addButton(int id, String title, String subTitle) {
        ControlButton btn = new ControlButton(context);
        btn.setControlId(id);
        // Example: the first button gets view id 1 and no margin; the second gets id 2, the
        // ctrl_margin_left margin and RIGHT_OF 1.
        btn.setId(lastButtonId + 1);
        btn.setTitle(title);
        btn.setSubTitle(subTitle);
        btn.setOnClickListener(new ControlButton.OnControlClickListener() {
            @Override
            public void onClick(int ctrlId, ControlButton ctrl) {
                // ControlButton has already toggled when this runs, so a selected ctrl means the
                // tap turned it on, and the others are cleared to keep one selection. Tapping a
                // selected button turns it off but leaves selectedId unchanged.
                if (ctrl.isSelected()) {
                    selectedId = ctrlId;
                    for (int i = 0; i < buttons.size(); i++) {
                        ControlButton btn2 = buttons.valueAt(i);
                        if (btn2 != ctrl)
                            btn2.unselect(); } }
                if (onClickListener != null)
                    handler.postDelayed(new ControlRunnable(ctrlId, ctrl), 200); }

            @Override
            public boolean onLongClick(int ctrlId, ControlButton ctrl) {
                if (onClickListener != null) {
                    // Long clicks change neither selectedId nor the other buttons, though
                    // ControlButton has toggled this one.
                    handler.postDelayed(new ControlRunnable(ctrlId, ctrl, true), 200);
                    return true; }
                else
                    return false; } });
        Resources resources = getResources();
        LayoutParams params = new LayoutParams(resources.getDimensionPixelSize(R.dimen.ctrl_button_width), resources.getDimensionPixelSize(R.dimen.ctrl_button_height));
        params.leftMargin = lastButtonId == 0 ? 0 : resources.getDimensionPixelSize(R.dimen.ctrl_margin_left);
        if (lastButtonId != 0)
            params.addRule(RelativeLayout.RIGHT_OF, lastButtonId);
        btn.setLayoutParams(params);
        buttonFrame.addView(btn);

        buttons.put(id, btn);
        lastButtonId = btn.getId();
        return btn; }

    /**
     * Returns false for an unknown id; lastButtonId steps back by one only when the deleted button
     * was the newest.
     */
    public boolean deleteButton(int id) {
        ControlButton btn = buttons.get(id);
        if (btn != null) {
            int btnId = btn.getId();
            if (btnId == lastButtonId)
                lastButtonId = lastButtonId - 1;
            ViewGroup parent = (ViewGroup) btn.getParent();
            parent.removeView(btn);
            buttons.remove(id);
            return true; }
        return false; }

    public int getButtonCount() {
        return buttons.size(); }

    /**
     * SparseArray keeps keys in ascending order, so this is the smallest control id, or 0 when
     * there are no buttons.
     */
    public int getFirstButtonId() {
        if (buttons.size() > 0)
            return buttons.keyAt(0);
        return 0; }

    /**
     * Simulates a tap for the listener without changing any selection; nothing is posted for an
     * unknown id or without a listener.
     */
    public void clickButton(int id) {
        ControlButton btn = buttons.get(id);
        if (btn != null && onClickListener != null)
            handler.postDelayed(new ControlRunnable(id, btn), 200); }

    /**
     * Callbacks still queued then find a null listener and do nothing; selectedId keeps its value.
     */
    public void close() {
        buttonFrame.removeAllViews();
        onClickListener = null;
        buttons.clear();
        lastButtonId = 0; }

    public void setSeparatorVisibility(int value) {
        dlgSeparator.setVisibility(value); }

    public int getSelectedId() {
        return selectedId; }

    public void setSelectedId(int value) {
        selectedId = value; }

    /**
     * Matches by control id; selectedId is set even when no button has that id, in which case
     * every button ends up unselected.
     */
    public void selectButton(int id) {
        for (int i = 0; i < buttons.size(); i++) {
            ControlButton btn = buttons.valueAt(i);
            if (btn.getControlId() == id)
                btn.select();
            else
                btn.unselect(); }
        selectedId = id; }

    /**
     * Only the button's look changes; selectedId keeps its value.
     */
    public void unselect() {
        ControlButton btn = buttons.get(selectedId);
        if (btn != null)
            btn.unselect(); }

    public Object getUserContext() {
        return userContext; }

    public void setUserContext(Object value) {
        userContext = value; }

    public int getCtrlType() {
        return ctrlType; }

    public void setCtrlType(int value) {
        ctrlType = value; }

    public Racer getRacer() {
        return racer; }

    public void setRacer(Racer value) {
        racer = value; }
}
