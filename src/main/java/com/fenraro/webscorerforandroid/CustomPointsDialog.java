/*
 * Dialog that lists custom team-scoring points as a two-column table of place and points, backed
 * by a SparseIntArray handed in by the factory method. The view is built with a bold header row
 * above an adapter that reads the shared map by index. Because the map is held only in a field, it
 * is written to the saved state as two parallel int arrays and read back in onCreateView when the
 * fragment is recreated without it.
 */
package com.fenraro.webscorerforandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomPointsDialog extends DialogFragment {

    private ListView pointsList;
    private Button close;
    /**
     * Maps place number to points; SparseIntArray keeps its keys sorted ascending, so index i
     * yields rows in place order.
     */
    private SparseIntArray pointsForPlace;

    public SparseIntArray getPointsForPlace() {
        return pointsForPlace;
    }

    public void setPointsForPlace(SparseIntArray pointsForPlace) {
        this.pointsForPlace = pointsForPlace;
    }

    public static CustomPointsDialog newInstance(Intent intent, SparseIntArray pointsForPlace) {

        final CustomPointsDialog descriptionDialog = new CustomPointsDialog();
        // The map is stored as a field rather than in fragment arguments, so it survives
        // recreation only through onSaveInstanceState.
        descriptionDialog.setPointsForPlace(pointsForPlace);

        return descriptionDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Dialog dialog = getDialog();
        // hide title
        if (dialog != null) {
            // The title feature has to be requested before the dialog's content is set, which
            // happens after onCreateView returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        // Restore only when the field is empty, as after recreation; the two arrays are paired by
        // index, so places[i] gets points[i].
        if (pointsForPlace == null && savedInstanceState != null) {
            int[] places = savedInstanceState.getIntArray("pointsPlaces");
            int[] points = savedInstanceState.getIntArray("pointsValues");
            if (places != null && points != null) {
                pointsForPlace = new SparseIntArray(places.length);
                for (int i = 0; i < places.length; i++) {
                    pointsForPlace.put(places[i], points[i]);
                }
            }
        }

        View view = inflater.inflate(R.layout.custompoints_dialog, container, false);

        this.pointsList = (ListView) view.findViewById(R.id.list);
        // The header row is added as not selectable, before setAdapter, since older platforms
        // accept headers only before an adapter is set.
        this.pointsList.addHeaderView(getHeaderView(this.pointsList), null, false);
        // Header and footer lists are empty because the header is already attached to the ListView
        // itself.
        HeaderViewListAdapter adapter = new HeaderViewListAdapter(new ArrayList(), new ArrayList(), new CustomPointsAdapter());
        this.pointsList.setAdapter(adapter);

        this.close = (Button) view.findViewById(R.id.close);
        this.close.setOnClickListener(view1 -> dismissAllowingStateLoss());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pointsForPlace != null) {
            int[] places = new int[pointsForPlace.size()];
            int[] points = new int[pointsForPlace.size()];
            // Example: a map of place 1 to 10 points and place 2 to 8 points is saved as places
            // [1, 2] and points [10, 8].
            for (int i = 0; i < places.length; i++) {
                places[i] = pointsForPlace.keyAt(i);
                points[i] = pointsForPlace.valueAt(i);
            }
            outState.putIntArray("pointsPlaces", places);
            outState.putIntArray("pointsValues", points);
        }
    }

    public View getHeaderView(ViewGroup viewGroup) {
        View row = getActivity().getLayoutInflater().inflate(R.layout.twocolumnrow, viewGroup, false);
        row.setBackgroundResource(R.color.header_gray);
        TextView col1 = (TextView) row.findViewById(R.id.col1);
        col1.setTypeface(null, Typeface.BOLD);
        col1.setText(getString(R.string.Place));
        TextView col2 = (TextView) row.findViewById(R.id.col2);
        col2.setTypeface(null, Typeface.BOLD);
        col2.setText(getString(R.string.Points));
        return row;
    }

    /**
     * Adapter over the enclosing dialog's map: getItem is the points text at index i and getView
     * pairs it with keyAt(i), so both columns come from the same position.
     */
    public class CustomPointsAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            return pointsForPlace.size();
        }

        @Override
        public Object getItem(int i) {
            return Integer.toString(pointsForPlace.valueAt(i));
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.twocolumnrow, viewGroup, false);
            TextView col1 = (TextView) row.findViewById(R.id.col1);
            col1.setText(Integer.toString(pointsForPlace.keyAt(i)));
            TextView col2 = (TextView) row.findViewById(R.id.col2);
            col2.setText((String)getItem(i));
            return row;
        }
    }
}
