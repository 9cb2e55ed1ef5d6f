/*
 * onTextChanged and onSizeChanged both call resizeText, which binary-searches a size between the
 * two bounds set in init. For each trial size it asks fits to lay the text out with a copy of the
 * paint, then applies the largest size that fits.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A text view that shrinks its text until it fits: within maxLines lines of the view's width and,
 * when the view has a fixed height, within that height. The text size given in the layout is the
 * largest size used; 8sp is the smallest.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8f;

	private float maxTextSize;
	private float minTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// If the layout size is below 8sp, both bounds are that size and the text never changes
		// size.
		if (minTextSize > maxTextSize)
			minTextSize = maxTextSize;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh)
			resizeText(w, h);
	}

	private void resizeText(int width, int height) {
		// Called from the superclass constructor before init has run.
		if (maxTextSize == 0)
			return;
		// Before the view has a width there is nothing to measure against.
		int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (availableWidth <= 0)
			return;
		CharSequence text = getText();
		if (text == null || text.length() == 0) {
			// Empty text goes back to the largest size, ready for the next text.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
			return;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		boolean fixedHeight = params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT;
		// A wrapped height passes 0, which fits reads as no height limit.
		int availableHeight = fixedHeight ? height - getCompoundPaddingTop() - getCompoundPaddingBottom() : 0;

		// Binary search on whole pixels for the largest size that fits.
		float low = minTextSize;
		float high = maxTextSize;
		// Text that fits at the largest size skips the search.
		if (fits(text, high, availableWidth, availableHeight)) {
			low = high;
		} else {
			// high is known not to fit, and the gap halves until it is 1px or less. Example: from
			// 20 to 40, with 30 fitting and 35 not, low becomes 30 and high 35, then 32.5 is tried
			// and so on. If no trial fits, the minimum is used without being checked.
			while (high - low > 1f) {
				float mid = (low + high) / 2f;
				if (fits(text, mid, availableWidth, availableHeight))
					low = mid;
				else
					high = mid;
			}
		}
		if (low != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
	}

	private boolean fits(CharSequence text, float size, int width, int height) {
		// A copy, so trial sizes never touch the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding())
				.build();
		int maxLines = getMaxLines();
		if (maxLines > 0 && layout.getLineCount() > maxLines)
			return false;
		// A word wider than the view is broken inside the word; that is not a fit.
		for (int i = 0; i < layout.getLineCount() - 1; i++) {
			int end = layout.getLineEnd(i);
			// A line ends mid-word when its last character and the next one are both
			// non-whitespace and the last is not a hyphen.
			if (end > 0 && end < text.length() && !Character.isWhitespace(text.charAt(end - 1)) && text.charAt(end - 1) != '-'
					&& !Character.isWhitespace(text.charAt(end)))
				return false;
		}
		return height <= 0 || layout.getHeight() <= height;
	}
}
