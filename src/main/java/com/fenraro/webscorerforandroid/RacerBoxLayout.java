/*
 * A horizontal scroller that shows racer boxes in fixed-width columns and turns the scroll offset
 * into visible column numbers. Screen size comes from stored preferences when they are set and
 * from the display metrics otherwise. Paging moves by one screen width and wraps to the other end
 * when it can no longer move, unless the optional listener refuses. The listener also receives
 * every scroll change. Display density helpers and a status bar height lookup are included.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

public class RacerBoxLayout extends HorizontalScrollView
{
    /**
     * Status bar heights in pixels for each density bucket, used only when the system dimension
     * can't be found.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    private static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
    private static final int XXHIGH_DPI_STATUS_BAR_HEIGHT = 75;
    private static final int XXXHIGH_DPI_STATUS_BAR_HEIGHT = 100;

    /**
     * Optional; while it is null, paging always wraps around.
     */
    private OnScrollChangedListener onScrollListener;
    protected int mTouchSlop;
    private int columnWidth;
    
    /**
     * Horizontal box margin in pixels; a page scroll that moves no more than this counts as no
     * movement.
     */
    private int hMargin;

    public RacerBoxLayout(Context context)
    {
        super(context);
        init(context);
    }

    public RacerBoxLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // Asks the parent views not to intercept this view's touch events.
        requestDisallowInterceptTouchEvent(true);
        setHorizontalScrollBarEnabled(false);

        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        
        Resources res = getResources();
        hMargin = res.getDimensionPixelSize(R.dimen.box_hmargin);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null)
        {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        onScrollListener = listener;
    }
    
    /**
     * Receives scroll changes and decides whether paging may wrap in the given direction: -1 wraps
     * from the start to the end, 1 from the end to the start.
     */
    abstract static class OnScrollChangedListener
    {
        public abstract void onScrollChanged(int l, int t, int oldl, int oldt);
        public abstract boolean canScrollToEnd(int direction);
    }

    /**
     * Integer division by the column width; for example, scrollX 250 with 100 px columns gives
     * column 2. The width must not be zero.
     */
    public int getFirstVisibleColumn(int colWidth)
    {
        return Math.max(getScrollX() / colWidth, 0);
    }
    
    /**
     * Example: scrollX 250, screen 480 and column 100 give first column 2 plus 4 whole columns
     * minus 1, plus 1 for the partly scrolled column, so the last column is 6.
     */
    public int getLastVisibleColumn(int colWidth)
    {
        int firstCol = getFirstVisibleColumn(colWidth);
        boolean skewPage = ((getScrollX() % colWidth) > 0);
        return firstCol + (getScreenWidth() / colWidth) - 1 + (skewPage ? 1 : 0);
    }
    
    /**
     * Accepts up to firstCol plus one page, one column past the columns that fit whole, so a
     * partly shown column counts as visible.
     */
    public boolean isVisible(int col, int colWidth)
    {
        int firstCol = getFirstVisibleColumn(colWidth);
        if (col < firstCol) return false;
        if (col > firstCol + (getScreenWidth() / colWidth)) return false;
        return true;
    }

    /**
     * Compares pixel positions: the column is visible if its span [x, x+width] touches [scrollX,
     * scrollX+screenWidth], and shared edges count.
     */
    public boolean isVisible(ColumnLayout.LayoutParams lp)
    {
        boolean visible;
        int scrollX = getScrollX();
        int screenWidth = getScreenWidth();

        visible = (lp.x + lp.width >= scrollX && lp.x <= scrollX + screenWidth);
        
        return visible;
    }
    
    /**
     * Builds fresh metrics from the default display on each call.
     */
    private DisplayMetrics getDisplayMetrics()
    {
        WindowManager windowmanager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        
        return dm;
    }
    
    /**
     * scrollBy is clamped at the left edge, so moving no more than hMargin means the view was
     * already at the start. It then jumps to the largest offset, the first child's width minus
     * this view's width.
     */
    public void scrollPageLeft()
    {
        int scrollXBegin = getScrollX();
        scrollBy(-getScreenWidth(), 0);
        int scrollXEnd = getScrollX();
        int scrollXDelta = Math.abs(scrollXBegin - scrollXEnd);
        // Already at the start: wrap around to the end.
        if (scrollXDelta <= hMargin)
        {
            if (onScrollListener == null || onScrollListener.canScrollToEnd(-1))
            {
                scrollTo(getChildAt(0).getMeasuredWidth() - getMeasuredWidth(), 0);
            }
        }
    }

    /**
     * At the right edge the clamped scroll barely moves, so paging right wraps to offset 0 if the
     * listener allows it.
     */
    public void scrollPageRight()
    {
        int scrollXBegin = getScrollX();
        scrollBy(getScreenWidth(), 0);
        int scrollXEnd = getScrollX();
        int scrollXDelta = Math.abs(scrollXBegin - scrollXEnd);
        // Already at the end: wrap around to the start.
        if (scrollXDelta <= hMargin)
        {
            if (onScrollListener == null || onScrollListener.canScrollToEnd(1))
            {
                scrollTo(0, 0);
            }
        }
    }
    
    public void scrollToStart()
    {
        scrollTo(0, 0);
    }
    
    /**
     * Sets the offset to the column's left edge; HorizontalScrollView clamps offsets past the
     * content.
     */
    public void scrollToColumn(int col, int colWidth)
    {
        scrollTo(col * colWidth, 0);
    }
    
    /**
     * The PortraitWidth or LandscapeWidth preference, chosen by the current orientation, overrides
     * the display; a missing or zero value falls back to the display width.
     */
    public int getScreenWidth()
    {
        int screenWidth = 0;
        int orientation = getResources().getConfiguration().orientation;
        FenraroApplication app = FenraroApplication.getInstance();
        SharedPreferences pref = app.getPreferences();

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            screenWidth = pref.getInt("PortraitWidth", 0);
        else
            screenWidth = pref.getInt("LandscapeWidth", 0);
        
        if (screenWidth == 0)
            screenWidth = getDisplayMetrics().widthPixels;
        
        return screenWidth;
    }
    
    /**
     * Number of whole columns per screen; for example, 480 / 100 gives 4.
     */
    public int pageSize(int colWidth)
    {
        return getScreenWidth() / colWidth;
    }
    
    /**
     * Works like getScreenWidth, using the PortraitHeight and LandscapeHeight preferences.
     */
    public int getScreenHeight()
    {
        int screenHeight = 0;
        int orientation = getResources().getConfiguration().orientation;
        FenraroApplication app = FenraroApplication.getInstance();
        SharedPreferences pref = app.getPreferences();
        
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            screenHeight = pref.getInt("PortraitHeight", 0);
        else
            screenHeight = pref.getInt("LandscapeHeight", 0);
        
        if (screenHeight == 0)
            screenHeight = getDisplayMetrics().heightPixels;

        return screenHeight;
    }

    public int getDpi()
    {
        return getDisplayMetrics().densityDpi;
    }
    
    public float getDensity()
    {
        return getDisplayMetrics().density;
    }
    
    public float getDpiY()
    {
        return getDisplayMetrics().ydpi;
    }
    
    public float getDpiX()
    {
        return getDisplayMetrics().xdpi;
    }
    
    /**
     * Example: at density 2.0, 100 px becomes 50 dp; pxFromDp does the reverse.
     */
    public float dpFromPx(final float px)
    {
        return px / getDisplayMetrics().density;
    }


    public float pxFromDp(final float dp)
    {
        return dp * getDisplayMetrics().density;
    }
    
    /**
     * Uses the platform's status_bar_height dimension when it exists; otherwise it takes the table
     * value for the current density, and any density not listed falls back to the medium value.
     */
    public int getAndroidStatusBarHeight()
    {
        int statusBarHeight=-1;
        
        //Get the height of the android status bar
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        else
        {
            switch(getDpi())
            {
                case DisplayMetrics.DENSITY_HIGH:
                    statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    statusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    statusBarHeight = XXHIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    statusBarHeight = XXXHIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                default:
                    statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }
        }

        return statusBarHeight;
    }

    public int getColumnWidth()
    {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth)
    {
        this.columnWidth = columnWidth;
    }
}
