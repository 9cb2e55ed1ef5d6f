/*
 * Shows the current race's racers or waves that have not yet started, as a list under a header
 * row, with an optional race clock, a countdown to the next starter, and an overlaid control
 * dialog frame. onCreateView builds startList through reloadStartList, attaches the header and
 * adapter, registers a settings receiver and then notifies the host activity, which must be a
 * StartRace that implements OnStartRaceListFragmentListener. Row taps either toggle a wave's
 * selection or, while the DNS dialog is open, toggle a racer's DNS state, and then report the row
 * to the listener. updateClock takes elapsed milliseconds, redraws the clock and countdown, and
 * plays beeps in the final seconds.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class StartRaceListFragment extends Fragment {
	private OnStartRaceListFragmentListener listener;
	private FenraroApplication theApp;
	private StartRace startRace;
	private Race race;
	private ListView listView;
	private TextView nextRacer;
	private TextView nextRacerTitle;
	private TextView raceClock;
	private ViewGroup raceClockGrp;
	private ViewGroup nextRacerGrp;
	/**
	 * Rows shown below the header, so ListView position p maps to startList index p-1; the adapter
	 * reads this field directly, so replacing it only needs a dataSetChanged call.
	 */
	private ArrayList<NameObject> startList;
	/**
	 * The dialog view from the inflated layout; controlDialog points at it only while a dialog is
	 * open, so a null controlDialog means no dialog is showing.
	 */
	private ControlDialog dlgFrame;
	private ControlDialog controlDialog;
	private ListViewAdapter listAdapter;
	private int objectType;		// racers (0) or waves (5)
	/**
	 * Toggled by selectAll(false) and reset to false each time a wave list is reloaded.
	 */
	private boolean allSelected;
	private boolean audibleBeep;
	/**
	 * Countdown seconds seen on the previous updateClock tick; 0 means there is no previous value,
	 * so the next tick cannot beep.
	 */
	private long lastDiff;
	private SettingsBroadcastReceiver settingsReceiver;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows with a readable message when the host activity lacks the callback interface.
        try {
            listener = (OnStartRaceListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnStartRaceListFragmentListener");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle bundle = getArguments();
		// Falls back to the racer list (0) when the argument is absent.
		objectType = bundle.getInt("ObjectType", 0);

		// The host must also be a StartRace, because later code calls its layout inflater and
		// status methods.
		startRace = (StartRace) getActivity();
		theApp = FenraroApplication.getInstance();
		View listView = inflater.inflate(R.layout.startrace_list, container, false);

		race = theApp.getCurrentRace();
		this.listView = (ListView) listView.findViewById(R.id.startlist);
		
		raceClockGrp = (ViewGroup) listView.findViewById(R.id.raceclock);
		nextRacerGrp = (ViewGroup) listView.findViewById(R.id.nextracer);
		raceClock = (TextView) listView.findViewById(R.id.clock);
		nextRacer = (TextView) listView.findViewById(R.id.next);
		nextRacerTitle = (TextView) listView.findViewById(R.id.nextracertitle);
		dlgFrame = (ControlDialog) listView.findViewById(R.id.controldlg);
		SharedPreferences preferences = theApp.getPreferences();
		audibleBeep = preferences.getBoolean("AudibleBeep", true);

		if (race.isIntervalWaveStart())
			nextRacerTitle.setText(getResources().getString(R.string.next_wave));
		
		// The clock and countdown only make sense for a started interval-style race; in that case
		// the list is anchored below the next-racer group so they do not overlap.
		if (!race.isStarted() || race.isMassStart() || race.isManualStart()) {
			raceClockGrp.setVisibility(View.GONE);
			nextRacerGrp.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) this.listView.getLayoutParams();
			rp.addRule(RelativeLayout.BELOW,R.id.nextracer);
			this.listView.setLayoutParams(rp);
		}
		
		// Runs while listAdapter is still null, so reloadStartList skips its dataSetChanged call;
		// savedInstanceState carries any wave selection to restore.
		reloadStartList(savedInstanceState);
		
		// The header is not selectable (false) and stays at position 0, which is why click
		// positions are shifted by one below.
		this.listView.addHeaderView(getHeaderView(this.listView),null,false);
		listAdapter = new StartListAdapter();
		HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);

		this.listView.setAdapter(wrapperAdapter);
		// Taps are handled only for racer lists and for wave lists under manual wave start, so
		// interval wave lists ignore taps.
		if ((objectType == 5 && race.isManualWaveStart()) || objectType == 0) {
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// For a split-time manual wave start, a tap does nothing if no distance
					// records a start; if a race start is recorded but the race has not started,
					// the tap only chimes.
					if (race.isSplitTime() && race.isManualWaveStart()) {
						if (!race.recordAnyDistanceStart())
							return;
						if (race.recordRaceStart() && !race.isStarted()) {
							theApp.getSpp().chimeBell();
							return;
						}
					}

					// Position 0 is the header row.
					if (position > 0) {
						NameObject object = startList.get(position-1);
						// Waves toggle selection, but in split-time mode only when the split
						// points are valid and the wave's distance, if it has one, records a
						// start.
						if (object.getType() == NameObject.NAME_TYPE_WAVE) {
							if (race.getTimingMode() == Race.TimingMode.SplitTime && !race.validSplitTimePoints())
								return;
							Wave wave = (Wave) object.getObject();
							if (race.getTimingMode() == Race.TimingMode.SplitTime && wave.getDistance() != null && !wave.getDistance().recordStart())
								return;
							object.toggle();
						} else if (getCtrlType() == 3) {
							Racer racer = (Racer) object.getObject();
							// Stamped before the toggle, so it is also set when clearing DNS then
							// fails.
							racer.setStatusUpdateTime(System.currentTimeMillis());
							if (!racer.DNS()) {
								racer.setDNS(true);
							}
							else {
								if (racer.isConfigured(false, true) == 0) {
									racer.setDNS(false);
									if (race.checkInRequired())
										racer.setCheckedIn(true);
								} else {
									showClearDnsErrorDialog(R.string.racer_cannot_cleardns);
									return;
								}
							}
							racer.save(false);
						}
						// Reached for every non-header row that passed the checks above, including
						// racer taps with no DNS dialog open.
						listener.onItemClicked(StartRaceListFragment.this,position,object);
						listAdapter.dataSetChanged();
					}
				}			
			});
		}
		
		// Registered on the application context and unregistered in onDestroy. From Android 13
		// onward the exported flag is passed explicitly.
		settingsReceiver = new SettingsBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(Settings.class.getName());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			theApp.registerReceiver(settingsReceiver, intentFilter,Context.RECEIVER_EXPORTED);
		} else {
			theApp.registerReceiver(settingsReceiver, intentFilter);
		}
		
		// Called last, so the listener sees a finished view and a filled startList.
		listener.onStartListCreated(this,savedInstanceState);
		
		return listView;
	}	

	@Override
	public void onStart() {
		super.onStart();
		// Re-reads the current race each time the fragment starts, so later calls use the
		// application's current race rather than the one seen at creation.
		race = theApp.getCurrentRace();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		theApp.unregisterReceiver(settingsReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Selection is saved only for manual wave starts, as wave ids under "SelectedWaves", which
		// is the key reloadStartList reads back.
		if (race.isManualWaveStart()) {
			ArrayList<Wave> waves = getSelectedWaves(); 
			long value[] = new long[waves.size()];
	        int i = 0;
			for (Wave wave : waves) {
	            value[i] = wave.getId();
	            ++i;
	        }
			savedInstanceState.putLongArray("SelectedWaves", value);
		}
	}

	/**
	 * Callbacks the host activity must provide: one after the view is built, one for each handled
	 * row tap with its list position and row object.
	 */
	public interface OnStartRaceListFragmentListener {
		void onStartListCreated(StartRaceListFragment frag, Bundle savedInstanceState);
	    void onItemClicked(StartRaceListFragment frag, int position, NameObject object);
	}
	
	/**
	 * Does nothing if a dialog is already open. The button ids are: 1 restart, always present; 2
	 * restart wave, for manual wave starts once a race start time exists; 3 finish, once a start
	 * time exists; 9 pause or 10 resume, for interval starts off the split timer with racers left;
	 * 5 live results, unless at finish timing or in the client role. Example: a started interval
	 * race, not paused, host role, gets 1, 3, 9 and 5.
	 */
	public void openRaceControlDialog(ControlDialog.OnDialogClickListener listener) {
		if (controlDialog != null) return;
	    
		Resources res = getResources();
		controlDialog = dlgFrame;
		controlDialog.setCtrlType(1);
		controlDialog.setTitle(res.getString(R.string.choose_race_control));
		controlDialog.setOnDialogClick(listener);
	    controlDialog.addButton(1, 
		    		res.getString(R.string.Restart_race),
		    		res.getString(R.string.False_start));
	    if (race.isManualWaveStart() && race.getRaceStartTime() > 0)
			controlDialog.addButton(2, 
		    		res.getString(R.string.Restart_wave),
		    		res.getString(R.string.False_start));

		if (race.getRaceStartTime() > 0) {
			controlDialog.addButton(3, 
				res.getString(R.string.Finish_race),
				res.getString(R.string.Race_completed));
		}
	    if ((race.isIntervalStart() || race.isIntervalWaveStart()) && !theApp.isSplitTimer() && startList.size() > 0) {
	    	if (!race.isPaused()) {
	    	    controlDialog.addButton(9, 
	    		    	res.getString(R.string.Pause_start),
	    		    	res.getString(R.string.Hold_racers));
	    	} else {
	    	    controlDialog.addButton(10, 
	    		    	res.getString(R.string.Resume_start),
	    		    	res.getString(R.string.Continue_race));
	    	}
	    }
	    if (!race.isAtFinishTimingMode() && race.getRole() != Race.DeviceRole.Client)
	    	controlDialog.addButton(5, 
	    			res.getString(R.string.Live_results),
	    			res.getString(R.string.View_Update));

		openDialog();
	}
	
	/**
	 * Opens control type 3, which makes racer row taps toggle DNS. Clicks reselect button 12 so it
	 * stays selected. Cancel hides the frame without calling close and reloads the list only for
	 * an interval or pursuit race that has not started.
	 */
	public void openDnsControlDialog() {
		if (controlDialog != null) return;
	    
		Resources res = getResources();
		controlDialog = dlgFrame;
		controlDialog.setCtrlType(3);
		controlDialog.setTitle(res.getString(R.string.tap_to_toggle_dns));
		controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
			@Override
			public void onClick(int sel, ControlButton button) {
                controlDialog.selectButton(12);
			}
			@Override
	        public void onLongClick(int sel, ControlButton button) {
			}
			
			@Override
			public void onCancelClick() {
				closeDialog(false, race.isIntervalOrPursuit() && !race.isStarted());
				startRace.updateStatus(null, -1);
			}
	    });
	    controlDialog.addButton(12,
	    		res.getString(R.string.DNS), 
	    		res.getString(R.string.didnotstart));
	    openDialog();
        controlDialog.selectButton(12);
	    startRace.setStatusText(res.getString(R.string.mark_as_DNS));		
	}
	
	/**
	 * Only shows the frame; callers set controlDialog and its buttons first.
	 */
	public void openDialog() {		
		dlgFrame.setVisibility(View.VISIBLE);
		dlgFrame.setSeparatorVisibility(View.GONE);
	}

	public void closeDialog(boolean closeDlg) {
		closeDialog(closeDlg, false);
	}
		
	/**
	 * No-op when no dialog is open. closeDlg also calls close on the control, and update rebuilds
	 * startList. Clearing controlDialog makes getCtrlType return 0 again, which turns off DNS
	 * toggling on row taps.
	 */
	public void closeDialog(boolean closeDlg, boolean update) {
		if (controlDialog == null) {
			return;
		}
		if (closeDlg)
			controlDialog.close();
		dlgFrame.setVisibility(View.GONE);
		controlDialog = null;
		if (update && race != null)
			reloadStartList(null);
	}

	public boolean isControlDialogOpen() {
		return controlDialog != null;  
	}
	
	/**
	 * Returns 0 when no dialog is open.
	 */
	public int selectedControlId() {
		if (isControlDialogOpen())
			return controlDialog.getSelectedId();
		else
			return 0;
	}
	
	/**
	 * Returns 0 with no dialog open, 1 for the race control dialog and 3 for the DNS dialog.
	 */
	public int getCtrlType() {
		int ret = 0;
	
		if (controlDialog != null)
			ret = controlDialog.getCtrlType();
		return ret;
	}

	private void showClearDnsErrorDialog(int msgId) {
		Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(res.getString(msgId));
        builder.setPositiveButton(res.getString(R.string.OK), new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	dialog.dismiss();
    	    }
        });
        AlertDialog errDlg = builder.create();
        errDlg.show();
	}

	/**
	 * Collects checked rows in list order; the object of each checked row is cast to Wave.
	 */
	public ArrayList<Wave> getSelectedWaves() {
		ArrayList<Wave> listRet = new ArrayList<Wave>();
		for (NameObject no : startList) {
			if (no.isChecked()) {
				listRet.add((Wave) no.getObject());
			}
		}
		return listRet;
	}

	/**
	 * Marks, for each given name, the first row whose name matches exactly, and counts the
	 * matches. A name listed twice counts twice. The adapter is not refreshed here. Example: names
	 * ["A","X"] with only "A" in the list returns 1.
	 */
	public int selectWaves(ArrayList<String> names) {
		int nRet = 0;
		if (names == null) 
			return nRet;
		
		for (String name : names) {
			for (NameObject no : startList) {
				if (no.name.compareTo(name) == 0) {
					no.setChecked(true);
					++nRet;
					break;
				}
			}
		}
		return nRet;
	}

	/**
	 * With select true, checks every row and returns true, leaving allSelected unchanged. With
	 * false, it flips between all checked and all unchecked. Example: from allSelected false it
	 * checks all and returns true; the next call unchecks all and returns false.
	 */
	public boolean selectAll(boolean select) {
		boolean checked = !allSelected;
		if (select) checked = true;
		for (NameObject no : startList) {
			no.setChecked(checked);
		}
	    listAdapter.dataSetChanged();
	    if (select)
	    	return true;
	    allSelected = !allSelected;
	    return allSelected;
	}
	
	/**
	 * Checks the waves whose start will not be recorded: a wave's own distance decides when laps
	 * are skipped and the wave has a distance; otherwise the race-level recordRaceStart setting
	 * applies to every wave alike.
	 */
	public void selectNonStartWaves() {
		for (NameObject no : startList) {
			if (no.getObject() instanceof Wave) {
				Wave wave = (Wave) no.getObject();
				if (race.skippedLaps() && wave.getDistance() != null)
					no.setChecked(!wave.getDistance().recordStart());
				else
					no.setChecked(!race.recordRaceStart());
			}
		}
	    listAdapter.dataSetChanged();
	}
	
	/**
	 * In split-time mode with skipped laps, a manual wave start and not every distance recording
	 * starts, a checked wave counts only if it has no distance or its distance records a start;
	 * every row is then cast to Wave.
	 */
	public boolean anySelected() {
		boolean ret = false;
		boolean illegalCheck = race.getTimingMode() == Race.TimingMode.SplitTime && race.skippedLaps() && race.isManualWaveStart() && !race.recordAllDistanceStarts();
		for (NameObject no : startList) {
			if (illegalCheck) {
				Wave wave = (Wave) no.getObject();
				if (no.isChecked() && (wave.getDistance() == null || wave.getDistance().recordStart())) {
					ret = true;
					break;
				}
			}
			else if (no.isChecked()) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sorts the race's own racer or wave list in place, then rebuilds startList. Racers who
	 * already started are left out, and so are DNS racers whose interval start time has passed.
	 * Waves are filtered by includeInStartlist and get their checks back from the saved ids. Any
	 * other objectType gives an empty list. The beep accumulator is reset in every case.
	 */
	public void reloadStartList(Bundle savedSelect) {
		if (objectType == 0) {
			if (race.isIntervalOrPursuit())
				Collections.sort(race.getRacers(), new RacerIntervalComparator(true));
			else if (race.useBibs()) 
				Collections.sort(race.getRacers(), new RacerBibComparator(true));
			else
				Collections.sort(race.getRacers(), new RacerNameComparator(true));
	        startList = new ArrayList<NameObject>(race.getRacers().size());
	        for (Racer racer : race.getRacers()) {
	        	if (racer.started())
	        		continue;
	        	if (race.isIntervalOrPursuit() && shouldHaveStarted(racer))
	        		continue;
	    		NameObject no = new NameObject(racer.getName(),NameObject.NAME_TYPE_RACER);
	    		no.setObject(racer);
	    		startList.add(no);
		    }
		} else if (objectType == 5){
			long[] selected = null;
			if (savedSelect != null)
				selected = savedSelect.getLongArray("SelectedWaves");

			if (race.isIntervalWaveStart())
				Collections.sort(race.getWaves(), new WaveIntervalComparator());
			else 
				Collections.sort(race.getWaves(), new WaveNameComparator(WaveNameComparator.CompareOption.NumericCompare));
	        startList = new ArrayList<NameObject>(race.getWaves().size());
	        for (Wave wave : race.getWaves()) {
				if (!wave.includeInStartlist(false))
					continue;
	    		NameObject no = new NameObject(wave.getName(),NameObject.NAME_TYPE_WAVE);
	    		no.setObject(wave);
			    if (selected != null) { 
	    			for (long id : selected) {
	    				if (id == wave.getId()) {
	    		    		no.setChecked(true);
		        			break;
	    				}
	    			}
	    		}
	    		startList.add(no);
		    }
		    allSelected = false;
		} else {
			startList = new ArrayList<NameObject>();
		}
		if (listAdapter != null) 
			listAdapter.dataSetChanged();
		resetAudibleBeep();
	}

	/**
	 * Waves count every row; racers count only rows not marked DNS.
	 */
	public int activeCount() {
		if (objectType == 5)
			return startList.size();
	
		int nCount = 0;
		for (NameObject noRacer : startList) {
				Object object = noRacer.getObject();
				if (object instanceof Racer && !((Racer) object).DNS()) {
					++nCount;
				}
		}
		return nCount;
	}
	
	public class StartListAdapter extends ListViewAdapter {
		@Override
		public int getCount() {
			return startList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return startList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Row ids are plain positions within startList.
			return position;
		}
	
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
	        // Rows are inflated fresh on each call; rowView is not reused.
	        LayoutInflater mInflater = startRace.getLayoutInflater();
	        NameObject no = (NameObject) getItem(position);
	        int type = no.getType();
			if (type == NameObject.NAME_TYPE_RACER) { 
	        	rowView = mInflater.inflate(R.layout.startlistrow, parent, false);
	        	Racer racer = (Racer) no.getObject();
	        	
				ImageView checkmark = (ImageView) rowView.findViewById(R.id.checkmark);
				checkmark.setVisibility(View.GONE);
				ImageView rowImage = (ImageView) rowView.findViewById(R.id.rowimage);
				rowImage.setVisibility(View.INVISIBLE);
	        	TextView bibText = (TextView) rowView.findViewById(R.id.bib);
	        	if (race.useBibs())
		        	bibText.setText(racer.bibToString());
	        	else
		        	bibText.setText("");

	        	TextView nameText = (TextView) rowView.findViewById(R.id.name);
	            nameText.setText(racer.getName());        

	            TextView distanceView = (TextView) rowView.findViewById(R.id.distance);
	            TextView categoryView = (TextView) rowView.findViewById(R.id.category);
				// The returned offset picks the team column: 0 shows no team, 2 puts the team in
				// the category column and 1 puts it in the distance column.
				int offset = StartList.showTeamColumn(distanceView, categoryView, race);

				String distname = "";
	            // The distance is named only in multi-distance races and never for the default
	            // distance.
	            if (race.multiDistance() && racer.getDistance() != null && !racer.getDistance().isDefault()) {
		        	distname = racer.getDistance().getName();
	            }
	            String catname = "";
	            if (race.multiCategory() && racer.getCategory() != null) {
	            	catname = racer.getCategory().getName();
	            }
	            if (offset == 0) {
		            if (distanceView != null)
		        		distanceView.setText(distname);
		            if (categoryView != null)
		            	categoryView.setText(catname);
	            } else if (offset == 2) {
	                categoryView.setText(racer.getTeam() != null ? racer.getTeam().getName() : "");
		            if (distanceView != null)
		        		distanceView.setText(distname);
	            } else if (offset == 1) {
	            	distanceView.setText(racer.getTeam() != null ? racer.getTeam().getName() : "");
		            if (categoryView != null)
		            	categoryView.setText(catname);
	            }

	            TextView timeText = (TextView) rowView.findViewById(R.id.time);
				// DNS racers show their state text. For interval or pursuit races others show
				// "TBD" while paused, their interval time when the interval is 0 or more, and "-"
				// otherwise. Other starts leave the column blank.
				if (!racer.DNS()) {
		            if (race.isIntervalOrPursuit()) {
		            	if (race.isPaused())
	            			timeText.setText("TBD");
		            	else if (racer.getInterval() >= 0)
		            		timeText.setText(RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
		            	else
		            		timeText.setText("-");
		            } else {
	        			timeText.setText("");
		            }
	            } else {
	        	    timeText.setText(racer.formatState());
	            }
		    }
			else {
	        	rowView = mInflater.inflate(R.layout.startlistrow_wave, parent, false);
	        	Wave wave = (Wave) no.getObject();

	            TextView nameText = (TextView) rowView.findViewById(R.id.name);
	            nameText.setText(wave.getName());        

	            TextView timeText = (TextView) rowView.findViewById(R.id.time);
	            // Interval wave starts convert the wave's interval index to seconds through the
	            // race; other wave starts hide the column.
	            if (race.isIntervalWaveStart()) {
	            	if (wave.getInterval() >= 0)
	            		timeText.setText(RaceUtils.formatTimeMedium(race.getIntervalSeconds(wave.getInterval())));
	            	else
	            		timeText.setText("-");
	            } else {
	        	    timeText.setVisibility(View.INVISIBLE);
	            }
	            TextView countText = (TextView) rowView.findViewById(R.id.count);
	            countText.setText(Integer.toString(wave.getRacerCount(false)));
			
	    		// The checkmark reflects the row's selection. The row image carries its NameObject
	    		// as a tag, so the click handler opens that wave's members.
	    		ImageView checkmark = (ImageView) rowView.findViewById(R.id.checkmark);
	    		checkmark.setVisibility(no.isChecked() ? View.VISIBLE : View.INVISIBLE);

	    		ImageView rowImage = (ImageView) rowView.findViewById(R.id.rowimage);
	    		rowImage.setTag(no);
	    		rowImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showWaveMembers((NameObject) view.getTag());
					} 
	    		});
		    }
	        return rowView;
		}
	}

	/**
	 * Only DNS racers in a started race can qualify. Their start is race start + (interval seconds
	 * - start interval) * 1000 ms. Example: interval seconds 90 and start interval 30 give race
	 * start + 60000 ms; once that moment has passed, the racer is dropped from the list.
	 */
	private boolean shouldHaveStarted(Racer racer) {
		boolean bRet = false;
		if (race.isStarted() && racer.DNS()) {
			long msStartTime = race.getStartTime() + (racer.getIntervalSeconds() - race.getStartInterval())*1000L;
			if (msStartTime < System.currentTimeMillis())
				bRet = true;
		}
		return bRet;
	}

	// Reset audible beep accumulator.
	public void resetAudibleBeep() {
		// With lastDiff at 0, the next updateClock tick records a value without beeping.
		lastDiff = 0;
	}
	
	// Returns false only when the removed wave was the last one in the list.
	public boolean removeWave(long waveId) {
		// Removes the first row with that id. Every row before it is cast to Wave. Removing inside
		// the for-each is followed at once by break, so iteration never continues. Example: a
		// one-wave list losing its wave returns false; an id that is not found returns true even
		// on an empty list.
		boolean removed = false;
		int n = 0;
		for (NameObject no : startList) { 
			if (((Wave) no.getObject()).getId() == waveId) {
				startList.remove(n);
				removed = true;
				if (listAdapter != null) listAdapter.dataSetChanged();
				break;
			}
			++n;
		}
		return startList.size() > 0 || !removed;
	}

	public boolean removeWave(String name) {
		// Same as the id variant, but matches the exact wave name.
		boolean removed = false;
		int n = 0;
		for (NameObject no : startList) { 
			if (((Wave) no.getObject()).getName().compareTo(name) == 0) {
				startList.remove(n);
				removed = true;
				if (listAdapter != null) listAdapter.dataSetChanged();
				break;
			}
			++n;
		}
		return startList.size() > 0 || !removed;
	}

	/**
	 * Unlike removeWave, this returns false whenever the list is empty afterwards, even if no
	 * racer matched.
	 */
	public boolean removeRacer(long id) {
		int n = 0;
		for (NameObject no : startList) { 
			if (((Racer) no.getObject()).getId() == id) {
				startList.remove(n);
				if (listAdapter != null) listAdapter.dataSetChanged();
				break;
			}
			++n;
		}
		return startList.size() > 0;
	}

	
	public int startListSize() {
		return startList.size();
	}
	
	public void updateClock(long msExpired) {
		// time in seconds
		long tm = msExpired/1000;
		if ((msExpired%1000) >= 500) tm++;
		if (raceClock != null)
			raceClock.setText(RaceUtils.formatTimeMedium(tm));
		
		if (nextRacer != null) {
			// The countdown targets the first row, which after sorting is the next scheduled
			// starter. A wave's start is its interval index times the race start interval, in
			// seconds.
			if (startList.size() > 0 && !race.isPaused()) {
				NameObject no = startList.get(0);
				long tmStart = 0;
				if (no.getType() == NameObject.NAME_TYPE_RACER) {
					Racer racer = (Racer) no.getObject();
					tmStart = racer.getIntervalSeconds();
				} else {
					Wave wave = (Wave) no.getObject();
					tmStart = (long) wave.getInterval() * race.getStartInterval();
				}
				
				// Clamped at 0 so a late starter shows zero instead of a negative time.
				long diff = Math.max(tmStart - tm, 0);
				nextRacer.setText(RaceUtils.formatTimeLong(diff));
				// Beeps when the value changes at 6 s or below, and on the tick after 1 s. In that
				// tick a jump to the next starter (say 1 becomes 30) plays beep 0 instead of 30.
				// lastDiff at 0 blocks a beep, so a repeated 0 stays silent.
				if (audibleBeep && (diff <= 6 || lastDiff == 1)) { 
					if (diff != lastDiff && lastDiff != 0) {
						if (diff > 6)
							diff = 0;
						theApp.getSpp().playBeep(diff);
					}
				}
				// Updated on every tick that has a starter and is not paused; paused ticks keep
				// the old value.
				lastDiff = diff;
			}
		}
	}
	
	/**
	 * The parameter shadows the race field. Acts only when visibility actually changes: showing
	 * anchors the list below the next-racer group, and hiding clears that anchor by setting it to
	 * 0.
	 */
	public void showRaceClock(boolean race) {
		if (race && raceClockGrp.getVisibility() != View.VISIBLE) {
			raceClockGrp.setVisibility(View.VISIBLE);
			nextRacerGrp.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			rp.addRule(RelativeLayout.BELOW,R.id.nextracer);
			listView.setLayoutParams(rp);
		}
		else if (!race && raceClockGrp.getVisibility() != View.GONE) {
			raceClockGrp.setVisibility(View.GONE);
			nextRacerGrp.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			rp.addRule(RelativeLayout.BELOW,0);
			listView.setLayoutParams(rp);
		}
	}
	
	/**
	 * Does nothing for races without intervals; while paused the title changes and the countdown
	 * text is hidden.
	 */
	public void updateNextRacerTitle() {
		if (!race.hasIntervals()) return;
		
		if (race.isPaused()) {
			nextRacerTitle.setText(getResources().getString(R.string.start_paused));
		} else if (race.isIntervalWaveStart()) {
			nextRacerTitle.setText(getResources().getString(R.string.next_wave));
		} else {
			nextRacerTitle.setText(getResources().getString(R.string.next_racer));
		}
		nextRacer.setVisibility(race.isPaused() ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Opens the members screen with the wave id under "WID".
	 */
	private void showWaveMembers(NameObject no) {
		Wave wave = (Wave) no.getObject(); 
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("WID", wave.getId());
		((BaseActivity) getActivity()).startNonResumableActivity(WaveMembers.class, params,true);
	}
	
	/**
	 * Racer headers show the bib, name, time, distance and category columns to match the race
	 * settings, and relabel the column that holds the team. Wave headers show the time column only
	 * for interval wave starts and the checkmark column otherwise.
	 */
	public View getHeaderView(ViewGroup parent) {
		LayoutInflater inflater = startRace.getLayoutInflater();
		View header;
		if (!race.isWaveStart()) {
			header = inflater.inflate(R.layout.startlist_header, parent, false);
			ImageView checkmark = (ImageView) header.findViewById(R.id.checkmark);
			checkmark.setVisibility(View.GONE);
			TextView bib = (TextView) header.findViewById(R.id.bib);
			bib.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
			TextView name = (TextView) header.findViewById(R.id.name);
			name.setVisibility(race.useNames() ? View.VISIBLE : View.INVISIBLE);
			TextView time = (TextView) header.findViewById(R.id.time);
			time.setVisibility(race.isIntervalStart() ? View.VISIBLE : View.INVISIBLE);
			TextView distanceView = (TextView) header.findViewById(R.id.distance);
			if (distanceView != null) {
				distanceView.setVisibility(race.multiDistance() ? View.VISIBLE : View.INVISIBLE);
			}
            TextView categoryView = (TextView) header.findViewById(R.id.category);
			if (categoryView != null) {
				categoryView.setVisibility(race.multiCategory() ? View.VISIBLE : View.INVISIBLE);
			}

			int offset = StartList.showTeamColumn(distanceView, categoryView, race);
			if (offset != 0) {
	            if (offset == 2) {
	            	if (categoryView != null) {
	            		categoryView.setVisibility(View.VISIBLE);
	            		categoryView.setText(getString(R.string.team_name));
	            	}
	            } else if (offset == 1) {
	            	if (distanceView != null) {
	            		distanceView.setVisibility(View.VISIBLE);
	            		distanceView.setText(getString(R.string.team_name));
	            	}
	            }
			}
		} else {
			header = inflater.inflate(R.layout.startlistwave_header, parent, false);
			TextView time = (TextView) header.findViewById(R.id.time);
			time.setVisibility(race.isIntervalWaveStart() ? View.VISIBLE : View.INVISIBLE);
			ImageView checkmark = (ImageView) header.findViewById(R.id.checkmark);
			checkmark.setVisibility(race.isIntervalWaveStart() ? View.INVISIBLE : View.VISIBLE);
		}
		return header;
	}

	/**
	 * Reacts only to settings-changed events: it re-reads AudibleBeep (default true) and resets
	 * the beep accumulator so a stale countdown value cannot trigger a beep.
	 */
	class SettingsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("eventtype",-1);
			if (type == RaceEvent.EVENT_TYPE_SETTINGS_CHANGED) {
				SharedPreferences preferences = theApp.getPreferences();
				audibleBeep = preferences.getBoolean("AudibleBeep", true);
				resetAudibleBeep();
			}
		}
	}
	
}
