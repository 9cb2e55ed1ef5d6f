package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Listener for the numpad, time edits, split manager and dialogs, so taps entered in any of these
 * views end up in this fragment's boxes, tap list and split view.
 */
public class RacerBoxFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener, SplitManager.SplitManagerListener {

	public enum CorrectionSource { RacerBox, FastTap, LapControl, SplitView };

	private boolean numPadVisible;
	private boolean smallButtons;
	private Race race;
	private FenraroApplication theApp;
	private RaceFinish raceFinish;
	private RaceTimer raceTimer;
	private Resources resources;
	private ColumnLayout boxLayout;
	private Racer lastTappedRacer;
	private InputMethod numPad;
	private ListView fastTapView;
	private TapListAdapter listAdapter;
	private int numPadFocus;
	private boolean refreshTaps;
	private int tapMode;
	private int selectedRow;
	private ControlDialog controlDialog;
	private int lcMode;
	private SplitManager splitManager;
	private int newSplitRow;
	private String enterBib;
	private String startPending;
	private String timePending;
	private int viewMode;
	ArrayList<Distance> distances;
	
    public static final int[] lapImages = new int[8];

	/**
	 * Opens RecordSequence for a new sequence number. RacerId is 0 when no racer is given, and the
	 * result handler then treats Tag as the id of a box view.
	 */
	private void recordSequenceNumber(final Racer racer, final int tag) {
		Intent intent = new Intent(raceFinish, RecordSequence.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Edit", false);
		map.put("Tag", tag);
		map.put("RacerId", racer != null ? racer.getId() : 0L);
		map.put("Scanner", race.scannerView());
		RaceFinish.addExtrasFromHash(intent, map);
		startActivityForResult(intent, R.id.sequence);
	}

	/**
	 * Tag and Sequence both carry the tap's current sequence, and the edit result uses Tag to find
	 * the tap again. Limits apply only when names are not in any order. For example, at-finish
	 * mode with a first tap of 12 and a current sequence of 40 allows 12 to 39; with 7 last
	 * synched, the minimum is 8.
	 */
	private boolean editSequenceNumber(final Tap tap) {
		Intent intent = new Intent(raceFinish, RecordSequence.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Edit", true);
		map.put("Tag", tap.getSequenceNumber());
		map.put("Sequence", tap.getSequenceNumber());
		map.put("RacerId", tap.getRacerId());
		map.put("Scanner", race.scannerView());
		if (!race.namesInAnyOrder()) {
			map.put("Title", getString(R.string.edit_sequence));
			int minimum;
			if (race.isAtFinishTimingMode()) {
				Tap firstTap = raceTimer.getTapAt(0);
				minimum = firstTap != null ? firstTap.getSequenceNumber() : 1;
			} else {
				minimum = raceTimer.getLastSynchedSequence() + 1;
			}
			map.put("Minimum", minimum);
			map.put("Maximum", race.currentSequence() - 1);
		}
		RaceFinish.addExtrasFromHash(intent, map);
		startActivityForResult(intent, R.id.sequence);
		return true;
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.id.sequence) {
			// A sequence of 0 means the picker was cancelled or left empty.
			int sequence = data.getIntExtra("Sequence", 0);
			int tag = data.getIntExtra("Tag", 0);
			boolean updateTap = data.getBooleanExtra("Edit", false);
			long racerId = data.getLongExtra("RacerId", 0);
			RacerBox box = null;
			// A non-null tap here already holds the requested sequence, which makes it a
			// duplicate.
			Tap tap = raceTimer.findTap(sequence);
			Resources resources = getResources();
			String errorMsg = null;
			if (!updateTap) {
				Racer racer = null;
				if (racerId == 0) {
					box = (RacerBox)boxLayout.findViewById(tag);
					if (box != null) {
						racer = box.getRacer();
						if (racer != null) racer.setCorrectionAllowed(false);
					} else if (tag == Integer.MAX_VALUE) {
						// Just in case - click on dummy box
						Context context = this.getActivity();
						box = new RacerBox(context, false, 1);
					}
				} else {
					racer = race.findRacer(racerId);
					if (racer != null) racer.setCorrectionAllowed(false);
				}
				// A sequence is recorded only if it is non-zero, has a box or racer to go to, and
				// is not already in use.
				if (sequence != 0 && (box != null || racerId != 0) && tap == null) {
					if (box != null) {
						box.setSequence(sequence);
						onClick(box);
					} else {
						// Record as finish tap - get tap from tag
						tap = raceTimer.getTapAt(tag);
						if (racer != null && tap != null) {
							tap.setSequenceNumber(sequence);
							// tapMode and selectedRow are set only for the enterBib call and are
							// reset straight after it.
							tapMode = 8;
							selectedRow = tag;
							enterBib(racer.getBib(), 0, false);
							resetTapMode();
							listAdapter.dataSetChanged();
						}
					}
				} else {
					// This is the cancel or duplicate path, which stops the racer's correction and
					// shows the clash.
					if (racer != null) {
						correctionTimerExpired(racer.getId());
					}
					if (tap != null) {
						String name;
						if (tap.isUnknown()) {
							name = "";
						} else {
							Racer tapRacer = tap.getRacer();
							name = tapRacer.getDisplayName();
						}
						errorMsg = String.format(resources.getString(R.string.sequence_error), sequence, name);
						raceFinish.showAlert(errorMsg, false);

						// Here tag is a tap index, and that tap goes back to unknown with no
						// racer.
						tap  = raceTimer.getTapAt(tag);
						if (tap != null) {
							// Set to new unknown
							tap.setUnknown(true);
							tap.setRacer(null);
							tap.save();
						}
					}

					// A cancel for a racer without a box deletes the tap that was at index tag.
					if(sequence == 0 && racerId != 0) {
						tap = raceTimer.getTapAt(tag);
						if(tap != null) {
							// remove the original tap
							raceTimer.synchDeleteTap(tap);
						}						
					}
					listAdapter.dataSetChanged(); // always update after a cancel
				}
			} else {
				if(sequence == 0) {
					tap = raceTimer.findTap(tag); // in this case tag is the sequence of the tap being edited
					if(tap.getRacer() != null && tap.getRacer().isCorrectionAllowed()) {
						// Update racer status
						updateRacer(tap.getRacerId(), 0, 0, tap.getSequenceNumber());
					}
					return;
				}

				// With names in any order, the edit is applied to the tap directly. Otherwise an
				// event holding the old (tag) and new sequence is queued 250 ms later.
				boolean namesInAnyOrder = race.namesInAnyOrder();
				if (namesInAnyOrder) {
					Racer racer = null;
					if (tap != null) {
						String name;
						if (tap.isUnknown()) {
							name = "";
						} else {
							Racer tapRacer = tap.getRacer();
							name = tapRacer.getDisplayName();
						}
						errorMsg = String.format(resources.getString(R.string.sequence_error), sequence, name);
						raceFinish.showAlert(errorMsg, false);

						tap  = raceTimer.findTap(tag); // tap being edited
						if (tap != null) {
							if (!tap.isUnknown()) {
								restartCorrectionTimer(tap.getRacer());
							}
						}
						return;
					} else if (tag != 0) {
						tap = raceTimer.findTap(tag); // edit the tap with actual sequence in tag
					} else if (racerId != 0) {
						racer = race.findRacer(racerId);
						tap = raceTimer.findRacerLastTap(racer);
					}
					
					if (tap != null) {
						tap.setSequenceNumber(sequence);
						tap.save();
						if (!tap.isUnknown()) {
							racer = tap.getRacer();
							restartCorrectionTimer(racer);
						}
					}
					
				} else {
					RaceEvent event = new RaceEvent(17);
					event.setSequence(tag);
					event.setNewSequence(sequence);
					raceTimer.addEventAfterDelay(event, 250);
				}
				listAdapter.dataSetChanged(); // always update after a cancel
			}
		} else if (requestCode == R.id.rowimage) {
			if(resultCode == Activity.RESULT_OK) {
				// The -1 default fails the range check below, which keeps getTapAt within bounds.
				long tag = data.getLongExtra("Tag", -1);
				long racerId = data.getLongExtra("RID", 0);
				String chip = data.getStringExtra("ChipId");
				// Record tap to selected racer
				if (tag >= 0 && tag < raceTimer.getTapCount() && racerId > 0) {
					Tap tap = raceTimer.getTapAt((int)tag);
					if (tap.isUnknown()) {
						// Record as finish tap
						Racer racer = race.findRacer(racerId);
						if (racer != null) {
							RaceEvent event;
							// Chip events carry the racer's stored RFID tag, not the returned
							// ChipId string.
							if(race.chipTiming() && !TextUtils.isEmpty(chip)) {
								event = new RaceEvent(106);
								event.setRacer(racer);
								event.setChipId(racer.getRfidTag());
							} else {
								tap.setRacer(racer);
								racer.setPendingTap(tap);
								event = new RaceEvent(2);
								event.setContext(racerId);
								event.setOptions(65540);
								event.setTap(tap);
							}
							raceTimer.addEventAfterDelay(event, 100);
						}
					}
					resetTapMode();
				}
			}
		} else if (requestCode == 26) {
			// select list
			if(resultCode == Activity.RESULT_OK) {
				int[] indexes = data.getIntArrayExtra("Indexes");
				ArrayList<Distance> selectedDistances = new ArrayList<Distance>();
				String msg = "\n\n";
				// Indexes are positions in the name-sorted list built in onSetLastLap. The field
				// is then replaced by only the chosen distances.
				if (distances != null && indexes != null) {
					for(final int index : indexes) {
						final Distance distance = distances.get(index);
						selectedDistances.add(distance);
						msg += distance.getName() + "\n";
					}
				}
				distances = selectedDistances;
				// With nothing chosen, distances is cleared, so a later tag 26 confirm does
				// nothing.
				if (distances.size() > 0) {
					raceFinish.showConfirmDialog(getString(R.string.set_distance_last_lap) + msg, requestCode, getString(R.string.OK), getString(R.string.Cancel));
				} else {
					distances = null;
					return;
				}
			} else {
				distances = null;
				return; 
			}			
		}
	}
	
	/**
	 * Tag 26 comes from the distance confirm in onActivityResult. Tags 22 and 23 come from
	 * onAllToLeadLap and onMarkAllDns.
	 */
	public void confirmedClicked(final long tag) {
		if (tag == 26) {
			if (distances != null && !distances.isEmpty()) {
				for (Distance distance : distances) {
					setDistanceLastLap(distance);
				}
				distances = null;
				// Boxes are rebuilt so they show the new last laps.
				clearRacerView(false);
				initRacerView(-1);
			}
		} else if (tag == 22) {
			RaceEvent event = new RaceEvent(56);
			raceTimer.addEvent(event);
			closeDialog(true);
		} else if (tag == 23) {
			RaceEvent event = new RaceEvent(58);
			raceTimer.addEvent(event);
			closeDialog(true);
		}
	}
	
	public void confirmedCancelled(final long tag) {
		if (tag == 26) {
			distances = null;
		} else if (tag == 22 || tag == 23) {
			// Reset after cancel
			if (controlDialog != null) {
				controlDialog.unselect();
				raceFinish.setStatusText(lapControlStatus(-1));
			}
		}
	}

	/**
	 * The last lap is set to the leader's current lap and saved before the event is queued.
	 */
	private void setDistanceLastLap(final Distance distance) {
		int leaderLap = distance.getLeaderCurrentLap();
		distance.setLastLap(leaderLap);
		distance.save();
		RaceEvent lastlapevent = new RaceEvent(55);
		lastlapevent.setDistance(distance.getId());
		Lap lap = new Lap(race.getId(), 0, leaderLap); // Passed Lap is estimate for leader
		lastlapevent.setLap(lap);
		raceTimer.addEvent(lastlapevent);
	}
	
	/**
	 * Only lcMode 1 to 4 act; any other value does nothing.
	 */
	private void doLapControlAction(final Racer racer) {
		switch(lcMode) {
		case 1:
			onCorrectionClicked(8, null, racer, CorrectionSource.LapControl);
			break;
		case 2:
			RaceEvent event = new RaceEvent(8);
			event.setRacer(racer);
			event.setOptions(8);
			raceTimer.addEvent(event);
			closeDialog(true);
			break;
		case 3:
			onCorrectionClicked(16, null, racer, CorrectionSource.LapControl);
			break;
		case 4:
			final RaceEvent removeEvent = new RaceEvent(11);
			removeEvent.setRacer(racer);
			raceTimer.addEvent(removeEvent);
			closeDialog(true);
			break;
		}
	}

	private void onSetLastLap(final ControlDialog dialog) {
		final Resources resources = getResources();
		// More than one distance goes through the multi-select picker. Otherwise the confirm
		// dialog uses the distance at index 0.
		if (race.multiDistance() && race.raceDistances().size() != 1) {
			closeDialog(true);
			Intent intent = new Intent(raceFinish, ListPicker.class);
			HashMap<String, Object> b2 = new HashMap<String, Object>();
			b2.put("Title", resources.getString(R.string.select_distance));
			b2.put("MultiSelect", true);
			b2.put("First", 1);
			b2.put("Last", 0);
			b2.put("Tag", 26);
			b2.put("Header", true);
			b2.put("Column1", resources.getString(R.string.Distance));
			b2.put("Column2", resources.getString(R.string.Leader_lap));
			b2.put("Help", resources.getString(R.string.select_distance_last_lap));
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> items2 = new ArrayList<String>();
			// Kept in the field so the picker's result indexes map back. It is sorted by name to
			// match the list rows.
			distances = raceTimer.getUnfinishedDistances(true, true);
			Collections.sort(distances, new DistanceNameComparator());
			for (Distance distance : distances) {
				int leaderLap = distance.getLeaderCurrentLap();
				items.add(distance.getName());
				items2.add(Integer.toString(leaderLap));
			}
			b2.put("Extras", items);
			b2.put("Column2Values", items2);
			RaceFinish.addExtrasFromHash(intent, b2);
			startActivityForResult(intent, 26);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(raceFinish);
			builder.setMessage(resources.getString(R.string.timelimited_set_last_lap));
			builder.setPositiveButton(resources.getString(R.string.OK), (dialog1, which) -> {
                Distance distance = (Distance) race.raceDistances().get(0);
				setDistanceLastLap(distance);
				dialog1.dismiss();
				closeDialog(true);
			}
			);
			builder.setNegativeButton(resources.getString(R.string.Cancel), (dialog12, which) -> {
				dialog.unselect();
				raceFinish.setStatusText(lapControlStatus(-1));
				dialog12.dismiss();
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}
	
	private void onAllToLeadLap(final ControlDialog dialog) {
		raceFinish.showConfirmDialog(getString(R.string.move_to_lead_lap), 22L, getString(R.string.OK), getString(R.string.Cancel));
	}
	
	private void onMarkAllDns(final ControlDialog dialog) {
		raceFinish.showConfirmDialog(getString(R.string.mark_all_dns), 23L, getString(R.string.OK), getString(R.string.Cancel));
	}
	
	/**
	 * There are three paths: start-list boxes with the numpad hidden, the numpad visible, or
	 * neither. listPos stays -1 when the list should not scroll.
	 */
	public void updateRacer(final long boxId, final long passedTime, final long updateFlags, int tapIndex) {
		int listPos = -1;
		boolean updateAdaptor = false;
		Racer racer = null;
		if (!numPadVisible && race.useStartList()) {
			RacerBox racerBox = null;
			if (boxId > 0) {
				racerBox = (RacerBox)boxLayout.findViewById((int)boxId);
			}
			if (racerBox != null) {
				// A box left INVISIBLE is treated as family view, and it is shown again while its
				// racer has not finished.
				boolean familyView = racerBox.getVisibility() == View.INVISIBLE;
				racer = racerBox.getRacer();
				if (familyView && !racer.finished()) {
					racer.setZombie(false);
					racerBox.setVisibility(View.VISIBLE);
				}

				if (racer.isTimePending()) {
					racerBox.setBackgroundResource(lapImages[6]);
					if (racer.getCurrentLap() > 0) {
						racerBox.setTime(timePending);
					} else {
						if (smallButtons) {
							racerBox.setDistText("");
						}
						racerBox.setStatus(startPending);
					}
					listPos = fastTapView.getCount() - 1;
				} else if((updateFlags & 0x1L) != 0) {
					updateRacerBox(racerBox, racer, racer.getCurrentLap());
					startTimer(racer, 5000L);
					if(racer.failed()) {
						racerBox.setBackgroundResource(lapImages[6]);
						if(!racer.DNF() || !racer.getDistance().isTimeLimited()) {
							racerBox.setTime(racer.formatState());
						} else {
							// For example, leader lap 5 and current lap 3 give 5 - 2 = 3 laps
							// behind. A value of 0 or less shows empty text.
							int lapsBehind = racer.getDistance().getLeaderLap() - (racer.getCurrentLap() - 1);
							String text = "";
							if (lapsBehind > 0) {
		                        text = getResources().getQuantityString(R.plurals.laps_behind, lapsBehind, lapsBehind);								
							}
							racerBox.setTime(text);
						}
					} else {
						if(racer.getCurrentTime() > 0) {
							if ((updateFlags & 0x20L) != 0) racerBox.setBackgroundResource(lapImages[6]);
							racerBox.setTime(racer.formatCurrentTime());
							updateStatus(racer);
							if((updateFlags & 0x100L) != 0 && tapIndex > 0) {
								// For example, tapIndex 10 with 6 rows outside at-finish mode
								// gives min(9, 5) = 5, so the target row never passes the clamp.
								int index = (race.isAtFinishTimingMode() ? 0 : 1);
								listPos = Math.min(tapIndex - 1, fastTapView.getCount() - index);
								// Scroll only when the row is not visible
								if (fastTapView.getFirstVisiblePosition() <= listPos && fastTapView.getLastVisiblePosition() >= listPos) {
									listPos = -1;
								}
							}
						} else {
							racerBox.setTime("");
						}
					}
				} else if(racer.isTimerRunning() && (updateFlags & 0x40L) == 0) {
					racerBox.setBackgroundResource(lapImages[6]);
					if(race.relayRace()) racerBox.setText(racer.getBib(), racer.getName());
					if(racer.getCurrentTime() > 0) {
						racerBox.setTime(racer.formatCurrentTime());
						updateStatus(racer);
					} else {
						racerBox.setTime("");
					}
				} else {
					if((updateFlags & 0x1000L) != 0) {
						if (!racer.isTimerRunning()) startTimer(racer, 5000L);
						updateRacerBox(racerBox, racer, racer.getCurrentLap());
						if(racer.getCurrentTime() > 0) {
							racerBox.setTime(racer.formatCurrentTime());
						}
					} else {
						// Flags without 0x1000 stop the racer's timer and end its correction here.
						racer.cancelTimer();
						correctionTimerExpired(boxId);
						// Scroll to bottom of the list
						if ((race.chipTiming() || race.useStartGate() || race.getRole() != Race.DeviceRole.Standalone) && viewMode != 0) {
							listPos = fastTapView.getCount() - 1;
						}
					}
					updateStatus(racer);
				}
			} else {
				if (boxId > 0) {
					if ((!race.chipTiming() && race.getRole() == Race.DeviceRole.Standalone) || (updateFlags & 0x200L) != 0) {
						if((updateFlags & 0x2000L) == 0) {
							clearRacerView(false);
							initRacerView(-1);
						}
					} else {
						// Racer without a box got a new tap
						racer = race.findRacer(boxId);
						correctionTimerExpired(racer);
						updateStatus(racer);
						// Scroll to bottom of the list
						if (viewMode != 0) {
							listPos = fastTapView.getCount() - 1;
						}						
					}
				} else if ((updateFlags & 0x40L) == 0) {
					listPos = fastTapView.getCount() - 1;
					if(listPos != -1) {
						Tap tap = raceTimer.getFirstUnassignedTap();
						if(tap != null) raceFinish.updateStatus(tap);
					}
				}
			}
		} else if (numPadVisible) {
			if((updateFlags & 0x40L) == 0) {
				if (numPadFocus == -1) {
					// Not counting yet - scroll to first unassigned tap
					Tap firstUnassigned = raceTimer.getFirstUnassignedTap();
					if (firstUnassigned != null) {
						numPadFocus = raceTimer.getTapIndex(firstUnassigned);
						if (!isSplitViewOpen() && numPadFocus >= 0 && ( 
								fastTapView.getFirstVisiblePosition() > numPadFocus || 
								fastTapView.getLastVisiblePosition() < numPadFocus)) {
							listPos = numPadFocus;
						}
					} else if (!isSplitViewOpen() && (updateFlags & 0x80L) != 0) {
						listPos = raceTimer.getTapCount() - 1;
					}
				} else if(numPadFocus < raceTimer.getTapCount()) {
					// The pending buffer is replayed only without 0x400 or 0x800, with a non-empty
					// buffer, and for the focused row or tap index 0. The replay runs at the very
					// end, after the list and split view are refreshed.
					if((updateFlags & 0x400L) == 0 && (updateFlags & 0x800L) == 0 &&
							!numPad.getBuffer().isEmpty() && (numPadFocus == tapIndex - 1 || tapIndex == 0) ) {
						// Re-enter the pending numpad buffer at the end
						updateAdaptor = true;
					}					
				} else {
					// Focus beyond the last tap is reset to the not-counting state.
					resetTapMode();
					numPadFocus = -1;
				}
			}
			if (boxId != 0) {
				Racer tappedRacer = race.findRacer(boxId);
				if (tappedRacer != null) {
					if (splitManager != null) {
						if (!tappedRacer.isTimePending()) {
							racer = tappedRacer;
						}
					} else {
						if (tappedRacer.getCurrentTime() > 0) {
							updateStatus(tappedRacer);
						}
						if (listPos == -1 && (updateFlags & 0x80L) != 0) {
							listPos = fastTapView.getCount() - 1;
						}
						racer = tappedRacer;
					}
					// Taps with a time from a non-master reader are queued for the server and sent
					// at once.
					if (isAutoMasterHelper()) {
						Tap tap = raceTimer.findRacerLastTap(racer);
						if (tap != null) {
							if (tap.getTapTime() > 0 && !RaceUtils.isMasterReader(tap.getReader())) {
								theApp.getDatabase().insertTapToClientQueue(tap);
								raceTimer.sendToServer(false);
							}
						}
					}
				}
			} else if (listPos == -1 && (updateFlags & 0x80L) != 0) {
				listPos = fastTapView.getCount() - 1;
			}
		} else {
			if (boxId > 0) {
				racer = race.findRacer(boxId);
				if (racer != null && racer.getCurrentTime() > 0) {
					updateStatus(racer);
				}
			}
			listPos = fastTapView.getCount() - 1;
		}

		// The tap list is touched only when viewMode is non-zero. The scroll is posted so
		// setSelection runs on a later pass of the UI thread, after the data change.
		if (viewMode != 0) {
			if(tapIndex != 0) {
				listAdapter.dataSetChanged();
				refreshTaps = false;
			}
			if (listPos >= 0 && !race.isSuspendScrolling()) {
				fastTapView.post(new ListViewRunnable(fastTapView, listPos));
			}
		}
		// A refresh flagged earlier is applied once and then cleared.
		if (viewMode == 1 && refreshTaps) {
			listAdapter.dataSetChanged();
			refreshTaps = false;
		}	
		if (splitManager != null) {
			if (!race.isSuspendScrolling()) {
				// Racers past lap 1 become the current split row. Otherwise the result set is
				// rebuilt.
				if (racer != null && racer.getCurrentLap() > 1) {
					splitManager.setCurrent(racer);
				} else {
					splitManager.initResultSet(false);
				}
				if (splitManager.sortedByTime() && (updateFlags & 0x1L) != 0) {
					splitManager.sortbyTime(true);
				}
				splitDataSetChanged(false);
				if (racer != null && !racer.isTimePending()) {
					postSplitSetSelection(splitManager.getCurrentPosition());
				} else {
					postSplitSetSelection(splitManager.resultSetSize() - 1);
				}
				newSplitRow = -1; // reset after scroll
			} 
			updateSplitStatus(splitManager);
		}
		// Stays null when no racer was resolved on this update.
		lastTappedRacer = racer;
		
		if (numPadVisible && updateAdaptor) {
			numPadEnterClicked(numPad, numPad.getBuffer());
		}
	}

	/**
	 * Holds the list and the position captured when posted, so a later scroll uses that position.
	 */
	public static class ListViewRunnable implements Runnable {
		private final ListView listView;
		private final int position;
		public ListViewRunnable(final ListView listView, final int position) {
			this.listView = listView;
			this.position = position;
		}
		@Override
		public void run() {
			listView.setSelection(position);
		}
		
	}

}
