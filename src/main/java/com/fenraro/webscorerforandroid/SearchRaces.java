/*
 * Lets the user search the web service for races, either by a single race id or by filter options,
 * and routes the outcome to the next screen. onCreate reads the search type and purpose from the
 * intent to set the titles, labels and full feature mask. onStart restores the radio selection,
 * and showFragment swaps between the id fragment and the options fragment. Each submit builds a
 * query and starts an AsyncWebRequest tagged DOWNLOADING_RACE or DOWNLOADING_RACE_LIST.
 * asyncWebRequestParseJsonResponse fills downloadedRace, selfRegister or races, and
 * asyncWebRequestCompleted reads those fields to open a race list, race info or a registration
 * page, or to return a template, while failures map HTTP codes to alerts.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as listener for both search fragments and as callback for its own web requests, so every
 * response comes back through the asyncWebRequest methods below.
 */
public class SearchRaces extends BaseActivity implements SearchOptions.SearchOptionsListener, SearchByRaceId.SearchRacebyIdListener, AsyncWebRequest.WebRequestCallback {
   
	/**
	 * Context tags stored on each request so the shared callbacks can tell a single race download
	 * from a race list search.
	 */
	private static final int DOWNLOADING_RACE = 0; 
	private static final int DOWNLOADING_RACE_LIST = 1;

	/**
	 * How a downloaded race will be used; Template hands it back as a race template instead of
	 * opening its race info.
	 */
	private Race.UseAs purpose;
	
	private SearchByRaceId raceIdFragment;
	/**
	 * savedOptionsFragment holds the options fragment that was on screen when the user switched to
	 * race id, so switching back restores the same filters.
	 */
	private SearchOptions optionsFragment, savedOptionsFragment;
	
	/**
	 * regRaceId is the number parsed from the last race id search, or 0 when the text was not
	 * numeric; it is appended to the registration URL.
	 */
	private int regRaceId, searchType;
	private boolean searchByRaceId, selfRegister;
	
	/**
	 * Set while parsing when a live download has to be discarded, so the completion handler does
	 * not also open an empty race list on top of the alert.
	 */
	private boolean onErrorStayOnPage;
	
	private int totalRaces;
	private ArrayList<RaceHeader> races;
	
	/**
	 * allFeaturesMask is the mask of the complete feature set for this search; a selection that
	 * produces exactly this mask sends no features filter.
	 */
	private int allFeatures[];
	private int allFeaturesMask;
	
	private SegmentedRadioGroup searchBy; 
	private TextView searchByTitle;
	
	/**
	 * Values of the "SearchType" intent extra; for the first three, SEARCH_RESULTS plus the value
	 * also gives the RaceList list type.
	 */
	public static final int SEARCH_RESULTS = 0;
	public static final int SEARCH_STARTLISTS = 1;
	public static final int SEARCH_REGISTRATIONS = 2;
	public static final int SEARCH_SELFTIMED = 3;
	public static final int SEARCH_GPSRACES = 4;
	
	/**
	 * Race parsed from a race id download; stays null for self-timed and GPS id searches, when
	 * nothing was parsed, when a live copy is discarded, or after a failure.
	 */
	private Race downloadedRace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.searchraces);
	    
	    //Set instance specific things (navbar etc.)
	    Intent intent = getIntent();
	    // A missing extra means SEARCH_RESULTS.
	    searchType = intent.getIntExtra("SearchType", 0);
	    
	    int purposeCode = intent.getIntExtra("Purpose", Race.UseAs.AsIs.toInteger());
	    purpose = Race.UseAs.fromInteger(purposeCode);
	    
	    races = new ArrayList<>();
	       
	    //Check from saved instance whether search by race id.
	    searchByRaceId = savedInstanceState != null && savedInstanceState.getBoolean("SearchByRaceId",false);
	     
	    Resources res = getResources();
	    
	    // The left button label follows the search type, and for results, start lists and
	    // registrations also whether the race is wanted as a template.
	    if(searchType == SEARCH_SELFTIMED){
	    	navBar.setLeftButtonText(res.getString(R.string.qrcode));
	    }
	    else if(searchType == SEARCH_GPSRACES){
	    	navBar.setLeftButtonText(res.getString(R.string.tracking));
	    }
	    else{
		    if(purpose == Race.UseAs.Template){
		    	navBar.setLeftButtonText(res.getString(R.string.source));
		    }
		    else{
		    	navBar.setLeftButtonText(res.getString(R.string.download));
		    }	    		    	
	    }
	    //Disable right side button
	    navBar.hideRightButton(true,navBar.getLeftButtonText());	
	    
	    //Create title bar/menu
   	    ((SpinnerNavBar)navBar).setTitleMenu(this, null);
   	    
   	    // Template searches from the results screen use the start list features and mask, matching
   	    // showFragment switching the options fragment to start list search.
   	    if(searchType == SEARCH_RESULTS){
   	    	if(purpose == Race.UseAs.Template){
   	    		allFeatures = SearchOptions.startListFeatures;
   	    		allFeaturesMask = 1056963583;
   	    	}
   	    	else{
   	    		allFeatures = SearchOptions.resultFeatures; 
   	    		allFeaturesMask = Integer.MAX_VALUE;
   	    	}
	    	navBar.setTitle(res.getString(R.string.search_results));
	    }
   	    else{
   	    	allFeatures = SearchOptions.startListFeatures; 
   	   		allFeaturesMask = 1056963583;
   	   		
   	   		if(searchType == SEARCH_STARTLISTS){
   	   			navBar.setTitle(res.getString(R.string.search_startlists));
   	   			setStatusText(res.getString(R.string.enter_startlist_search_options));
   	   		}
   	   		else if(searchType == SEARCH_REGISTRATIONS){
   	   			navBar.setTitle(res.getString(R.string.search_registrations));
   	   			setStatusText(res.getString(R.string.enter_registration_search_options));
   	   		}
   	   		else if(searchType == SEARCH_SELFTIMED){
   	   			navBar.setTitle(res.getString(R.string.search_qrcode_races));
   	   			setStatusText(res.getString(R.string.enter_selftimed_search_options));
   	   		}
   	   		else{
   	   			navBar.setTitle(res.getString(R.string.search_gps_races));
   	   			setStatusText(res.getString(R.string.enter_gps_search_options));
   	   		}
	    }
   	     
	    if(theApp.isProTimer()){
	    	addToolbarHelpAndSettings();
	    }
	    
	    setGestureHandler();	    
	   	  
	    //Set "search by x" title and by race id/other radiobuttons.
	    String searchByFormat = res.getString(R.string.search_by);
	    // Results is the default label; self-timed and GPS use resource strings that are not
	    // lowercased here.
	    String searchByType = res.getString(R.string.results).toLowerCase(Locale.getDefault());
	    if(searchType == SEARCH_STARTLISTS){
	    	searchByType = res.getString(R.string.startlists).toLowerCase(Locale.getDefault());
	    }
	    else if(searchType == SEARCH_REGISTRATIONS){
	    	searchByType = res.getString(R.string.registrations).toLowerCase(Locale.getDefault());
	    }
	    else if(searchType == SEARCH_SELFTIMED){
	    	searchByType = res.getString(R.string.qrcode_races_lc);
	    }
	    else if(searchType == SEARCH_GPSRACES){
	    	searchByType = res.getString(R.string.gps_races_lc);
	    }
	    
	    searchByTitle = (TextView) findViewById(R.id.searchby);
	    searchByTitle.setText(String.format(searchByFormat,searchByType));
	    	    
        searchBy = (SegmentedRadioGroup) findViewById(R.id.radiogrp_searchby);
        
        // Only a click that leaves a segment checked changes the mode; clicking race id again
        // swaps in a fresh id fragment, while clicking other options again keeps an options
        // fragment already shown.
        for(int i = 0; i < searchBy.getChildCount(); i++){
        	RadioButton button = (RadioButton) searchBy.getChildAt(i);
        	button.setOnClickListener(view -> {
				boolean checked = ((RadioButton) view).isChecked();

				// Check which radio button was clicked
				switch (view.getId()) {
				case R.id.radio_raceid:
					if (checked) {
						searchByRaceId = true;
						showFragment();
					}
					break;

				case R.id.radio_other:
					if (checked) {
						searchByRaceId = false;
						showFragment();
					}
					break;
				}
			});
        }
        
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		// Opening the search screen discards any pending resume stack.
		if(theApp.canResume()){
			theApp.clearResumeStack();
		}
	
		// Child 0 is the race id segment and child 1 the options segment, matching the flag
		// restored from the saved state in onCreate.
		RadioButton button = searchByRaceId ? (RadioButton)searchBy.getChildAt(0) : (RadioButton)searchBy.getChildAt(1);
		searchBy.check(button.getId());
		showFragment();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the cached options fragment along with the activity.
		savedOptionsFragment = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		
		//Keep track of whether searching by race id.
		state.putBoolean("SearchByRaceId", searchByRaceId);
	}
			
	/**
	 * Puts the fragment for the current mode into R.id.search_details; race id mode always creates
	 * a new id fragment, while options mode acts only when the container does not already hold
	 * options, reusing the saved fragment so its filters survive.
	 */
	private void showFragment(){
		// Only change fragments while the activity is still alive
		if(!isFinishing() && !isDestroyed()){
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			if(searchByRaceId){
				Fragment frag = fm.findFragmentById(R.id.search_details);
				//Save search options in case we switch back to options again
				if(frag instanceof SearchOptions){
					savedOptionsFragment = (SearchOptions) frag;
				}
				
				// Create a new Fragment
				raceIdFragment = new SearchByRaceId();
				ft.replace(R.id.search_details, raceIdFragment);
			}
			else if(!(fm.findFragmentById(R.id.search_details) instanceof SearchOptions)){
				// Search type and start type are set on both new and reused fragments, so they
				// always reflect this activity's settings.
				optionsFragment = savedOptionsFragment == null ? new SearchOptions() : savedOptionsFragment;
				
				if(searchType == SEARCH_RESULTS && purpose == Race.UseAs.Template){
					optionsFragment.setSearchType(SEARCH_STARTLISTS);
				}
				else{
					optionsFragment.setSearchType(searchType);
				}
				
				// Split timer builds preselect the second entry of the start type array.
				if(theApp.isSplitTimer()){
					String[] startTypes = getResources().getStringArray(R.array.starttypes);
					optionsFragment.setStartType(startTypes[1]);
				}

				ft.replace(R.id.search_details, optionsFragment);
			}

			// Commit the transaction
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Stores the race id under "ViewRace" in the app preferences, where apply writes
	 * asynchronously, then opens RaceInfo with the SearchRaces option set.
	 */
	private void startRaceInfo(Race race){
		SharedPreferences prefs = theApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("ViewRace", race.getId());
		editor.apply();
		
		HashMap<String,Object> options = new HashMap<>();
		options.put("SearchRaces", true);
		startNonResumableActivity(RaceInfo.class, options, true);
	}
	
	//SearchOptions listener. (Download race by array of search query)
	@Override
	public void onSubmitClicked(SearchOptions fragment){
		
		// Flags are reset on every submit so state left by an earlier race id search cannot affect
		// this list search.
		onErrorStayOnPage = false;
		selfRegister = false;
		
		// Each parameter is prefixed with "&" only when something precedes it; with no date or
		// sports selected, a country gives "country=...&ccode=...".
		StringBuilder queryArgs = new StringBuilder();
				
		if(fragment.getDate() != null){
			// A zero day, month or year counts as unset and is skipped, so a search by year alone
			// is possible.
			if(fragment.getRaceDay() > 0){
				queryArgs.append(String.format(Locale.getDefault(), "%sday=%d", queryArgs.length() > 0 ? "&" : "",fragment.getRaceDay()));
			}
			if(fragment.getRaceMonth() > 0){
				queryArgs.append(String.format(Locale.getDefault(),"%smonth=%d", queryArgs.length() > 0 ? "&" : "" ,fragment.getRaceMonth()));
			}
			if(fragment.getRaceYear() > 0){
				queryArgs.append(String.format(Locale.getDefault(),"%syear=%d", queryArgs.length() > 0 ? "&" : "",fragment.getRaceYear()));
			}
		}
		if(fragment.getSports() != null){			
			// Several sports are joined with ";" and encoded as a single type value.
			String sports = RaceUtils.URLEncode(TextUtils.join(";", fragment.getSports()));
			queryArgs.append(String.format(Locale.getDefault(),"%stype=%s", queryArgs.length() > 0 ? "&" : "",sports));			
		}
		if(fragment.getCountry() != null){
			String country = RaceUtils.URLEncode(fragment.getCountry());
			queryArgs.append(String.format(Locale.getDefault(),"%scountry=%s",queryArgs.length() > 0 ? "&" : "",country));
			//Always pass countrycode as well.
			queryArgs.append(String.format(Locale.getDefault(),"&ccode=%s",fragment.getCountryCode()));
			
			// A state is only sent together with a country.
			if(fragment.getState() != null){
				String state = RaceUtils.URLEncode(fragment.getState());
				queryArgs.append(String.format(Locale.getDefault(),"&state=%s",state));
			}
		}
		// Self-timed and GPS searches never send start type or features.
		if(searchType != SEARCH_SELFTIMED && searchType != SEARCH_GPSRACES){
			if(fragment.getStartType() != null){
				String startType = RaceUtils.URLEncode(fragment.getStartType());
				queryArgs.append(String.format(Locale.getDefault(),"%sstarttype=%s", queryArgs.length() > 0 ? "&" : "",startType));
			}
			if(fragment.getFeatures() != null){
				if(optionsFragment != null){
					// Skipped entirely when optionsFragment is null; a full selection matching
					// allFeaturesMask adds no filter.
					int featureFlags = optionsFragment.featureMaskFromFeatures(fragment.getFeatures(), SearchOptions.resultFeatures);
					//If it's a complete set of features, don't add the filter.
					if(featureFlags != allFeaturesMask){
						queryArgs.append(String.format(Locale.getDefault(),"%sfeatures=%d", queryArgs.length() > 0 ? "&" : "",featureFlags));
					}
				}
			}
			
		}
		
		// Object type is 0 for results, 1 for start lists and 2 otherwise, which here means
		// registrations.
		String objectType = "2";
		if(searchType == SEARCH_RESULTS){
			objectType = "0";
		}
		else if(searchType == SEARCH_STARTLISTS){
			objectType = "1";
		}
		
		//qrcode and gps race searches only ask for unregistered races; other searches pass the object type.
		if(searchType == SEARCH_SELFTIMED || searchType == SEARCH_GPSRACES){
			queryArgs.append(String.format(Locale.getDefault(),"%sregistered=0", queryArgs.length() > 0 ? "&" : ""));		
		}
		else{
			queryArgs.append(String.format(Locale.getDefault(),"%sobjecttype=%s", queryArgs.length() > 0 ? "&" : "",objectType));
		}
				
		//Clear existing set from previous searches
		races.clear();
			
		// The DOWNLOADING_RACE_LIST context makes the parse callback fill races and totalRaces.
		AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl,this); 
		request.setContext(DOWNLOADING_RACE_LIST);
		String queryUrl = queryArgs.toString();
		queryUrl  = request.addAccountDeviceToQueryArgs(queryUrl);
		request.setPostData(null);
		request.setParseResponse(true);

		showProgressDialog(getResources().getString(R.string.wait_search));		
		// Endpoint by search type: templates for start lists, selftimed, tracked, and results for
		// both results and registrations.
		request.execute(searchType == SEARCH_STARTLISTS ? "templates" : searchType == SEARCH_SELFTIMED ? "selftimed" :
			searchType == SEARCH_GPSRACES ? "tracked" : "results" , queryUrl);
		
	}	
	
	//SearchByRace listener (download race by id)
	@Override
	public void onSubmitClicked(SearchByRaceId fragment, String raceId){
		
		onErrorStayOnPage = false;
		selfRegister = false;
		
		// Input "0" returns without sending a request; non-numeric text is still sent as the
		// raceid with regRaceId left at 0.
		regRaceId = 0;
		try{
			regRaceId = Integer.parseInt(raceId);
			if(regRaceId == 0){
				return;
			}
		}
		catch(Exception e){
			//If not a number fall through to another search
			regRaceId = 0;
		}
		
		String query = "raceid=" + raceId + "&objecttype=all";
		AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl,this);
		request.setContext(DOWNLOADING_RACE);			
		String queryUrl = request.addAccountDeviceToQueryArgs(query);
		request.setPostData(null);
		request.setParseResponse(true);

		showProgressDialog(getResources().getString(R.string.wait_download));		
		// Race id lookups only use the templates or results endpoint, including for self-timed and
		// GPS searches.
		request.execute(searchType == SEARCH_STARTLISTS ? "templates" : "results" , queryUrl);	
	}
		
	/**
	 * Parses according to the request context and leaves its results in fields for
	 * asyncWebRequestCompleted; the raw response is returned unchanged.
	 */
	@Override
	public Object asyncWebRequestParseJsonResponse(AsyncWebRequest request, String response) {
		JsonParser parser = new JsonParser();			
		int context = (Integer) request.getContext();
		if(context == DOWNLOADING_RACE){
			
			RaceHeader.ObjectType objType = parser.parseObjectType(response);
			
			if(searchType == SEARCH_SELFTIMED || searchType == SEARCH_GPSRACES){
				// Self-timed and GPS id searches keep no race; they only decide whether the id
				// names a valid race that is not a series, which triggers registration.
				selfRegister = objType != RaceHeader.ObjectType.Series && parser.isValidRace(response);
				downloadedRace = null;
			}
			else{
				// Series responses are parsed as a series unless the purpose is Template, in which
				// case they are parsed as a race.
				if(purpose == Race.UseAs.Template || objType != RaceHeader.ObjectType.Series){
					downloadedRace = parser.raceFromJsonString(response,purpose);
				}
				else{
					downloadedRace = parser.seriesFromJsonString(response);
				}	
			}
			
			//If race found and it's not going to be used as a template, check whether race exists 
			//already.
			if(downloadedRace != null && purpose != Race.UseAs.Template){
				
				DatabaseOpenHelper dbHelper = theApp.getDatabase();
					
				//See if the race already exists (and it's not the one we've currently downloaded)
				Race existingRace = dbHelper.getOtherRaceByFenraroId(
						downloadedRace.getWsRaceId(), downloadedRace.getId(), 0);
				// The lookup finds another stored race with the same web service id; the id
				// comparison keeps the downloaded race from matching itself.
				if(existingRace != null && existingRace.getId() != downloadedRace.getId()){
					
					//Context flag 1 marks the new race as "live".
					if((downloadedRace.getContextFlags() & 1) != 0){
						//If it's a local race and it's completed we can't update it, so we discard
						//the new download and show an alert.
						if(existingRace.isLocal() && existingRace.isCompleted()){	
							// The alert is posted through runOnUiThread before the downloaded copy
							// is deleted and the error flags are set.
							runOnUiThread(() -> {
								String message = getString(R.string.error_live_local);
								showAlert(message,true);
							});
							
							Race.deleteRace(downloadedRace);
							downloadedRace = null;
							onErrorStayOnPage = true;
							//get generic internal state error message 
							request.setParseError(getString(R.string.error_internal_state));
						}
						else{
							//Clear live flag.
							downloadedRace.setContextFlags(downloadedRace.getContextFlags() & ~1);
							
						}
					}
					else{
						//Delete the existing race so that it is replaced with the new download.
						dbHelper.deleteRace(existingRace);
					}
				}
			}
		}
		else{
			//Download race list	
			ArrayList<RaceHeader> searchRaces = new ArrayList<>();
			
			// Registration, self-timed and GPS searches ask the parser for upcoming races.
			boolean upcoming = searchType == SEARCH_REGISTRATIONS || searchType == SEARCH_SELFTIMED || searchType == SEARCH_GPSRACES;
			// The parser's return value is kept as totalRaces and passed on to RaceList.
			totalRaces = parser.raceListFromJsonString(response,searchRaces, upcoming);
			
			// Appended to races, which each list submit clears first.
			races.addAll(searchRaces);
		}
		
		return response;
	}


	@Override
	public String asyncWebRequestGetPostData(AsyncWebRequest request) {
		// No request here sends a body.
		return null;
	}


	/**
	 * Runs after parsing and branches on the same context, reading the fields set in
	 * asyncWebRequestParseJsonResponse.
	 */
	@Override
	public void asyncWebRequestCompleted(AsyncWebRequest request, String message, Object response){
		dismissProgressDialog();
		
		int context = (Integer) request.getContext();
		if(context == DOWNLOADING_RACE){
			if(downloadedRace == null){
				//No race found. Check for registration json results.
				if(selfRegister){
					//Self register for this race
					UrlNavigator navigator = new UrlNavigator(this);
					// regRaceId is appended directly to the registration URL, so id 1234 gives
					// registerUrl() followed by 1234; the navigator is given the account name and
					// password.
					String url = String.format("%s%d",FenraroApplication.registerUrl(),regRaceId);		
					Log.d("SEARCH",String.format("Register for race:%s", url));
					navigator.navigate(url,theApp.getAccountName(),theApp.getAccountPassword(), getString(R.string.register), getString(R.string.search));					
				}
				else if(!onErrorStayOnPage){
					//Doing a search for races by race id. If not found then show blank race list (without search options)
					theApp.setSearchResults(new ArrayList<>());	
					// A failed id lookup opens RaceList with an empty result list and TotalRaces
					// 0.
					HashMap<String,Object> options = new HashMap<>();
					if(searchType == SEARCH_SELFTIMED || searchType == SEARCH_GPSRACES){
						// Self-timed and GPS use fixed list types; the others offset
						// SEARCH_RESULTS by the search type, so registrations use SEARCH_RESULTS +
						// 2.
						options.put("ListType",searchType == SEARCH_SELFTIMED ? DownloadRaces.SELFTIMED_ALL : DownloadRaces.TRACKED_ALL);
					}
					else{
						options.put("ListType",DownloadRaces.SEARCH_RESULTS + searchType);
					}
					options.put("UseAsTemplate", purpose.toInteger());
					options.put("TotalRaces", 0);
					startNonResumableActivity(RaceList.class, options, true);
				}
			}
			else{
				//We have the race and can now use it.
				if(purpose == Race.UseAs.Template){
	
					// The source type follows the search type; anything other than start lists and
					// results is treated as a registration.
					if(searchType == SEARCH_STARTLISTS){
						downloadedRace.setSourceType(Race.SourceType.StartList);
					}
					else if(searchType == SEARCH_RESULTS){
						downloadedRace.setSourceType(Race.SourceType.Results);
					}
					else{
						downloadedRace.setSourceType(Race.SourceType.Registration);
					}
					
					//If downloading a startlist, then check whether any entrants are DNS'd
					//and if so then ask whether to keep them.
					if(searchType == SEARCH_STARTLISTS && downloadedRace.anyDNSRacers()){
						// The template is saved from the dialog's callback instead, after the user
						// decides about DNS entrants.
						showClearKeepDNSOptionDialog();
					}
					else{
						theApp.setRaceTemplate(downloadedRace);
						returnToMainActivity();
					}
				}	
				else{
					// Races that are not templates become the current race and open in RaceInfo.
					theApp.setCurrentRace(downloadedRace);
					startRaceInfo(downloadedRace);
				}
			} 
		}
		else{
			//Received a list of search races. Now save those and show the search list.
			theApp.setSearchResults(races);
			
			HashMap<String,Object> options = new HashMap<>();
			if(searchType == SEARCH_SELFTIMED || searchType == SEARCH_GPSRACES){
				options.put("ListType",searchType == SEARCH_SELFTIMED ? DownloadRaces.SELFTIMED_ALL : DownloadRaces.TRACKED_ALL);
			}
			else{
				options.put("ListType",DownloadRaces.SEARCH_RESULTS + searchType);
			}
			options.put("UseAsTemplate", purpose.toInteger());
			options.put("TotalRaces", totalRaces);

			startNonResumableActivity(RaceList.class, options, true);					
		}
		      
	}
		
	@Override
	public void asyncWebRequestFailed(AsyncWebRequest request, String message, int code){
		dismissProgressDialog();
		
		// Cleared so a race from an earlier request cannot be used after a failure.
		downloadedRace = null;
		setStatusText(message);
		
		// 503 shows a request failed alert, 403 a sign-in confirm with action 1, 409 an account
		// disabled alert; other codes only update the status text.
		if(code == 503){
			showAlert(getString(R.string.request_failed),message, true);
		}
		else if(code == 403){
			String title = getString(R.string.signin_error);
			showConfirmDialog(title, message, 1L,getString(R.string.signin),null);
		}
		else if(code == 409){
			showAlert(getString(R.string.signin_error), getString(R.string.account_disabled), true);
		}
	}	
	
	@Override
	protected void confirmedClicked(long actionId){
		// Action 1 comes from the 403 dialog: it signs out and opens MyAccount flagged with an
		// invalid password.
		if(actionId == 1L){
			//Navigate to the my account page and set that the password
			//is invalid.
			theApp.signOut();
			
			HashMap<String,Object> options = new HashMap<>();
			options.put("InvalidPassword", true);
			startNonResumableActivity(MyAccount.class, options, true);
		}
	}
	
	private void showClearKeepDNSOptionDialog(){
		
		Resources res = getResources();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	String title = res.getString(R.string.keep_dns);
    	// A custom TextView title lets the title use the alert_text_size dimension.
    	TextView textView = new TextView(this);
    	textView.setPadding(10, 5, 5, 5);
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
    	textView.setText(title); 
    	builder.setCustomTitle(textView);    	
    	
    	builder.setItems(R.array.dns_options, (dialog, which) -> {
			// Option 0 clears DNS flags before saving the template and option 1 keeps them; higher
			// options only close the dialog.
			if(which <= 1 && downloadedRace != null){
				if(which == 0){
					//We want to clear DNS flags on Race.
					downloadedRace.clearAllDNS();
				}
				
				//Now save race and close window
				theApp.setRaceTemplate(downloadedRace);
				returnToMainActivity();	
			}
			dialog.dismiss();
		});

    	AlertDialog alert = builder.create();
    	// Touching outside does not close the dialog, so it is ended by choosing an option.
    	alert.setCanceledOnTouchOutside(false);
    	alert.show();
	} 	
	
}
