/*
 * Lets the user set how many timing points the current race has and tick which of them the device
 * records, then returns the ticked row indexes to the caller. The count comes from a
 * NumberPickerDialog; choosing one updates the race, trims its recorded laps and saves it. The
 * list shows one row per timing point, plus a leading Start row when the race has no intervals.
 * The selected map is filled from the race's recorded laps, changed by row clicks, and turned into
 * the "Indexes" extra when the left toolbar button is pressed.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class TimingPoints extends BaseActivity implements SelectionView.SelectionViewListener, NumberPickerDialog.NumberPickerDialogListener {
    private SelectionView count;
    private ListView timingPoints;
    private ListViewAdapter listAdapter;
    private Race race;
    /**
     * Keys and values are both adapter row indexes, so the presence of a key is what marks a row
     * as ticked.
     */
    protected SparseIntArray selected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_points);

        // Without a current race nothing can be shown, so the activity reports a cancelled pick
        // and stops before any view is set up.
        if ((this.race = theApp.getCurrentRace()) == null) {
            setResult(RESULT_CANCELED, new Intent(Intent.ACTION_PICK));
            stopNonResumableActivity(true);
            return;
        }

        this.selected = new SparseIntArray();
        initSelected();

        navBar.hideRightButton(true);
        navBar.setLeftButtonText(getString(R.string.timing));
        navBar.setTitle(getString(R.string.select_timing_points));
        addToolbarHelp();
        // The left button is the only path here that delivers RESULT_OK with the selection.
        setLeftButtonOnClickListener(v -> {
            Intent data = new Intent(Intent.ACTION_PICK);
            data.putExtra("Indexes", selectedToArray());
            setResult(RESULT_OK, data);
            stopNonResumableActivity(true);
            return false;
        });

        count = (SelectionView)findViewById(R.id.numberoftimingpoints);
        count.setListener(this);

        timingPoints = (ListView)findViewById(R.id.timingpoints);
        // Hidden until the race has at least one timing point; picking a count makes it visible.
        timingPoints.setVisibility(race.getTimingPoints() > 0 ? View.VISIBLE : View.GONE);

        // The header takes list position 0, so the click handler ignores position 0 and subtracts
        // one to get the adapter row.
        timingPoints.addHeaderView(getHeaderView(timingPoints),null,false);

        listAdapter = new TimingPointsAdapter();
        HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(
                new ArrayList<>(), new ArrayList<>(), listAdapter);
        timingPoints.setAdapter(wrapperAdapter);
        timingPoints.setOnItemClickListener((adapterView, view, index, id) -> {
            if(index==0) return;
            index--;
            CheckedTextView chkView = (CheckedTextView)view.findViewById(R.id.rowview);
            // Toggles the row: an existing entry is removed, and a missing one is added with its
            // own index as the value.
            if(selected.get(index, -1)!=-1) {
                selected.delete(index);
                chkView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                timingPoints.setItemChecked(index,false);
            } else {
                selected.put(index, index);
                chkView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                timingPoints.setItemChecked(index,true);
            }
        });
    }

    @Override
    public void onStart()  {
        super.onStart();
        // Shows a prompt instead of a number when no count has been set.
        if (race.getTimingPoints()<=0) count.setSelection(getString(R.string.select));
        else count.setSelection(Integer.toString(race.getTimingPoints()));
    }

    @Override
    public void svOnSelectionClicked(SelectionView selView, TextView v) {
        if (selView==count) {
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(getString(R.string.select_timing_points), race.getTimingPoints(), 1, 100);
            // Tags the dialog with a request code and makes this activity its listener before it
            // is shown.
            dialog.setRequestCode(R.id.count);
            dialog.setListener(this);
            showDialog(dialog,"numberpicker");
        }
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        race.setTimingPoints(dialog.getSelectedValue());
        count.setSelection(Integer.toString(race.getTimingPoints()));
        timingPoints.setVisibility(View.VISIBLE);
        // Drops recorded laps beyond the new count. For example, going from 5 to 3 timing points
        // turns recorded laps {1, 4} into {1}.
        if(race.getRecordedLaps() != null) {
            for (Iterator<Integer> iter = race.getRecordedLaps().iterator(); iter.hasNext(); ) {
                Integer i = iter.next();
                if (i > race.getTimingPoints())
                    iter.remove();
            }
        }
        // Rebuilt from the race so the ticks match the trimmed laps; this replaces any ticks
        // clicked before the count changed.
        initSelected();
        listAdapter.dataSetChanged();
        race.save(false);
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog) {
        // ignore
    }

    private void initSelected() {
        selected.clear();
        // Without intervals, row 0 is the Start row, ticked when the race records its start.
        if(!race.hasIntervals() && race.recordRaceStart()) selected.put(0,0);
        if (race.getRecordedLaps() != null) {
            for (int i : race.getRecordedLaps()) {
                // With intervals there is no Start row, so lap 1 sits at row 0; without intervals,
                // lap i is row i.
                if (race.hasIntervals()) i--;
                selected.put(i, i);
            }
        }
    }

    /**
     * SparseIntArray keeps its keys sorted, so the result is in ascending row order. These are row
     * indexes, so with intervals lap 3 comes back as 2.
     */
    private int[] selectedToArray() {
        int[] sel = new int[selected.size()];
        for(int i=0; i<selected.size(); i++) {
            sel[i] = selected.valueAt(i);
        }
        return sel;
    }



    public class TimingPointsAdapter extends ListViewAdapter {
        private class Holder {
            public CheckedTextView rowView;
        }

        @Override
        public int getCount() {
            if(race.getTimingPoints()<=0) return 0;
            // For example, 3 timing points give 4 rows (Start plus 3) without intervals and 3 rows
            // with them.
            return race.getTimingPoints() + (race.hasIntervals()?0:1);
        }

        @Override
        public Object getItem(int i) {
            int offset = race.getTimingPoints();
            if(race.hasIntervals()) {
                // Each row lists laps that repeat every offset laps; with 3 timing points, row 0
                // reads "1, 4, 7, ...".
                return String.format("%d, %d, %d, ...",(i+1), (i+offset+1), (i+offset*2+1));
            } else {
                if (i == 0) return getString(R.string.start);
                // With 3 timing points, row 1 also reads "1, 4, 7, ...", since the Start row
                // shifts the numbering by one.
                return String.format("%d, %d, %d, ...", i, (i + offset), (i + offset * 2));
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            Holder holder;

            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.namelistrow, viewGroup, false);
                holder = new Holder();
                holder.rowView = (CheckedTextView) view.findViewById(R.id.rowview);
                view.setTag(holder);
            } else {
                holder = (Holder)view.getTag();
            }
            holder.rowView.setText((String)getItem(index));
            // The check mark is set on every bind because recycled row views keep the drawable
            // from their previous row.
            if(selected.get(index, -1)!=-1) {
                holder.rowView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                timingPoints.setItemChecked(index,true);
            }
            else {
                holder.rowView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                timingPoints.setItemChecked(index,false);
            }
            return view;
        }
    }

    /**
     * Builds the non-selectable header row with a left-padded first column and an empty second
     * column.
     */
    private View getHeaderView(ViewGroup parent) {
        View headerView = getLayoutInflater().inflate(R.layout.namelist_header,parent,false);
        TextView col1 = (TextView)headerView.findViewById(R.id.col1);
        Resources resources = getResources();
        col1.setPadding(resources.getDimensionPixelSize(R.dimen.name_list_margin), 0, 0, 0);
        col1.setText(R.string.device_records);
        TextView col2 = (TextView)headerView.findViewById(R.id.col2);
        col2.setText("");
        return headerView;
    }
}
