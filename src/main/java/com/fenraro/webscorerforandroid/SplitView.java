/*
 * Shows a ranked list of each racer's cumulative split time, or lap time when opened with the
 * LapTimes extra, for one selected distance, category and lap of the current race. SplitManager
 * holds that selection, the current row and the result set. The toolbar actions and the list
 * change the selection, then re-sort the set, recompute places with updatePlace, refresh the
 * header and notify the adapter, always in that order. For live results, onStart starts polling
 * and a one-second countdown, and the broadcast receiver rebuilds the list on each results-updated
 * event; onStop undoes both.
 */
package com.fenraro.webscorerforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplitView extends BaseActivity implements SplitManager.SplitManagerListener {
	
	/**
	 * True when opened with the LapTimes extra; it decides whether lap times or cumulative times
	 * are shown, compared for ties and used for differences.
	 */
	private boolean lapTimes;
	private boolean showDifference;
	private boolean liveResults;

	private Race race;
	private RaceTimer raceTimer;
	private TextView title;
	private TextView subTitle;
	private String myTeamRacer;
	private TextView refreshText;
	/**
	 * Seconds shown until the next expected refresh. The Timer thread counts it down and the
	 * receiver resets it on the main thread.
	 */
	private int refreshCounter;
	private int updateInterval;
	private Timer timer;
	/**
	 * Indexed by the "UpdateInterval" preference, so the default index 1 gives a 30-second
	 * countdown and the last entry starts the countdown at Integer.MAX_VALUE.
	 */
	private final int[] updateIntervals = {10,30,60,Integer.MAX_VALUE};

	/**
	 * Set only when the race has handicaps or time-adjusting penalties, the only case where the
	 * button that uses it exists.
	 */
	private int adjustButton;
	private int showDifferenceButton;
	
	private ListView listView;
	private SplitListAdapter listAdapter;
	private RaceTimerBroadcastReceiver broadcastReceiver;

	private SplitManager splitManager;
	private View.OnClickListener onArrowClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splitview);
		
		// With no current race the activity is stopped before any view or manager is set up.
		if ((race = theApp.getCurrentRace(true)) == null) {
			stopActivity(true);
			return;
		}
		raceTimer = theApp.getRaceTimer();
		if (raceTimer == null)
			raceTimer = theApp.getRaceTimerForCurrentRace();
		Resources res = getResources();
		myTeamRacer = res.getString(R.string.my_team_racer);
		
		initSplitSortColumns();
		// Every change of distance, category, lap or adjusted mode resets the order to column 5,
		// the same column used when places are computed.
		setSortColumn(5);
		
		// If opened from LapTimes, use intermediate laps else intermediate splits
		Intent startingIntent = getIntent();
		lapTimes = startingIntent.getBooleanExtra("LapTimes", false);
		liveResults = startingIntent.getBooleanExtra("LiveResults", false);
		// Only the live split view reloads the timer with the current race, and it does so before
		// the SplitManager is built from that timer; onDestroy posts the matching unload event.
		if (liveResults && !lapTimes) {
			raceTimer.setRace(theApp.getCurrentRace());
			raceTimer.loadRace();
		}
		
		// Receives the saved state whose distance, category, lap and position keys
		// onSaveInstanceState writes.
		splitManager = new SplitManager(savedInstanceState, raceTimer, lapTimes, false, this);

		if (savedInstanceState != null)
			showDifference = savedInstanceState.getBoolean("ShowDifference", false);
		
		navBar.setLeftButtonText(res.getString(R.string.view));
		// The Laps button exists only in split mode for multi-lap races; it opens a second
		// SplitView in lap mode that keeps the same LiveResults flag.
		if (lapTimes || !race.multiLap()) {
			navBar.hideRightButton(true);
		}
		else
			navBar.setRightButtonText(res.getString(R.string.Laps));
		if (!lapTimes) {
			navBar.setTitle(res.getString(R.string.show_splits));
			setRightButtonOnClickListener(v -> {
				HashMap<String, Object> parms = new HashMap<>();
				parms.put("LapTimes", true);
				parms.put("LiveResults", liveResults);
				startNonResumableActivity(SplitView.class, parms, true);
				return false;
			});
		}
		else
			navBar.setTitle(res.getString(R.string.lap_times));
		// Leaving through the left button clears the race's adjusted-time flag, which
		// adjustedTimeClicked may have set.
		setLeftButtonOnClickListener(v -> {
			theApp.getCurrentRace().setAdjustTimes(false);
			return true;
		});

		addToolbarHelp();
		// The icon and label show the mode that a click switches to, so a restored showDifference
		// of true starts with "showtime".
		showDifferenceButton = addToolbarButton( (showDifference ? "showtime" : "showdifference"),
				(showDifference ? getString(R.string.show_time) : getString(R.string.show_difference)),
				v -> {
					showDifferenceClicked();
				});
		if (race.handicaps() || (race.penalties() && race.getPenalty().adjustTime()))
			adjustButton = addToolbarButton("adjtime",getString(R.string.adjusted_time),
					v -> {
						adjustedTimeClicked();
					});
		// Places come from time order, so they are recomputed only when the new sort column is by
		// time; otherwise each row keeps the place from the last time-ordered pass.
		addToolbarButton("sortlist",getString(R.string.sort_list),
				v -> {
					nextSortColumn();
					sortLapResult(race, splitManager.getResultSet(), lapTimes);
					if (sortedByTime())
						updatePlace();
					listAdapter.dataSetChanged();
					splitManager.setCurrentPosition(splitManager.getCurrentPosition());
					updateHeader();
					Resources res1 = getResources();
					String statusText = res1.getString(R.string.results_sorted);
					String column = RaceUtils.sortColumnToString(sortColumns[sortColumn], res1);
					setStatusText(String.format(Locale.getDefault(), statusText, column));
				});
		if (race.multiDistance())
			addToolbarButton("nextdist", getString(R.string.next_distance),
					v -> {
						nextDistance();
					});
		// && binds tighter than ||, so gender results alone are enough to add the category button.
		if (race.multiCategory() && race.categoryResults() || race.genderResults())
			addToolbarButton("nextcat", getString(R.string.next_category),
					v -> {
						nextCategory();
					});
		if (race.multiLap())
			addToolbarButton("nextlap", getString(R.string.next_lap),
					v -> {
						nextLap();
					});

		title = findViewById(R.id.title);
		subTitle = findViewById(R.id.subtitle);
		refreshText = findViewById(R.id.refresh);
		listView = findViewById(R.id.splits);
		// Position 0 is the header row, so list positions are one ahead of result-set indexes.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			if (position > 0) {
				splitManager.setCurrentPosition(position - 1);
				updateHeader();
				listAdapter.dataSetChanged();
			}
		});
		// Each arrow is tagged with its row's LapResult, and indexOf finds where that result sits
		// in the current order.
		onArrowClick = v -> {
			LapResult result = (LapResult) v.getTag();
			showRacerInfo(splitManager.getResultSet().indexOf(result));
		};
		// Add Header to the List View
		listView.addHeaderView(getHeaderView(listView), null, false);
		listAdapter = new SplitListAdapter();
		HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
		listView.setAdapter(wrapperAdapter);
		updatePlace();
	}

	@Override
	public void onStart() {
		super.onStart();
		// For example, with a 30-second interval the first tick shows 29, it counts down to 0, and
		// the next tick resets it to 30. The text is set through runOnUiThread because TimerTask
		// runs on the Timer's own thread.
		if (race.isLiveResults()) {
			// Regular updates
			int interval = theApp.getPreferences().getInt("UpdateInterval", 1);
			updateInterval = updateIntervals[interval];
			refreshCounter = updateInterval;
			raceTimer.startPollUpdates();
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				public void run() {
					if (refreshCounter == 0)
						refreshCounter = updateInterval;
					else
						refreshCounter--;
					runOnUiThread(()-> refreshText.setText(String.format("%d", refreshCounter)));
				}
			};
			timer.scheduleAtFixedRate(timerTask, 0, 1000);
		}

		broadcastReceiver = new RaceTimerBroadcastReceiver();
		IntentFilter raceTimerFilter = new IntentFilter(RaceTimer.class.getName());
		// From API 33 a receiver for broadcasts from outside the system must be registered with an
		// explicit exported flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(broadcastReceiver, raceTimerFilter, RECEIVER_EXPORTED);
		else
			registerReceiver(broadcastReceiver, raceTimerFilter);
		updateHeader();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Reverses onStart, so the poller and the countdown stop whenever the screen is not
		// visible.
		if (race.isLiveResults()) {
			if (raceTimer != null)
				raceTimer.stopPollUpdates();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the live split view, which reloaded the race timer in onCreate, posts
		// EVENT_TYPE_UNLOAD_RACE on exit.
		if (liveResults && !lapTimes && raceTimer != null) {
			RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UNLOAD_RACE);
			raceTimer.addEvent(event);
		}
		if (splitManager != null)
			splitManager.shutdown(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys go back into the SplitManager constructor and the ShowDifference read in
		// onCreate when the activity is recreated.
		outState.putInt("CurrentDistance",splitManager.getCurrentDistance());
		outState.putInt("CurrentCategory",splitManager.getCurrentCategory());
		outState.putInt("CurrentLap",splitManager.getCurrentLap());
		outState.putInt("CurrentPosition",splitManager.getCurrentPosition());
		outState.putBoolean("ShowDifference",showDifference);
	}
	
	/**
	 * With no selected result only a generic title is shown and the subtitle and status are left
	 * unchanged.
	 */
	private void updateHeader() {
		Resources res = getResources();
		if (splitManager.getCurrentResult() == null) {
			title.setText(R.string.racers_current_position);
			return;
		}
		Racer racer = splitManager.getCurrentResult().getRacer();
		int lap = splitManager.getCurrentLap();
		// When some laps are excluded from timing, the lap index is converted to the timed-lap
		// number shown to the user.
		if (race.excludedLaps())
			lap = splitManager.getDistance().lapNumberToTimedLap(lap);
		if (lapTimes)
			title.setText(String.format(res.getString(R.string.racer_laptime_for_lap), racer.getNameOrBib(), lap));
		else if (race.multiLap())
			title.setText(String.format(res.getString(R.string.racer_position_after_lap), racer.getNameOrBib(),	lap));
		else
			title.setText(String.format(res.getString(R.string.racer_current_position), racer.getNameOrBib()));
		// The subtitle joins a non-default distance name and the category, or "overall" for a
		// multi-category race, with " - " between them when both are present.
		String text = "";
		if (!splitManager.getDistance().isDefault())
			text = splitManager.getDistance().getName();
		if (splitManager.getCurrentCategory() != 0)
			text += (text.isEmpty() ? "" : " - ") + splitManager.getCategory().displayName();
		else if (race.multiCategory())
			text += (text.isEmpty() ? "" : " - ") + res.getString(R.string.overall);
		subTitle.setText(text);
		setStatusText(String.format(res.getString(R.string.number_of_racers),splitManager.resultSetSize()));
	}

	/**
	 * RacerInfo gets a one-racer list through theApp, and the racer can only be viewed, not
	 * edited, when the race is not local.
	 */
	private void showRacerInfo(int position) {
		LapResult result = splitManager.getResult(position);

		HashMap<String, Object> parms = new HashMap<>();
		parms.put("AddRacer", false);
		parms.put("ListType", 2);
		parms.put("Position", position);
		parms.put("RacerId", result.getRacer().getId());
		parms.put("ViewOnly", !race.isLocal());
		ArrayList<Racer> list = new ArrayList<>();
		list.add(result.getRacer());
		theApp.setCurrentList(list);
		startActivity(RacerInfo.class, position, parms, false);
	}
	
	/**
	 * The button is set to show the mode that the next click switches to, and then the flag is
	 * flipped. The result set is rebuilt with the new times, the order is reset and places are
	 * recomputed.
	 */
	private void adjustedTimeClicked() {
		if (race.isAdjustTimes()) {
			toolBar.setButtonImage(adjustButton, "adjtime", getString(R.string.adjusted_time));
		}
		else {
			toolBar.setButtonImage(adjustButton, "finishtime", getString(R.string.finish_time));

		}
		race.setAdjustTimes(!race.isAdjustTimes());
		splitManager.initResultSet(false);
		setSortColumn(5);
		updatePlace();
		splitManager.setCurrentPosition(splitManager.getCurrentPosition());
		listAdapter.dataSetChanged();
	}
	
	private void showDifferenceClicked() {
		if (showDifference)
			toolBar.setButtonImage(showDifferenceButton, "showdifference", getString(R.string.show_difference));
		else
			toolBar.setButtonImage(showDifferenceButton, "showtime", getString(R.string.show_time));
		// Only the time column changes, so redrawing the rows is enough.
		showDifference = !showDifference;
		listAdapter.dataSetChanged();
	}
	
	/**
	 * nextCategory and nextLap follow the same steps; places must be computed after the sort
	 * because they depend on the row order.
	 */
	private void nextDistance() {
		splitManager.nextDistance();
		setSortColumn(5);
		sortLapResult(race, splitManager.getResultSet(), lapTimes);
		updatePlace();
		updateHeader();
		listAdapter.dataSetChanged();
	}
	
	private void nextCategory() {
		splitManager.nextCategory();
		setSortColumn(5);
		sortLapResult(race, splitManager.getResultSet(), lapTimes);
		updatePlace();
		updateHeader();
		listAdapter.dataSetChanged();
	}
	
	private void nextLap() {
		splitManager.nextLap();
		setSortColumn(5);
		sortLapResult(race, splitManager.getResultSet(), lapTimes);
		updatePlace();
		updateHeader();
		listAdapter.dataSetChanged();
	}
	
	/**
	 * Assigns places in the current row order, so the set must already be sorted by time. For
	 * example, times of 60.0, 60.0 and 61.2 that tie within the race accuracy give places 1, 1 and
	 * 3.
	 */
	private void updatePlace() {
		LapResult prev = null;
		for (int i=0; i < splitManager.resultSetSize(); i++) {
			LapResult result = splitManager.getResult(i);
			result.setPlace(getPlace(i + 1, result, prev));
			prev = result;
		}
	}

	/**
	 * Rows with no racer, and failed racers unless the race is time-limited, get -1, which the
	 * adapter shows as "-". A tie with the previous row copies that row's place, so a chain of
	 * ties all share the first place in the chain.
	 */
	private int getPlace(int position, LapResult result, LapResult prev) {
		if (result.getRacer() == null)
			return -1;
		if (result.getRacer().failed() && !race.timeLimited())
			return -1;
		if (position == 1)
			return position;
		long t1,t2;
		if (lapTimes) {
			t1 = result.getLapTime();
			t2 = prev.getLapTime();
		}
		else {
			t1 = result.getTime();
			t2 = prev.getTime();
		}
		if (RaceUtils.isTie(t1, t2, race.getAccuracy()))
			return prev.getPlace();
		return position;
	}
	
	/**
	 * SplitManager calls this when adjusted times are calculated, and the set is re-sorted only
	 * when the user's current sort column is by time.
	 */
	@Override
	public void onCalculateAdjustedTimes(SplitManager splitManager, ArrayList<LapResult> resultSet) {
		if (sortedByTime())
			sortLapResult(race, resultSet, 5, lapTimes);
	}
	
	/**
	 * INVISIBLE keeps a hidden column's width, so the other header labels stay above their row
	 * columns.
	 */
	public View getHeaderView(ViewGroup parent) {
		LayoutInflater li = getLayoutInflater();
		View headerView = li.inflate(R.layout.resultlist_header, parent, false );
		Race race = theApp.getCurrentRace();
		TextView tv = headerView.findViewById(R.id.bib);
		tv.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
		tv = headerView.findViewById(R.id.name);
		tv.setVisibility(race.useNames() ? View.VISIBLE : View.INVISIBLE);
		tv = headerView.findViewById(R.id.distance);
		if (tv != null)
			tv.setVisibility(race.multiDistance() ? View.VISIBLE : View.INVISIBLE);
		tv = headerView.findViewById(R.id.category);
		if (tv != null)
			tv.setVisibility(race.multiCategory() ? View.VISIBLE : View.INVISIBLE);
		return headerView;			
	}

	/**
	 * Positions here are result-set indexes; the header row is handled by the wrapping adapter.
	 */
	public class SplitListAdapter extends ListViewAdapter {

		@Override
		public int getCount() {
			return splitManager.resultSetSize();
		}

		@Override
		public Object getItem(int position) {
			return splitManager.getResult(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Check to see if we need to create the view or a holder if they exists
			if (convertView == null) {
				holder = new Holder();
				View view = getLayoutInflater().inflate(R.layout.splitviewrow, parent, false);
				holder.placeView = view.findViewById(R.id.place);
				holder.bibView = view.findViewById(R.id.bib);
				holder.nameView = view.findViewById(R.id.name);
				holder.distanceView = view.findViewById(R.id.distance);
				holder.categoryView = view.findViewById(R.id.category);
				holder.timeView = view.findViewById(R.id.time);
				holder.rowImage = view.findViewById(R.id.rowimage);
				view.setTag(holder);
				convertView = view;
			}
			else {
				holder = (Holder) convertView.getTag();
				holder.rowImage.setVisibility(View.VISIBLE);
			}

			LapResult result = (LapResult) getItem(position);
			Racer racer = result.getRacer();
			Racer lapOwner = null;
			// In a mixed relay the bib shown is that of the team member who owns this lap, not the
			// team entry.
			if (racer != null && race.mixedRelayRace() && racer.getTeam() != null)
				lapOwner = racer.getTeam().getLapOwner(result.getNumber());
			// Background priority: the selected row first, then racers whose first or second team
			// name matches the my_team_racer string ignoring case, otherwise clear.
			if (position == splitManager.getCurrentPosition()) {
				convertView.setBackgroundColor(getResources().getColor(R.color.white_gray));
			}
			else if (racer != null && racer.getTeam() != null && racer.getTeam().getName().compareToIgnoreCase(myTeamRacer) == 0) {
				convertView.setBackgroundColor(getResources().getColor(R.color.yellow_green));
			}
			else if (racer != null && racer.getTeam2() != null && racer.getTeam2().getName().compareToIgnoreCase(myTeamRacer) == 0) {
				convertView.setBackgroundColor(getResources().getColor(R.color.yellow_green));
			}
			else
				convertView.setBackgroundColor(getResources().getColor(R.color.clear_color));

			if (racer == null || result.getPlace() <= 0)
				holder.placeView.setText("-");
			else
				holder.placeView.setText(String.format("%d",result.getPlace()));
			if (race.useBibs() && racer != null) {
				if (lapOwner == null)
					holder.bibView.setText(racer.bibToString());
				else
					holder.bibView.setText(lapOwner.bibToString());
			}
			else
				holder.bibView.setText("");
			if (racer != null) {
				String name = racer.getResultName();
				holder.nameView.setText(name != null ? name : "");
			}
			else
				holder.nameView.setText("");
			if (holder.distanceView != null) {
				holder.distanceView.setText((racer != null && race.multiDistance()) ? racer.getDistance().getName() : "");
			}
			if (holder.categoryView != null) {
				holder.categoryView.setText((racer != null && race.multiCategory() && racer.getCategory() != null) ? racer.getCategory().getName() : "");
			}
			long time = lapTimes ? result.getLapTime() : result.getTime();
			holder.timeView.setText("");
			if (racer != null) {
				// Racer state text is shown when there is no time or when the selected lap is not
				// before the racer's current lap, and for failed racers on their distance's final
				// lap. Otherwise the time is shown, or in difference mode the signed gap to the
				// selected row: 65.3 against 62.1 shows +3.2. The selected row itself always shows
				// its plain time.
				if (time <= 0 || splitManager.getCurrentLap() >= racer.getCurrentLap())
					holder.timeView.setText(racer.formatState());
				else {
					if (racer.failed() && (racer.getDistance() == null || splitManager.getCurrentLap() == racer.getDistance().getLapCount()))
						holder.timeView.setText(racer.formatState());
					else {
						if (showDifference && position != splitManager.getCurrentPosition()) {
							LapResult currentResult = splitManager.getCurrentResult();
							time -= (lapTimes ? currentResult.getLapTime() : currentResult.getTime());
							holder.timeView.setText(Racer.formatTimeWithSign(time, race.getAccuracy(), true));
						}
						else
							holder.timeView.setText(Racer.formatTime(time, race.getAccuracy()));
					}
				}
			}
			// The tag is refreshed on every bind so a recycled arrow opens the result that is now
			// in its row.
			holder.rowImage.setTag(result);
			if (race.isAdjustTimes()) {
				holder.rowImage.setVisibility(View.INVISIBLE);
			}
			else {
				holder.rowImage.setOnClickListener(onArrowClick);
			}
			return convertView;
		}

		private class Holder {
			public TextView placeView;
			public TextView bibView;
			public TextView nameView;
			public TextView distanceView;
			public TextView categoryView;
			public TextView timeView;
			public ImageView rowImage;
		}
	}

	class RaceTimerBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Runs on the main thread, so it can touch the views and the result set directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only results poll events refresh the list
			if (intent.getIntExtra("eventtype",-1) != RaceEvent.EVENT_TYPE_RESULTS_UPDATED)
				return;
			// Resets the countdown because fresh results have just arrived.
			refreshCounter = updateInterval;
			refreshText.setText("0");
			race = theApp.getCurrentRace();
			if (!race.isLiveResults())
				raceTimer.stopPollUpdates();
			splitManager.resultsUpdated();
			splitManager.initResultSet(false);
			// Places must be computed in time order, so the set is first sorted by column 5,
			// placed, and then re-sorted by the user's chosen column for display.
			sortLapResult(race, splitManager.getResultSet(), 5, lapTimes);
			updatePlace();
			sortLapResult(race, splitManager.getResultSet(), lapTimes);
			updateHeader();
			listAdapter.dataSetChanged();
			
		}		
	}
}
