/*
 * Shows a list of strings built from intent extras and lets the user tick entries, following
 * per-launch rules for single or multiple choice, unticking, a row that excludes all others, and a
 * ban on ticking every row. onCreate must read its own extras and fill items before calling the
 * base onCreate, because the base onCreate matches the "Checked" extra against items and then asks
 * this class for its header and adapter. A tap changes the shared selected map and the row's check
 * mark, then notifies the listener and, for single-choice pickers, may finish the picker on its
 * own. PickerAdapter redraws each row's check mark from selected.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListPicker extends ListViewPanel {
	/**
	 * Receives the picker's tag, the whole selection keyed by item index, and the index of the
	 * tapped row.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(ListPicker picker, int tag, SparseArray<String> selectedValues, int clickedIndex);
	}

	private boolean multiSelect;
	/**
	 * Index of a row whose selection clears all the others in multi-select mode; -1 means no such
	 * row.
	 */
	private int toggleRow;
	private boolean unselect;
	private boolean selectAll;
	private boolean dismissOnSelect;
	private boolean header;
	/**
	 * Text put before each generated number; read before initItems, which uses it.
	 */
	private String prefix;
	private OnSelectionChangedListener changeListener;

	public ListPicker() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		multiSelect = intent.getBooleanExtra("MultiSelect", true);
		toggleRow = intent.getIntExtra("ToggleRow", -1);
		unselect = intent.getBooleanExtra("Unselect", true);
		selectAll = intent.getBooleanExtra("SelectAll", true);
		dismissOnSelect = intent.getBooleanExtra("DismissOnSelect", false);
		header = intent.getBooleanExtra("Header", false);
		prefix = intent.getStringExtra("Prefix");
		initItems(intent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener((adapterView, view, pos, id) -> {
            // With a header the list position is one ahead of the item index; position 0 is the
            // header itself and is ignored.
            if (header) {
                if (pos == 0) {
                    return;
                }
                pos -= 1;
            }
            if (pos >= items.size()) {
                Log.d("onItemClick", String.format("Invalid position %d", pos));
                return;
            }
            CheckedTextView rowView = view.findViewById(R.id.rowview);
            // A tapped row that is already ticked is only unticked when unticking is allowed;
            // otherwise the tap leaves the selection as it is but still notifies the listener.
            if (selected.get(pos) != null) {
                if (unselect) {
                    selected.remove(pos);
                    rowView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                    listView.setItemChecked(pos, false);
                }
            }
            else {
                if (multiSelect) {
                    // The toggle row and the other rows exclude each other: with toggleRow 0 and
                    // {2, 3} ticked, tapping 0 clears them and ticks 0; tapping 5 afterwards
                    // clears 0 and ticks 5.
                    if (pos == toggleRow || (toggleRow >= 0 && selected.get(toggleRow) != null)) {
                        selected.clear();
                        listAdapter.dataSetChanged();
                    }
                }
                else {
                    selected.clear();
                    listAdapter.dataSetChanged();
                }
                // Refuses the one tap that would tick the last unticked row: with 4 items and 3
                // ticked, tapping the fourth shows an alert and changes nothing.
                if (!selectAll && (selected.size() + 1) == items.size()) {
                    showAlert(getResources().getString(R.string.cannot_select_all), true);
                    return;
                }
                selected.put(pos, items.get(pos));
                rowView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                listView.setItemChecked(pos, true);
            }
            onSelectionChanged(selected, pos);
            if (dismissOnSelect) {
                // Auto-closing only applies to single-choice pickers that cannot untick, so one
                // tap is a final choice; finishing waits 250 ms after the check mark is set.
                if (!multiSelect && !unselect) {
                    if (selected.size() > 0) {
                        new Handler().postDelayed(this::onOKClicked, 250);
                    }
                }
            }
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		// Scrolls to the lowest ticked index, since SparseArray keeps its keys in ascending order.
		if (selected.size() > 0) {
			listView.setSelection(selected.keyAt(0));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On screens narrower than 600 dp, the picker window is stretched to fill the screen.
		if (RaceUtils.getScreenDPWidth() < 600) {
			Window window = getWindow();
			if (window != null) {
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(params);
			}
		}
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		changeListener = listener;
	}

	/**
	 * Clears the model and the list's check state even when no child view exists at pos;
	 * getChildAt counts only rows currently laid out.
	 */
	public void unselectRow(int pos) {
		View rowView = listView.getChildAt(pos);
		if (rowView != null) {
			CheckedTextView checkedView = rowView.findViewById(R.id.rowview);
			if (checkedView != null) {
				checkedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}
		}
		selected.remove(pos);
		listView.setItemChecked(pos, false);
	}

    protected void onSelectionChanged(SparseArray<String> selected, int clickedIndex) {
		if (changeListener != null) {
			changeListener.onSelectionChanged(this, tag, selected, clickedIndex);
		}
	}

	/**
	 * Items are the "Extras" strings first, then one entry per number from First to Last (defaults
	 * 1 and 100). With Prefix "Bib ", Extras ["DNF"], First 1, Last 3, items become ["DNF", "Bib
	 * 1", "Bib 2", "Bib 3"].
	 */
	private void initItems(Intent intent)  {
		int first = 1;
		int last = 100;
        ArrayList<String> extras = intent.getStringArrayListExtra("Extras");
        first = intent.getIntExtra("First", first);
		last = intent.getIntExtra("Last", last);
        items = new ArrayList<>(last - first + 1 + (extras != null ? extras.size() : 0));
		if (extras != null) {
			items.addAll(extras);
		}
        // Second-column values line up with items by index, including the leading extras.
        column2Values = new ArrayList<>();
        ArrayList<String> column2Extras = intent.getStringArrayListExtra("Column2Values");
        if (column2Extras != null) {
            column2Values.addAll(column2Extras);
        }
		// When Last is below First the loop adds nothing.
		for (; first <= last; first++) {
			items.add(String.format("%s%d", prefix != null ? prefix : "", first));
		}
	}

	@Override
	public View getHeaderView(ViewGroup parent) {
		// Returning null makes the base class set the adapter directly, with no header row.
		if (!header) {
			return null;
		}
		View headerView = getLayoutInflater().inflate(R.layout.namelist_header, parent, false);
		Intent intent = getIntent();
		((TextView)headerView.findViewById(R.id.col1)).setText(intent.getStringExtra("Column1"));
		((TextView)headerView.findViewById(R.id.col2)).setText(intent.getStringExtra("Column2"));
		return headerView;
	}

	@Override
	public ListViewAdapter getListAdapter() {
		return new PickerAdapter();
	}

	public class PickerAdapter extends ListViewAdapter  {
		private class Holder {
			public CheckedTextView rowView;
			public TextView col1View;
		}
	
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View rowView, ViewGroup parent) {
			Holder holder;
			// Holder caches the row's subviews so a recycled row needs no new lookups; the
			// two-column layout is used when there is a header.
			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				if (header) {
					rowView = inflater.inflate(R.layout.namelistrow2, parent, false);
				}
				else {
					rowView = inflater.inflate(R.layout.namelistrow, parent, false);
				}
				holder = new Holder();
				holder.rowView = rowView.findViewById(R.id.rowview);
				holder.col1View = rowView.findViewById(R.id.col1);
				rowView.setTag(holder);
			}
			else {
				holder = (Holder)rowView.getTag();
			}
			
			String item = items.get(pos);
			// A null col1View means the single-column layout, where the item text goes in the
			// checkable view; otherwise the checkable view shows the second-column value, blank
			// when that list is shorter.
			if (holder.col1View == null) {
				holder.rowView.setText(item);
			}
			else {
				holder.col1View.setText(item);
                if (pos < column2Values.size()) {
    				holder.rowView.setText(column2Values.get(pos));
                }
                else {
    				holder.rowView.setText("");
                }
			}
			// Check state is set from selected every time a row is bound, so a recycled view never
			// keeps an earlier row's mark.
			if (selected.get(pos) != null) {
				holder.rowView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
				listView.setItemChecked(pos, true);
			}
			else {
				holder.rowView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				listView.setItemChecked(pos, false);
			}
			return rowView;
		}
	}
}
