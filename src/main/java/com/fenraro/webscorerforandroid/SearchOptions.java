/*
 * Fragment that holds race search filters (date, sports, country, region, start type, features),
 * shows each one as a SelectionView and edits it through a ListPicker activity or a
 * DatePickerDialog. Tapping a field dispatches by view id to a select method, which launches the
 * picker with that same id as the request code. onActivityResult or onDatePickerResult stores the
 * choice, with null meaning "any", and updateView redraws every field from that state.
 * onCreateView reads searchType, recentRaces and country, so they only shape the layout when set
 * before the view is built. The fragment also converts between feature names and integer bitmasks.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class SearchOptions extends Fragment implements SelectionView.SelectionViewListener, DatePickerDialog.DatePickerListener {

	/**
	 * Each entry is a single bit, and it is paired by array position with the feature name at the
	 * same position in the list that featureNames builds, so reordering either side changes which
	 * name maps to which bit.
	 */
	public static int[] resultFeatures = {
			1,
			1048576,
			536870912,
			65536,
			131072,
			268435456,
			67108864,
			134217728,
			8388608,
			16384,
			2,
			4096,
			32768,
			512,
			524288,
			2097152,
			1073741824,
			4,
			8,
			33554432,
			16,
			32,
			2048,
			64,
			8192,
			16777216,
			1024,
			4194304,
			262144,
			128,
			256
	};

	// All bits of resultFeatures combined
	public static final int ALL_RESULT_FEATURES = 2147483647;

	// All bits of startListFeatures combined
	public static final int ALL_STARTLIST_FEATURES = 1056963583;

	/**
	 * Pairs with names the same way as resultFeatures but has three fewer entries (1073741824,
	 * 16777216 and 1024 are absent); featureNames drops three names whenever it is given an array
	 * shorter than the name list.
	 */
	public static int[] startListFeatures = {
			1,
			1048576,
			536870912,
			65536,
			131072,
			268435456,
			67108864,
			134217728,
			8388608,
			16384,
			2,
			4096,
			32768,
			512,
			524288,
			2097152,
			4,
			8,
			33554432,
			16,
			32,
			2048,
			64,
			8192,
			4194304,
			262144,
			128,
			256
	};

	/**
	 * When true, onCreateView hides both the date field and the submit button.
	 */
	private boolean recentRaces;

	/**
	 * Values 2, 3 and 4 hide the start-type and features fields; value 1 removes three entries
	 * from the features picker.
	 */
	private int searchType;

	/**
	 * Display text built by onDatePickerResult, or null for any date; setDate replaces only this
	 * text and leaves the day, month and year fields unchanged.
	 */
	private String date;

	/**
	 * Date parts from the last picker result, where 0 means that part was not chosen; selectDate
	 * sends them back to the picker whenever date is non-null.
	 */
	private int raceDay;
	private int raceMonth;
	private int raceYear;

	/**
	 * Null means any; otherwise it holds the names returned by the picker, in the picker's order.
	 */
	private String[] sports;
	private String[] features;
	private String startType;
	private String country;
	/**
	 * Looked up from country_codes when a country is picked; it drives which region array and
	 * region label are used.
	 */
	private String countryCode;
	private String state;
	/**
	 * Region wording for the current country, used in the state picker's title and help text and
	 * in anyState.
	 */
	private String stateLabel;

	/**
	 * Localized "any" labels; onActivityResult compares the first picked item against these to
	 * detect an "any" choice, and setStateTitle replaces anyState with wording for the country's
	 * regions.
	 */
	private String anyDate;
	private String anySport;
	private String anyStartType;
	private String anyState;
	private String anyCountry;
	private String anyFeature;
	private String customSelection;

	private SearchOptionsListener listener;

	private SelectionView searchDate;
	private SelectionView searchSport;
	private SelectionView searchCountry;
	private SelectionView searchState;
	private SelectionView searchStartType;
	private SelectionView searchFeatures;

	private Button submit;

	@Override
	public void onAttach(Activity activity)	{
		super.onAttach(activity);
		
		try {
			listener = (SearchOptionsListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement SearchOptionsListener");
		}
	}
	
	/**
	 * The "any" labels must be loaded before the country block below, because setStateTitle
	 * overwrites anyState and that override would otherwise be lost.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View views = inflater.inflate(R.layout.searchraces_details, container, false);
		
		// Load string resources used for comparison (anyXXXXX)
		Resources resources = getResources();
		anyDate = resources.getString(R.string.anydate);
		anySport = resources.getString(R.string.anysport);
		anyStartType = resources.getString(R.string.anystarttype);
		anyCountry = resources.getString(R.string.anycountry);
		anyState = resources.getString(R.string.anystate);
		anyFeature = resources.getString(R.string.anyfeature);
		customSelection = resources.getString(R.string.customselection);
		
		// Configure search options fields
		searchDate = views.findViewById(R.id.date);
		searchSport = views.findViewById(R.id.sport);
		searchCountry = views.findViewById(R.id.country);
		searchState = views.findViewById(R.id.state);
		// Restores the region field for a country that is already set. searchState has to be found
		// first, because setStateVisibility and setStateTitle write to it; a country without
		// regions clears state.
		if (country != null) {
			if (setStateVisibility() == View.VISIBLE)
				setStateTitle();
			else
				state = null;
		}
		searchStartType = views.findViewById(R.id.starttype);
		// Search types 2 to 4 have no start-type or feature filters, so those fields are hidden.
		if ((searchType == 2) || (searchType == 3) || (searchType == 4))
			searchStartType.setVisibility(View.GONE);
		searchFeatures = views.findViewById(R.id.features);
		if ((searchType == 2) || (searchType == 3) || (searchType == 4))
			searchFeatures.setVisibility(View.GONE);
	
		searchDate.setListener(this);
		searchSport.setListener(this);
		searchCountry.setListener(this);
		searchState.setListener(this);
		searchStartType.setListener(this);
		searchFeatures.setListener(this);

		submit = views.findViewById(R.id.submit);
		// The fragment passes itself, so the host reads the chosen filters through the getters.
		submit.setOnClickListener(v -> {
			if (listener != null) {
				listener.onSubmitClicked(this);
			}
		});

		if (isRecentRaces()) {
			searchDate.setVisibility(View.GONE);
			submit.setVisibility(View.GONE);
		}
		
		return views;
	}
	
	/**
	 * Redraws on every start, so values set through the setters while the fragment was stopped are
	 * shown.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateView();
	}

	/**
	 * Each field shows its "any" label when its value is null. A multi-value filter with exactly
	 * one entry shows that entry; an array with more entries, or an empty array, shows the
	 * custom-selection label.
	 */
	private void updateView() {		
		if (date == null) {
			searchDate.setSelection(anyDate);
		} else {
			searchDate.setSelection(date);
		}
		if (sports == null) {
			searchSport.setSelection(anySport);
		} else if (sports.length == 1) {
				searchSport.setSelection(sports[0]);
		} else {
			searchSport.setSelection(customSelection);
		}
		if (startType == null) {
			searchStartType.setSelection(anyStartType);
		} else {
			searchStartType.setSelection(startType);
		}
		if (features == null) {
			searchFeatures.setSelection(anyFeature);
		} else if (features.length == 1) {
				searchFeatures.setSelection(features[0]);
		} else {
			searchFeatures.setSelection(customSelection);
		}
		if (country == null) {
			searchCountry.setSelection(anyCountry);
		} else {
			searchCountry.setSelection(country);
		}
		if (state == null) {
			searchState.setSelection(anyState);
		} else {
			searchState.setSelection(state);
		}
	}

	/**
	 * What to do when one of the search options field is tapped
	 */
	
	protected void selectFeatures() {
		// Get list picker and use it to select a feature
		Intent selectorIntent = new Intent(getActivity(), ListPicker.class);
		// Row 0 of the list is the "any" entry, and the resource items follow it. For searchType
		// 1, three items are removed by value, the same three that featureNames drops. The current
		// features, or the "any" row, are preselected, and the result comes back to
		// onActivityResult under request code R.id.features.
		HashMap<String, Object> extras = new HashMap<String, Object>();
		Resources resources = getResources();
		String title = resources.getString(R.string.select_features);
		extras.put("Title", title);
		String description = resources.getString(R.string.select_race_features);
		extras.put("Help", description);
		extras.put("First", 1);
		extras.put("Last", 0);

		String[] items = resources.getStringArray(R.array.search_features);
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add(anyFeature);
		Collections.addAll(itemsList, items);
		if (searchType == 1) {
			itemsList.remove(resources.getString(R.string.seriesstandings));
			itemsList.remove(resources.getString(R.string.qr_code));
			itemsList.remove(resources.getString(R.string.gps_timed));
		}
		extras.put("Extras", itemsList);
		selectorIntent.putExtra("ToggleRow", 0);
		ArrayList<String> selList = new ArrayList<>();
		if (features == null) {
			selList.add(itemsList.get(0));  // Select "Any feature"
		} else {
			Collections.addAll(selList, features);
		}
		extras.put("Checked", selList);
		BaseActivity.addExtrasFromHash(selectorIntent, extras);
		startActivityForResult(selectorIntent, R.id.features);
	}
	
	protected void selectStartType() {
		// Get list picker and use it to select a start type
		Intent selectorIntent = new Intent(getActivity(), ListPicker.class);
		HashMap<String, Object> extras = new HashMap<String, Object>();
		Resources resources = getResources();
		String title = resources.getString(R.string.select_starttype);
		extras.put("Title", title);
		String description = resources.getString(R.string.select_race_starttype);
		extras.put("Help", description);
		// Single choice only; onActivityResult keeps just selected[0] for start type.
		extras.put("MultiSelect", false);
		extras.put("First", 1);
		extras.put("Last", 0);

		String[] items = resources.getStringArray(R.array.starttypes);
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add(anyStartType);
		Collections.addAll(itemsList, items);
		extras.put("Extras", itemsList);
		ArrayList<String> selList = new ArrayList<>();
		if (startType == null) {
			selList.add(itemsList.get(0));  // Select "Any start type"
		} else
			selList.add(startType);
		extras.put("Checked", selList);
		BaseActivity.addExtrasFromHash(selectorIntent, extras);
		startActivityForResult(selectorIntent, R.id.starttype);
	}
	
	/**
	 * Reached when the region field is tapped, which setStateVisibility shows only for codes
	 * listed in countries_with_regions.
	 */
	protected void selectState() {
		// Get list picker and use it to select a state
		Intent selectorIntent = new Intent(getActivity(), ListPicker.class);
		HashMap<String, Object> extras = new HashMap<String, Object>();
		Resources resources = getResources();
		extras.put("MultiSelect", false);
		// The title uses the camel-cased label, and the help text uses the label unchanged.
		String title = String.format(Locale.getDefault(), resources.getString(R.string.select_state), RaceUtils.toCamelCase(stateLabel));
		extras.put("Title", title);
		String description = String.format(Locale.getDefault(), resources.getString(R.string.select_race_state), stateLabel);
		extras.put("Help", description);
		extras.put("First", 1);
		extras.put("Last", 0);

		// The array name is built from the code, so a code "xx" reads the array "xx_regions".
		// getIdentifier returns 0 when no such array exists, and getStringArray(0) then throws
		// Resources.NotFoundException.
		String idName = countryCode + "_regions";
		int id = resources.getIdentifier(idName, "array", getActivity().getPackageName());
		String[] items = resources.getStringArray(id);
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add(anyState);
		Collections.addAll(itemsList, items);
		extras.put("Extras", itemsList);
		ArrayList<String> selList = new ArrayList<>();
		if (state == null) {
			selList.add(itemsList.get(0));  // Select "Any state"
		} else {
			selList.add(state);
		}
		extras.put("Checked", selList);
		BaseActivity.addExtrasFromHash(selectorIntent, extras);
		startActivityForResult(selectorIntent, R.id.state);
	}
	
	protected void selectCountry() {
		// Get list picker and use it to select a country
		Intent selectorIntent = new Intent(getActivity(), ListPicker.class);
		HashMap<String, Object> extras = new HashMap<String, Object>();
		Resources resources = getResources();
		extras.put("MultiSelect", false);
		String title = resources.getString(R.string.select_country);
		extras.put("Title", title);
		String description = resources.getString(R.string.select_race_country);
		extras.put("Help", description);
		extras.put("First", 1);
		extras.put("Last", 0);

		// The order here matters: onActivityResult maps the returned index to country_codes after
		// subtracting 1 for the "any" row.
		String[] items = resources.getStringArray(R.array.countries);
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add(anyCountry);
		Collections.addAll(itemsList, items);
		extras.put("Extras", itemsList);
		ArrayList<String> selList = new ArrayList<>();
		if (country == null) {
			selList.add(itemsList.get(0));  // Select "Any country"
		} else {
			selList.add(country);
		}
		extras.put("Checked", selList);
		BaseActivity.addExtrasFromHash(selectorIntent, extras);
		startActivityForResult(selectorIntent, R.id.country);
	}
	
	protected void selectSport() {
		// Get list picker and use it to select a sport
		Intent selectorIntent = new Intent(getActivity(), ListPicker.class);
		HashMap<String, Object> extras = new HashMap<String, Object>();
		Resources resources = getResources();
		String title = resources.getString(R.string.select_sport);
		extras.put("Title", title);
		String description = resources.getString(R.string.one_or_multiple_sports);
		extras.put("Help", description);
		extras.put("First", 1);
		extras.put("Last", 0);

		// Multi-select is not disabled here, so several sports can come back and are stored as an
		// array.
		String[] items = resources.getStringArray(R.array.sports);
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add(anySport);
		Collections.addAll(itemsList, items);
		extras.put("Extras", itemsList);
		selectorIntent.putExtra("ToggleRow", 0);
		ArrayList<String> selList = new ArrayList<>();
		if (sports == null) {
			selList.add(itemsList.get(0));  // Select "Any sport"
		} else
			Collections.addAll(selList, sports);
		extras.put("Checked", selList);
		BaseActivity.addExtrasFromHash(selectorIntent, extras);
		startActivityForResult(selectorIntent, R.id.sport);
	}
	
	/**
	 * Passes the stored date parts only when a date exists. The dialog reports back through
	 * onDatePickerResult, not through onActivityResult.
	 */
	protected void selectDate() {
		Intent selectorIntent = new Intent(getActivity(), DatePickerDialog.class);
		if (date != null) {
			selectorIntent.putExtra("Year", raceYear);
			selectorIntent.putExtra("Month", raceMonth);
			selectorIntent.putExtra("Day", raceDay);
		}
		DatePickerDialog datePicker = DatePickerDialog.newInstance(selectorIntent, R.id.date);
		datePicker.setListener(this);
		datePicker.show(getFragmentManager(), "date_picker");
	}
	
	/**
	 * Dispatches on the tapped SelectionView's id; any other id is ignored.
	 */
	@Override
	public void svOnSelectionClicked(SelectionView selView, TextView prompt) {
		int id;
		
		id = selView.getId();
		switch (id) {
		case R.id.date: 
			selectDate();
			break;
		case R.id.sport:
			selectSport();
			break;
		case R.id.country:
			selectCountry();
			break;
		case R.id.state:
			selectState();
			break;
		case R.id.starttype:
			selectStartType();
			break;
		case R.id.features:
			selectFeatures();
			break;
		}
	}
	
	/**
	 * Only RESULT_OK changes anything, so cancelling a picker leaves every filter as it was. The
	 * request code is the field's view id set by the matching select method, and updateView runs
	 * after any accepted result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
	    super.onActivityResult(requestCode, resultCode, result);
	    
	    // Return from a list picker call
	    if (resultCode == Activity.RESULT_OK) {
	    	String[] selected;
	    	int id;
	    	
	    	id = requestCode;
	    	switch (id) {
	    	case R.id.sport:
	    		selected = result.getStringArrayExtra("Selected");
	    		// If the "any" row is the first selected item, the whole selection collapses to
	    		// null, even when other sports were checked with it.
	    		if ((selected == null) || (selected.length == 0) || selected[0].equals(anySport))
	    			sports = null;
	    		else
	    			sports = selected;
	    		break;
	    	
	    	case R.id.starttype:
	    		selected = result.getStringArrayExtra("Selected");
	    		if ((selected == null) || (selected.length == 0) || selected[0].equals(anyStartType))
	    			startType = null;
	    		else
	    			startType = selected[0];
	    		break;
	    			
	    	case R.id.country:
	    		selected = result.getStringArrayExtra("Selected");
	    		if ((selected == null) || (selected.length == 0) || selected[0].equals(anyCountry))
	    			country = null;
	    		else
	    			country = selected[0];
	    		// Example: picking the third country in the resource array returns index 3,
	    		// because row 0 is "any", so codes[2] becomes its code. The region field's
	    		// visibility and title then follow the new code, and a code without regions drops
	    		// any earlier state. If no indexes come back, the country is cleared too.
	    		if (country != null) {	// If a country has been selected, get its iso code
	    			String[] codes = getResources().getStringArray(R.array.country_codes);
	    			int[] index = result.getIntArrayExtra("Indexes");
	    			if (index != null) {
	    				countryCode = codes[index[0]-1];
	    				if (setStateVisibility() == View.VISIBLE)
	    					setStateTitle();
	    				else
	    					state = null;
	    			} else {
	    				country = null;
	    				state = null;
	    			}
	    		}
	    		// Clearing the country also clears its code and state and hides the region field,
	    		// so a region is never kept after its country has gone.
	    		if (country == null) {
	    			searchState.setVisibility(View.GONE);
	    			countryCode = null;
	    			state = null;
	    		}
	    		break;
	    			
	    	case R.id.state:
	    		selected = result.getStringArrayExtra("Selected");
	    		if ((selected == null) || (selected.length == 0) || selected[0].equals(anyState))
	    			state = null;
	    		else
	    			state = selected[0];
	    		break;
	    			
	    	case R.id.features:
	    		selected = result.getStringArrayExtra("Selected");
	    		if ((selected == null) || (selected.length == 0) || selected[0].equals(anyFeature))
	    			features = null;
	    		else
	    			features = selected;
	    		break;
	    	}
	    	updateView();
	    }
	}

	@Override
	public void onDatePickerResult(int requestCode, int resultCode, Intent result) {
	    if (resultCode == Activity.RESULT_OK) {
	    	// Selection 0, which is also the default when the extra is missing, means any date.
	    	if (result.getIntExtra("Selection", 0) == 0) {
	    		// User picked "Any"
	    		date = null;
	    	} else {
		    	raceYear = result.getIntExtra("Year", 0);
		    	raceMonth = result.getIntExtra("Month", 0);
		    	raceDay = result.getIntExtra("Day", 0);
		    	date = null;
		    	// Example: year Y, month 3, day 7 gives "7/3/Y"; month 0 gives just "Y", because
		    	// the day is only added inside the month branch; year 0 gives null even when month
		    	// and day are set.
		    	if (raceYear > 0) {
		    		date = Integer.toString(raceYear);
		    		if (raceMonth  > 0) {
		    			date = raceMonth+"/"+date;
		    			if (raceDay > 0)
		    				date = raceDay+"/"+date;
		    		}
		    	}
	    	}
	    	updateView();
	    }
	} 
	
	/**
	 * Scans countries_with_regions for countryCode, shows the region field on a match and hides it
	 * otherwise (a null code never matches), and returns the visibility it applied.
	 */
	private int setStateVisibility() {
		int stateView;
		
		String[] countries = getResources().getStringArray(R.array.countries_with_regions);
		stateView = View.GONE;
		for (String country : countries) {
			if (country.equals(countryCode)) {
				stateView = View.VISIBLE;
				break;
			}
		}
		searchState.setVisibility(stateView);
		return stateView;
	}
	
	/**
	 * Looks up the string "<code>_regionname" for the current countryCode, so it needs a code that
	 * has such a resource. anyState becomes the "Any" string plus that label, which updateView
	 * shows when no state is chosen.
	 */
	private void setStateTitle() {
		Resources resources = getResources();
		String stateNameId = countryCode + "_regionname";
		int id = resources.getIdentifier(stateNameId, "string", getActivity().getPackageName());
		stateLabel = resources.getString(id);
		anyState = resources.getString(R.string.Any) + " " + stateLabel;
		String title = RaceUtils.toCamelCase(stateLabel) + ":";
		searchState.setTitle(title);
	}
	
	// Implement bitmasks
	
	public int featureMaskFromFeatures(String[] featuresList, int[] featureMasks) {
		// For each name in featuresList, the mask at the matching position in featureNames is ORed
		// in. Example: with resultFeatures, the names at positions 0 and 10 give 1 | 2 = 3.
		// Unknown names add nothing, an empty list gives 0, and a null list throws
		// NullPointerException.
		int mask = 0;
		int index;
		
        Context c = FenraroApplication.getContext();
        Resources resources = c.getResources();
        ArrayList<String> names = featureNames(resources, featureMasks);
        
        for (String feature : featuresList) {
        	for (index=0; index<names.size(); index++) {
        		if (feature.equals(names.get(index)))
        			mask |= featureMasks[index];
        	}
        }

		return mask;
	}
	
	/**
	 * The names paired with featureMasks. A shorter mask array omits the three features that the
	 * picker hides for search type 1.
	 */
	private ArrayList<String> featureNames(Resources resources, int[] featureMasks) {
		ArrayList<String> names = new ArrayList<String>();
		Collections.addAll(names, resources.getStringArray(R.array.search_features));
		if (featureMasks.length < names.size()) {
			names.remove(resources.getString(R.string.seriesstandings));
			names.remove(resources.getString(R.string.qr_code));
			names.remove(resources.getString(R.string.gps_timed));
		}
		return names;
	}
	
	/**
	 * Tests one bit per entry of search_features, starting at bit 1 and shifting left on each
	 * pass, so only the lowest items.length bits are examined. Each set bit is looked up in
	 * featureMasks, and its position picks the name.
	 */
	public String[] featuresFromFeatureMask(int mask, int[] featureMasks) {
		ArrayList<String> list = new ArrayList<String>();
		int bit = 1;
        Context c = FenraroApplication.getContext();
        Resources resources = c.getResources();
        String[] items = resources.getStringArray(R.array.search_features);
        ArrayList<String> names = featureNames(resources, featureMasks);
		
		// Example: mask 3 with resultFeatures finds bit 1 at position 0 and bit 2 at position 10,
		// giving names[0] then names[10]. The output follows bit order, not array order, and a set
		// bit missing from featureMasks is skipped.
		for (String feature : items) {
			int bitMask = mask & bit;
			if (bitMask != 0) {
				for (int index=0; index<featureMasks.length; index++) {
					// The index of the matching mask selects the name, because featureNames
					// pairs the names with featureMasks.
					if (featureMasks[index] == bitMask) {
						list.add(names.get(index));
						break;
					}
				}
			}
			bit <<= 1;
		}
		String[] features = new String[list.size()];
		int index = 0;
		for (String feature : list) {
			features[index] = feature;
			index += 1;
		}
		return features;
	}
	
	public String[] getFeatures() {
		return features;
	}
	
	public void setFeatures(String[] features) {
		this.features = features;
	}
	
	public String[] getSports() {
		return sports;
	}
	
	public void setSports(String[] sports) {
		this.sports = sports;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * Removes the six-character " start" suffix that setStartType adds, so "X start" comes back as
	 * "X"; a value without the suffix is returned as is.
	 */
	public String getStartType() {
		if (startType != null) {
			if (startType.endsWith(" start"))
				return startType.substring(0, startType.length()-6);
			return startType;
		}
		return null;
	}
	
	/*
	 * Appends " start" if needed
	 */
	
	public void setStartType(String startType) {
		// Example: "Relay" is stored as "Relay start", "Relay start" is stored unchanged, and null
		// stays null.
		this.startType = startType;
		if ((startType != null) && (!startType.endsWith(" start")))
			this.startType += " start"; 
	}
	
	public int getSearchType() {
		return searchType;
	}
	
	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}
	
	public boolean isRecentRaces() {
		return recentRaces;
	}
	
	public void setRecentRaces(boolean recentRaces) {
		this.recentRaces = recentRaces;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public int getRaceDay() {
		return raceDay;
	}

	public void setRaceDay(int raceDay) {
		this.raceDay = raceDay;
	}

	public int getRaceMonth() {
		return raceMonth;
	}

	public void setRaceMonth(int raceMonth) {
		this.raceMonth = raceMonth;
	}

	public int getRaceYear() {
		return raceYear;
	}

	public void setRaceYear(int raceYear) {
		this.raceYear = raceYear;
	}
	
	/**
	 * onSubmitClicked receives this fragment so the host can read the filters from it.
	 */
	public interface SearchOptionsListener {
		void onSubmitClicked(SearchOptions searchOptions);
	}
}
