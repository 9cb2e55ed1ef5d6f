/*
 * A view group that places each child at the absolute pixel offset stored in its own LayoutParams,
 * which come from the x and y fields or from XML attributes. Measuring sizes the group to the
 * right edge of a designated last child and the bottom edge of a designated bottom child when both
 * are set through the four-argument addView. Otherwise it uses the farthest right and bottom edges
 * of any visible child. After every layout pass an optional listener is told that layout has
 * finished.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ColumnLayout extends ViewGroup {
	private OnLayoutCompletedListener onLayoutListener;
	/**
	 * Set only through the four-argument addView and cleared by removeAllViews; used as a sizing
	 * shortcut in onMeasure.
	 */
	private View lastChild;
	private View bottomChild;
	
	public static class LayoutParams extends ViewGroup.LayoutParams {
   		public int x;
        public int y;

        public LayoutParams(int w, int h, int xpos, int ypos) {
            super(w, h);
            x = xpos;
            y = ypos;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Indexes 0 and 1 of the styleable array hold the x and y offsets; an attribute that
            // is not given yields 0.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ColumnLayout_Layout);
            x = a.getDimensionPixelOffset(0, 0);
            y = a.getDimensionPixelOffset(1, 0);
            a.recycle();
        }

        /**
         * Converted params keep their width and height, but x and y start at 0, so the child sits
         * at the top-left corner.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    abstract static class OnLayoutCompletedListener {
        public abstract void onLayoutCompleted();
    }
    
    public ColumnLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColumnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColumnLayout(Context context) {
        super(context);
    }

    public void setOnLayoutListener(OnLayoutCompletedListener listener) {
        onLayoutListener = listener;
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        int count = getChildCount();

        // Measure all children (we need to do this in order to be able to size ourselves)

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Shortcut when both are set: a last child at x 300 with width 80 gives a width of 380,
        // and a bottom child at y 500 with height 40 gives a height of 540. No other child is
        // checked, even one that reaches farther.
        if(lastChild != null && bottomChild != null) {
        	LayoutParams lp = (LayoutParams) lastChild.getLayoutParams();
        	
        	maxWidth = lp.x + lastChild.getMeasuredWidth();
        	
        	lp = (LayoutParams) bottomChild.getLayoutParams();
	            
            maxHeight = lp.y + bottomChild.getMeasuredHeight();
    	} else {
	        // Scan: children at x 10 width 50 and x 40 width 30 give a width of 60; GONE children
	        // are skipped, while INVISIBLE ones still count.
	        for (int i = 0; i < count; i++) {
	            final View child = getChildAt(i);
	            if (child.getVisibility() != GONE) {
	                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
	                
	                int width = lp.x + child.getMeasuredWidth();
	                int height = lp.y + child.getMeasuredHeight();
	
	                maxWidth = Math.max(maxWidth, width);
	                maxHeight = Math.max(maxHeight, height);
	            }
	        }
    	}
        // Report our final dimensions.
        
        setMeasuredDimension(resolveSizeAndState(maxWidth,  widthMeasureSpec,  0),
        					 resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Each child gets its offset and its measured size; the group's l, t, r and b are
                // not used, since child coordinates are already relative to the group.
                child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(),
                       					 lp.y + child.getMeasuredHeight());
            }
        }

        if (onLayoutListener != null) {
            onLayoutListener.onLayoutCompleted();
        }
    }

    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Rejecting other param types makes the framework convert them through generateLayoutParams,
     * so the casts in onMeasure and onLayout always succeed.
     */
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

	@Override
	public boolean shouldDelayChildPressedState() {
		// Children show their pressed state at once instead of after the delay used in scrolling
		// containers.
		return false;
	}
    
	/**
	 * The designated children are cleared too, so measuring does not refer to removed views.
	 */
	public void removeAllViews() {
		super.removeAllViews();
		
		lastChild = null;
		bottomChild = null;
	}
	
	/**
	 * A true flag replaces any earlier designated child, and one child may be both the last and
	 * the bottom child.
	 */
	public void addView(View child, LayoutParams params, boolean lastChild, boolean bottomChild) {
		addView(child, params);
		
		if(lastChild)
			this.lastChild = child;
		
		if(bottomChild)
			this.bottomChild = child;
	}
}
