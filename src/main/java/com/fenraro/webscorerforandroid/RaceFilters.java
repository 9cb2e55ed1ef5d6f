/*
 * Edits the saved race-search filters (sport, start type, country and state, features) through a
 * SearchOptions fragment and stores them in the app's shared preferences. onCreate picks the
 * feature list and full mask for the list type and wires Done and Cancel. showFragment then seeds
 * the fragment from the saved preferences. Done writes the choices back, removing each key whose
 * value is unset, and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED without
 * writing.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

public class RaceFilters extends BaseActivity implements SearchOptions.SearchOptionsListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.racefilters);

		Intent intent = getIntent();
		defaultStartType = intent.getStringExtra("StartType");
		// Without a ListType extra the screen behaves as the search-results list.
		listType = intent.getIntExtra("ListType", DownloadRaces.SEARCH_RESULTS);
		
		// Result lists use the result features, all other lists the start list features
		if ((listType == DownloadRaces.SEARCH_RESULTS) ||
			(listType == DownloadRaces.RECENT_RESULTS)) {
			this.allFeatures = SearchOptions.resultFeatures;
			// The full mask stands for all features and is never stored; 0x7fffffff is the largest
			// int, with all 31 low bits set.
			this.allFeaturesMask = 0x7fffffff;
		}
		else {
			this.allFeatures = SearchOptions.startListFeatures;
			this.allFeaturesMask = 1056963583;
		}
		
		Resources res = getResources();
		this.navBar.createLeftCancelButton();
		this.navBar.createRightDoneButton();
		this.navBar.setTitle(res.getString(R.string.race_filters));
		
		this.setRightButtonOnClickListener(v -> {
			SharedPreferences.Editor editor = FenraroApplication.getInstance().getPreferences().edit();
			
			String[] sports = optionsFragment.getSports();
			// Sports are joined with semicolons, matching the split in showFragment.
			if (sports == null) editor.remove("SearchSport");
			else editor.putString("SearchSport", TextUtils.join(";", sports));
			
			String startType = optionsFragment.getStartType();
			if (startType == null) {
				editor.remove("SearchStartType");
			}
			else {
				editor.putString("SearchStartType", startType);
			}

			String country = optionsFragment.getCountry();
			// Clearing the country also clears its code and the state, so a state is only ever
			// stored alongside a country.
			if (country == null) {
				editor.remove("SearchCountry");
				editor.remove("SearchCountryCode");
				editor.remove("SearchState");
			}
			else {
				editor.putString("SearchCountry", country);
				editor.putString("SearchCountryCode", optionsFragment.getCountryCode());
				String state = optionsFragment.getState();
				if (state == null) editor.remove("SearchState");
				else editor.putString("SearchState", state);
			}

			int featurebits = allFeaturesMask;
			String[] features = optionsFragment.getFeatures();
			if (features != null) {
				featurebits = optionsFragment.featureMaskFromFeatures(features, SearchOptions.resultFeatures);
			}
			// A mask equal to the full one means no feature filter, so the key is removed and a
			// later read falls back to the full mask.
			if (featurebits == allFeaturesMask) editor.remove("SearchFeatures");
			else editor.putInt("SearchFeatures", featurebits);
			
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// new values when the result is delivered.
			editor.apply();
			
			setResult(Activity.RESULT_OK, null);
			finish();
			return false;
		});
		this.setLeftButtonOnClickListener(v -> {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return false;
		});
		
		if (theApp.isProTimer()) addToolbarHelp();
		
		showFragment();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void showFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		optionsFragment = new SearchOptions();
		// The search type is the list type minus a fixed offset.
		optionsFragment.setSearchType(this.listType - 105);
		optionsFragment.setRecentRaces(true);
		SharedPreferences prefs = FenraroApplication.getInstance().getPreferences();
		String sport = prefs.getString("SearchSport", null);
		if (sport != null) optionsFragment.setSports(TextUtils.split(sport, ";"));
		String country = prefs.getString("SearchCountry", null);
		if (country != null) {
			optionsFragment.setCountry(country);
			optionsFragment.setCountryCode(prefs.getString("SearchCountryCode", null));
			String state = prefs.getString("SearchState", null);
			if (state != null) optionsFragment.setState(state);
		}
		String startType = prefs.getString("SearchStartType", null);
		if (startType != null) {
			optionsFragment.setStartType(startType);
		}
		else if (!TextUtils.isEmpty(defaultStartType)) {
			optionsFragment.setStartType(defaultStartType);
		}
		
		// A missing key reads as the full mask, which leaves the fragment's features unset.
		int featurebits = prefs.getInt("SearchFeatures", this.allFeaturesMask);
		if (featurebits != this.allFeaturesMask) {
			optionsFragment.setFeatures(optionsFragment.featuresFromFeatureMask(featurebits, this.allFeatures));
		}
		ft.replace(R.id.search_details, optionsFragment);
		ft.commit();
	}
	
	private SearchOptions optionsFragment;
	private int listType;
	private String defaultStartType;
	private int allFeaturesMask;
	private int[] allFeatures;
	
	/**
	 * Same text as the preference key used for the start type above.
	 */
	public final static String SearchStartType = "SearchStartType";

	@Override
	public void onSubmitClicked(SearchOptions fragment) {
		// Not used
	}
}
