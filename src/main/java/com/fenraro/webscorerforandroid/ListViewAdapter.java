/*
 * Makes BaseAdapter's notifyDataSetChanged callable as dataSetChanged so activities can refresh.
 */
package com.fenraro.webscorerforandroid;

import android.widget.BaseAdapter;

public abstract class ListViewAdapter extends BaseAdapter {
    public void dataSetChanged() {
        notifyDataSetChanged();
    }
}
