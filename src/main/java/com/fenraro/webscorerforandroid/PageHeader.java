/*
 * Compound header view that inflates its layout into itself and exposes a title, a subtitle and
 * left and right arrow buttons. Both constructors call init, which finds the child views, so the
 * setters work only after construction.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PageHeader extends RelativeLayout {

	private ImageViewEx leftArrow;
	private ImageViewEx rightArrow;
	private TextView pageTitle;
	private TextView subTitle;
	private Context context;

	public PageHeader(Context context) {
		super(context);
		init(context);
	}

	public PageHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.PageHeader);
		int n = ta.getIndexCount();
		for (int i = 0; i < n; i++) {
			ta.getIndex(i);
		}
		// The TypedArray must be recycled after reading, as the framework requires.
		ta.recycle();
		init(context);
	}

	protected void init(Context context) {

		// Kept for the dp-to-pixel conversion in hideSubTitle.
		this.context = context;

		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true puts the layout's children directly under this RelativeLayout.
		mInflater.inflate(R.layout.pageheader, this, true);
		leftArrow = (ImageViewEx) findViewById(R.id.leftarrow);
		rightArrow = (ImageViewEx) findViewById(R.id.rightarrow);
		pageTitle = (TextView) findViewById(R.id.pagetitle);
		subTitle = (TextView) findViewById(R.id.subtitle);
	}

	public void setTitle(String title) {
		pageTitle.setText(title);
	}

	public void setSubTitle(String title) {
		subTitle.setText(title);
	}

	public void setLeftArrowOnClickListener(OnClickListener listener) {
		leftArrow.setOnClickListener(listener);
	}

	public void setRightArrowOnClickListener(OnClickListener listener) {
		rightArrow.setOnClickListener(listener);
	}

	/**
	 * Hiding sets the title's bottom margin to 10 dp. Passing false only shows the subtitle again
	 * and leaves that margin in place.
	 */
	public void hideSubTitle(boolean hide) {
		subTitle.setVisibility(hide ? View.GONE : View.VISIBLE);
		if (hide) {
			RelativeLayout.LayoutParams params = (LayoutParams) pageTitle
					.getLayoutParams();
			params.bottomMargin = (int) RaceUtils.dp2px(context, 10);
			pageTitle.setLayoutParams(params);
		}
	}

	/**
	 * INVISIBLE rather than GONE, so a hidden arrow keeps its space in the layout.
	 */
	public void hideLeftArrow(boolean hide) {
		leftArrow.setVisibility(hide ? INVISIBLE : VISIBLE);
	}

	public void hideRightArrow(boolean hide) {
		rightArrow.setVisibility(hide ? INVISIBLE : VISIBLE);
	}

	/**
	 * True only when VISIBLE, so a hidden arrow reports false.
	 */
	public boolean isRightArrowVisible() {
		return rightArrow.getVisibility() == View.VISIBLE;
	}

	public boolean isLeftArrowVisible() {
		return leftArrow.getVisibility() == View.VISIBLE;
	}
}
