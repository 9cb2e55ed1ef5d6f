/*
 * Edits one per-distance race setting, chosen by the Mode extra: excluded laps, skipped laps, lap
 * lengths, penalty entry count, penalty time or handicap table. onCreate reads the extras, loads
 * the current race's distances sorted by name, sets up the nav bar and builds a list whose row
 * taps open a picker that matches the mode. Each picker's answer comes back through a listener
 * callback or onActivityResult. That code finds the distance by the index carried with the picker,
 * writes the value, saves the distance and refreshes the adapter. Those indexes point into the
 * sorted copy, so the row order and the picker tags must stay in step.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DistanceConfig extends BaseActivity implements NumberPickerDialog.NumberPickerDialogListener, TimePickerDialog.TimePickerDialogListener, DecimalPicker.DecimalPickerListener, NamePicker.NamePickerListener {
	private ArrayList<Distance> distances;
	private ListView listView;
	private ListViewAdapter listAdapter;
	/**
	 * mode holds one of the MODE_ constants and also indexes helpText. A nonzero results value
	 * means the screen was opened from the result options, which changes both nav buttons. tag is
	 * handed back to the caller unchanged on Done.
	 */
	private int mode, results, tag;
	private String[] helpText;

	public static final int MODE_EXCLUDED_LAPS = 0;
	public static final int MODE_DISTANCE_LENGTHS = 1;
	public static final int MODE_NUMBER_OF_ENTRIES = 2;
	public static final int MODE_PENALTY_TIME = 3;
	public static final int MODE_HANDICAP_TABLE = 4;
	public static final int MODE_SKIPPED_LAPS = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distanceconfig);
		Intent i = getIntent();
		// With no Mode extra the screen edits excluded laps.
		mode = i.getIntExtra("Mode", MODE_EXCLUDED_LAPS);
		tag = i.getIntExtra("Tag", -1);
		results = i.getIntExtra("Results", 0);
		distances = getRaceDistances();
		// getRaceDistances gives null when there is no current race, so the activity stops before
		// any view is built.
		if (distances == null) {
			stopActivity();
			return;
		}

		Resources res = getResources();
		helpText = res.getStringArray(R.array.distance_config_help);
		
		// The two lap modes are steps in a setup chain: the left button goes back and the right
		// button goes forward. The other four modes act as modal editors with Cancel and Done that
		// return a result to the caller.
		if (mode == MODE_EXCLUDED_LAPS || mode == MODE_SKIPPED_LAPS) {
			if (results != 0)
				navBar.setLeftButtonText(res.getString(R.string.resultoptions));
			else {
				// The back label names the step before this one: skip laps setup when excluding
				// laps in a race that skips laps, else lap names when the race uses custom names,
				// else distances.
				if (mode == MODE_EXCLUDED_LAPS && theApp.getCurrentRace().skippedLaps())
					navBar.setLeftButtonText(res.getString(R.string.skip_laps_setup));
				else if (theApp.getCurrentRace().customLapNames())
					navBar.setLeftButtonText(res.getString(R.string.Lap_Names));
				else
					navBar.setLeftButtonText(res.getString(R.string.distances));
			}
			// From results, the forward label is the first enabled option among team, penalty and
			// handicap, in that order. The click handler below follows the same order, so the
			// label and the target agree.
			if (results != 0) {
				((SpinnerNavBar)navBar).hideSpinner(); // hide the spinner
				if (theApp.getCurrentRace().teamScores())
					navBar.setRightButtonText(res.getString(R.string.team));
				else if (theApp.getCurrentRace().penalties())
					navBar.setRightButtonText(res.getString(R.string.penalty));
				else if (theApp.getCurrentRace().handicaps())
					navBar.setRightButtonText(res.getString(R.string.handicap));
				else
					navBar.hideRightButton(true);
			} else {
				((SpinnerNavBar)navBar).setTitleMenu(this, null);
				// The skipped-laps step goes on to exclusion only when the race also excludes
				// laps; otherwise it goes to racer setup.
				if (mode == MODE_SKIPPED_LAPS && theApp.getCurrentRace().excludedLaps())
					navBar.setRightButtonText(res.getString(R.string.exclude));
				else
					navBar.setRightButtonText(res.getString(R.string.racer));
			}
			if (mode == MODE_EXCLUDED_LAPS)
				navBar.setTitle(res.getString(R.string.exclude_laps_setup));
			else
				navBar.setTitle(res.getString(R.string.skip_laps_setup));
		} else  {
			((SpinnerNavBar)navBar).hideSpinner();
			navBar.createLeftCancelButton();
			navBar.createRightDoneButton();
			if (mode == MODE_DISTANCE_LENGTHS)
				navBar.setTitle(res.getString(R.string.specify_lengths));
			else if (mode == MODE_NUMBER_OF_ENTRIES)
				navBar.setTitle(res.getString(R.string.number_of_Entries));
			else if (mode == MODE_PENALTY_TIME)
				navBar.setTitle(res.getString(R.string.penalty_value));
			else
				navBar.setTitle(res.getString(R.string.handicap_table));
		}

		addToolbarHelpBlogAndSettings(null);
		// helpText is indexed directly by mode, so the help array needs an entry for each of the
		// values 0 to 5.
		setStatusText(helpText[mode]);

		setRightButtonOnClickListener(v -> {
			if (results != 0) {
				HashMap<String, Object> extras = new HashMap<>();
				extras.put("Results", results);
				if (theApp.getCurrentRace().teamScores())
					startNonResumableActivity(TeamScoringSetup.class, extras, true);
				else if (theApp.getCurrentRace().penalties())
					startNonResumableActivity(PenaltySetup.class, extras, true);
				else if (theApp.getCurrentRace().handicaps())
					startNonResumableActivity(HandicapSetup.class, extras, true);
			} else {
				if (mode == MODE_EXCLUDED_LAPS || mode == MODE_SKIPPED_LAPS) {
					if (mode == MODE_SKIPPED_LAPS && theApp.getCurrentRace().excludedLaps())
						startDistanceConfigActivity(MODE_EXCLUDED_LAPS);
					else
						startActivity(RacerSetup.class, 0);
				} else {
					// Done returns RESULT_OK with the caller's Tag so the caller can tell which
					// item this edit belonged to.
					Intent i2 = new Intent(Intent.ACTION_PICK);
					i2.putExtra("Tag", tag);	// return tag
					setResult(RESULT_OK, i2);
					finish();
				}
			}
			return false;
		});

		setLeftButtonOnClickListener(v -> {
			if (mode == MODE_EXCLUDED_LAPS || mode == MODE_SKIPPED_LAPS)
				return true;
			else {
				setResult(RESULT_CANCELED);
				finish();
				return false;
			}
		});

		setGestureHandler();
		listView = findViewById(R.id.distances);
		// The header is not selectable and takes list position 0, so every row position is one
		// above its index in distances.
		listView.addHeaderView(getHeaderView(listView), null, false);
		listAdapter = new DistanceListAdapter();
		HeaderViewListAdapter wrapHeaderViewListAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
		listView.setAdapter(wrapHeaderViewListAdapter);
		listView.setOnItemClickListener((parent2, view, index, id) -> {
			if (index == 0)
				return;		// header
			// For example, a tap on position 1 edits distances.get(0).
			index--;		// adjust for header
			Distance d = distances.get(index);
			Resources res1 = getResources();
			switch (mode) {
			case MODE_EXCLUDED_LAPS:	// laps to exclude
				// A time-limited distance has no fixed lap count, so a note is shown instead of a
				// lap list; rows show TBD for the same case.
				if (d.isTimeLimited())
					showAlert(res1.getString(R.string.exclude_laps_setup), res1.getString(R.string.timelimited_excluded_note), true);
				else {
					Intent intent = new Intent(this, ListPicker.class);
					HashMap<String, Object> options = d.initExcludedHashMap();
					options.put("Title", res1.getString(R.string.exclude_laps_setup));
					options.put("Help", res1.getString(R.string.select_laps_to_exclude));
					// Tag carries the sorted index, which onActivityResult reads back. Request
					// code 0 marks exclusions, 5 skips and 4 the handicap table.
					options.put("Tag", index);
					options.put("SelectAll", false);
					addExtrasFromHash(intent, options);
					startActivityForResult(intent, 0);
				}
				break;
			case MODE_SKIPPED_LAPS: // laps to skip
				Intent intent = new Intent(this, ListPicker.class);
				HashMap<String, Object> options = d.initSkippedHashMap();
				options.put("Title", res1.getString(R.string.skip_laps_setup));
				options.put("Help", res1.getString(R.string.select_laps_to_skip));
				options.put("Tag", index);
				options.put("SelectAll", false);
				addExtrasFromHash(intent, options);
				startActivityForResult(intent, 5);
				break;
			case MODE_NUMBER_OF_ENTRIES:  // penalty laps
				// The penalty count is limited to the range 0 to 100. This picker carries the
				// Distance object itself as its tag rather than an index.
				NumberPickerDialog numberPicker = NumberPickerDialog.newInstance(res1.getString(R.string.select_nofe), 
						d.getPenaltyCount(), 0, 100);	
				numberPicker.setRequestCode(2);
				numberPicker.setListener(this);
				numberPicker.setObjectTag(d);
				Race race = theApp.getCurrentRace();
				// The one-per-lap option is offered only for multi-lap races that are not time
				// limited. Its checked state mirrors the race-wide lapPenalties flag.
				numberPicker.setShowOption((race.timeLimited() || !race.multiLap()) ? false : true);
				if (numberPicker.isShowOption()) {
					numberPicker.setOptionTitle(res1.getString(R.string.oneperlap));	// one penalty lap per lap
					numberPicker.setOptionChecked((race.lapPenalties()));
				}
				showDialog(numberPicker, "numberpicker");
				break;
			case MODE_DISTANCE_LENGTHS:	// specify lap lengths
				DecimalPicker decimalPicker = DecimalPicker.newInstance(res1.getString(R.string.specify_length), 
						d.getLength(), false, true, false, true);
				decimalPicker.setRequestCode(1);
				decimalPicker.setPickerContext(index);
				decimalPicker.setListener(this);
				showDialog(decimalPicker, "decimalpicker");
				break;
			case MODE_PENALTY_TIME: // configure penalty time
				// Penalty time is signed seconds: a negative value is a bonus, and
				// Integer.MIN_VALUE means unset. The dialog gets the magnitude plus a type, 1 for
				// penalty and 0 for bonus. An unset value opens as 0 with type penalty. For
				// example, -30 opens as 30 s with type bonus.
				int ts = d.getPenaltyTime();	// in seconds
				TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(res1.getString(R.string.penalty_value),
						ts != Integer.MIN_VALUE ? Math.abs(ts) : 0L, true, 
						true, 
						res1.getString(R.string.bonus), 
						res1.getString(R.string.penalty));
				timePickerDialog.setSelectedType(ts >= 0 || ts == Integer.MIN_VALUE ? 1 : 0);	// negative times are bonuses
				timePickerDialog.setListener(this);
				timePickerDialog.setPickerContext(index);
				showDialog(timePickerDialog, "timepicker");
				break;
			case MODE_HANDICAP_TABLE:
				intent = new Intent(this, NamePicker.class);
				options = new HashMap<>();
				options.put("ListType", 10);
				options.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
				options.put("AllowUnselect", true);
				options.put("Tag", index);
				int eventId = d.getEventId();
				// An eventId above 0 means a table is already assigned. Its name is pre-checked so
				// the single-choice picker shows the current table.
				if (eventId > 0) {
					ArrayList<String> checked = new ArrayList<>();
					String eventName = theApp.getHandicapDatabase().getEventName(eventId);
					if (!TextUtils.isEmpty(eventName))
						checked.add(eventName);
					options.put("Checked", checked);
				}
				addExtrasFromHash(intent, options);
				// Request code 4 comes back through onNamePickerResult, which forwards it to
				// onActivityResult.
				NamePicker namePickerDialog = NamePicker.newInstance(intent, 4);		// this process passes data back differently
				namePickerDialog.setListener(this);
				namePickerDialog.show(getFragmentManager(), "name_picker");
				break;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the app holds a resume stack, the next saved screen is reopened right away.
		// DistanceConfig2 is reopened with its saved mode as the selection. The results-based
		// setups get the Results extra. An unrecognised entry clears the stack.
		if (theApp.canResume()) {
			FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
			HashMap<String, Object> extras = new HashMap<>();
			extras.put("Results", results);
			if (state.getActivityId().compareTo(DistanceConfig2.class.getName()) == 0)
				startDistanceConfigActivity(state.getSelection());
			else if (state.getActivityId().compareTo(RacerSetup.class.getName()) == 0)
				startActivity(RacerSetup.class, 0);
			else if (state.getActivityId().compareTo(TeamScoringSetup.class.getName()) == 0)
				startActivity(TeamScoringSetup.class, 0, extras);
			else if (state.getActivityId().compareTo(PenaltySetup.class.getName()) == 0)
				startActivity(PenaltySetup.class, 0, extras);
			else if (state.getActivityId().compareTo(HandicapSetup.class.getName()) == 0)
				startActivity(HandicapSetup.class, 0, extras);
			else
				theApp.clearResumeStack();	// not supported
		}
	}

	public ArrayList<Distance> getRaceDistances() {
		Race race = theApp.getCurrentRace();
		if (race == null)
			return null;	// shut down
		// Sorting a new list leaves the order of the list returned by raceDistances as it was.
		ArrayList<Distance> distances = new ArrayList<>(race.raceDistances());
		Collections.sort(distances, new DistanceNameComparator());
		return distances;
	}

	private void startDistanceConfigActivity(int startingMode) {
		HashMap<String, Object> extras = new HashMap<>();
		extras.put("Mode", startingMode);
		extras.put("Results", results);
		// The next lap step opens as DistanceConfig2 with Mode and Results extras. startingMode is
		// also passed as the selection, which onStart later reads back from the resume state.
		startActivity(DistanceConfig2.class, startingMode, extras, true);
	}

	/**
	 * Each row shows the distance name, a lap count in the two lap modes, and a setting column
	 * whose text depends on mode.
	 */
	public class DistanceListAdapter extends ListViewAdapter {

		@Override
		public int getCount() {
			return distances.size();
		}

		@Override
		public Object getItem(int position) {
			return distances.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			LayoutInflater inflater = getLayoutInflater();
			// The handicap row layout may lack the laps view, which is why tv is null-checked
			// below.
			if (mode != MODE_HANDICAP_TABLE)
				view = inflater.inflate(R.layout.distanceconfig_row, parent, false);
			else
				view = inflater.inflate(R.layout.distancehandicap_row, parent, false);
			Distance d = distances.get(position);
			TextView tv = view.findViewById(R.id.name);
			tv.setText(d.getName());
			tv = view.findViewById(R.id.laps);
			if (tv != null) {
				if (mode == MODE_EXCLUDED_LAPS && d.isTimeLimited()) {
					tv.setText(R.string.TBD);
				} else if (mode == MODE_EXCLUDED_LAPS || mode == MODE_SKIPPED_LAPS) 
					tv.setText(String.format("%d", mode == MODE_SKIPPED_LAPS ? d._getLapCount() : d.getLapCount()));
				else
					tv.setVisibility(View.INVISIBLE);
			}
			tv = view.findViewById(R.id.setting);
			String s = "";
			switch (mode) {
			case MODE_DISTANCE_LENGTHS:
				if (d.getLength() > 0)
					tv.setText(String.format("%.2f", d.getLength()));
					else
						tv.setText(s);
				break;
			case MODE_EXCLUDED_LAPS:
				if (d.isTimeLimited()) {
					tv.setText(R.string.TBD);
					break;
				} else {
					// A distance with timed laps shows how many there are; otherwise it shows the
					// full lap count. For example, 3 timed laps shows "3".
					ArrayList<Integer> excluded = d.getTimedLaps();
					if (excluded !=null && excluded.size() > 0) 
						tv.setText(String.format("%d",excluded.size()));
					else
						tv.setText(String.format("%d", d.getLapCount()));
				}
				break;
			case MODE_NUMBER_OF_ENTRIES:
				// A negative penalty count means unset and shows blank. The race-wide per-lap flag
				// replaces the number with the one-per-lap label.
				if (d.getPenaltyCount() >= 0) {
					if (d.getRace().lapPenalties())
						tv.setText(getResources().getString(R.string.oneperlap));
					else
						tv.setText(String.format("%d", d.getPenaltyCount()));
				} else
					tv.setText(s);
				break;
			case MODE_PENALTY_TIME:
				// Integer.MIN_VALUE marks an unset penalty time and is shown as "-".
				if (d.getPenaltyTime() != Integer.MIN_VALUE)
					tv.setText(RaceUtils.formatTimeMedium(d.getPenaltyTime()));
				else
					tv.setText("-");
				break;
			case MODE_HANDICAP_TABLE:
				s = d.getEventId() > 0 ? theApp.getHandicapDatabase().getEventName(d.getEventId()) : "";
				tv.setText(s);
				break;
			case MODE_SKIPPED_LAPS:
				ArrayList<Integer> excluded = d.getSkippedLaps();
				// The row shows laps remaining after skips. For example, 10 laps with 2 skipped
				// shows "8".
				if (excluded != null && excluded.size() > 0)
					tv.setText(String.format("%d", d._getLapCount() - excluded.size()));
				else
					tv.setText(String.format("%d", d._getLapCount()));
				break;
			}
			return view;
		}
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog) {
		// Request code 2 is the penalty-count picker opened from the row click.
		if (dialog.getRequestCode() == 2) {
			Distance distance = (Distance) dialog.getObjectTag();
			// When per lap is checked, the distance's lap count is stored as its penalty count;
			// for example, 5 laps stores 5. The flag is saved on the race's penalty object, so it
			// affects how every row is shown.
			if (dialog.isOptionChecked())
				distance.setPenaltyCount(distance.getLapCount());		// per lap
			else
				distance.setPenaltyCount((int) dialog.getSelectedValue());
			// now for the per lap check
			Race race = theApp.getCurrentRace();
			race.getPenalty().setLapPenalty(dialog.isOptionChecked());
			race.getPenalty().save();
			distance.save();
		}
		listAdapter.dataSetChanged();
	}

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog) {
		
	}

	@Override
	public void onDialogPositiveClick(TimePickerDialog dialog) {
		int i = dialog.getSelectedType();	// 0 = bonus, 1 = penalty
		int index = (int) dialog.getPickerContext();
		Distance distance = distances.get(index);
		// The dialog's parts are summed into seconds and negated for a bonus. For example, 1 min
		// 30 s as a bonus stores -90.
		long seconds = dialog.getSelectedHours() * 3600L + dialog.getSelectedMinutes() * 60L + dialog.getSelectedSeconds();
		if (i == 0)
			seconds = -seconds;
		distance.setPenaltyTime((int) seconds);
		distance.save();
		listAdapter.dataSetChanged();
	}

	@Override
	public void onDialogNegativeClick(TimePickerDialog dialog) {
		
	}

	@Override
	public boolean onDialogPositiveClick(DecimalPicker dialog) {
		// The picker context is the sorted index set when the row was tapped.
		int index = (int) dialog.getPickerContext();
		Distance distance = distances.get(index);
		distance.setLength(dialog.getSelectedValue());
		distance.save();
		listAdapter.dataSetChanged();
		return true;
	}

	@Override
	public void onDialogNegativeClick(DecimalPicker dialog) {
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 4 skips the superclass handling because its data arrives through
		// onNamePickerResult.
		if (requestCode != 4)	// handicap
			super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 4) {	// name picker
				// An empty selection, meaning the table was unselected, leaves eventId at 0 and so
				// clears the assignment.
				String selection = data.getStringExtra("Selection");
				int eventId = 0;
				if (!TextUtils.isEmpty(selection))
					eventId = theApp.getHandicapDatabase().getEventId(selection);
				int index = data.getIntExtra("Tag", 0);
				Distance distance = distances.get(index);
				distance.setEventId(eventId);
				distance.save();
				listAdapter.dataSetChanged();
			} else if (requestCode == 0) {
				int[] indexes = data.getIntArrayExtra("Indexes");
				if (indexes != null) {
					int index = data.getIntExtra("Tag", 0);
					Distance distance = distances.get(index);
					ArrayList<Integer> list = new ArrayList<>(indexes.length);
					// The list picker returns 0-based positions, while excluded laps are stored
					// 1-based; for example, position 0 becomes lap 1.
					for (int lap : indexes)
						list.add(lap + 1);
					distance.setExcludedLaps(list); 
					distance.save();
					listAdapter.dataSetChanged();
				}
			} else if (requestCode == 5) {
				int[] indexes = data.getIntArrayExtra("Indexes");
				if (indexes != null) {
					int index = data.getIntExtra("Tag", 0);
					Distance distance = distances.get(index);
					Race race = theApp.getCurrentRace();
					ArrayList<Integer> list = new ArrayList<>(indexes.length);
					for (int lap : indexes)
						list.add(lap + (race.isIndividualStart() ? 0 : 1));	// adjust for lap x of y, for normal
					Collections.sort(list);
					// The new sorted skip list is compared with the old one before it replaces it.
					// Existing exclusions are cleared only when the two differ in length or in any
					// element. For example, old [2,4] and new [2,4] keeps them, while new [2] or
					// an empty list clears them.
					boolean nuke = false;
					if (distance.hasExcludedLaps()) {
						nuke = list.size() == 0 ? distance.getSkippedLaps() != null && distance.getSkippedLaps().size() > 0 :
							distance.getSkippedLaps() == null || list.size() != distance.getSkippedLaps().size();
						if (!nuke) {
							for (int i = 0; i < list.size() && distance.getSkippedLaps() != null && i < distance.getSkippedLaps().size(); i++) {
								if (!(list.get(i).equals(distance.getSkippedLaps().get(i)))) {
									nuke = true;
									break;
								}
							}
						}
					}
					distance.setSkippedLaps(list); 
					if (nuke) {
						distance.setExcludedLaps(null);		// nuke if different
					}
					distance.save();
					listAdapter.dataSetChanged();
				}
			}
		}
	}

	@Override
	public void onNameAdded(NamePicker dialog, String string, int requestCode) {
		
	}

	/**
	 * Handicap picker results are passed through the same onActivityResult path as the activity
	 * results.
	 */
	@Override
	public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNamePickerNext(NamePicker dialog, int requestCode, Intent data) {
		
	}

	/**
	 * The laps header column is visible only in the two lap modes. In excluded mode the setting
	 * title is left as the layout gives it. In handicap mode the column is widened to the table
	 * width.
	 */
	public View getHeaderView(ViewGroup parent) {
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.distanceconfig_header, parent, false);
		TextView textView = header.findViewById(R.id.laps);
		if (mode == MODE_EXCLUDED_LAPS || mode == MODE_SKIPPED_LAPS)
			textView.setVisibility(View.VISIBLE);
		else
			textView.setVisibility(View.INVISIBLE);
		Resources res = getResources();
		textView = header.findViewById(R.id.setting);
		switch (mode) {
		case MODE_DISTANCE_LENGTHS:
			textView.setText(res.getString(R.string.length));
			break;
		case MODE_EXCLUDED_LAPS:
			break;
		case MODE_NUMBER_OF_ENTRIES:
			textView.setText(res.getString(R.string.entries));
			break;
		case MODE_PENALTY_TIME:
			textView.setText(res.getString(R.string.penalty_time));
			break;
		case MODE_HANDICAP_TABLE:
			textView.setText(res.getString(R.string.table));
			ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = res.getDimensionPixelSize(R.dimen.handicaptable_width);
				textView.setLayoutParams(layoutParams);
			}
			break;
		}
		return header;
	}
}
