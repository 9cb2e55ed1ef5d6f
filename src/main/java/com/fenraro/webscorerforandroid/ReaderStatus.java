/*
 * Shows one row per RFID reader of the current race, with its paused, online (plus battery level
 * when known) or offline status and a button that starts or stops that reader. onCreate builds the
 * list with a non-selectable header and the adapter. onStart refills the shared readers list from
 * the race and registers a receiver for broadcasts whose action is the RFIDReader class name;
 * onStop unregisters it. Each such broadcast that carries a "status" extra redraws the rows,
 * refilling the list first if it is still empty, and row buttons redraw directly after toggling
 * their reader.
 */
package com.fenraro.webscorerforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReaderStatus extends BaseActivity {
	private Race race;
	/**
	 * Rows in display order: the race's main reader first, then every reader from its
	 * getReaderList; rebuilt only by initReaderList and read by the adapter by position.
	 */
	private ArrayList<RFIDReader> readers;
	private ReaderListAdapter readerAdapter;
	/**
	 * Set only between onStart and onStop; onStop checks it for null so a second unregister is
	 * skipped.
	 */
	private RFIDBroadcastReceiver broadcastReceiver;
	private ListView readerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_status);
		this.race = this.theApp.getCurrentRace();
		// With no current race the activity stops instead of building the list.
		if (this.race == null) {
			this.stopActivity();
		} else {
			this.readers = new ArrayList<>();
			this.navBar.setTitle(this.getString(R.string.Reader_Status));
			this.navBar.setLeftButtonText(this.getString(R.string.timing));
			this.navBar.hideRightButton(true, this.navBar.getLeftButtonText());
			this.addToolbarHelp();

			// The settings button opens RfidSetup as a non-resumable activity, with the
			// RaceControl and ReaderStatus flags both set to true.
			this.toolBar.addButton("settings_tb", this.getString(R.string.chip_settings_tb),
					view -> {
						HashMap<String, Object> args = new HashMap<>();
						args.put("RaceControl", true);
						args.put("ReaderStatus", true);
						startNonResumableActivity(RfidSetup.class, args);
					});
			this.setGestureHandler();
			this.readerList = findViewById(R.id.readerlist);
			View header = getHeaderView(this.readerList);
			// Passing false as the selectable flag makes taps on the header do nothing.
			this.readerList.addHeaderView(header, null, false);
			this.readerAdapter = new ReaderListAdapter();
			HeaderViewListAdapter ha = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), this.readerAdapter);
			this.readerList.setAdapter(ha);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The list is refilled on every start, so the rows follow the race's reader as it is at
		// that moment.
		this.initReaderList();
		this.readerAdapter.dataSetChanged();

		// Listen for reader status changes
		this.broadcastReceiver = new RFIDBroadcastReceiver();
		IntentFilter filter = new IntentFilter(RFIDReader.class.getName());
		// From API 33 the receiver is registered with RECEIVER_EXPORTED, which also lets
		// broadcasts from other apps reach it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(this.broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			this.registerReceiver(this.broadcastReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.broadcastReceiver != null) {
			this.unregisterReceiver(this.broadcastReceiver);
			this.broadcastReceiver = null;
		}
	}

	private class RFIDBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle reader connection messages
			String msg = intent.getStringExtra("status");
			// Broadcasts without a "status" extra are ignored. If the list was empty at onStart,
			// because the race had no reader then, it is rebuilt here before the redraw.
			if (msg != null) {
				if (ReaderStatus.this.readers.size() == 0) {
					ReaderStatus.this.initReaderList();
				}
				ReaderStatus.this.readerAdapter.dataSetChanged();
			}
		}
	}

	public class ReaderListAdapter extends ListViewAdapter {

		public ReaderListAdapter() {
		}

		@Override
		public int getCount() {
			return ReaderStatus.this.readers.size();
		}

		@Override
		public Object getItem(int position) {
			return ReaderStatus.this.readers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = ReaderStatus.this.getLayoutInflater().inflate(R.layout.readerlist_row, parent, false);

			RFIDReader tr = (RFIDReader) this.getItem(position);
			TextView nameView = v.findViewById(R.id.reader);
			nameView.setText(tr.getName());
			TextView statusView = v.findViewById(R.id.status);
			// A reader that is not started shows paused whatever its connection. A started,
			// connected reader shows online in green, with " - 85%" appended for a battery level
			// of 85 and nothing appended for a negative level. Any other started reader shows
			// offline in red.
			if (!tr.isStarted(false)) {
				statusView.setTextColor(ReaderStatus.this.getResources().getColor(R.color.black));
				statusView.setText(R.string.paused);
			} else if (tr.isConnected(false)) {
				String message = ReaderStatus.this.getString(R.string.online);
				statusView.setTextColor(ReaderStatus.this.getResources().getColor(R.color.green));
				int battery = tr.getBatteryLevel();
				if (battery >= 0) {
					message += String.format(" - %d%%", battery);
				}
				statusView.setText(message);
			} else {
				statusView.setTextColor(ReaderStatus.this.getResources().getColor(R.color.red));
				statusView.setText(R.string.offline);
			}
			Button actionButton = v.findViewById(R.id.action);
			if (tr.isStarted(false)) {
				actionButton.setText(R.string.pause);
			} else {
				actionButton.setText(R.string.connect);
			}
			actionButton.setTag(position);
			// The click checks the reader's started state at click time, not when the row was
			// drawn, then stops or starts it and redraws every row.
			actionButton.setOnClickListener(view -> {
				Log.d("RSTATUS", String.format("Row %d action clicked", view.getTag()));
				if (tr.isStarted(false)) {
					tr.stop(false);
				} else {
					tr.start(0l,false);
				}
				this.dataSetChanged();
			});

			return v;
		}
	}

	private void initReaderList() {
		// Clearing first keeps repeated calls from duplicating rows; with no race or no main
		// reader the list stays empty.
		this.readers.clear();
		if (this.race != null && this.race.getRfidReader() != null) {
			this.readers.add(this.race.getRfidReader());
			this.readers.addAll(this.race.getRfidReader().getReaderList());
		}
	}

	private View getHeaderView(ViewGroup parent) {
		return this.getLayoutInflater().inflate(R.layout.readerlist_header, parent, false);
	}
}
