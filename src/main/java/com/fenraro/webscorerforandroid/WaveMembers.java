/*
 * Activity that lists the members of one wave, chosen by the "WID" intent extra, first sorted by
 * bib. The toolbar can cycle the sort column. When the screen is not view-only and the wave has
 * not started, it can also open a DNS control dialog. While that dialog is open, tapping a row
 * toggles the racer's DNS flag and saves the racer, and for an active live race it bumps the live
 * version. The list has one header row, so a list position is always one more than the racer
 * index.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class WaveMembers extends BaseActivity
{
	private Race          race;
	private boolean       viewOnly;
	private Wave          wave;
	private ArrayList<Racer> racers;

	private ListView      listView;
	private MemberListAdapter listAdapter;

	private ControlDialog dlgFrame;
	/**
	 * Non-null exactly while the DNS dialog is open; isControlDialogOpen and the row click handler
	 * depend on this, and it points at the same view as dlgFrame.
	 */
	private ControlDialog controlDialog;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wavemembers);
		Resources res = getResources();

		race = theApp.getCurrentRace();

		// Without a current race nothing below can work, so the activity is stopped and setup ends
		// here.
		if (race == null)
		{
			stopNonResumableActivity(true);
			return;
		}

		// Get data passed from invoking activity
		Intent dataPkg = getIntent();

		// A missing extra gives 0. If no wave matches the id, wave stays null and the list shows
		// no rows.
		long waveId   = dataPkg.getLongExtra ("WID", 0);
		viewOnly      = dataPkg.getBooleanExtra ("ViewOnly", false);

		this.initSortColumns(false, false, true, false);
		
		wave = race.getWave(waveId);

		racers = new ArrayList<Racer>();

		if (wave != null)
			racers.addAll(wave.getRacers());

		Collections.sort(racers, new RacerBibComparator());
		// Set after the bib sort; nextSortColumn advances from this index on the first sort-button
		// press.
		sortColumn = 1;

		if (!viewOnly)
			navBar.setLeftButtonText(res.getString(R.string.Start));
		else
			navBar.setLeftButtonText(res.getString(R.string.view_start_list));

		navBar.hideRightButton(true);

		navBar.setTitle (res.getString(R.string.wave_members));

        if (wave != null)
            setStatusText(String.format(
                    Locale.getDefault(),
                    res.getString(R.string.wave_member_status),
                    wave.getName(),
                    racers.size()));

		addToolbarHelp();

		addToolbarButton("sortlist", getString(R.string.sort_list), v ->
		{
			nextSortColumn();
			sort(racers);
			listAdapter.dataSetChanged();

			Resources res1 = getResources();
			String msg      = res1.getString(R.string.start_list_sorted);
			String sortdesc = RaceUtils.sortColumnToString(sortColumns[sortColumn], res1);
			setStatusText(String.format(Locale.getDefault(), msg, sortdesc));
		});

		// The DNS button is added only when edits are allowed and the wave has not started;
		// pressing it again while the dialog is open closes the dialog.
		if (!viewOnly && wave != null && !wave.started())
			addToolbarButton("dns", getString(R.string.dns), v ->
			{
				if (!isControlDialogOpen())
					openDnsControlDialog();
				else
					closeDialog(true);
			});

		dlgFrame = (ControlDialog) findViewById(R.id.controldlg);

		listView = (ListView) findViewById(R.id.list);
		// The header is not selectable (false), but it still takes list position 0.
		listView.addHeaderView(getHeaderView(listView), null, false);

		listAdapter = new MemberListAdapter();

		// Empty header and footer lists are passed; the header added above is still counted, and
		// that is why rows are indexed with position-1.
		HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(
			new ArrayList<ListView.FixedViewInfo>(),
			new ArrayList<ListView.FixedViewInfo>(),
			listAdapter);

		listView.setAdapter (wrapperAdapter);

		listView.setOnItemClickListener((adapterView, view, position, id) ->
		{
			// Position 0 is the header. Taps do nothing unless the DNS dialog is open.
			if (position > 0 && isControlDialogOpen())
			{
				Racer racer = racers.get(position-1);

				if (!racer.DNS())
				{
					racer.setDNS(true);
				}
				else
				{
					// A racer's DNS flag is cleared only if isConfigured returns 0; any other
					// result shows an alert and leaves the racer unchanged.
					if (racer.isConfigured(false, true) != 0)
					{
						showAlert(getResources().getString(R.string.racer_cannot_cleardns), true);
						return;
					}

					racer.setDNS(false);
				}

				racer.setStatusUpdateTime(System.currentTimeMillis());
				racer.save(false);

				// The live version is bumped only when the race is live and currently active.
				if (race.liveRace() && race.isRaceActive())
					LiveAction.incrementLiveVersion();

				listAdapter.dataSetChanged();
			}
		});
	}

	public class MemberListAdapter extends ListViewAdapter
	{
		private class Holder
		{
			public TextView bibView;
			public TextView nameView;
			public TextView categoryView;
			public TextView distanceView;
			public TextView statusView;
		}

		public MemberListAdapter()
		{
			super();
		}

		@Override
		public int getCount()
		{
			return racers.size();
		}

		@Override
		public Object getItem (int position)
		{
			return racers.get(position);
		}

		@Override
		public long getItemId (int position)
		{
			return position;
		}

		@Override
		public View getView (int position, View view, ViewGroup parent)
		{
			Holder holder;

			if (view == null)
			{
				view   = getLayoutInflater().inflate(R.layout.wavememberrow, parent, false);
				holder = new Holder();

				holder.bibView      = (TextView) view.findViewById(R.id.bib);
				holder.nameView     = (TextView) view.findViewById(R.id.name);
				holder.distanceView = (TextView) view.findViewById(R.id.distance);
				holder.categoryView = (TextView) view.findViewById(R.id.category);
				holder.statusView   = (TextView) view.findViewById(R.id.status);

				view.setTag(holder);
			}
			else
				holder = (Holder) view.getTag();

			Racer racer = (Racer)getItem(position);

			holder.bibView.setVisibility(race.useBibs() ? View.VISIBLE : View.GONE);

			if (race.useBibs())
			{
				if (racer.hasBib())
					holder.bibView.setText(racer.bibToString());
				else
					holder.bibView.setText("-");
			}

			holder.nameView.setText(racer.getName());

			// The distance column may be absent from the row layout, so it is checked for null;
			// the category and status views are used without that check.
			if (holder.distanceView != null)
			{
				holder.distanceView.setVisibility(race.multiDistance() ? View.VISIBLE : View.GONE);

				if (race.multiDistance())
					holder.distanceView.setText(racer.getDistance().getName());
				else
					holder.distanceView.setText("");
			}
			
			holder.categoryView.setVisibility(race.multiCategory() ? View.VISIBLE : View.GONE);

			// Racers with no category get a blank cell even in multi-category races.
			if (race.multiCategory() && racer.getCategory() != null)
				holder.categoryView.setText(racer.getCategory().getName());
			else
				holder.categoryView.setText("");

			// State text such as DNS appears only for racers whose failed() is true.
			if (racer.failed())
				holder.statusView.setText(racer.formatState());
			else
				holder.statusView.setText("");

			return view;
		}
	}

	public void openDnsControlDialog()
	{
		// Opening twice is ignored while a dialog is already active.
		if (controlDialog != null) return;

		Resources res = getResources();

		controlDialog = dlgFrame;
		controlDialog.setCtrlType(3);
		controlDialog.setTitle(res.getString(R.string.tap_to_toggle_dns));

		controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener()
		{
			@Override
			public void onClick(int id, ControlButton button)
			{
				// Any button click re-selects button 12, so the DNS toggle always stays
				// highlighted.
				controlDialog.selectButton(12);
			}

			@Override
			public void onCancelClick()
			{
				closeDialog(false);
			}

			@Override
			public void onLongClick(int id, ControlButton button)
			{
			}
		});

		// Button 12 is the DNS toggle
		controlDialog.addButton(12, res.getString(R.string.DNS), res.getString(R.string.didnotstart));

		openDialog();

		controlDialog.selectButton(12);
		setStatusText(res.getString(R.string.mark_as_DNS));
	}

	public void openDialog()
	{
		dlgFrame.setVisibility(View.VISIBLE);
		dlgFrame.setSeparatorVisibility(View.GONE);
	}

	public void closeDialog(boolean animate)
	{
		if (controlDialog == null)
			return;

		if (animate)
			controlDialog.close();

		dlgFrame.setVisibility(View.GONE);
		controlDialog = null;

		// The status line shows the whole race's racer count, not the wave's member count.
		setStatusText(getResources().getQuantityString(R.plurals.racers, race.getRacers().size(), race.getRacers().size()));
	}

	public boolean isControlDialogOpen()
	{
        return controlDialog != null;
	}

	/**
	 * Shows or hides the bib, distance and category header columns under the same race settings as
	 * each row, so the headers line up with the row cells.
	 */
	public View getHeaderView(ViewGroup parent)
	{
		View view = getLayoutInflater().inflate(R.layout.wavemembers_header, parent, false);

		TextView bibView = (TextView) view.findViewById(R.id.bib);
		bibView.setVisibility(race.useBibs() ? View.VISIBLE : View.GONE);

		TextView distanceView = (TextView) view.findViewById(R.id.distance);

		if (distanceView != null)
			distanceView.setVisibility(race.multiDistance() ? View.VISIBLE : View.GONE);

		TextView categoryView = (TextView) view.findViewById(R.id.category);
		categoryView.setVisibility(race.multiCategory() ? View.VISIBLE : View.GONE);

		return view;
	}
}
