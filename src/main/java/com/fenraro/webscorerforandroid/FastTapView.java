/*
 * A RelativeLayout that inflates the fasttapview layout into itself and hands out its header view
 * and list so callers can fill them. Each constructor goes through init, so the child views exist
 * however the view is created.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class FastTapView extends RelativeLayout
{
	private View headerView;
	private ListView fastTapView;

	public FastTapView(Context context)
	{
		super(context);
		init(context, null);
	}

	public FastTapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public FastTapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this view makes the inflated views its children, which is why findViewById
        // below can find the header and list.
        inflater.inflate(R.layout.fasttapview,this,true);

		headerView = findViewById(R.id.fasttap_header);
		fastTapView = (ListView)findViewById(R.id.fasttaplist);
	}

	public View getHeaderView()
	{
		return headerView;
	}

	/**
	 * Only the stored reference changes; the view already in the layout is neither removed nor
	 * replaced.
	 */
	public void setHeaderView(View headerView)
	{
		this.headerView = headerView;
	}

	public ListView getFastTapView()
	{
		return fastTapView;
	}

	/**
	 * Like setHeaderView, this swaps only the reference, not the list shown in the layout.
	 */
	public void setFastTapView(ListView fastTapView)
	{
		this.fastTapView = fastTapView;
	}

}
