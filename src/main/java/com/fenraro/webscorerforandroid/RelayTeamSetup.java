package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

// Class to configure a relay team and its members
public class RelayTeamSetup extends RacerConfig 
								implements EditDialog.EditDialogListener  {
	/**
	 * Inner adapter that feeds the member rows; it is wrapped in a HeaderViewListAdapter below, so
	 * calls to it go through that wrapper.
	 */
	private ListViewAdapter listAdapter;
	private DialogInterface.OnClickListener alertOnClickListener;
	
	private ListView listView;
	private RelayTeam team;
	private PageHeader pageHeader;
	private boolean popList;					// flag if pop of list is required

	class RaceTimerBroadcastReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("eventtype",-1);
			long rid = intent.getLongExtra("racerid", 0);
			switch (type) {
			case RaceEvent.EVENT_TYPE_RACER_UPDATE:
					if(racerId == rid) {
						// Nothing to do for this racer
					}
					break;
				default:
					break;
			}
        }
	}

	/**
	 * Lists one row per leg. Rows show 1-based leg numbers, while adapter positions are 0-based.
	 */
	public class MemberListAdapter extends ListViewAdapter {
	
		@Override
		public int getCount() {
			// The list can be drawn before a team exists, so it shows no rows until then.
			if (team == null) return 0;
			
			// A regular relay shows every leg, including legs with no member yet. A mixed relay
			// shows only the members it actually has.
			if (!race.mixedRelayRace())
				return team.getLegCount();
			else
				return team.memberCount();
		}

		@Override
		public Object getItem(int position) {
			// Legs are numbered from 1, so position 0 maps to leg 1.
			return team.memberForLeg(position+1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class Holder {
			public TextView legView;
			public TextView bibView;
			public ImageView bibimageView;
			public TextView nameView;
			public ImageView nameimageView;
			public ImageView delimageView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Holder holder;
			
			// A new row inflates the layout that matches the relay type. The delete image may be
			// absent from that layout, which is why delimageView is null-checked below.
			if (convertView == null) {
				LayoutInflater layoutInflater = getLayoutInflater();
				if (!race.mixedRelayRace())
					view = layoutInflater.inflate(R.layout.relayteamrow, parent, false);
				else
					view = layoutInflater.inflate(R.layout.mixedrelayrow, parent, false);
					
				holder = new Holder();
				holder.legView = view.findViewById(R.id.leg);
				holder.bibView = view.findViewById(R.id.bib);
				holder.bibimageView = view.findViewById(R.id.bibimage);
				holder.nameView = view.findViewById(R.id.name);
				holder.nameimageView = view.findViewById(R.id.nameimage);
				holder.delimageView = view.findViewById(R.id.delimage);
				
				view.setTag(holder);
			} else {
				// The branches below can set these images to INVISIBLE. A recycled row must be
				// reset first, or a hidden image would carry over to a row that should show it.
				holder = (Holder) convertView.getTag();
				// Restore visibility of a recycled row
				holder.bibimageView.setVisibility(View.VISIBLE);
				holder.nameimageView.setVisibility(View.VISIBLE);
				if (holder.delimageView != null)
					holder.delimageView.setVisibility(View.VISIBLE);
				view = convertView;
			}

			// Bib for the appropriate leg of race
			Racer member = (Racer) getItem(position);
			
			if (!race.mixedRelayRace())
				holder.legView.setText(String.format(Locale.getDefault(),"%d", position + 1));
			if (member != null && member.hasBib()) {
				holder.bibView.setText(member.bibToString());
			} else {
				holder.bibView.setText(race.useBibs() ? "-" : "");
			}
			
			// Tags hold the 0-based position. Every click listener adds 1 to turn it back into a
			// leg number.
			holder.bibView.setTag(position);
			holder.bibimageView.setTag(position);
			// In a regular relay the bib image stays hidden. Bibs there are edited on the member
			// screen opened by openMemberConfig.
			holder.bibimageView.setVisibility(race.mixedRelayRace()? View.VISIBLE : View.INVISIBLE);

			// Clickables only if not view only
			if (!viewOnly) {
				// If we use bibs, add listeners for assigning/editing bibs
				if (race.useBibs()) {
					holder.bibView.setOnClickListener(v -> {
							if (race.mixedRelayRace()) {
								// Text bibs are typed into an edit dialog, while numeric bibs are
								// picked from the bib selector.
								if (race.isAlphaNumBibs()) {
									editBib((int) v.getTag() + 1);
								} else {
									assignBib((int) v.getTag() + 1);
								}
							} else {
								// Open this leg for configuration
								openMemberConfig((int) v.getTag() + 1);
							}
						}
					);
	
					// Same listener if they click the image
					holder.bibimageView.setOnClickListener(v -> {
							if (race.mixedRelayRace()) {
								if (race.isAlphaNumBibs()) {
									editBib((int) v.getTag() + 1);
								} else {
									assignBib((int) v.getTag() + 1);
								}
							} else {
								// Open this leg for configuration
								openMemberConfig((int) v.getTag() + 1);
							}
						}
					);
				} else {
					holder.bibimageView.setVisibility(View.INVISIBLE);
				}
			} else
				holder.bibimageView.setVisibility(View.INVISIBLE);

			// Racer name for this leg
			if (member == null || TextUtils.isEmpty(member.getName()))
				holder.nameView.setText(R.string.select_racer_name);
			else
				holder.nameView.setText(member.getName());
			holder.nameView.setTag(position);
			holder.nameimageView.setTag(position);
			
			if (!viewOnly) {
				// If we are adding or editing
				holder.nameView.setOnClickListener(v -> {
						// In mixed relays pick a name, otherwise go to a member setup screen
						if (race.mixedRelayRace()) {
							assignName((int)v.getTag() + 1);
						} else {
							// Open this leg for configuration
							openMemberConfig((int)v.getTag() + 1);
						}
					}
				);
	
				holder.nameimageView.setOnClickListener(v -> {
						// In mixed relays pick a name, otherwise go to a member setup screen
						if (race.mixedRelayRace()) {
							assignName((int)v.getTag() + 1);
						} else {
							// Open this leg for configuration
							openMemberConfig((int)v.getTag() + 1);
						}
					}
				);
			} else {
				holder.nameimageView.setVisibility(View.INVISIBLE);
			}

			// Clickable deletes if not view only
			if (holder.delimageView != null) {
				if (!viewOnly) {
					holder.delimageView.setTag(position);
					// Only a leg that has a member asks for confirmation. The leg number goes into
					// showConfirmDialog and comes back as the id in confirmedClicked.
					holder.delimageView.setOnClickListener(v -> {
						int tag = (int) v.getTag() + 1;
		
						if (team != null) {
							Racer racer = team.memberForLeg(tag);
		
							// if racer is on this team, ask to remove
							if (racer != null) {
								String msg = String.format(getResources().getString(R.string.remove_from_team), racer.getName(),team.getName());
								showConfirmDialog(msg, tag, true);
							}
						}
					}
				);
				} else {
					holder.delimageView.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}
	}
	
	private RaceTimerBroadcastReceiver broadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relayteamsetup);
		
		race = theApp.getCurrentRace(true);
		raceTimer = theApp.getRaceTimer();

	    // If we are passed a relay team, use it. If not, convert the racer's team
		if (racer == null || racer instanceof RelayTeam) {
			team = (RelayTeam) racer;
		} else {
			team = RelayTeam.fromRacerTeam(race, racer);
			// If we have converted and there are no members yet
			if (team.getName().isEmpty()) {
				team.setName(racer.getName());
				team.add(racer,1);
			}
		}
		
		if (savedInstanceState != null) {
			// Restored so that a member list pushed by assignBib is still popped in onStart after
			// the activity is recreated.
			popList = savedInstanceState.getBoolean("PopList",false);
		}
		
		// These fields do not apply to a mixed relay or to the member list views, so they are
		// hidden.
		if (race.mixedRelayRace() || listType == 2 || membersOnly) {
			// Remove controls not required: distance, category, start time,
			// wave and gender
			if (race.mixedRelayRace() || membersOnly) {
				team2.setVisibility(View.GONE);
			}

			distance.setVisibility(View.GONE);
			category.setVisibility(View.GONE);
			starttime.setVisibility(View.GONE);
			wave.setVisibility(View.GONE);
			gender.setVisibility(View.GONE);

			// Members only: hide the rfids too
			if (membersOnly) {
				rfid.setVisibility(View.GONE);
				rfid2.setVisibility(View.GONE);
			}
		}
		
		// The same listener serves both buttons. Only OK deletes the team, going through the timer
		// if the race is started, and then closes the screen.
		alertOnClickListener = (dialog, which) -> {
			// Buttons are ok and cancel
			if (which == DialogInterface.BUTTON_POSITIVE) {
				deleteRelayTeam(team,true);
				dialog.dismiss();
				finish();
			} else
				dialog.dismiss();
		};
		
        // Navigation button listeners
        Resources resources = getResources();
        
        navBar.createLeftCancelButton();
        navBar.createRightDoneButton();

        if (listType != 2) {
        	navBar.setTitle(resources.getString(R.string.team_info));
        } else {
        	navBar.setTitle(resources.getString(R.string.team_members));
        }
        
        // The click is always reported as not handled (false). The screen only closes when
        // viewOnly is set or saveChanges succeeds.
        setRightButtonOnClickListener(v -> {
						// Save changes to memory
						if(viewOnly || saveChanges()){
							if (!viewOnly && addRacer) {
								if (racer != null) {
									if (race.isStarted() && raceTimer != null) {
										// The second argument is true only when listType is 2.
										raceTimer.synchAddRacer(racer, (listType == 2)? true : false);
									}
								}
	
								finish();
							} else
								stopActivity(false);
							
							return false;
						}
					
						return false;
				 	}
        );
		
        // When adding, cancelChanges deletes the new team before finish.
        setLeftButtonOnClickListener(v -> {
					cancelChanges();
					// If adding, finish rather than stop
					if (addRacer)
						finish();
					else	
						stopActivity(false);

					return false;
				}
        );
		
		addToolbarHelp();

		// Add a button to delete this team.
		// If view only, no toolbar buttons required
		// If mixed relay don't allow delete team
		if (listType == 1 && !viewOnly && !race.mixedRelayRace()) {
			addToolbarButton("deleteteam",getString(R.string.delete_team_tb),
					v -> {
						if(team != null) {
							Resources res = getResources();
	
							AlertDialog.Builder m_Builder = new AlertDialog.Builder(this);
							String msg = res.getString(R.string.delete_relay_team);
							m_Builder.setMessage(String.format(Locale.getDefault(),msg, team.getName()));
							
							m_Builder.setPositiveButton(res.getString(R.string.OK), alertOnClickListener);
							m_Builder.setNegativeButton(res.getString(R.string.cancel), alertOnClickListener);
	
							AlertDialog m_Alert = m_Builder.create();		
							m_Alert.show();
						}
					});
		}
		
		// Only relevant if not viewonly
		if (listType == 1 && !viewOnly) {
			// The current team is saved first. A new empty current list is installed, and
			// createRelayTeam fills it with the new team only.
			addToolbarButton("addteam", getString(R.string.add_new_team),
					v -> {
						saveChanges();
						addRacer = true;
						theApp.setCurrentList(new ArrayList<>());
						createRelayTeam();
						clearControls();
						listAdapter.dataSetChanged();
					});
		}
		
		// If adding and there is no team yet, create one
		if (addRacer) {
			if (team == null) {
				createRelayTeam();
			}
		}
		
        pageHeader = findViewById(R.id.pageheader);
        if (listType == 4 || addRacer)
        	pageHeader.setVisibility(View.GONE);
        else {
			pageHeader.hideSubTitle(true);
			// Arrows are hidden at the ends of racerList, so moveToNext never goes past the first
			// or last team.
			pageHeader.hideLeftArrow(position == 0 ? true : false);
			pageHeader.hideRightArrow(position == racerList.size() - 1 ? true : false);
        }
        
		pageHeader.setLeftArrowOnClickListener(v -> moveToNext(-1));
		pageHeader.setRightArrowOnClickListener(v -> moveToNext(1));
		
		// List of  members
		listView = findViewById (R.id.memberlist);
		// Because the header takes row 0, the position passed to the item click listener equals
		// the leg number. That is why openMemberConfig gets it without adding 1.
		listView.addHeaderView(getHeaderView(listView),null,false);
		
		listAdapter = new MemberListAdapter();		
		HeaderViewListAdapter hAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);	
		listView.setAdapter(hAdapter);
		listView.setOnItemClickListener( (parent, view, position, id) -> {
				// Mixed relay rows respond only to their bib and name views.
				if (!race.mixedRelayRace()) {
					openMemberConfig(position);
				}
			}
		);
	}

	@Override
	public void onStart() {
		super.onStart();

		broadcastReceiver = new RaceTimerBroadcastReceiver();
		IntentFilter filter = new IntentFilter(RaceTimer.class.getName());
        // From Android 13 the export flag can be passed when registering. Older versions only have
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
        	registerReceiver(broadcastReceiver, filter);
        }

        // If we had temp list, pop it
        if (popList) {
        	theApp.popCurrentList();
        	popList = false;
        }
        
        // Ensure controls are updated following any changes
       updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Pairs with the registration in onStart. Clearing the field stops a second unregister
		// from throwing.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putBoolean("PopList", popList);
	}
	
	@Override
	protected void updateControls() {
		super.updateControls();
		
		// If we converted a regular team, use the converted relay team
		RelayTeam currentTeam;
		// A converted regular team is not a RelayTeam, so the converted copy held in team is shown
		// instead.
		if (racer == null || racer instanceof RelayTeam) {
			currentTeam = (RelayTeam) racer;
		} else {
			currentTeam = team;
		}
		
		if (currentTeam != null) {
			Resources resources = getResources();
			
			if (addRacer) 
				setStatusText(resources.getString(R.string.add_team));
			else if (!viewOnly)
				setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.select_team_members),currentTeam.getName()));
			else
				setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.show_team_members),team.getName()));
	
			pageHeader.setTitle(String.format(resources.getString(R.string.team_n_of_n),position + 1,racerList.size()));
		}
		
		// Update the list data
		listAdapter.dataSetChanged();
	}
	
	@Override
	public int moveToNext(int direction) {
		// Paging only applies when the current racer is a relay team. Otherwise the position is
		// returned unchanged.
		if (!(racer instanceof RelayTeam))
			return position;

		super.moveToNext(direction);

		if (position >=0) {
			// super.moveToNext replaces racer, so team must be pointed at the new one.
			team = (RelayTeam) racer;

			pageHeader.hideRightArrow((position>=racerList.size()-1) ? true : false );
			pageHeader.hideLeftArrow( (position<=0) ? true : false);
		}
		
		listAdapter.dataSetChanged();
		return position;
	}
	
	// Save changes made to the Racer info
	private boolean saveChanges() {
		if (racer instanceof RelayTeam) {
			// Check if team name empty
			if (addRacer && TextUtils.isEmpty(team.getName())) {
				showAlert(getString(R.string.empty_team_name), true);
				return false;
			}

			if (team != null) {
				// If the team has no bib, use the bib of the first leg
				if (team.getTeamBib() == null)
					team.setBib(team.getBib(1));
			
				// Save the team
				team.save(false);

				// A new team in an active live race is also recorded as a live action
				if (addRacer) {
					team.setRecordActions(true);

					if (race.liveRace() && race.isRaceActive()) {
						LiveAction.recordLiveAction(team, LiveAction.ActionType.Add);

						if (raceTimer != null) {
							// The timer is told of the update only for races with several
							// distances or categories. The live version is incremented in every
							// case.
							if (race.multiDistance() || race.multiCategory())
								raceTimer.raceUpdated(false,false);

							raceTimer.incrementLiveVersion();
						}
					}
				}

			}
		} else {
			// Not a relay team: save the members of its team, if any
			if (racer.getTeam() != null) {
				for (Racer member : racer.getTeam().getMembers()) {
					member.save(false);
				}
			}
		}
		
		return true;
	}
	
	private void cancelChanges() {
		// Only a team created on this screen is discarded. Changes to an existing team are left as
		// they were saved.
		if (addRacer) {
			deleteRelayTeam(team, false);
		}
	}
	
	private void createRelayTeam() {
		racer = race.addRacer(false);
		racerId = racer.getId();
		// The current list is only rewritten when one already exists, so it then holds just the
		// new team.
		if (theApp._getCurrentList() != null) {
			ArrayList<Racer> awList = theApp.getCurrentList();
			awList.clear();
			awList.add(racer);
		}
		
		team = (RelayTeam) racer;
		team.createMembers();
		racer.setRecordActions(true);
	}
	
	private void deleteRelayTeam(RelayTeam team, boolean synchronous) {
		// When the race is started and a timer is present, the delete is sent through the timer as
		// EVENT_TYPE_DELETE_RACER. Otherwise the racer is removed from the race directly.
		if (synchronous && race.isStarted() && raceTimer != null) {
			// Race is started, so send a delete event to the timer
			RaceEvent revent = new RaceEvent(RaceEvent.EVENT_TYPE_DELETE_RACER);
			revent.setRacer(team);
			
			raceTimer.deleteRacerSynch(revent);

			if (race.liveRace()) {
				raceTimer.incrementLiveVersion();
			}
		}
		else {
			// Not synchronous 
			race.deleteRacer(team);
		}
	}
	
	// If we tap on the name for the team, we display the name picker list with a choice
	// of start list names. Otherwise the RacerConfig handling is used.
	@Override
	public void cbOnButtonClicked(ComboBox cb, ImageViewEx ib) {
		if (cb.getId() == R.id.name) {
			Intent intent = new Intent(this, NamePicker.class);
			HashMap<String,Object> map = new HashMap<>();
			
			map.put("ListType", 1);	
			map.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
			map.put("ShowHeader",false);
			map.put("RID",0);	// not racer specific
			
			// Current team name first, then all start list names
			ArrayList<CharSequence> nlist = new ArrayList<>();
			
			// A non-empty team name is put first and preselected, with -2 meaning the first list
			// item. With -1 nothing is preselected.
			if (!TextUtils.isEmpty(team.getName())) {
				nlist.add(team.getName());
				map.put("CurrentSelection",-2);	// set to first list item
			} else {
				map.put("CurrentSelection",-1);
			}
			
			race.addStartListNames(nlist); // list of all start list names
			map.put("Checked",nlist);
			
			addExtrasFromHash(intent, map);
			
			NamePicker dialog = NamePicker.newInstance (intent,0);
			dialog.setListener(this);
			dialog.show(getFragmentManager(), "name_picker");
			// Results are in onNamePickerResult
		} else
			super.cbOnButtonClicked(cb, ib);
	}
	
	@Override
	protected void onResultSelected(int requestCode, int resultCode, Intent data) {
		// Call the super version
		super.onResultSelected(requestCode, resultCode, data);
		
		// If we converted a regular team, racer is no longer a relay team
		if (racer == null || racer instanceof RelayTeam) {
			// After super handles the result, racer may no longer be a relay team. In that case
			// team keeps the converted copy.
			team = (RelayTeam) racer;
		}
	}
	
	// method called when Next button pressed on Name Picker. 
	@Override
	public void onNamePickerNext(NamePicker dialog, int requestCode, Intent data) {
		onResultSelected(requestCode, RESULT_OK, data);

		// Save changes made to the racer object.
		racer.save(false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 is the bib selector started by assignBib.
		if (requestCode != 4)
			super.onActivityResult(requestCode, resultCode, data);
		else {
			// If the user tapped a bib number, assign the number to the selected leg
			if (resultCode == RESULT_OK) {
				int leg = data.getIntExtra("Leg", 1);

				// Find the member for the leg; create it if there is none
				Racer racer = team.memberForLeg(leg);
				
				// When no selection comes back, the default is the member's current bib, so
				// nothing changes. With no member, the default is 0.
				int bibNum = data.getIntExtra("Selection", racer != null ? racer.getIntBib() : 0);

				if (racer == null || bibNum != racer.getIntBib()) {
					if (racer == null) {
						racer = team.createMember("", leg);
					} else if (racer.getIntBib() > 0) {
						// The old bib is released before the new one is set, so the assignment map
						// does not keep both.
						race.getAmap().release(racer.getIntBib());
					}

					// Changed so set
					racer.setIntBib(bibNum);
					racer.save(false);
					
					// Each change is already saved here, so cancel is hidden because it can no
					// longer undo anything.
					if (!addRacer)
						navBar.hideLeftButton(true);

					// Reserve what we used.
					if (bibNum >= 0) {
						race.getAmap().reserve(bibNum, team != null ? team : racer);
					}

					// The first leg bib is also the team bib.
					if (this.racer instanceof RelayTeam && leg == 1) {
						team.setIntBib(bibNum);
						team.save(false);
					}
				}
			}
		}

		// Update the list data
		listAdapter.dataSetChanged();
	}
		
	// Handle name picker results
	@Override
	public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
		// Request code 13 is the member-name picker opened by assignName. Every other code goes to
		// the shared racer handling.
		if (requestCode != 13) {
			onResultSelected(requestCode, resultCode, data);
			
			// Update the list data
			if (resultCode == RESULT_OK && requestCode == 2)
				listAdapter.dataSetChanged();
		} else {
			// If the user tapped a member name, assign the name to the selected leg
			if (resultCode == RESULT_OK) {
				String selectedName = data.getStringExtra("Selection");
				int leg = data.getIntExtra("Tag",1);
				Racer member = team.memberForLeg(leg);
			
				// Different name, or no member yet
				if (!TextUtils.isEmpty(selectedName) &&
						(member == null || selectedName.compareToIgnoreCase(member.getName()) != 0)) {

					// Create new if we need to
					if (member == null) {
						member = team.createMember(selectedName, leg);
					} else {
						member.setName(selectedName);
					}
					
					// Save new racer to the database
					member.save(false);

					if (!addRacer)
						navBar.hideLeftButton(true);
					
					listAdapter.dataSetChanged();
				} else if (TextUtils.isEmpty(selectedName) && member != null){
					// Name deselected: clear the member's name
					member.setName("");

					// Save new racer to the database
					member.save(false);
					
					listAdapter.dataSetChanged();
				}
			}
		}

	}
	
	// Open MemberConfig Activity for the indicated leg, to fill in the member details
	private void openMemberConfig(int leg) {
		Log.d("OPENMCFG",String.format("Leg %d",leg));
		
		HashMap<String,Object> map = new HashMap<>();
		map.put("ShowHeader", true);
		map.put("RID", racer.getId());
		map.put("Leg", leg);									// Leg corresponding to requested member
		// LegCount comes from the lap count of the team's distance.
		map.put("LegCount",racer.getDistance().getLapCount());
		startActivity(MemberConfig.class, position, map);
	}
	
	// Assign a bib number to the selected leg of the relay. For a regular relay, show the
	// team name and leg; for a mixed relay, show the member name.
	public void assignBib(int leg) {
		
		// Prepares the assignment map before the bib selector is shown.
		initAssignmentMap(1);
		
		HashMap<String,Object> map = new HashMap<>();
		Racer member = team.memberForLeg(leg);

		if (member == null) {
			member = team.createMember("", leg);
		}
		
		if (!race.mixedRelayRace()) {
			// If its not a mixed relay, show leg and team name
			map.put("ShowHeader",true);
			map.put("RID",team.getId());
			map.put("Name",String.format(Locale.getDefault(),"%s - Leg %d",team.getName(),leg));
		} else {
			map.put("ShowHeader",false);
			map.put("RID",member.getId());
			map.put("Name",String.format(Locale.getDefault(),"%s",member.getName()));
		}

		// Tag and Leg use to identify what we are assigning
		map.put("Leg",leg);
		// The leg is sent under both keys. onActivityResult reads "Leg" to find which member gets
		// the bib.
		map.put("Tag", leg);
		
		Intent intent = new Intent(this,BibSelector.class);

		map.put("AssignType", 0);
		addExtrasFromHash(intent, map);

		// Except in mixed relays, push the team members as the current list and
		// flag that it has to be popped when we return
		if (!race.mixedRelayRace()) {
			// The team's members become the current list while the selector runs. popList makes
			// onStart pop that list on return.
			ArrayList<Racer> rlist = new ArrayList<>(team.getMembers());
			popList = true;
			theApp.pushCurrentList(rlist);
		}
		
		startActivityForResult(intent, 4);
	}

	// Edit the text bib number of the member for the given leg
	public void editBib(int leg) {
		
		Racer member = team.memberForLeg(leg);

		if (member == null) {
			member = team.createMember("", leg);
		}

		// The leg is passed as the dialog position, and onEditDialogPositiveClick reads it back to
		// find the member.
		EditDialog dialog = EditDialog.newInstance(getResources().getString(R.string.editbib),
													leg,
												   member.getTextBib() != null ? member.getTextBib() : "");
		dialog.setListener(this);
		dialog.setMaxLength(15);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack(null);
		dialog.show(fragmentTransaction, "editdialog");
			
		// listener for this is onEditDialogPositiveClick
	}
	
	// Pick a name for the member of the given leg
	public void assignName(int leg) {
		Intent intent = new Intent(this, NamePicker.class);
		HashMap<String,Object> map = new HashMap<>();
		
		map.put("ListType", 0);	
		map.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
		map.put("AllowUnselect",false);
		map.put("ShowHeader",false);
		map.put("Editable",true);
		map.put("RID",0);
		// The leg comes back as "Tag" in onNamePickerResult.
		map.put("Tag",leg);	// send leg number as a tag so we know what to re-allocate when we get a result
		ArrayList<CharSequence> nlist = new ArrayList<>();

		// For a relay team, the list holds this leg's current name, selected first, followed by
		// all member names known for the team.
		if (racer instanceof RelayTeam) {
			Racer member = ((RelayTeam) racer).memberForLeg(leg);
			
			if (member != null && !TextUtils.isEmpty(member.getName())) {
				nlist.add(member.getName());
				map.put("CurrentSelection",-2);	// set to first list item
			} else
				map.put("CurrentSelection",-1);

			race.addAllMemberNames(team.getId(),nlist); // list of all team member names
		} else {
			// Same as for combo box
			race.addStartListNames(nlist); // list of all start list names
		}
		
		map.put("Checked",nlist);
		addExtrasFromHash(intent, map);
		
		NamePicker dialog = NamePicker.newInstance (intent,13);
		dialog.setListener(this);
		dialog.show(getFragmentManager(), "name_picker");
		// Results are in onNamePickerResult
	}
	
	private void removeMember(int leg) {
		Racer racer = team.memberForLeg(leg);
		racer.removeFromTeam(true);
		
		// The member is taken off the team before the leg slot is cleared. The change is already
		// stored, so cancel is hidden.
		team._remove(leg);
		if (!addRacer)
			navBar.hideLeftButton(true);

		listAdapter.dataSetChanged();
	}
	
	// Edit dialog call back - positive click.
	@Override
	public void onEditDialogPositiveClick(EditDialog dialog) {
		Racer racer = team.memberForLeg(dialog.getPosition());

		if (racer != null) {
			// Get any text
			String teamBib = racer.getTextBib();

			// A bib equal to the current one is not saved again. Leg 1 also updates the team's
			// text bib.
			if (teamBib == null || !teamBib.equals( dialog.getName())) {
				// Update field, data has changed
				racer.setTextBib(dialog.getName());
				// Save new bib to the database
				racer.save(false);

				// The first leg bib is also the team bib.
				if (this.racer instanceof RelayTeam && dialog.getPosition() == 1) {
					team.setTextBib(racer.getTextBib());
					team.save(false);
				}
			}
		}

		listAdapter.dataSetChanged();
	}
	
	// Edit dialog call back - negative click.
	@Override
	public void onEditDialogNegativeClick(EditDialog dialog) {
	}
	
	// Remove the confirmed leg's member from the team
	@Override
	protected void confirmedClicked(long id) {
		// The id is a 1-based leg number, and any value outside 1..memberCount is ignored.
		if (id > 0 && id <= team.memberCount())
			removeMember((int) id);
	}
	
	public View getHeaderView(ViewGroup parent) {
		View hView = getLayoutInflater().inflate(R.layout.relayteam_header, parent,false);
		
		// If the race does not use bibs, hide the column
		TextView tv = hView.findViewById(R.id.bib);
		// INVISIBLE rather than GONE keeps the column's space, so the header stays lined up with
		// the rows.
		tv.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
		
		if (race.mixedRelayRace()) {
			tv = hView.findViewById(R.id.leg);
			tv.setVisibility(View.INVISIBLE);
		}
		
		return hView;
	}
}
