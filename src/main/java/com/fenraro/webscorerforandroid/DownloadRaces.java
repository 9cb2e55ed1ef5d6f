/*
 * Shows a menu of ways to fetch races: the user's own posted lists, public recent or search lists,
 * or a nearby device over Bluetooth. It then opens the screen for the chosen way. Which rows
 * appear depends on the template mode read from the intent and on the app's pro-timer and
 * split-subscription flags. The adapter counts rows from nSections and nOptions, and mapPosition
 * turns each visible row into an option index; adding LIST_TYPE_OFFSET to that index gives a type
 * constant. startNextActivity dispatches on that type and passes the option index on as the
 * request code or resume selection, so onActivityResult and onStart can dispatch it again.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class DownloadRaces extends BaseActivity implements BluetoothReceiver.BluetoothReceiverListener {
    /**
     * Option index plus this offset gives a row type. The full list runs from 100 to 112 in
     * display order, with headers at 100, 104 and 111, so any change here must keep mapPosition
     * and getCount in step.
     */
    public static final int LIST_TYPE_OFFSET = 100;
	public static final int SECTION1_HEADER = LIST_TYPE_OFFSET;
	public static final int SECTION2_HEADER = LIST_TYPE_OFFSET + 4;
	public static final int SECTION3_HEADER = LIST_TYPE_OFFSET + 11;
	public static final int RECENT_RESULTS = 105;
	public static final int RECENT_STARTLISTS = 106;
	public static final int SEARCH_RESULTS = 108;
	public static final int SEARCH_STARTLISTS = 109;
    public static final int RECENT_REGISTRATIONS = 107;
    public static final int SEARCH_REGISTRATIONS = 110;
    public static final int MY_POSTED_RESULTS = 101;
    public static final int MY_POSTED_STARTLISTS = 102;
    public static final int MY_REGISTRATIONLISTS = 103;
    public static final int DOWNLOAD_FROM_NEARBY = LIST_TYPE_OFFSET + 12;
    public static final int SELFTIMED_REGISTERED = 120;
    public static final int SELFTIMED_ALL = 121;
    public static final int TRACKED_REGISTERED = 122;
    public static final int TRACKED_ALL = 123;
    /**
     * Request code for the Bluetooth advertise and connect permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ADVERTISE_PERMISSION = 2013;

	/**
	 * Visible header and option row counts, fixed in onCreate from the template mode and the
	 * pro-timer flag; getCount adds them together.
	 */
	private int nSections;
    private int nOptions;

	private ListView					listView;
	private Race.UseAs useAsTemplate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.racearchive);
		// A missing extra defaults to AsIs, the only mode that keeps the nearby-device section.
		useAsTemplate = Race.UseAs.fromInteger(getIntent().getIntExtra("UseAsTemplate",
                Race.UseAs.AsIs.toInteger()));
		// AsIs shows 3 headers and 10 options, which is 13 rows covering types 100-112. Other
		// modes drop the nearby header and option, leaving 11 rows that end at type 110.
		nSections = (useAsTemplate == Race.UseAs.AsIs) ? 3 : 2;
        nOptions = (useAsTemplate == Race.UseAs.AsIs) ? 10 : 9;
        // Non-pro timers lose the account section, one header and three options, which matches the
        // shift of 4 in mapPosition. In AsIs mode the 9 remaining rows map to types 104-112.
        if (!theApp.isProTimer()) {
            nSections -= 1;
            nOptions -= 3;
        }
		
		Resources res = getResources();
		if (useAsTemplate == Race.UseAs.AsIs) {
			navBar.setLeftButtonText(res.getString(R.string.home));
			navBar.setTitle(res.getString(R.string.download_races));
			setStatusText(res.getString(R.string.choose_option));
		} else {
			navBar.setLeftButtonText(res.getString(R.string.select));
			navBar.setTitle(res.getString(R.string.start_list_source));
			setStatusText(res.getString(R.string.choose_startlist_type));			
		}
		navBar.hideRightButton(true);
        if (theApp.isProTimer()) {
            addToolbarHelpBlogAndSettings(null);
        }
	    setGestureHandler();
	    // Only Template mode keeps the spinner, and it gets a title menu.
	    if (useAsTemplate != Race.UseAs.Template)
		((SpinnerNavBar) navBar).hideSpinner();
	    else ((SpinnerNavBar) navBar).setTitleMenu(this, null);

	    listView = (ListView) findViewById(R.id.options);
	    listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
			    int n = nOptions + nSections;
			    // Split subscriptions hide the three registration-list options, which mapPosition
			    // skips.
			    if (theApp.isSplitSubscription())
			        n -= 3;
				return n;
			}

			@Override
			public Object getItem(int position) {
				Resources res = getResources();
				// Header text comes from here too, and getView uses these strings for both header
				// and option rows.
				switch (mapPosition(position) + LIST_TYPE_OFFSET) {
				default:
					return null;
                case SECTION1_HEADER:
                    return res.getString(R.string.fromwebscorer_myaccount);
                case SECTION2_HEADER:
                    return res.getString(R.string.fromwebscorer);
                case DOWNLOAD_FROM_NEARBY:
                    return res.getString(R.string.frompeer);
                case SECTION3_HEADER:
                    return res.getString(R.string.fromnearbywebscorer);
                case MY_POSTED_RESULTS:
                    return res.getString(R.string.mypostedresults);
                case MY_POSTED_STARTLISTS:
                    return res.getString(R.string.mypostedstartlists);
                case MY_REGISTRATIONLISTS:
                    return res.getString(R.string.myregistrationlists);
				case RECENT_RESULTS:
					return res.getString(R.string.recentresults);
				case RECENT_STARTLISTS:
					return res.getString(R.string.recentstartlists);
                case RECENT_REGISTRATIONS:
                    return res.getString(R.string.recentregistrations);
				case SEARCH_RESULTS:
					return res.getString(R.string.searchresults);
				case SEARCH_STARTLISTS:
					return res.getString(R.string.searchstartlists);
                case SEARCH_REGISTRATIONS:
                    return res.getString(R.string.searchregistrations);
				}
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = getLayoutInflater();
				final int row = mapPosition(position) + LIST_TYPE_OFFSET;
				
				// Header rows use their own layout and carry no icon.
				if (row==SECTION1_HEADER
						|| row==SECTION2_HEADER
						|| row==SECTION3_HEADER) {
					View view = inflater.inflate(R.layout.section_header, parent, false);
					((TextView) view.findViewById(R.id.section)).setText((String) getItem(position));
					return view;
				}
                View view = inflater.inflate(R.layout.listrow, parent, false);
                ((TextView) view.findViewById(R.id.rowview)).setText((String) getItem(position));
                ImageView i = (ImageView) view.findViewById(R.id.rowimage);
				
                switch (row) {
                case RECENT_RESULTS:
					i.setImageResource(R.drawable.recentresults);
					break;
                case RECENT_STARTLISTS:
					i.setImageResource(R.drawable.recentstartlists);
					break;
				case SEARCH_RESULTS:
					i.setImageResource(R.drawable.searchresults);
					break;
				case SEARCH_STARTLISTS:
                // Search start lists and search registrations share one icon, as do my
                // registration lists and recent registrations below.
                case SEARCH_REGISTRATIONS:
					i.setImageResource(R.drawable.searchstartlists);
					break;
				case DOWNLOAD_FROM_NEARBY:
					i.setImageResource(R.drawable.nearby);
					break;
				case MY_POSTED_RESULTS:
					i.setImageResource(R.drawable.mypostedresults);
					break;
				case MY_POSTED_STARTLISTS:
					i.setImageResource(R.drawable.mystartlists);
					break;
				case MY_REGISTRATIONLISTS:
                case RECENT_REGISTRATIONS:
                    i.setImageResource(R.drawable.reglists);
                    break;
				}
				return view;
			}
	    });
	    // Header rows ignore clicks; other rows pass the mapped option index, not the raw row, to
	    // startNextActivity.
	    listView.setOnItemClickListener((parent, view, position, id) -> {
	    int row = mapPosition(position) + LIST_TYPE_OFFSET;
	    if (row==SECTION1_HEADER
				|| row==SECTION2_HEADER
				|| row==SECTION3_HEADER)
			return;
			startNextActivity(mapPosition(position));
	    });
        // Without a split subscription, the stored pro-split mode is set to the value encoded from
        // false each time the screen is created.
        if (!theApp.isSplitSubscription())
            theApp.setProSplitTimer(theApp.encodeProSplitMode(false));
	}

	@Override
	public void onStart() {
		super.onStart();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        // Resuming continues only into SearchRaces, replaying the saved option index; any other
        // pending activity clears the resume stack instead.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState s = theApp.getNextResumeActivcity();
            int selection = s.getSelection();
            if (s.getActivityId().compareTo(SearchRaces.class.getName()) == 0) {
                startNextActivity(selection);
            } else {
                theApp.clearResumeStack();
            }
        }
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Takes an option index, not a list row. Example: SEARCH_STARTLISTS is index 9, type 109, so
	 * SearchRaces gets SearchType 9 - 8 = 1; search results give 0 and search registrations give
	 * 2.
	 */
	private void startNextActivity(int position) {
		HashMap<String, Object> extras = new HashMap<String, Object>();
		int type = position + LIST_TYPE_OFFSET;
		if (type == DOWNLOAD_FROM_NEARBY) {
            // Below Android S no runtime Bluetooth permission is asked. Otherwise discovery starts
            // here only when requestBluetoothPermissions returns true; if it does not,
            // onRequestPermissionsResult carries on. The index 12 is the request code that
            // onActivityResult maps back to DOWNLOAD_FROM_NEARBY.
            if (BluetoothManager.bluetoothAvailable() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                            requestBluetoothPermissions(REQUEST_ADVERTISE_PERMISSION,
                                    new String[]{"android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"})))
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), position);
		} else if (type >= SEARCH_RESULTS) {
			// Only types 108-110 reach this branch: 111 is a header that is never dispatched, and
			// 112 was handled above.
			extras.put("SearchType", position - (SEARCH_RESULTS - LIST_TYPE_OFFSET));
			extras.put("Purpose", useAsTemplate.toInteger());
			startActivity(SearchRaces.class, position, extras);
        } else if (!theApp.hasValidAccount() && type <= MY_REGISTRATIONLISTS) {
            // Account-only options (types 101-103) with no valid account open MyAccount first,
            // using the option index as request code. onActivityResult retries the option once the
            // account is valid.
            extras.put("LeftButton", getString(R.string.download));
            extras.put("RightButton", getString(R.string.racelist));
            startNonResumableActivityForResult(MyAccount.class, position, extras, true);
		} else {
			// The remaining types, the account lists with a valid account and the recent lists, go
			// to RaceList with the type itself as ListType.
			extras.put("ListType", type);
			extras.put("UseAsTemplate", useAsTemplate.toInteger());
			startActivity(RaceList.class, position, extras);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only if the result array is non-empty and every entry is granted; the loop stops
        // at the first denial.
        boolean granted = false;
        for (int r : grantResults) {
            granted = r == PackageManager.PERMISSION_GRANTED;
            if (!granted)
                break;
        }
        if (requestCode == REQUEST_ADVERTISE_PERMISSION) {
            // 12 is DOWNLOAD_FROM_NEARBY minus LIST_TYPE_OFFSET, so the discoverable result is
            // routed to p2pExchange just like a direct request.
            if (granted)
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), 12);
            else Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
        }
    }

	// Maps a list row to its option index, skipping the rows hidden for split subscriptions or non-pro timers
	private int mapPosition(int position) {
        // Split mode skips types 103, 107 and 110, so row 3 becomes type 104, row 6 becomes 108
        // and row 8 becomes 111. This branch takes precedence over the non-pro shift, which moves
        // every row past the four account-section entries so that row 0 is type 104.
        if (theApp.isSplitSubscription()) {
            int type = position + LIST_TYPE_OFFSET;
            if (type > RECENT_REGISTRATIONS)
                position += 3;
            else if (type > RECENT_RESULTS)
                position += 2;
            else if (type > MY_POSTED_STARTLISTS)
                position += 1;
        } else if (!theApp.isProTimer())
		    position += 4;
		return position;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, including a declined discoverable request, does nothing.
		if (resultCode==RESULT_CANCELED) return;
		int position = requestCode;
		// The request code is the option index that was passed to startActivityForResult.
		int type = position + LIST_TYPE_OFFSET;
		if (type == DOWNLOAD_FROM_NEARBY)
			p2pExchange();
        else if (type >= MY_POSTED_RESULTS && type <= MY_REGISTRATIONLISTS && theApp.hasValidAccount())
            startNextActivity(position);
	}
	
	private void p2pExchange() {
		// The dialog reports back through this activity's BluetoothReceiverListener methods below.
		showDialog(BluetoothReceiver.newInstance(
                getString(R.string.download_via_bt),
                0, Race.UseAs.AsIs), "Bluetoothreceiver", false);
	}

	@Override
	public void onDialogNegativeClick(BluetoothReceiver dialog) {		
	}

	@Override
	public void onReceiveCompleted(BluetoothReceiver dialog, Object result) {
		// A null result leaves the user on this screen; otherwise the received Race becomes the
		// view race and the app returns to the main activity.
		if (result != null) {
			theApp.setViewRace((Race) result);
			returnToMainActivity();
		}
	}

	@Override
	public Activity getActivity(BluetoothReceiver dialog) {
		return this;
	}

}
