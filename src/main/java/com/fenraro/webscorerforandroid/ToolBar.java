package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

/********************************************************************************
 
 Parameters
 
 
 centerButtons : Boolean, default false.  Center buttons on screen if they will not fill the width of the screen.
 
 
 *******************************************************************************/

public class ToolBar extends RelativeLayout {

    /**
     * Buttons sit in one row inside a scroll view that the user cannot drag. Each page has
     * buttonsPerPage slots, and the last slot of a full page is a 'more' button. Paging is done
     * only with scrollTo.
     */
    private static final String LARGE = "_large";

    /**
     * A button id is FIRST_BUTTONID plus the button's position in buttons. Lookups turn an id back
     * into that index and new ids come from the list size, so when a button is removed the ids of
     * later buttons are renumbered to match their new positions.
     */
    private static final int FIRST_BUTTONID = 1000;

    /**
     * Static, so every ToolBar instance shares it, and the last one initialised sets it.
     */
    public static int toolbarHeightpx;
    public int toolbarWidthpx = 0;
    public int buttonWidthpx = 0;
    public int buttonHeightpx = 0;

    public int buttonsPerPage = 0;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int currentPage;
    private Context context;
    private View.OnTouchListener onTouch;
    private CustomHorizontalScrollView scrollView;
    private RelativeLayout toolBar;
    private Space filler;
    private boolean largeToolbar;
    private ArrayList<ToolbarButton> buttons;
    private ArrayList<ToolbarButton> buttonStore;
    private ArrayList<Integer> storedButtonIds;
    private boolean centerButtons;
    private boolean focusable;

    public ToolBar(Context context) {
        super(context);
        init(context, null);
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public boolean isCenterButtons() {
        return centerButtons;
    }

    // adjust center flag
    public void setCenterButtons(boolean cen) {
        if (centerButtons == cen) return;
        centerButtons = cen;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        if (cen) {
            lp.addRule(CENTER_HORIZONTAL);
        } else {
            lp.addRule(CENTER_HORIZONTAL, 0);
        }
        scrollView.setLayoutParams(lp);
    }

    public boolean isTBFocusable() {
        return focusable;
    }

    public void setTBFocusable(boolean f) {
        focusable = f;
        if (scrollView != null) scrollView.setFocusable(f);
        if (toolBar != null) toolBar.setFocusable(f);
    }

    private void init(Context cont, AttributeSet attrs) {
        context = cont;
        buttons = new ArrayList<ToolbarButton>();
        currentPage = 0;
        centerButtons = false;        // Center on screen widget if they do not use full width
        focusable = true;

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ToolBar);
            int n = ta.getIndexCount();
            for (int i = 0; i < n; ++i) {
                int attr = ta.getIndex(i);
                // getIndex returns the position within R.styleable.ToolBar, so 0 and 1 depend on
                // the order the attributes are declared there.
                if (attr == 0) {    // centerButtons
                    centerButtons = ta.getBoolean(attr, true);
                } else if (attr == 1) {    // focusable
                    focusable = ta.getBoolean(attr, true);
                }
            }
            ta.recycle();
        }


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.toolbar, this, true);

        final RelativeLayout toolbarRoot = (RelativeLayout) findViewById(R.id.toolbar_root);

        scrollView = new CustomHorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setEnableScrolling(false);             // Turn off horizontal scrolling. Only buttons do it.
        scrollView.setId(RaceUtils.generateViewId());
        RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (centerButtons) rLayout.addRule(CENTER_HORIZONTAL);
        scrollView.setLayoutParams(rLayout);
        if (!focusable) scrollView.setFocusable(false);
        toolbarRoot.addView(scrollView);


        toolBar = new RelativeLayout(context);
        rLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (centerButtons) rLayout.addRule(CENTER_HORIZONTAL);
        toolBar.setLayoutParams(rLayout);
        if (!focusable) toolBar.setFocusable(false);
        scrollView.addView(toolBar);

        filler = new Space(context);
        rLayout = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        filler.setLayoutParams(rLayout);
        toolBar.addView(filler);

        // In the layout editor preview the display and resource lookups below are skipped, so the
        // sizes stay 0.
        if (scrollView.isInEditMode()) // nothing else to do if graphical editing
            return;
        // Establish height of toolbar
        ViewGroup.LayoutParams toolbarlp = toolbarRoot.getLayoutParams();

        toolbarHeightpx = toolbarlp.height; // if height specified in layout
        final int toolbarHeightdef = (int) getResources().getDimensionPixelSize(R.dimen.toolbar_bar_height);

        if (toolbarHeightpx == 0) {    // neither attribute or height specified. Use default mininmum height
            toolbarHeightpx = toolbarHeightdef;
        }

        // Large toolbar if more than toolbar_bar_height
        largeToolbar = toolbarHeightpx > toolbarHeightdef;
        // determine width of phone screen

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics mdispDm = new DisplayMetrics();
        display.getMetrics(mdispDm);
        toolbarWidthpx = mdispDm.widthPixels;
        // use big toolbars if big screen else use small toolbars
        if (Math.min(mdispDm.widthPixels, mdispDm.heightPixels) / mdispDm.density < 720 && largeToolbar) {
            // Reached when the shorter screen side is under 720 dp (1440 px at
            // density 2.0). The large height falls back to the default, and largeToolbar turns
            // false so the plain image names are used.
            toolbarlp.height = toolbarHeightdef;
            toolbarRoot.setLayoutParams(toolbarlp);
            toolbarHeightpx = toolbarHeightdef;
            largeToolbar = false;
        }

        // Toolbar button onTouch listener
        // Set color of button to selected
        onTouch = (v, mv) -> {    // v is the clicked button
            // The pressed look is an XOR filter on the background, set on ACTION_DOWN and cleared
            // on ACTION_UP or ACTION_CANCEL. Buttons with no background get no pressed look.
            Drawable drawable = ((ToolbarButton) v).getBackground();
            if (drawable == null) {
                return false;
            }
            if (mv.getAction() == MotionEvent.ACTION_DOWN) {
                // Set color of button to selected
                drawable.setColorFilter(Color.argb(255, 155, 155, 155), PorterDuff.Mode.XOR);
                return false;
            }

            if (mv.getAction() == MotionEvent.ACTION_UP || mv.getAction() == MotionEvent.ACTION_CANCEL) {
                drawable.setColorFilter(null);    // restore original colouring
            }
            return false;                            // false so onclick is sent
        };
    }

    /**
     * Returns 0 when no drawable is found. On a large toolbar, imageName + "_large" is tried
     * first, then imageName alone.
     */
    private int imageNameToImageId(String imageName) {    // return image id given its name (and size)

        String name;
        if (largeToolbar) {
            name = imageName + LARGE;    // use large images
        } else {
            name = imageName;
        }
        int newIcon = getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (newIcon == 0 && largeToolbar)   // not found may be no large image.
        {
            newIcon = getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        }
        return newIcon;
    }

    private int createButton(int imageId, String lbl1, String lbl2) {
        // The first button's image fixes the size shared by every later button and by the 'more'
        // buttons. reset puts buttonWidthpx back to 0 so this runs again.
        if (buttonWidthpx == 0) {    // First time. Button size not yet calculated. Do it now.
            Drawable buttonImage = ResourcesCompat.getDrawable(getResources(), imageId, null);
            if (buttonImage == null) return 0;    // No drawable?
            buttonWidthpx = buttonImage.getMinimumWidth();    // more consistent results
            buttonHeightpx = buttonImage.getMinimumHeight();
            // Images shorter than the toolbar height less 10 px are scaled up with the same aspect
            // ratio. A 100 px toolbar and a 60x40 image give 135x90, and the top margin later
            // centres it with (100 - 90) / 2 = 5.
            if (buttonHeightpx < toolbarHeightpx - 10)    // shorter than toolbar height less 10 pixels
            {
                buttonWidthpx = (int) ((toolbarHeightpx - 10) * ((double) buttonWidthpx / buttonHeightpx));  // resize to fit toolbar precisely
                buttonHeightpx = toolbarHeightpx - 10;
            }

            // compute number of buttons needed to fill width of screen, spread the rest into margins
            buttonsPerPage = toolbarWidthpx / buttonWidthpx;
            // Leftover width goes out as margin pixels, right then left in turn, until less than
            // half a pixel per button remains. Width 1080 and button 130 give 8 per page and 40
            // left over, ending at rightMargin 3 and leftMargin 2, so 8 x 135 = 1080 and a page is
            // exactly one screen wide.
            int extraWidth = toolbarWidthpx - (buttonsPerPage * buttonWidthpx);
            while (extraWidth >= buttonsPerPage / 2) {
                rightMargin++;        // get an extra margin pixel on the right;
                extraWidth -= buttonsPerPage;
                if (extraWidth >= buttonsPerPage) {
                    leftMargin++;    // second time, add an extra pixel on the left
                    extraWidth -= buttonsPerPage;
                }
            }
        }
        // Must run before the new button is built. If the next slot is the last on a page, a
        // 'more' button takes it and the new button starts the next page.
        addMoreButton();
        ToolbarButton button = new ToolbarButton(context);
        if (!focusable) button.setFocusable(false);
        button.setResourceId(imageId);    // update default button image id
        button.setBackgroundResource(imageId);
        if (lbl1 != null) {
            button.getText1().setText(lbl1);
            button.getText2().setText(lbl2);    // capture label
            if (lbl2 == null) button.getText2().setVisibility(View.GONE);
            else {
                RelativeLayout.LayoutParams lp = (LayoutParams) button.getText1().getLayoutParams();
                // With two lines, text1's bottom margin is cut by 2 px, but only when that keeps
                // it non-negative.
                if (lp.bottomMargin >= 2) {
                    lp.bottomMargin -= 2;
                    button.getText1().setLayoutParams(lp);
                }
            }
        } else {
            button.getText2().setText(null);
            button.getText1().setText(null);    // capture label
            button.getText2().setVisibility(View.GONE);
            button.getText1().setVisibility(View.GONE);

        }

        int thisButton = buttons.size() + FIRST_BUTTONID;    // ids start at 1000
        button.setId(thisButton);
        buttons.add(button);
        RelativeLayout.LayoutParams rLayout;
        rLayout = new RelativeLayout.LayoutParams(buttonWidthpx, buttonHeightpx);
        rLayout.topMargin = (toolbarHeightpx - buttonHeightpx) / 2;
        rLayout.leftMargin = leftMargin;
        rLayout.rightMargin = rightMargin;
        // Only the first button has no RIGHT_OF rule, so it sits at the left edge. Each later
        // button is chained to the id one below its own.
        if (thisButton != FIRST_BUTTONID) {
            thisButton--;    // id of previous button
            rLayout.addRule(RIGHT_OF, thisButton);        // position relative to previous button
        }
        toolBar.addView(button, rLayout);
        button.setOnTouchListener(onTouch);        // set listener so background colour can be changed
        setFiller();
        return button.getId();
    }


    public int addButton(int imageId, String label1)    // No action
    {
        String[] lines = label1.split("\n");
        // label1 must not be null. With a newline, the first line goes to text2 and the second to
        // text1, and lines past the second are ignored. A single line goes to text1 and text2 is
        // hidden.
        return createButton(imageId, lines.length > 1 ? lines[1] : lines[0], lines.length > 1 ? lines[0] : null);
    }

    private int addButton(int imageId, View.OnClickListener lis)    // No labels
    {
        // If createButton returns 0, the listener call below finds no such button and does
        // nothing.
        int i = createButton(imageId, null, null);
        setButtonOnClickListener(i, lis);
        return i;
    }

    public int addButton(int imageId, String label1, String label2, View.OnClickListener lis)
    // Integer resource id
    {
        int i = createButton(imageId, label1, label2);
        setButtonOnClickListener(i, lis);
        return i;
    }

    /**************************************************************************************************************************
     // Add a button to end of toolbar.  Single line label can be in line1 or line2
     **************************************************************************************************************************/
    public int addButton(String imageName, String label1)    // No action
    {
        String[] lines = label1.split("\n");
        return createButton(imageNameToImageId(imageName), lines.length > 1 ? lines[1] : lines[0], lines.length > 1 ? lines[0] : null);
    }

    private int addButton(String imageName, View.OnClickListener lis)    // no label
    {
        return addButton(imageNameToImageId(imageName), lis);
    }

    public int addButton(String imageName, String label, View.OnClickListener lis) {
        String[] lines = label.split("\n");
        return addButton(imageNameToImageId(imageName), lines.length > 1 ? lines[1] : lines[0], lines.length > 1 ? lines[0] : null, lis);
    }

    /**************************************************************
     * Set image of a button.
     * Assumes that button ids start with 1000 and that it is using local resource ids
     *****************************************************************/
    private void setButtonImage(int btn, int imageId) {
        // Ids outside FIRST_BUTTONID to FIRST_BUTTONID + size - 1 are ignored here and in the
        // other lookups.
        if (btn < FIRST_BUTTONID || btn - FIRST_BUTTONID >= buttons.size()) return;    // no such button
        ToolbarButton mainButton = buttons.get(btn - FIRST_BUTTONID);
        // resourceId is kept next to the background so that restore and isMoreButton can read it
        // back.
        mainButton.setResourceId(imageId);    // update default button image id
        mainButton.setBackgroundResource(imageId);
    }

    /**********************************************************
     * Set image of a button.
     * Assumes that is is using local resource names
     **********************************************************/
    private void setButtonImage(int btn, String imageName) {
        setButtonImage(btn, imageNameToImageId(imageName));
    }

    /*****************************************************
     * Change a buttons image and text
     ********************************************************/
    public void setButtonImage(int buttonId, String imageName, String label) {
        setButtonImage(buttonId, imageNameToImageId(imageName));
        setButtonText(buttonId, label);
    }

    /**********************************************
     * Change a buttons text
     ********************************************/

    public void setButtonText(int btn, String label) {
        if (btn < FIRST_BUTTONID || btn - FIRST_BUTTONID >= buttons.size()) return;    // no such button
        ToolbarButton mainButton = buttons.get(btn - FIRST_BUTTONID);
        // Same line split as addButton, so label must not be null.
        String[] lines = label.split("\n");
        String lbl1 = lines.length > 1 ? lines[1] : lines[0];
        String lbl2 = lines.length > 1 ? lines[0] : null;
        if (lbl1 != null) {
            mainButton.getText1().setText(lbl1);
            mainButton.getText2().setText(lbl2);    // capture label
            if (lbl2 != null) mainButton.getText2().setVisibility(View.VISIBLE);
            else mainButton.getText2().setVisibility(View.GONE);
        } else {
            mainButton.getText2().setText(null);
            mainButton.getText1().setText(null);    // capture label
            mainButton.getText2().setVisibility(View.GONE);
            mainButton.getText1().setVisibility(View.GONE);

        }
    }

    /**********************************************************
     * Change a buttons image and callback
     **********************************************************/
    private void updateButton(int btn, String imageName, View.OnClickListener lis) {
        // The image and text change only if the id is valid, which the listener call reports.
        if (setButtonOnClickListener(btn, lis)) {    // modify and re-register callback
            setButtonImage(btn, imageName);
        }
    }

    /********************************************************
     * Change a button's image, label and callback
     **********************************************************/
    public void updateButton(int btn, String imageName, String label, View.OnClickListener lis) {
        if (setButtonOnClickListener(btn, lis)) {    // modify and re-register callback
            setButtonImage(btn, imageName);
            setButtonText(btn, label);
        }
    }

    /*****************************************************************
     * delete a single button from a toolbar
     ******************************************************************/

    private void _deleteButton(int btn)    // internal use only. Loads of assumptions
    {
        // Expects btn in range and a non-null background. Removing the entry shifts the index of
        // every later button down by one.
        ToolbarButton mainButton = buttons.get(btn - FIRST_BUTTONID);
        if (mainButton != null) {
            mainButton.getBackground().setColorFilter(null);
            ((ViewGroup) mainButton.getParent()).removeView(mainButton);
            buttons.remove(btn - FIRST_BUTTONID);
            for (int i = btn - FIRST_BUTTONID; i < buttons.size(); i++) {
                ToolbarButton b = buttons.get(i);
                b.setId(i + FIRST_BUTTONID);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) b.getLayoutParams();
                lp.addRule(RIGHT_OF, i == 0 ? 0 : i + FIRST_BUTTONID - 1);
                b.setLayoutParams(lp);
            }
        }
    }

    // external use
    public boolean deleteButton(int btn) {

        if (btn < FIRST_BUTTONID || btn - FIRST_BUTTONID >= buttons.size())
            return false;// no such button

        // On the last page, moreClicked first goes back to page 0 and deletes the trailing 'more'
        // that wraps around, returning its id. If that was the button asked for, nothing else is
        // removed.
        int moreId = 0;
        if (onLastPage()) moreId = moreClicked();

        if (moreId != btn) {
            _deleteButton(btn);
            // Hides or drops a 'more' button that no longer has a page after it.
            removeMoreButton();
        }
        setFiller();
        currentPage = 0;
        scrollView.scrollTo(0, 0);    // scrollhorizontally 0 px vertically
        return true;
    }

    /*******************************
     * Remove the last MORE button.
     **************************************************************/
    public boolean deleteLastMoreButton() {
        // Only the last page carries the wrap-around 'more'. moreClicked deletes it and returns to
        // page 0.
        if (onLastPage()) {
            moreClicked();
            removeMoreButton();
            return true;
        }
        return false;
    }

    // Delete all buttons and start all over again
    public void deleteAllButtons() {
        deleteButtons(FIRST_BUTTONID);
    }

    // Delete "more" buttons and all other buttons from button "first" to end of toolbar
    public void deleteButtons(int first) {
        // Counts down from the highest id, so each deletion is at the end and lower ids keep
        // matching their positions. Ids already gone after a 'more' is dropped make deleteButton
        // return false.
        for (int j = buttons.size() + FIRST_BUTTONID - 1; j >= first && j >= FIRST_BUTTONID; j--) {
            deleteButton(j);
        }
    }

    // change callback for a button
    public boolean setButtonOnClickListener(int btn, View.OnClickListener lis) {
        if (btn < FIRST_BUTTONID || btn - FIRST_BUTTONID >= buttons.size()) return false;
        ((ToolbarButton) buttons.get(btn - FIRST_BUTTONID)).setClickListener(lis);    // set callback
        return true;
    }

    // Enable or Disable a toolbar button. Disabled buttons are dimmed.
    public void enableButton(int btn, boolean enable) {
        if (btn < FIRST_BUTTONID || btn - FIRST_BUTTONID >= buttons.size()) return;    // no such button. Do nothing
        ToolbarButton mainButton = (ToolbarButton) buttons.get(btn - FIRST_BUTTONID);
        mainButton.setEnabled(enable);
        // Enabling clears every filter on the background, the pressed XOR one included.
        if (enable) mainButton.getBackground().setColorFilter(null);
        else {
            mainButton.getBackground().setColorFilter(Color.argb(255, 55, 55, 55), PorterDuff.Mode.LIGHTEN);
        }
    }

    // Simulate a click on a button
    public void clickButton(int btn) {
        if (btn < FIRST_BUTTONID || btn - FIRST_BUTTONID >= buttons.size()) return;    // no such button. Do nothing
        ToolbarButton mainButton = (ToolbarButton) buttons.get(btn - FIRST_BUTTONID);
        // Calls the stored listener directly, so it runs even for a disabled button.
        if (mainButton.getOnClick() != null) mainButton.getOnClick().onClick(mainButton);    // simulate a click on action button

    }


    /**************************************************************************************************************************
     void addMoreButton()    private
     // called before a button is added. Adds a 'more' button at the end of a full page,
     // or makes the previous 'more' button visible.
     **************************************************************************************************************************/
    private void addMoreButton() {
        // Example with 5 per page: at size 4 a 'more' takes index 4 (id 1004), hidden while there
        // is one page. Later ones at index 9, 14 and so on are shown at once. At size 6 the 'more'
        // two back, index 4, is shown.
        if (buttons.size() < buttonsPerPage - 1) return;
        if (buttons.size() % buttonsPerPage == buttonsPerPage - 1)    // possible need for a more button
        {
            // Once paging starts, centring is turned off so setFiller places the filler that
            // paging needs. The scroll view's layout rule is left unchanged.
            centerButtons = false;
            ToolbarButton button = createMoreButton();    // Add a 'more' button
            if (buttons.size() > buttonsPerPage)
                button.setVisibility(View.VISIBLE);    // only make it visible if there is more than one page
        } else if (buttons.size() % buttonsPerPage == 1)    // might need to make the previous more button visible
        {
            ToolbarButton button = buttons.get(buttons.size() - 2);
            button.setVisibility(View.VISIBLE);    // make previous more button visible
        }
    }

    /**************************************************************************************************************************
     void removeMoreButton()    private
     // Remove the more button if we have deleted the page that is currently being viewed
     **************************************************************************************************************************/
    private void removeMoreButton() {
        // At perPage + 1 buttons, the 'more' at index perPage - 1 is hidden. When the count is a
        // multiple of perPage, the last entry is a 'more' with no page after it and is removed.
        if (buttons.size() < buttonsPerPage) return;
        if (buttons.size() == buttonsPerPage + 1) buttons.get(buttons.size() - 2).setVisibility(View.GONE);
            // We have removed a button at the end of the second page, so make the 'more' at end of previous page invisible
        else if (buttons.size() % buttonsPerPage == 0)            // no longer need to show the more button
        {
            ToolbarButton button = buttons.get(buttons.size() - 1);
            if (button != null) {
                ((ViewGroup) button.getParent()).removeView(button);
                buttons.remove(buttons.size() - 1);
            }
        }
    }

    /******************************************************************
     CreateMoreButton()    private
     *****************************************************************/
    private ToolbarButton createMoreButton() {
        // Always chained RIGHT_OF the previous id, so some button must already exist.
        int thisButton = buttons.size() + FIRST_BUTTONID;    // ids start at 1000
        ToolbarButton button;

        button = new ToolbarButton(context);
        if (largeToolbar) {
            button.setResourceId(R.drawable.more_large);
            button.setBackgroundResource(R.drawable.more_large);
        } else {
            button.setResourceId(R.drawable.more);
            button.setBackgroundResource(R.drawable.more);
        }
        button.setId(thisButton);
        // The flag and the more drawables both mark it. save and isMoreButton go by the drawable.
        button.setMore(true);
        button.getText2().setText(null);    // capture label
        button.getText2().setVisibility(View.GONE);
        button.getText1().setText(R.string.more);    // capture label
        button.setVisibility(View.GONE);
        button.setClickable(true);
        button.setOnTouchListener(onTouch);

        // Define action when 'more' button clicked
        button.setClickListener(v -> moreClicked());

        if (!focusable) button.setFocusable(false);
        buttons.add(button);
        RelativeLayout.LayoutParams rLayout;
        rLayout = new RelativeLayout.LayoutParams(buttonWidthpx, buttonHeightpx);
        rLayout.topMargin = (toolbarHeightpx - buttonHeightpx) / 2;
        rLayout.leftMargin = leftMargin;
        rLayout.rightMargin = rightMargin;
        thisButton--;    // id of previous button
        rLayout.addRule(RIGHT_OF, thisButton);
        toolBar.addView(button, rLayout);
        setFiller();
        return button;
    }

    /*********************************************************************
     int moreClicked()
     Show the next page, or go back to the first page from the last one
     *********************************************************************/
    private int moreClicked() {
        int moreId = 0;
        // Page numbers count the 'more' buttons. Reaching the last page appends a visible 'more'
        // after the last button. The next click deletes it and returns to page 0.
        if (!onLastPage())    // Display buttons on next page
        {
            currentPage++;
            if (onLastPage()) {        // Make more button on new current page visible.
                ToolbarButton mbb = createMoreButton();
                mbb.setVisibility(View.VISIBLE);
            }
            // A page is one screen wide, so page 2 on a 1080 px screen scrolls to x = 2160.
            scrollView.scrollTo(currentPage * toolbarWidthpx, 0);
        } else    // already on last page. Go back to first page AND DELETE LAST BUTTON
        {
            // Id of the last button: with 12 buttons, 12 + 999 = 1011, which is index 11.
            moreId = buttons.size() + 999;
            ToolbarButton button = buttons.get(buttons.size() - 1);
            _deleteButton(buttons.size() + 999);    // delete last button
            setFiller();
            currentPage = 0;
            scrollView.scrollTo(0, 0);    // scrollhorizontally 0 px vertically
        }
        return moreId;
    }

    /*********************************************************************
     private boolean onLastPage()
     *********************************************************************/

    private boolean onLastPage() {
        // A single page never counts as last. With 5 per page, 12 buttons give last page 2. 10
        // buttons give 10 / 5 = 2, lowered to 1 because nothing spills over.
        if (buttons.size() <= buttonsPerPage) return false;
        int lastPage = buttons.size() / buttonsPerPage;            // last page. include MORE button
        if (buttons.size() % buttonsPerPage == 0) lastPage--;    // nothing to spill over IGNORE more
        return (currentPage == lastPage);
    }


    private void setFiller() {
        // Skipped while centring, because a screen-wide filler would stretch the wrap-content
        // scroll view to full width.
        if (centerButtons || buttons.size() == 0) return;
        // end of last button is beginning of filler
        ToolbarButton lastButton = buttons.get(buttons.size() - 1);
        RelativeLayout.LayoutParams rLayout;
        rLayout = (RelativeLayout.LayoutParams) filler.getLayoutParams();
        // A full screen of space after the last button leaves room to scroll a partly filled last
        // page to the left edge.
        rLayout.width = toolbarWidthpx;
        rLayout.addRule(RIGHT_OF, lastButton.getId());
        filler.setLayoutParams(rLayout);
    }


    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int p) {
        if (currentPage == p) return;
        // moreClicked steps one page forward and wraps from the last page to 0. With several
        // pages, p is reached only if it is no higher than the last page index.
        while (currentPage != p) {
            moreClicked();
        }

    }

    /**************************************************************************************************************************
     // Save all tool buttons except 'more' buttons and clear the stored button ids
     void save()
     **************************************************************************************************************************/

    public void save() {
        // Keeps references to the existing views, not copies. 'more' buttons are left out because
        // adding buttons creates them again. The stored ids are cleared as well.
        if (buttonStore == null) {
            buttonStore = new ArrayList<>();
            storedButtonIds = new ArrayList<>();
        }
        buttonStore.clear();
        storedButtonIds.clear();
        for (ToolbarButton button : buttons) {
            if (!button.isMoreButton()) buttonStore.add(button); // copy all toolbar buttons except more buttons
        }
    }

    public int getStoredButtonId(int index) {
        // Returns 0 when nothing is stored at that index.
        if (storedButtonIds == null || index >= storedButtonIds.size()) return 0;
        return storedButtonIds.get(index);
    }

    public int saveButtonId(int buttonId) {    // save info regarding which buttons on toolbar are in use
        // Returns 0 until save has run. Otherwise returns the index the id was stored at.
        if (storedButtonIds == null) return 0;
        storedButtonIds.add(buttonId);
        return storedButtonIds.size() - 1;
    }

    /***********************************************************************************************************************************************************************
     // Restore buttons from last save at end of toolbar, re-adding the buttons
     void restore()
     ***********************************************************************************************************************************************************************/


    public void restore() {
        if (buttonStore != null) {
            if (!buttonStore.isEmpty()) {
                for (ToolbarButton but : buttonStore) {
                    // Each saved button is added again at the end as a new view with a new id,
                    // reusing its image id, both text lines, listener and enabled state.
                    int id = addButton(but.getResourceId(), but.getText1().getText().toString(), but.getText2().getText().toString(), but.getOnClick());
                    enableButton(id, but.isEnabled());
                }
                buttonStore.clear();
            }
        }
    }


    public void clearButtonIds() {
        if (storedButtonIds != null) storedButtonIds.clear();
    }

    // Remove all buttons and set for as if toolbar is new
    public void reset() {
        deleteAllButtons();
        currentPage = 0;
        // The margin loop in createButton only adds to these, so they go back to 0. Then
        // buttonWidthpx = 0 makes the next createButton work out size, margins and buttonsPerPage
        // again.
        leftMargin = 0;
        rightMargin = 0;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics mdispDm = new DisplayMetrics();
        display.getMetrics(mdispDm);
        toolbarWidthpx = mdispDm.widthPixels;
        buttonWidthpx = 0;
    }

}
