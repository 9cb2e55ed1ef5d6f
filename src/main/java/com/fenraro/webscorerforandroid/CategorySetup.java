/*
 * Shows the current race's categories, sorted by name, for setup; RaceClassSetup runs the list
 * while this class supplies the objects and creates or deletes categories. The right nav button's
 * label and action both come from rightNavButtonTextid. Depending on race settings, it leads to
 * the bib range, the name picker, the start list or wave setup. When the user comes back, onStart
 * reloads the list and replays any pending resume activity.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class CategorySetup extends RaceClassSetup implements NamePicker.NamePickerListener {

	private Race race;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.categorysetup);
		// Without a current race the screen closes before any UI is built.
		if ((race = theApp.getCurrentRace(true)) == null) {
			stopActivity(true);
			return;
		}
	    init(4);
	    Resources resources = getResources();
	    setLeftNavButtonText();
	    setRightNavButtonText();
		navBar.setTitle(resources.getString(R.string.category_setup));
		((SpinnerNavBar) navBar).setTitleMenu(this, v -> {
			if (edit) {
				toggleEditMode();
			}
		});
		setRightButtonOnClickListener(v -> {
			if (! edit) {
				if (isControlDialogOpen()) {
					closeDialog(true, true);
				}
				// Makes onStart reload the categories on return, since the next screen may change
				// racers.
				reinit = true;
				// Switching on the same id that set the label keeps the label and the action in
				// step.
				switch(rightNavButtonTextid()) {
				case R.string.bib_list:
					startActivity(com.fenraro.webscorerforandroid.BibRange.class, 0);
					break;
				case R.string.name_list:
					showNamePicker();
					break;
				case R.string.start_list:
					startActivity(com.fenraro.webscorerforandroid.StartList.class, 0);
					break;
				case R.string.waves:
					startActivity(com.fenraro.webscorerforandroid.WaveSetup.class, 0);
					break;
				}
			} else {
				toggleEditMode();
			}
			return true;
		});
		setGestureHandler();
	}

	@Override
	public void onStart() {
		super.onStart();
		race = theApp.getCurrentRace();
		setRightNavButtonText();
		if (reinit) {
			reinit = false;
			getRaceClasses(4);
			listAdapter.dataSetChanged();
		}
		// Only BibRange, StartList and WaveSetup can be resumed from here; any other entry clears
		// the resume stack.
		if (theApp.canResume()) {
			FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
			if (state.getActivityId().compareTo(BibRange.class.getName()) == 0) {
				startActivity(com.fenraro.webscorerforandroid.BibRange.class, 0);
			} else if (state.getActivityId().compareTo(StartList.class.getName()) == 0) {
				startActivity(com.fenraro.webscorerforandroid.StartList.class, 0);
			} else if (state.getActivityId().compareTo(WaveSetup.class.getName()) == 0) {
				startActivity(com.fenraro.webscorerforandroid.WaveSetup.class, 0);
			} else {
				theApp.clearResumeStack();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public ArrayList<RaceClass> getRaceObjects(int classTypeId) {
		Race race = theApp.getCurrentRace();
		ArrayList<RaceClass> categories = new ArrayList<>();
		if (race != null) {
			categories.addAll(race.getCategoryClasses());
			Collections.sort(categories, new RaceClassNameComparator());
		}
		return categories;
	}

    /**
     * Labels the left button after the first enabled option: handicaps, then penalties, then team
     * scores, and otherwise result options.
     */
    private void setLeftNavButtonText() {
		if (race.handicaps())
			navBar.setLeftButtonText(getString(R.string.handicap));
		else if (race.penalties())
			navBar.setLeftButtonText(getString(R.string.penalty));
		else if (race.teamScores())
			navBar.setLeftButtonText(getString(R.string.team));
		else
			navBar.setLeftButtonText(getString(R.string.resultoptions));
	}

    /**
     * Priority: wave start gives Waves. Named races not on a split timer offer the name list once,
     * then the start list. Next come the bib list, then a split timer's name list, and otherwise
     * the start list. Example: a named race whose name list is already shown gets Start list.
     */
    private int rightNavButtonTextid() {
		if (race.isWaveStart()) {
			return R.string.waves;
		} else if (race.useNames() && !theApp.isSplitTimer()) {
			if (! nameListShown && showNameList(race)) {
			    return R.string.name_list;
			} else {
				return R.string.start_list;
			}
		} else if (showBibList(race)) {
			return R.string.bib_list;
		} else if (theApp.isSplitTimer() && !nameListShown && showNameList(race)) {
			return R.string.name_list;
		}
		return R.string.start_list;
	}

	private void setRightNavButtonText() {
	    navBar.setRightButtonText(getString(rightNavButtonTextid()));
	}

	@Override
	public void onClickLapArrow(View v) {
	}

	@Override
	public void onClickEdit(boolean add) {
	}

	@Override
	public void addObject(NameObject object) {
		// The new category is attached to the picker entry so removeObject can delete it later.
		Category cat = race.createCategory((String)object.getName());
		object.setObject(cat);
	}

	@Override
	public void removeObject(NameObject object) {
		Category cat = (Category)object.getObject();
		race.deleteCategory(cat);
		object.setObject(null);
	}

	@Override
	public void duplicateObject(String name) {
		String template = getResources().getString(R.string.duplicate_category);
		showAlert(String.format(Locale.getDefault(), template, name), true);
	}

	@Override
	public RaceClass findObject(String name) {
		return theApp.getCurrentRace().findCategory(name);
	}

    @Override
	public void onNameAdded(NamePicker picker, String name, int category) {
	}

	/**
	 * Names already on the start list are pre-checked. The request code R.string.name_list routes
	 * the result back to onNamePickerResult.
	 */
	private void showNamePicker() {
	    Intent intent = new Intent(this, com.fenraro.webscorerforandroid.NamePicker.class);
		HashMap<String, Object> extras = new HashMap<>();
		extras.put("ListType", 0);
		extras.put("ChoiceMode", 2);
		ArrayList<CharSequence> names = new ArrayList<>();
		race.addStartListNames(names);
		extras.put("Checked", names);
		addExtrasFromHash(intent, extras);
        NamePicker namePicker = NamePicker.newInstance(intent, R.string.name_list);
        namePicker.setListener(this);
        namePicker.show(getFragmentManager(), "name_picker");
	}

	@Override
	public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
		// On OK, each selected name becomes a racer and the screen moves to the start list.
		if (resultCode == RESULT_OK) {
			if (requestCode == R.string.name_list) {
				nameListShown = true;
				String[] selected = data.getStringArrayExtra("Selected");
				if (selected != null) {
					for (String racerName : selected) {
						race.addRacer(racerName, null);
					}
				}
				navBar.setRightButtonText(getResources().getString(R.string.start_list));
				startActivity(com.fenraro.webscorerforandroid.StartList.class, 0);
			} else {
				super.onNamePickerResult(requestCode, resultCode, data);
			}
		} else {
			// A missing "Cancelled" extra counts as cancelled. Only an explicit false still
			// advances to the start list, without adding anyone.
			if (requestCode == R.string.name_list && ! data.getBooleanExtra("Cancelled", true)) {
				nameListShown = true;
				navBar.setRightButtonText(getResources().getString(R.string.start_list));
				startActivity(com.fenraro.webscorerforandroid.StartList.class, 0);
			} else {
				super.onNamePickerResult(requestCode, resultCode, data);
			}
		}
	}
}
