/*
 * An Android activity that edits how the current race is timed: one device alone, bibs or names
 * recorded at the finish and synced to a times device, or split times at chosen timing points,
 * plus helper-device roles, the sync transport and a synced start. Every control's listener
 * changes the shared Race, saves it and usually calls updateView, which redraws each control's
 * selection, title and visibility from the race and then calls showHideFragments to add or remove
 * the role and race-id fragments. Modes other than Normal need the multi-device feature; when it
 * is missing, queryProFeatures asks the server and the WebMethod callbacks finish the change
 * through updateState and updateRaceState. Timing points are picked in ListPicker or TimingPoints,
 * and onActivityResult turns the picker's indexes back into lap numbers.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the role and race-id fragment listeners and the WebMethod callback that receives the
 * pro-feature query result.
 */
public class TimingModeSetup extends BaseActivity implements RaceGuidFragment.RaceGuidFragmentListener, WebMethod.WebMethodCallback, DeviceRoleFragment.DeviceRoleListener

{
    private FenraroApplication theApp;
	private Race race;
	/**
	 * Request codes that tell onActivityResult which picker returned; any other code is ignored
	 * there.
	 */
	private static final int RECORDEDLAPS_REQUEST = 1;
	private static final int TIMINGPOINTS_REQUEST = 2;
    private SegmentedRadioGroup timingMode;
	private SegmentedRadioGroup acceptData;
	private SegmentedRadioGroup masterMode;
	private SegmentedRadioGroup helperMode;
	private SegmentedRadioGroup syncRole;
	private SegmentedRadioGroup syncMode;
	private LinearLayout pointsLayout;
	private TextView  pointsInfo;
	private TextView timingPoints;
	private WsSwitch helperDevices;
	private WsSwitch syncStart;
	private TextView syncStartNote;
	private WsSwitch anyOrder;
	private RaceGuidFragment raceGuidFragment;
	private DeviceRoleFragment roleFragment;
	/**
	 * Read from the "RaceControl" intent extra; it sets the left button label, locks split time in
	 * or out, disables the timing-points picker and stops resetMessaging from touching the message
	 * client and server.
	 */
	private boolean raceControl;
    /**
     * Recomputed in onStart: false once a race with a helper role has started, and then a timing
     * mode click only redraws the view.
     */
    private boolean timingModeEnabled = true;
    /**
     * Which side this device takes in bib or name sync: true records times, false records bibs or
     * names. It starts as the opposite of isAtFinishTimingMode, so a device recording times keeps
     * the race in Normal mode.
     */
    private boolean timeStampDevice;
    /**
     * Client names taken from the running message server in onStart; HelperListAdapter reads them
     * by position.
     */
    private ArrayList<String> helpers; 
    private ListView helperList;
    private TextView helperTitle;
    private HelperListAdapter listAdapter;
    
    /**
     * Tags passed with confirmation dialogs and compared in confirmedClicked and
     * cancelConfirmClicked.
     */
    private static final int CONFIRM_SUBSCRIPTION = 100;
    private static final int CONFIRM_TIMINGPOINTS = 101;
  
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 10 is only the initial capacity; the list grows with the number of connected clients.
        helpers = new ArrayList<String>(10);

        setContentView(R.layout.timingmode);
        
        Intent intent = getIntent();
    	raceControl = intent.getBooleanExtra("RaceControl", false);
    	theApp = FenraroApplication.getInstance();
        race = theApp.getCurrentRace(true);
        
    	// Without a current race the activity closes at once and none of the views below are set
    	// up.
    	if (race == null)
        {
        	stopActivity(!raceControl); // cannot work without a race
        	return;
        }

        Resources res = getResources();
 
        navBar.hideRightButton(true);
        if (raceControl) 
        	navBar.setLeftButtonText(res.getString(R.string.Timing));
        else
        	navBar.setLeftButtonText(res.getString(R.string.Start));
        navBar.setTitle(res.getString(R.string.timing_mode_setup));
        addToolbarHelpBlogAndSettings(null);
        addToolbarButton("posttemplate", getString(R.string.post_start_list), v-> {postTemplate();});

        // The left button first ends an edit in progress in the race-id fragment; only a second
        // press validates the settings and leaves. Returning false keeps the navigation bar from
        // navigating on its own.
        setLeftButtonOnClickListener(v -> {
             if (raceGuidFragment != null && raceGuidFragment.isEdit())
             	 raceGuidFragment.onEditDone(false);
             else 
            	 if (validateTimimgModeSettings()) {
            		 // A device recording times in bib or name sync is stored as Normal;
            		 // getSelectedButton maps Normal with sync on and the Standalone role back to
            		 // the bib or name segment.
            		 if (race.isAtFinishTimingMode() && timeStampDevice) {
            			 race.setTimingMode(Race.TimingMode.Normal);
            			 race.save(false);
            		 }
            		 stopActivity(!raceControl);
            	 }
             return false; // dont go anywhere
        });
        setGestureHandler();
        
        timingMode = (SegmentedRadioGroup)findViewById(R.id.radiogrp_tmode);
        // The segments are 0 Normal, 1 bibs at finish, 2 names at finish and 3 split time, the
        // same order getSelectedButton uses.
        RadioButton selButton = getSelectedButton();
        int selectedIndex = timingMode.indexOfChild(selButton);
        
        for (int x = 0; x < timingMode.getChildCount(); x++) {
	        RadioButton radio = (RadioButton)timingMode.getChildAt(x);
	        // The selected radio is never disabled. Under race control, split time cannot be
	        // entered or left: with Normal selected only segment 3 is disabled, and with split
	        // time selected all others are. Bibs and names segments are also disabled when the
	        // race does not use them.
	        if (radio.getId() != selButton.getId() && (raceControl && (selectedIndex == 3 || selectedIndex < 3 && x == 3) 
	        		|| (x == 1 && !race.useBibs()) 
	        		|| (x == 2 && !race.useNames()))) {
	        	radio.setEnabled(false);
	        	radio.setTextColor(getResources().getColor(R.color.disabled_text));
	        }
        	// Each click only asks for a change. The race is updated and saved, and updateView
        	// then re-checks the button that matches the stored mode, so a rejected click visibly
        	// snaps back.
        	radio.setOnClickListener(v -> {

            	boolean checked = ((RadioButton) v).isChecked();
            	if (checked) {
        			if (!timingModeEnabled) { // if timing started, but not from this activity (timer setup), then don't allow changing anything.
        				updateView();
        				return;
        			}
        			if (v.getId() == R.id.radio_multidevice) {
		                // Split time is refused for interval races that are not multi-lap.
		                if (race.hasIntervals() && !race.multiLap()) {
		                	showAlert(getString(R.string.error_multidevice_interval), true);
		            		updateView();
		            		return;
		                }
		                // Only a race already on the server and not yet started gets its ids
		                // reset. The finally block makes sure endTransaction runs even if resetIds
		                // throws.
		                if (race.getWsRaceId() != 0 && !race.isStarted()) {
		                	// race is already on server, we need to make sure the data is sent up again
		                	DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		                	db.beginTransaction();
		                	try {
		                	   race.resetIds();
		                	   db.setTransactionSuccessful();
		                	} finally {
		                		db.endTransaction();
		                	}
		                }
	            	}
				
                    // Bib and name sync are refused for individual-start races; the alert text
                    // names whichever recording kind was clicked.
                    if ((v.getId() == R.id.radio_bibsync || v.getId() == R.id.radio_namesync) && race.isIndividualStart())
                    {
                        String recording = getString(R.string.bib_sync);
                        if (v.getId() == R.id.radio_namesync)
                            recording = getString(R.string.name_sync);

                        showAlert(String.format(getString(R.string.error_sync_individual), recording), true);
                        updateView();
                        return;
                    }

                    // Any mode but Normal needs the multi-device feature. Without it the click
                    // stops here and the view id becomes the WebMethod op code, which updateState
                    // later hands to updateRaceState.
                    if (v.getId() != R.id.radio_normal) {
	                    if (!FenraroApplication.getInstance().isMultiDeviceTimingEnabled()) {
	                    	queryProFeatures(v.getId());
	                    	return;
	                    }
                    }
                        
                }            				                
                
                
                // Applies the mode through updateRaceState with the view id, the same path the
                // feature query takes once it succeeds.
                switch(v.getId()) {
                    case R.id.radio_bibsync:
                        if (checked) {
                            updateRaceState(R.id.radio_bibsync);
                        }
                        break;

                    case R.id.radio_multidevice:
                    	if (checked) {
                            updateRaceState(R.id.radio_multidevice);
                    		syncStartNote.setText(R.string.sync_start_note);
                    	}
                        break;

                    case R.id.radio_namesync:
                    	if (checked) {
                            updateRaceState(R.id.radio_namesync);
                    	}
                        break;

                    case R.id.radio_normal:
                    	if (checked) {
                            updateRaceState(R.id.radio_normal);
                    	}
                        break;
                }
                // A mode change invalidates any running message client or server, so both are
                // stopped before the race is saved and redrawn.
                resetMessaging(false);
    			race.save(false); 
    			updateView();
            });
        } 
        // Set after the mode listeners because it reads the mode the race was loaded with, not one
        // changed by a click.
        timeStampDevice = !race.isAtFinishTimingMode();
        
        // Segment 0 is the times device (radio_times) and segment 1 the bib or name recording
        // device (radio_bibs).
        syncRole = (SegmentedRadioGroup)findViewById(R.id.radiogrp_syncrole);
        for (int x = 0; x < syncRole.getChildCount(); x++) {
        	RadioButton radio = (RadioButton)syncRole.getChildAt(x);
        	radio.setOnClickListener(v -> {

            	boolean checked = ((RadioButton) v).isChecked();
            	boolean save = false;
            	if (checked) {
	                switch(v.getId()) {
	                    case R.id.radio_times:
	                        timeStampDevice = true;
	                        break;
	                    case R.id.radio_bibs:
	                        timeStampDevice = false;
	                        break;
	                }
            	} 
            	
            	// A live race needs a time stamp device, so choosing bib recording turns live race
            	// off.
            	if (!timeStampDevice && race.liveRace()) {
            		race.setLiveRace(false); // must be time stamp device for live race (even if a bib number is found, it will be entered as time).
            		save = true;
            	}
              
                // With an external timer this device must record times; the choice is reverted and
                // the alert names the bib or name recording role from the current mode.
                if (!timeStampDevice && race.useExternalTimer()) {
                    String role = getString(R.string.bib_recording_role);
                    if (race.getTimingMode() == Race.TimingMode.NamesAtFinish)
                        role = getString(R.string.name_recording_role);
					showAlert(String.format(getString(R.string.error_sync_external_timer), role), true);
            		timeStampDevice = true;
            	} else {
            		
                    // Any-order entry only applies to the recording side, so switching to times
                    // turns it off.
                    if (timeStampDevice && race.namesInAnyOrder()) {
                    	race.setNamesInAnyOrder(false); // when recording times, its always the correct order
                		save = true;
                    }
                
            		// Switching to bib or name recording moves a Normal race into BibsAtFinish or
            		// NamesAtFinish, picked by useBibs. Switching back to times leaves the mode
            		// alone here; the left button turns it back to Normal on exit.
            		if (timeStampDevice || race.isAtFinishTimingMode())
            			;
            		else {
	                    race.setTimingMode(race.useBibs() ? Race.TimingMode.BibsAtFinish : Race.TimingMode.NamesAtFinish);
	                    save = true;
	                }
            	}               
                resetMessaging(false);
                if (save)
                	race.save(false);
                updateView();
            });
        }
		// Turning helpers on is refused in split time when more than one point is recorded,
		// counting the race start as one. For example a recorded start plus one lap gives 1 + 1 =
		// 2, which is refused.
		helperDevices = (WsSwitch)findViewById(R.id.helper_switch);
		helperDevices.setOnCheckedChangeListener((v,isChecked) -> {
				if (isChecked) {
					if (race.getTimingMode() == Race.TimingMode.SplitTime && race.getRecordedLaps() != null && 
							(race.recordRaceStart() ? 1 : 0) + race.getRecordedLaps().size() > 1) {
						helperDevices.set(false);
						showAlert("", getString(R.string.error_single_timingpoint), true);
						return;
					}
                    // Without the feature the switch waits for the server query; updateRaceState
                    // then applies the same Standalone to Server change as the branch below.
                    if (!FenraroApplication.getInstance().isMultiDeviceTimingEnabled()) {
                    	queryProFeatures(R.id.helper_switch);
                    	return;
                    } else {
						// Only a Standalone race becomes the Server; split time drops its sync
						// mode and any synced start is cleared when helpers take over.
						if (race.getRole() == Race.DeviceRole.Standalone) {
                    		race.setRole(Race.DeviceRole.Server);
                    		if (race.getTimingMode() == Race.TimingMode.SplitTime)
                    			race.setSynchMode(Race.SynchMode.None);
                    		race.setSyncStart(false);
                    		
                			requestBatteryOptimizationOff();
                    		
                    	}
                    }
				} else {
						// Turning helpers off returns to Standalone, and the sync mode is cleared
						// only if no synced start still needs it.
						race.setRole(Race.DeviceRole.Standalone);
						if (!race.syncStart())
							race.setSynchMode(Race.SynchMode.None);
				}
				resetMessaging(false);
                race.save(false);
                showHideFragments();
                updateView();
		});  
        
        syncMode = (SegmentedRadioGroup)findViewById(R.id.radiogrp_synchvia);
        for (int x = 0; x < syncMode.getChildCount(); x++) {
        	RadioButton radio = (RadioButton)syncMode.getChildAt(x);
        	radio.setOnClickListener(v -> {
				// Once the race has started, the sync transport cannot change, so the segment is
				// reset to the stored mode (0 Bluetooth, 1 Fenraro).
				if (race.isStarted()) {
					syncMode.setSelectedSegment(race.getSynchMode() == Race.SynchMode.Bluetooth ? 0 : 1);
				} else {
			        boolean checked = ((RadioButton) v).isChecked();
			        switch(v.getId()) {
			            case R.id.radio_bluetooth:
			            	if (checked) {
			            		race.setSynchMode(Race.SynchMode.Bluetooth);
			            	}
			                break;
			            case R.id.radio_fenraro:
			            	if (checked) {
				            	// Fenraro sync for a master/helper role or a synced start needs
				            	// Android 7.0 (API 24) or later. Otherwise the selection falls
				            	// back to Bluetooth (segment 0).
				            	if ((race.getRole() == Race.DeviceRole.Standalone && !race.syncStart()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				            		race.setSynchMode(Race.SynchMode.Fenraro);
				            	else {
				            		syncMode.setSelectedSegment(0);
				            		// just a check to make sure we are not trying to do this on old android.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
										if (race.getRole() != Race.DeviceRole.Standalone)
											showAlert(getString(R.string.master_helper_via_fenraro), true);
										else
											showAlert(getString(R.string.auto_start_via_fenraro), true);
										// The early return skips saving, so the stored mode stays
										// as it was.
										return;
				            		}	
				            	}
			            	}
			                break;
			        }
			        // Saved here without updateView, but showHideFragments runs because Fenraro
			        // sync needs the race-id fragment.
			        race.save(false);
                    showHideFragments();
				}
			});
		}
		anyOrder = (WsSwitch)findViewById(R.id.anyorder_switch);
		// Stores the flag directly; there is no redraw, since nothing else on the screen depends
		// on it.
		anyOrder.setOnCheckedChangeListener((v,isChecked) -> {
				race.setNamesInAnyOrder(isChecked);
    			race.save(false);
		});  
		
		pointsLayout = (LinearLayout)findViewById(R.id.points_layout);
		timingPoints = (TextView)findViewById(R.id.timing_points);
		// Under race control the points summary is read-only, and its expand arrow is removed to
		// match.
		timingPoints.setEnabled(!raceControl);
		if (!timingPoints.isEnabled())
			timingPoints.setCompoundDrawables(null, null, null, null); // remove the expand arrow.
		// Time-limited races choose points in the TimingPoints activity; all others use the
		// ListPicker list.
		timingPoints.setOnClickListener(v -> {
			if (!race.timeLimited())
				showListPicker();
			else
				showTimingPoints();
		});
		pointsInfo = (TextView)findViewById(R.id.points_info);
		
		syncStart = (WsSwitch)findViewById(R.id.syncstart_switch);
		syncStart.setOnCheckedChangeListener((v,isChecked) -> {
				// A synced start over Fenraro has the same Android 7.0 requirement, so the
				// switch is turned back off.
				if (isChecked && race.getSynchMode() == Race.SynchMode.Fenraro &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					syncStart.set(false);
					showAlert(getString(R.string.auto_start_via_fenraro), true);
					return;
				}
				// A synced start needs a transport, so None is raised to Bluetooth.
				race.setSyncStart(isChecked);
				if (race.syncStart() && race.getSynchMode() == Race.SynchMode.None)
					race.setSynchMode(Race.SynchMode.Bluetooth);
				
    			race.save(false);
    			syncStartNote.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    			updateView();
		});
		syncStartNote = (TextView)findViewById(R.id.syncstart_note);
		
		// Segment radio_syncback turns master auto mode on, any other segment off; the messaging
		// is stopped since the master's behaviour changed.
		masterMode = (SegmentedRadioGroup)findViewById(R.id.radiogrp_mastermode);
        for (int x = 0; x < masterMode.getChildCount(); x++) {
        	RadioButton radio = (RadioButton)masterMode.getChildAt(x);
        	radio.setOnClickListener(v -> {
				RadioButton r = (RadioButton) v;
				if (r.isChecked()) {
					race.setMasterAutoMode(v.getId() == R.id.radio_syncback);
					race.save(false);
					resetMessaging(false);
				}
			});
		}
		// Segment radio_accept makes the master accept data from helpers.
		acceptData = (SegmentedRadioGroup)findViewById(R.id.radiogrp_acceptData);
	        for (int x = 0; x < acceptData.getChildCount(); x++) {
	        	RadioButton radio = (RadioButton)acceptData.getChildAt(x);
	        	radio.setOnClickListener(v -> {
					RadioButton r = (RadioButton) v;
					if (r.isChecked()) {
						race.setMasterAcceptData(v.getId() == R.id.radio_accept);
						race.save(false);
					}
				});
			}
			
		// Segment radio_auto turns helper auto mode on.
		helperMode = (SegmentedRadioGroup)findViewById(R.id.radiogrp_automode);
        for (int x = 0; x < helperMode.getChildCount(); x++) {
        	RadioButton radio = (RadioButton)helperMode.getChildAt(x);
        	radio.setOnClickListener(v -> {
				RadioButton r = (RadioButton) v;
				if (r.isChecked()) {
					race.setHelperAutoMode(v.getId() == R.id.radio_auto);
					race.save(false);
				}
			});
		}
        
    	helperTitle = (TextView)findViewById(R.id.helpertitle);
		helperList = (ListView)findViewById(R.id.helperlist);
		listAdapter = new HelperListAdapter();
		helperList.setAdapter(listAdapter);
		// On a fresh start the fragments are built from the race; after a recreation the fragment
		// manager restores them, so only the race-id fragment reference is looked up.
		if (savedInstanceState == null)
	        showHideFragments();        
	    else
	    	findFragment();

    }    
    
    @Override
    public void onStart() {
    	super.onStart();
        // Re-reads the current race each time the activity becomes visible and recomputes whether
        // the mode may still be edited.
        race = theApp.getCurrentRace();
        timingModeEnabled = race.getRole() == Race.DeviceRole.Standalone || !race.isStarted();
        updateView();
        // Refills the helper names from the message server's clients and resizes the list to fit
        // its rows before notifying the adapter.
        if (theApp.getRaceTimer() != null && theApp.getRaceTimer().getMessageServer() != null) {
        	helpers.clear();
        	Enumeration<String> clients = theApp.getRaceTimer().getMessageServer().getClients();
        	while (clients.hasMoreElements())
        		helpers.add(clients.nextElement());
        	DeviceRoleFragment.setListViewHeightBasedOnChildren(helperList);
        	listAdapter.dataSetChanged();            
        }
        // If the pending resume step is PostResults the start-list post is reopened; any other
        // pending step clears the resume stack.
        if (theApp.canResume()) {
        	if (theApp.getNextResumeActivcity().getActivityId().compareTo(PostResults.class.getName()) == 0)
        		postTemplate();
        	else
        		theApp.clearResumeStack();
        }
    }
    
    public void onKeyboardStateChanged(boolean visible) {
    	if (raceGuidFragment != null)
    		raceGuidFragment.onKeyboardStateChanged(visible);
    }
    
    /**
     * Opens PostResults to post the start list rather than results, with a back button titled
     * after this screen.
     */
    private void postTemplate() {
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Archive", 0);
        params.put("PostAs", RaceHeader.ObjectType.Startlist.toInteger());
        params.put("StartList", 1);
        params.put("BackButton", getString(R.string.timing_mode_setup));
        startActivity(PostResults.class,0,params);
    }
    
    /**
     * Stops both the message client and server, since only one of them can run at a time. Under
     * race control this happens only when forced.
     */
    private void resetMessaging(boolean force) {
        RaceTimer timer = FenraroApplication.getInstance().getRaceTimer();
        if (force || !raceControl) { // master timer is responsible for stopping it.
        	if (timer != null) {
        		timer.stopMessageClient();   // cant both be running anyway.
        		timer.stopMessageServer();
        	}
        }
    }
	
	/**
	 * Called at the end of every updateView, so a new fragment instance replaces the old one on
	 * each redraw. roleFragment is set to null when its fragment is removed, which makes
	 * updateRaceState skip its help-text call.
	 */
	private void showHideFragments() {
		FragmentManager fmgr = getFragmentManager();
   		FragmentTransaction ft = fmgr.beginTransaction();
        // Segment 0 is Normal and 3 is split time. The role fragment appears only for a
        // master/helper role, and the race-id fragment for split time or for Fenraro sync.
        if (timingMode.getSelectedSegment() == 0 || timingMode.getSelectedSegment() == 3) {
        	if (race.getRole() != Race.DeviceRole.Standalone) {
                roleFragment = new DeviceRoleFragment();
                ft.replace(R.id.helper_layout, roleFragment);
        	} else {
                Fragment frag = fmgr.findFragmentById(R.id.helper_layout);
                if (frag != null) {
               		   ft.remove(frag);
                }
                roleFragment = null;
        	}
            if (timingMode.getSelectedSegment() == 3 || race.getSynchMode() == Race.SynchMode.Fenraro) {
            	raceGuidFragment = new RaceGuidFragment();
            	ft.replace(R.id.raceguid_layout,raceGuidFragment);
            } else {
                Fragment frag = fmgr.findFragmentById(R.id.raceguid_layout);
                if (frag != null) {
               		   ft.remove(frag);
                }
            }
        } else {
        	Fragment frag; 
            frag = fmgr.findFragmentById(R.id.helper_layout);
            if (frag != null) { 
           		   ft.remove(frag);
            }	
            roleFragment = null;
            if (race.getSynchMode() == Race.SynchMode.Fenraro) {
            	raceGuidFragment = new RaceGuidFragment();
            	ft.replace(R.id.raceguid_layout,raceGuidFragment);
            } else {
                frag = fmgr.findFragmentById(R.id.raceguid_layout);
                if (frag != null) {
               		   ft.remove(frag);
                }
            }
        }
  		// commit() schedules the transaction, so the fragments are not in place until the main
  		// thread runs it.
  		ft.commit();
	}

	/**
	 * Looks the race-id fragment up by its container id after a recreation instead of building new
	 * instances.
	 */
	private void findFragment() {
		raceGuidFragment = (RaceGuidFragment) getFragmentManager()
		                       .findFragmentById(R.id.guid_layout);
	}
	    
    /**
     * Maps the stored timing mode to its segment: BibsAtFinish 1, NamesAtFinish 2, SplitTime 3.
     * Normal is 0 unless sync is on and the role is Standalone; that case is the times device of
     * bib or name sync and shows segment 1 or 2 depending on useBibs.
     */
    private RadioButton getSelectedButton() {
    	
    	RadioButton sel = null;
    	switch (race.getTimingMode()) {
    	case BibsAtFinish:
    		sel = (RadioButton) timingMode.getChildAt(1);
    		break;
    	case Normal:
    		if (race.isSynchOn() && race.getRole() == Race.DeviceRole.Standalone)
    			sel = (RadioButton) timingMode.getChildAt(race.useBibs() ? 1 : 2);
    		else
    			sel = (RadioButton) timingMode.getChildAt(0);
    		break;
    	case NamesAtFinish:
    		sel = (RadioButton) timingMode.getChildAt(2);
    		break;
    	case SplitTime:
    		sel = (RadioButton) timingMode.getChildAt(3);
    		break;
    	}
        return sel;
    }
    
    
    private void queryProFeatures(int opCode) {
    	// The op code carries the clicked view id through the request; retainObject keeps the
    	// method referenced until one of the callbacks releases it.
    	WebMethod method = new WebMethod(this,true);
    	method.setOpCode(opCode);
    	theApp.retainObject(method);
    	method.getProFeatures();
    }
    
    /**
     * Stores the server's pro features when an account is returned, then completes the pending
     * change or offers the subscription.
     */
    public void webMethodCompleted(WebMethod method, Object result)
    {
    	WebMethod.AccountInfo info = (WebMethod.AccountInfo)result; 
        if (info != null)
        	theApp.updateFeatureSet(info.getProFeatures());
    	
        updateState(method.getOpCode());
        theApp.releaseObject(method);
    }
    
    /**
     * On failure the cached feature set is left as it was, so updateState decides from what the
     * app already knew.
     */
    public void webMethodFailed(WebMethod method, String error, int status)
    {
    	updateState(method.getOpCode());
        theApp.releaseObject(method);
    }
    
    /**
     * The subscription confirmation opens the purchase page signed in with the stored account; the
     * timing points confirmation opens the point picker.
     */
    protected void confirmedClicked(long tag) {
    	
    	if (tag == CONFIRM_SUBSCRIPTION) {
            UrlNavigator urlNavigator = new UrlNavigator(this);
            urlNavigator.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.update_subscription), getString(R.string.timing));
    	} else if (tag == CONFIRM_TIMINGPOINTS) {
    		showListPicker();
    	}
    	
    }
    
    /**
     * Runs for every dismissed confirmation. For the timing points confirmation it clears the
     * chosen points and start recording.
     */
    protected void cancelConfirmClicked(long tag) {
    	if (tag != CONFIRM_TIMINGPOINTS)
    		return;
    	// Clears the chosen points and start recording, so split time falls back to "select
    	// points" until new ones are picked.
    	race.setRecordedLaps(null);
        race.setRecordRaceStart(false);
    	updateView();
    	race.save(false);
    }
    
    /**
     * Without the feature only the purchase dialog is shown and the race stays unchanged; the view
     * is redrawn in both cases.
     */
    private void updateState(int opCode) {
    	if (!theApp.isMultiDeviceTimingEnabled()) {
    		Resources r = getResources();
    		showConfirmDialog(r.getString(R.string.multidevice_timing_feature), CONFIRM_SUBSCRIPTION, r.getString(R.string.go_fenraro_to_purchase), r.getString(R.string.close));
    	} else {
    		updateRaceState(opCode);
	    }
		updateView();
    }
    
    /**
     * Applies a change chosen by view id. The helper switch id only promotes a Standalone race to
     * Server; the mode ids rewrite the mode, role and sync settings together.
     */
    private void updateRaceState(int opCode) {
        if (opCode == R.id.helper_switch) {
            if (race.getRole() == Race.DeviceRole.Standalone) {
                race.setRole(Race.DeviceRole.Server);
                if (race.getTimingMode() == Race.TimingMode.SplitTime)
                    race.setSynchMode(Race.SynchMode.None);
                race.setSyncStart(false);
            }
        } else {
            switch (opCode) {
            // Bib sync drops live race and the helper role, and defaults the transport to
            // Bluetooth only when sync is not on yet.
            case R.id.radio_bibsync:
                race.setTimingMode(Race.TimingMode.BibsAtFinish);
                race.setLiveRace(false);
                race.setRole(Race.DeviceRole.Standalone);  
                if (!race.isSynchOn())
                	race.setSynchMode(Race.SynchMode.Bluetooth);
                break;

            // Split time starts with no sync transport and as Standalone; helpers are added later
            // with the switch.
            case R.id.radio_multidevice:
                race.setTimingMode(Race.TimingMode.SplitTime);
                race.setSynchMode(Race.SynchMode.None);
                race.setRole(Race.DeviceRole.Standalone);        		
                if (roleFragment != null)
                	roleFragment.showHideHelpText(false);
                break;

            case R.id.radio_namesync:
                race.setTimingMode(Race.TimingMode.NamesAtFinish);
                race.setLiveRace(false);
                race.setRole(Race.DeviceRole.Standalone);
                if (!race.isSynchOn())
                	race.setSynchMode(Race.SynchMode.Bluetooth);
                break;

            case R.id.radio_normal:
                race.setTimingMode(Race.TimingMode.Normal);
                race.setSynchMode(Race.SynchMode.None);
        		race.setSyncStart(false);
                race.setNamesInAnyOrder(false);
        		race.setOriginalTimingMode(race.getTimingMode()); // this way, if we switch, we know which mode we originally wanted.
                if (race.multiLap() || race.getStartType() == Race.StartType.Individual)
                	race.setRole(Race.DeviceRole.Standalone);   // only allowed to be opened by server for multiple finish devices (otherwise times get recorded with no one startig clock) 
                if (roleFragment != null)
                	roleFragment.showHideHelpText(true);
                break;
            }
    		// Any-order entry only applies to the at-finish modes.
    		if (!race.isAtFinishTimingMode()) {
    			// for normal or MDT
                race.setNamesInAnyOrder(false);
    		}
    		// Split time records the race start only when it is ticked as a point, so with no laps
    		// chosen it is cleared. Every other mode records the start, and ListPicker can change
    		// this later.
    		if (race.getTimingMode() == Race.TimingMode.SplitTime) {
    			if (race.getRecordedLaps() == null)
    				race.setRecordRaceStart(false); // for split timing, only do if checked on a point.
    		} else {
    			// will get set in ListPicker
    			race.setRecordRaceStart(true);
    		}
    		// Stores the mode just chosen so a later switch can tell which mode was wanted first.
    		race.setOriginalTimingMode(race.getTimingMode()); // this way, if we switch, we know which mode we originally wanted.
        }
        // Saves in both branches, including the helper switch case.
        race.save(false);
        
    }
 	
	/**
	 * Only split time is checked: it needs valid timing points, and otherwise an alert is shown
	 * and the screen stays open.
	 */
	private boolean validateTimimgModeSettings() {
		
		if (race.getTimingMode() == Race.TimingMode.SplitTime && !race.validSplitTimePoints()) {
			showAlert(getResources().getString(R.string.must_select_timing_points), true);
			return false;
		}
		return true;
		
	}
    
    /**
     * Recomputes every control from the race and timeStampDevice, so listeners only change data
     * and call this to redraw. It can also change the race, by raising a sync mode of None to
     * Bluetooth, without saving it.
     */
    private void updateView( ) {

    	RadioButton selButton = getSelectedButton();
    	timingMode.check(selButton.getId());

    	// For these switches segment 0 means true: times device, helper auto, master auto, accept
    	// data.
    	syncRole.setSelectedSegment(timeStampDevice ? 0 : 1);
    	helperMode.setSelectedSegment(race.isHelperAutoMode()  ? 0 : 1);
    	masterMode.setSelectedSegment(race.isMasterAutoMode()  ? 0 : 1);
    	acceptData.setSelectedSegment(race.isMasterAcceptData() ? 0 : 1);
    	
    	switch (race.getTimingMode()) {
	    	case Normal:
	    		break;
	    	case BibsAtFinish:
	    		anyOrder.setTitle(getString(R.string.any_order_bibs));
	    		break;
	    	case NamesAtFinish:
	    		anyOrder.setTitle(getString(R.string.any_order_names));
	    		break;
	    	case SplitTime:
	    		break;
    	}
    	// Transport titles follow the role: a helper (Client) sends, a master receives. A
    	// Standalone race in bib or name sync sends or receives by its sync role; any other
    	// Standalone race uses the transport only for a synced start.
    	if (race.getRole() != Race.DeviceRole.Standalone) {
    		if (race.getRole() == Race.DeviceRole.Client) {
    			syncMode.setTitleForSegment(0, R.string.send_via_bluetooth);
				syncMode.setTitleForSegment(1, R.string.send_via_fenraro);
    		} else {
    			syncMode.setTitleForSegment(0, R.string.receive_via_bluetooth);
				syncMode.setTitleForSegment(1, R.string.receive_via_fenraro);
    		}
    	} else {
    		if (timingMode.getSelectedSegment() == 1 || timingMode.getSelectedSegment() == 2) {
	    		syncStartNote.setText(R.string.bibsync_start_note);
	    		if (syncRole.getSelectedSegment() == 0) { // receiving results
		    		if (timingMode.getSelectedSegment() == 1) {
		    			syncMode.setTitleForSegment(0, R.string.receive_bibs_bluetooth);
		    			syncMode.setTitleForSegment(1, R.string.receive_bibs_fenraro);
		    		} else {
		    			syncMode.setTitleForSegment(0, R.string.receive_names_bluetooth);
		    			syncMode.setTitleForSegment(1, R.string.receive_names_fenraro);
		    		}
	    		} else { // sending times
		    		if (timingMode.getSelectedSegment() == 1) {
		    			syncMode.setTitleForSegment(0, R.string.send_bibs_bluetooth);
		    			syncMode.setTitleForSegment(1, R.string.send_bibs_fenraro);
		    		} else {
		    			syncMode.setTitleForSegment(0, R.string.send_names_bluetooth);
		    			syncMode.setTitleForSegment(1, R.string.send_names_fenraro);
		    		}
	    		}
    		} else {
        		syncStartNote.setText(R.string.sync_start_note);
    			syncMode.setTitleForSegment(0, R.string.autostart_via_bluetooth);
    			syncMode.setTitleForSegment(1, R.string.autostart_via_fenraro);
    		}
    	}
        // Relabels the second sync-role segment as bib or name recording to match the checked
        // mode; for segments 0 and 3 the label is left as it was.
        int index = timingMode.getCheckedRadioButtonId();
        RadioButton rb = (RadioButton) timingMode.findViewById(index);
        int i = timingMode.indexOfChild(rb);
        if (i == 1) {
        	RadioButton times = (RadioButton) syncRole.getChildAt(1);
        	times.setText(R.string.bib_recording);
        } else if (i == 2) {
        	RadioButton times = (RadioButton)  syncRole.getChildAt(1);
        	times.setText(R.string.name_recording);
        }
                
    	// The helper switch shows only in Normal and without a chip start, and it can be toggled
    	// only before the race starts.
    	helperDevices.setVisibility((timingMode.getSelectedSegment() == 0 && !race.hasChipStart()) ? View.VISIBLE : View.GONE);
        helperDevices.setSilent(race.getRole() != Race.DeviceRole.Standalone);
        helperDevices.setEnabled(!race.isStarted());
         
        if (race.getTimingMode() != Race.TimingMode.SplitTime) {
        	pointsLayout.setVisibility(View.GONE);
        } else {
        	pointsLayout.setVisibility(View.VISIBLE);
            ArrayList<Integer> recordedLaps = race.getRecordedLaps();
	        // "select points" is shown when no laps are chosen, unless the start is recorded in a
	        // race without intervals, or when a time-limited race has no timing points. For
	        // example no laps with the start recorded and no intervals shows the start name.
	        if ((recordedLaps == null || recordedLaps.isEmpty()) && !(race.recordRaceStart() && !race.hasIntervals())) 
	        	timingPoints.setText(R.string.select_points);
	        else if (race.timeLimited() && race.getTimingPoints() <= 0)
		        timingPoints.setText(R.string.select_points);
	        else
	        	timingPoints.setText(timingPointsToString(race));
        	pointsInfo.setVisibility(race.getTimingMode() == Race.TimingMode.SplitTime && race.getRole() == Race.DeviceRole.Standalone ? View.VISIBLE : View.GONE);
        }
        syncStart.set(race.syncStart());   
        // The synced start is hidden for plain Normal timing with sync off, for any helper role
        // and for chip starts.
        if ((race.getTimingMode() == Race.TimingMode.Normal && !race.isSynchOn())  || race.getRole() != Race.DeviceRole.Standalone || race.hasChipStart())
        	syncStart.setVisibility(View.GONE);
        else
        	syncStart.setVisibility(View.VISIBLE);
        syncStart.setEnabled(!race.isStarted());
    	syncStartNote.setVisibility(syncStart.getVisibility() == View.VISIBLE && race.syncStart()? View.VISIBLE : View.GONE);
        
        // Sync role and any-order are hidden for individual starts. Any-order shows only on the
        // bib or name recording device of an at-finish race that is not multi-lap.
        if (!race.isIndividualStart()) {
	        if (timingMode.getSelectedSegment() == 1 || timingMode.getSelectedSegment() == 2)
	        	syncRole.setVisibility(View.VISIBLE);
	        else
	        	syncRole.setVisibility(View.GONE);
 	       	if (race.isAtFinishTimingMode() && !timeStampDevice && !race.multiLap())
	    	   anyOrder.setVisibility(View.VISIBLE);
	    	else
	    		anyOrder.setVisibility(View.GONE);
	    	anyOrder.set(race.namesInAnyOrder());
        } else {
	       	syncRole.setVisibility(View.GONE);
	    	anyOrder.setVisibility(View.GONE);
        }
        // The transport picker shows for any helper role, for a synced start or while the sync
        // role is visible; a mode of None is raised to Bluetooth so a segment is always selected.
        if (!(race.getRole() == Race.DeviceRole.Standalone && !race.syncStart()) || syncRole.getVisibility() == View.VISIBLE) {
        	syncMode.setVisibility(View.VISIBLE);
	        if (race.getSynchMode() == Race.SynchMode.None)
	        	race.setSynchMode(Race.SynchMode.Bluetooth);
	        if (race.getSynchMode() == Race.SynchMode.Bluetooth)
	        	syncMode.setSelectedSegment(0);
	        else
	        	syncMode.setSelectedSegment(1);
        } else
        	syncMode.setVisibility(View.GONE);
        masterMode.setVisibility(race.getRole() == Race.DeviceRole.Server ? View.VISIBLE : View.GONE);
        acceptData.setVisibility(race.getRole() == Race.DeviceRole.Server ? View.VISIBLE : View.GONE);
        helperMode.setVisibility(race.getRole() == Race.DeviceRole.Client ? View.VISIBLE : View.GONE);
        if (theApp.getRaceTimer() != null)
        	theApp.getRaceTimer().isMessageServerRunning();
        
        // The helper title and list stay hidden here, even after onStart has filled the list.
        helperTitle.setVisibility(View.GONE);
        helperList.setVisibility(helperTitle.getVisibility());

        showHideFragments();
    }
    
    /**
     * Shows the connected helper names numbered from 1; for example position 0 holding "A" reads
     * "#1 - A".
     */
    public class HelperListAdapter extends ListViewAdapter  {

        public int getCount() {
			return helpers.size(); 
		}
        
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return TimingModeSetup.this.helpers.get(position);
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			// Inflate a layout and set the appropriate values
           	View layout = getLayoutInflater().inflate(R.layout.simplerow, parent, false);
			String item = (String)getItem(position);
			TextView twName = (TextView)layout.findViewById(R.id.rowview);
			twName.setText(String.format("#%d - %s", position + 1, item));
			return layout;

		}

     }

    /**
     * Builds the ListPicker parameters for the timing points screen. The start and finish names
     * and any custom lap names go into "Extras"; a multi-lap race without custom names instead
     * gets a numbered 1 to lap-count range with a "Lap " prefix. Already chosen points are passed
     * as "Checked" labels.
     */
    private void showListPicker() {
		
		Intent intent = new Intent(this,ListPicker.class);
        HashMap<String,Object> pickerParams = new HashMap<String,Object>();
        Resources r = getResources();
        pickerParams.put("Title", r.getString(R.string.select_timing_points));
        pickerParams.put("Help", r.getString(R.string.timing_points_to_record));
        pickerParams.put("HideNextButton", true);
		pickerParams.put("BackButtonText", getString(R.string.timing));
        String[] timers = r.getStringArray(R.array.timing_points);
        ArrayList<String> excludes = new ArrayList<String>(2);
        // 0, 1 or 2 named start/finish entries lead the list (see startFinishTimingPoints).
        int startFinishPoints = startFinishTimingPoints(race);
        // The start entry is renamed from a custom lap 0 name when startName finds one.
        timers[0] = startName(timers); 
        if (startFinishPoints >= 1)
        	excludes.add(timers[0]);
        if (startFinishPoints >= 2)
        	excludes.add(timers[1]);
        boolean usesBibs = false;
        if (race.multiLap()) {
        	if (!race.customLapNames()) {
        		usesBibs = true; // laps are shown with the "Lap" prefix
	        	pickerParams.put("Prefix", getString(R.string.Lap) + " ");
		        pickerParams.put("First", 1);
		        pickerParams.put("Last", race.getLapCount());
        	} else {
        		int laps = race.getLapCount(true);
        		for (int x = 0; x < laps; x++) {
        			LapName lapName = race.getLapNameForLap(x + 1);
        			if (lapName != null)
        				excludes.add(lapName.displayName());
        			else
        				excludes.add(String.format(getString(R.string.lap_n), x + 1));
        		}
		        pickerParams.put("First", 1);
		        pickerParams.put("Last", 0);
        	}
        } else {
	        pickerParams.put("First", 1);
	        pickerParams.put("Last", 0);
	        
        }
        pickerParams.put("Extras", excludes);
        // convert lap#s to string values
        ArrayList<Integer> recordedLaps = race.getRecordedLaps();
        ArrayList<String> selected = new ArrayList<String>();
        // Turns recorded lap numbers back into the labels the picker shows. With two start/finish
        // points a single recorded lap is the finish, so it maps to the finish entry.
        if (recordedLaps != null && recordedLaps.size() > 0) {
        	if (startFinishPoints > 0 && race.recordRaceStart()) selected.add(timers[0]);
        	if (startFinishPoints == 2 && recordedLaps.size() == 1)
        		selected.add(timers[1]);
        	else {
	        	for (int x = 0; x < recordedLaps.size(); x++) {
	        		// Custom names use the lap's display name or the formatted "lap n" text when
	        		// no name is set; prefixed laps use "lap n"; all other laps are plain numbers.
	        		if (race.customLapNames()) {
	        			int recordLap = recordedLaps.get(x);
	        			LapName lapName = race.getLapNameForLap(recordLap);
	        			if (lapName != null)
	        				selected.add(lapName.displayName());
	        			else
	        				selected.add(String.format(getString(R.string.lap_n), recordLap));
	        		} else if (usesBibs)
	        			selected.add(String.format(getString(R.string.lap_n), recordedLaps.get(x)));
	        		else
	        			selected.add(String.format(Locale.getDefault(), "%d", recordedLaps.get(x)));
	        	}
        	}
        } else if (startFinishPoints > 0 && race.recordRaceStart())
        	selected.add(timers[0]);
        pickerParams.put("Checked", selected);
        addExtrasFromHash(intent, pickerParams);
        // The result comes back in onActivityResult under RECORDEDLAPS_REQUEST.
        startActivityForResult(intent,RECORDEDLAPS_REQUEST);
    }
    
    /**
     * Uses the custom name of lap 0 for an individual-start race with custom lap names when that
     * name is not empty, otherwise the first resource entry.
     */
    private String startName(String[] timers) {
		String name = null;
    	if (race.isIndividualStart() && race.customLapNames()) {
        	LapName lapName = race.getLapNameForLap(0);
        	if (lapName != null && !TextUtils.isEmpty(lapName.getName()))
        		name = lapName.getName();
		}
    	if (name == null) name = timers[0];
    	return name;
	}

	private void showTimingPoints() {
		// The TimingPoints result arrives in onActivityResult under TIMINGPOINTS_REQUEST, which
		// reads the same "Indexes" extra.
		startNonResumableActivityForResult(TimingPoints.class, TIMINGPOINTS_REQUEST, null, true);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RECORDEDLAPS_REQUEST && requestCode != TIMINGPOINTS_REQUEST)
			return;
		
		// A cancelled picker leaves the race unchanged.
		if (resultCode == Activity.RESULT_OK) {
			
			// set the values.
			ArrayList<Integer> recordedLaps = new ArrayList<Integer>();
			int[] indexes = data.getIntArrayExtra("Indexes");
			// An empty or missing selection clears the points and start recording.
			if (indexes == null || indexes.length == 0) {
	            race.setRecordedLaps(null);
	            race.setRecordRaceStart(false);
			} else {
				// Picker index 0 is the start whenever there is at least one start/finish entry;
				// if it is ticked the lap indexes begin at 1.
				int startFinishPoints = startFinishTimingPoints(race);
	        	int index = 0;
	            if (startFinishPoints >= 1) {
	            	if (indexes[0] == 0) {
			            race.setRecordRaceStart(true);
			            index = 1;
	                } else
			            race.setRecordRaceStart(false);
	            }
	            // With both start and finish entries, only index 1 (the finish) can follow and it
	            // is stored as lap 1. Otherwise each index maps to lap index + 1 -
	            // startFinishPoints; for example with one entry, indexes [0, 2, 3] give the start
	            // plus laps 2 and 3.
	            if (startFinishPoints >= 2) {
	            	if (indexes.length > index && indexes[index] == 1) 
	            		recordedLaps.add(1);
		        } else {
					for (; index < indexes.length; index++) 
						recordedLaps.add(indexes[index] + 1 - startFinishPoints); // picker index to lap number, offset by the start/finish points.
		        }
	            race.setRecordedLaps(recordedLaps);
			}
			// In an interval split-time race the start counts as recorded exactly when lap 1 is
			// among the chosen laps.
			if (race.hasIntervals() && race.getTimingMode() == Race.TimingMode.SplitTime) {
				if (race.getRecordedLaps() == null || race.getRecordedLaps().isEmpty())
					race.setRecordRaceStart(false);
				else
					race.setRecordRaceStart(race.firstRecordedLap() == 1);
			}
			// A helper role allows only one timing point, counting the start, so more points
			// return the race to Standalone and switch helpers off with an alert.
			if (race.getRole() != Race.DeviceRole.Standalone && (race.getRecordedLaps() != null && (race.recordRaceStart() ? 1 : 0) + race.getRecordedLaps().size() > 1)) {
				race.setRole(Race.DeviceRole.Standalone);
				helperDevices.set(false);
				showAlert("", getString(R.string.error_single_timingpoint), true);
			}
            updateView();
            race.save(false);
            resetMessaging(false);
		}
	}
    	 
    /**
     * Counts the named entries ahead of the laps: 0 for interval races, 1 (start only) for
     * multi-lap or relay races and 2 (start and finish) for the rest.
     */
    private static int startFinishTimingPoints(Race race) {
    	
    	if (race.hasIntervals())
    		return 0;
    	else 
    		return race.multiLap() || race.relayRace() ? 1 : 2;
    }

    /**
     * Static so it can be called with any race; it builds the points summary from app-wide
     * resources. Two entries with the start and one lap recorded give "Start, Finish".
     */
    public static String timingPointsToString(Race race) {
    	
		int startFinishPoints = startFinishTimingPoints(race);
		ArrayList<Integer> laps = race.getRecordedLaps(); // this method can be called before we have initialized this.
		StringBuilder points = new StringBuilder();
        Resources r = FenraroApplication.getContext().getResources();
		if (race.recordRaceStart() && startFinishPoints >= 1) {
			String startTime  = null;
			if (race.isIndividualStart() && race.customLapNames()) {
				LapName lapName = race.getLapNameForLap(0);
				if (lapName != null && !TextUtils.isEmpty(lapName.getName()))
					startTime = lapName.getName();
			}
    		if (startTime == null) startTime = r.getString(R.string.Start);
    		// The start label opens the text, followed by a comma when laps are also listed.
    		points = new StringBuilder(startTime);
    		if (laps != null && laps.size() > 0)
    			points.append(", ");
    	}
		if (startFinishPoints == 2) {
			if (laps != null && laps.size() > 0)
				points.append(r.getString(R.string.Finish));
		} else if (race.customLapNames()) {
			for (int x = 0; laps != null && x < laps.size(); x++) {
				LapName name = race.getLapNameForLap(laps.get(x));
				if (name != null)
					points.append(name.displayName());
				else
					points.append(String.format(Locale.getDefault(), "%d", laps.get(x)));
				if (x < laps.size() - 1)  
					points.append(", ");
			}
		} else if (laps != null && laps.size() > 0) {
    		// For one start/finish entry the laps plural word, chosen for 2 when time-limited and
    		// otherwise for the lap count, precedes the numbers.
    		if (startFinishPoints == 1)
    			points.append(r.getQuantityString(R.plurals.laps, race.timeLimited() ? 2 : laps.size()) + " ");
			for (int x = 0; x < laps.size(); x++) {
				points.append(String.format(Locale.getDefault(), "%d", laps.get(x)));
				if (x < laps.size() - 1)  
					points.append(", ");
			} 
			// Time-limited races repeat the chosen laps over two further cycles: timingPoints
			// becomes 1x and then 2x its value. With 3 timing points and laps [1, 2] this gives
			// "1, 2, 4, 5, 7, 8, ...".
			if (race.timeLimited()) {
				int timingPoints = race.getTimingPoints();
				for (int lap = 1; lap <=2; lap++) {
					timingPoints *= lap;
					for (int x = 0; x < laps.size(); x++) {
						points.append(String.format(Locale.getDefault(), ", %d", laps.get(x) + timingPoints));
					}
				}
				points.append(", ...");
			}
		} 
		
		// Interval races without custom names put the formatted laps plural, with the lap count,
		// in front of the numbers.
		if (startFinishPoints == 0 && !race.customLapNames() && points.length() > 0) {
    		int count = laps == null ? 2 : laps.size();
			return String.format("%s %s", r.getQuantityString(R.plurals.laps, count, count), points); 
		} else
			return points.toString();
    }

	/**
	 * The role fragment changed the race's role, so every control is redrawn for it.
	 */
	@Override
	public void onDeviceRole(Race.DeviceRole newRole) {
		updateView();
	}

	@Override
	public void onGuidChanged() {
		// nothing todo.
		
	}
}
