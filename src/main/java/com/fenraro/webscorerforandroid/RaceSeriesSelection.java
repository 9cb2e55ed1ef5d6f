/*
 * Lets the user choose whether to add a race to a series and pick the series from the app's stored
 * search results before posting to the web. The switch sets addRace, which shows or hides the
 * series list and changes the status text. Tapping a row selects it or clears the selection, and
 * the right button stays hidden while adding is on and no series is chosen. The right button then
 * opens PostToWeb with the privacy, post type and, when chosen, the selected series id.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RaceSeriesSelection extends BaseActivity{
	private WsSwitch addToSeries;
	private ListView listView;
	/**
	 * Index into seriesList, or -1 for no selection; it is not the ListView position, which is
	 * offset by the header.
	 */
	private int selectedRow;
	private ArrayList<RaceHeader> seriesList;
	private SeriesListAdapter listAdapter;
	private boolean addRace, raceActive;
	private int privacy, archived;
	private RaceHeader.ObjectType postAs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raceseries);
		addRace=false;
		selectedRow=-1;
		Resources res=getResources();
		Intent intent=getIntent();
		// The Home and main-activity links are set only when "Archive" is 0, and going to the main
		// activity also needs the race to be inactive.
		archived=intent.getIntExtra("Archive", 0);
		raceActive=intent.getBooleanExtra("RaceActive", false);
		privacy=intent.getIntExtra("Privacy", 0);
		postAs=RaceHeader.ObjectType.fromInteger(intent.getIntExtra("PostAs", RaceHeader.ObjectType.Race.toInteger()));
		intSeriesList();

		navBar.setLeftButtonText(res.getString(R.string.post));
		navBar.setRightButtonText(res.getString(R.string.toweb));
		navBar.setTitle(res.getString(R.string.race_series));
		if(archived==0){
			((SpinnerNavBar)navBar).setHomeActivity(RaceFinish.class);
			((SpinnerNavBar)navBar).setGoToMainActivity(archived==0&&!raceActive);
		}
		((SpinnerNavBar)navBar).setTitleMenu(this, null);
		addToolbarHelp();

		setRightButtonOnClickListener(v -> {
            HashMap<String, Object> extras=new HashMap<String, Object>();
            extras.put("Privacy", privacy);
            extras.put("PostAs", postAs.toInteger());
            // The series id is sent only while adding is on and a row is chosen; otherwise
            // PostToWeb gets no "SeriesId".
            if(addRace&&selectedRow>=0)
                extras.put("SeriesId", seriesList.get(selectedRow).getWsRaceId());
            extras.put("SeriesSelection", true);
            startActivity(PostToWeb.class, 0, extras);
            return true;
		});

		setGestureHandler();
		addToSeries=(WsSwitch) this.findViewById(R.id.addtoseries);

		addToSeries.setOnCheckedChangeListener((v, checked) -> {
            addRace= checked;
            navBar.hideRightButton(addRace&&selectedRow==-1);
            updateControls();
		});
		listView=(ListView) this.findViewById(R.id.list);
		// The header is not selectable and occupies position 0, so list positions are one ahead of
		// seriesList indexes.
		listView.addHeaderView(getHeaderView(listView), null, false);
		listAdapter=new SeriesListAdapter();
		HeaderViewListAdapter adapter = new HeaderViewListAdapter( new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header; other positions are decremented, so position 3 selects
            // seriesList index 2.
            if (position == 0)
                return;
            position--;
            // Tapping the selected row again clears the selection, which hides the right button.
            if (position == selectedRow)
                selectedRow = -1;
            else
                selectedRow = position;
            navBar.hideRightButton(selectedRow < 0);
            listAdapter.dataSetChanged();
        });
	}

	@Override
	public void onStart(){
		super.onStart();
		// Restores the switch from addRace, which starts false in onCreate.
		addToSeries.set(addRace);
		updateControls();
	}

	private void updateControls(){
		listView.setVisibility(addRace?View.VISIBLE:View.GONE);
		Resources res=getResources();
		if(!addRace){
			setStatusText(res.getString(R.string.add_race_to_series));
		}else{
			setStatusText(res.getString(R.string.select_a_series));
		}
	}

	private void intSeriesList(){
		seriesList=theApp.getSearchResults();
	}

	public class SeriesListAdapter extends ListViewAdapter{
		@Override
		public int getCount() {
			// A missing search result list shows as an empty list.
			return seriesList!=null?seriesList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return seriesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and the checkmark is visible only on the
			// selected index.
			View row=getLayoutInflater().inflate(R.layout.raceseriesrow, parent, false);
			RaceHeader series=(RaceHeader) getItem(position);
			TextView tv=(TextView) row.findViewById(R.id.rowview);
			tv.setText(series.getName());
			ImageView iv=(ImageView) row.findViewById(R.id.checkmark);
			if(position==selectedRow)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);
			return row;
		}
	}

	public View getHeaderView(ViewGroup parent){
		return getLayoutInflater().inflate(R.layout.raceseries_header, parent, false);
	}
}
