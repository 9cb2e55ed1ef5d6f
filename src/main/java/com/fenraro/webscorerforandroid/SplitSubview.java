/*
 * Compound layout that inflates the splitsubview layout into itself and exposes its two lists, the
 * leader list and the split list, for callers to fill.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class SplitSubview extends RelativeLayout {
    private ListView splitView;
    private ListView leaderView;

    public SplitSubview(Context context) {
        super(context);
        init(context, null);
    }

    public SplitSubview(Context context,
                        AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SplitSubview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Every constructor calls this. attrs is not read, and both lists are looked up by id in the
     * newly inflated layout.
     */
    private void init(Context context, AttributeSet attrs){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.splitsubview, this, true);
        leaderView = (ListView) findViewById(R.id.leaderlist);

        splitView = (ListView)findViewById(R.id.splitlist);
    }

    public ListView getSplitView() {
        return splitView;
    }

    /**
     * Replaces only the stored reference; the inflated list stays in the layout.
     */
    public void setSplitView(ListView splitView) {
        this.splitView = splitView;
    }

    public ListView getLeaderView() {
        return leaderView;
    }

    public void setLeaderView(ListView leaderView) {
        this.leaderView = leaderView;
    }
}
