package com.fenraro.webscorerforandroid;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RaceTimer implements WebRequest.WebRequestListener {
	private Race race;
	private Handler msgHandler;
	private final ArrayList<Racer> startList;
	private final ArrayList<Racer> resultList;
	private final ArrayList<Tap> pendingTaps;
	private final HashMap<String, Integer> unassignedTags;
	private final ArrayList<Tap> taps;
	private int firstLap;

	public final Object synchObject;
	public final Object racerListSynchObject;

	private void insertLapForRacer(Racer racer, Lap lap, boolean pendingCancel, boolean importRace) {
		long nextTime = 0;
		if(importRace) {
			// An imported lap is replaced by a fresh lap carrying the same number and times, and
			// it is marked inherited.
			lap = racer.createLapOnly(lap.getNumber(), lap.getTime(), lap.getTapTime());
			lap.setInherited(true);
		}
		racer.insertLap(lap, pendingCancel);
		// The next lap is chosen from the team's last tap, so relay members advance together.
		Tap lastTap = findTeamLastTap(racer);
		if(lastTap != null)
			nextTime = lastTap.getTapTime();
		racer.setCurrentLap(moveRacerToNextLap(racer, nextTime));
		if(pendingCancel) {
			racer.updateCurrentTime(lap.getTime());
		}
		// Inserting a lap can shift the times of later laps, so every completed lap is saved
		// again.
		for(int i=0; i<racer.getCurrentLap()-1; i++) {
			Lap currentLap = racer.getLap(i+1);
			if(currentLap != null)
				saveLapTime(racer, currentLap, true);
		}
		// Finish when the current lap is past the lap count, or when the lap just completed is the
		// distance's last lap.
		if(racer.getCurrentLap() > racer.getDistance().getLapCount()
				|| racer.getDistance().isLastLap(racer.getCurrentLap()-1)) {
			finishRacer(racer, nextTime);
		}
		racer.save(true, true);
	}

	private boolean addLapToRacer(Racer racer, Tap tap, boolean synching) {
		return addLapToRacer(racer, tap, synching, false);
	}

	private boolean addLapToRacer(Racer racer, Tap tap, boolean synching, boolean importRace) {
		long nextTime = 0;
		if(tap != null)
			nextTime = tap.getTapTime();
		if(racer.started()) {
			long lapTime = 0;
			if(!synching) {
				// Lap time is the elapsed time since start minus time already credited to earlier
				// laps. For example, start 1000, tap 61000 and current time 40000 give a lap of
				// 20000. While synching it stays 0.
				lapTime = (nextTime - racer.getStartTime()) - racer.getCurrentTime();
				// A tap earlier than the time already credited is rejected, and nothing is saved
				// for the racer.
				if(lapTime < 0) {
					return false;
				}
			}
			Lap lap = racer.createLap(racer.getCurrentLap(), lapTime, nextTime, importRace);
			racer.updateCurrentTime(lap.getTime());
			if(tap != null && !synching)
				tap.setLapNumber(lap.getNumber());
			saveLapTime(racer, lap);
			racer.setCurrentLap(moveRacerToNextLap(racer, nextTime));
		} else {
			// An unstarted racer can be started by a tap only in individual start, or in
			// interval/pursuit with a start gate. Other start types reject the tap.
			if(!race.isIndividualStart() && !(race.isIntervalOrPursuit() && race.useStartGate())) {
				return false;
			}
			racer.setStarted(true);
			racer.setStartTime(nextTime);
			racer.setCurrentTime(0);
			if(tap != null)
				tap.setLapNumber(0);
			racer.setCurrentLap(moveRacerToNextLap(racer, nextTime));
		}
		// The racer stays on course while laps remain and the lap just left is not the distance's
		// last lap. Otherwise the racer is finished at this tap time.
		if(racer.getCurrentLap() <= racer.getDistance().getLapCount()
				&& !racer.getDistance().isLastLap(racer.getCurrentLap()-1))  {
			if(racer.getDistance().getLastLap() > 0) {
				RaceEvent raceEvent = new RaceEvent(8);
				raceEvent.setTap(tap);
				raceEvent.setRacer(racer);
				raceEvent.setOptions(8);
				skipLap(raceEvent);
			}
		} else {
			finishRacer(racer, nextTime);
		}
		racer.save(false, true);
		return true;
	}

	private void addTimeLimitedLap(Racer racer, int lapNumber, long lapTime, boolean pendingCancel, boolean importRace) {
		Lap prevLap = racer.getLastNonNullLap();
		// A new lap's tap time is the previous lap's tap time plus the lap time. For example,
		// 50000 + 30000 gives 80000. With no previous lap it counts from 0.
		long tapTime = prevLap != null ? prevLap.getTapTime() : 0;
		if(lapNumber <= 0) {
			lapNumber = prevLap != null ? prevLap.getNumber()+1 : racer.getCurrentLap();
		}
		// This only applies with no previous lap and a current lap of 0 or less. Lap 1 is used so
		// the lap number is never 0 or negative.
		if(prevLap == null && lapNumber <= 0) {
			lapNumber = 1;
			racer.setCurrentLap(lapNumber);
		}
		Lap lap = racer.createLap(lapNumber, lapTime, tapTime+lapTime, importRace);
		if(!pendingCancel)
			racer.updateCurrentTime(lap.getTime());
		saveLapTime(racer, lap);
		if(prevLap != null || (race.completed() && racer.getCurrentLap() <= lapNumber)) {
			int newLapNumber = moveRacerToNextLap(racer, tapTime);
			// In time-limited races the current lap must move past the lap just added, even when
			// the next-lap search stays on it.
			if(newLapNumber == lapNumber && race.timeLimited()) {
				newLapNumber++;
			}
			racer.setCurrentLap(newLapNumber);
		}
		if(race.completed() && racer.getCurrentLap() > racer.getDistance().getLapCount()) {
			racer.setFinished(true);
			racer.setDNF(false);
			racer.setStatusUpdateTime(System.currentTimeMillis());
			racer.setRaceTime(racer.sumOfLapTimes(0));
			racer.setCurrentTime(racer.getRaceTime());
			racer.setFinishTime(racer.getStartTime()+racer.getRaceTime());
			// A time-limited racer who completed more laps than the distance holds raises the
			// distance's lap count to match.
			if(race.timeLimited() && racer.getCurrentLap()-1 > racer.getDistance().getLapCount()) {
				racer.getDistance().setLapCount(racer.getCurrentLap()-1);
				racer.getDistance().save();
				racer.getDistance().setLapsBehind(-1);
			}
		}
	}

	private void finishRacer(Racer racer, long tapTime) {
		racer.setFinished(true);
		// A tap time of 0 means no tap, so the last valid lap's tap time is used. If there is no
		// such lap, the finish time stays 0.
		if(tapTime == 0) {
			Lap lastLap = racer.getLastValidLap();
			if(lastLap != null)
				tapTime = lastLap.getTapTime();
		}
		racer.setFinishTime(tapTime);
		racer.setRaceTime(tapTime-racer.getStartTime());
		synchronized(racerListSynchObject) {
			// During the race a finisher moves from the start list to the results. After
			// completion the racer is added only if missing, so results hold no duplicate.
			if(!race.isCompleted()) {
				startList.remove(racer);
				resultList.add(racer);
			} else {
				if(!resultList.contains(racer))
					resultList.add(racer);
			}
			Collections.sort(resultList, new RacerTimeComparator());
		}
	}

	private void cancelTap(RaceEvent raceEvent) {
		Tap tap = raceEvent.getTap();
		Racer racer = raceEvent.getRacer();
		long options = 64;
		boolean updateCurrentLap = false;
		if(raceEvent.isOptionSet(268435456)) {
			options |= 8192;
		}
		if(racer != null) {
			// Undoing a time-limited finish or DNF is done only while the racer's distance is not
			// completed.
			if(raceEvent.isOptionSet(1048576)
					&& race.timeLimited() && (racer.finished() || racer.DNF()) && !racer.getDistance().isCompleted()) {
				resurrectRacer(racer);
				if(race.mixedRelayRace())
					new MemberUpdater(racer, 16).doUpdate();
				if(race.isIntervalOrPursuit())
					Collections.sort(startList, new RacerIntervalComparator());
			} else {
				// With no tap given, the racer's last tap is looked up. In at-finish timing mode
				// it falls back to the race's tap for the previous lap.
				if(tap == null && raceEvent.isOptionSet(128)) {
					tap = findRacerLastTap(racer);
					if(tap == null && race.isAtFinishTimingMode() && racer.getCurrentLap() > 1 && !racer.isDnfDnsDsq()) {
						tap = race.findRacerTap(racer, racer.getCurrentLap()-1);
					}
				}
				if(tap != null) {
					if(cancelRacerLap(racer))
						options |= 0x200;
					if(race.mixedRelayRace())
						new MemberUpdater(racer, 2).doUpdate();
					updateCurrentLap = race.liveRace();
				} else {
					clearRacerStatus(racer, false);
					if(race.mixedRelayRace())
						new MemberUpdater(racer, 6).doUpdate();
					synchronized(racerListSynchObject) {
						Collections.sort(resultList, new RacerTimeComparator());
					}
				}
				if(!race.useStartList()) {
					race.deleteRacer(racer);
				}
			}
			// Without a tap the update carries sequence number 0.
			if(tap == null && msgHandler != null) {
				sendUpdate(raceEvent.getContext(), racer, 0, options);
			}
			if(raceEvent.isOptionSet(16)) {
				Intent showIntent = new Intent(RaceTimer.class.getName());
				showIntent.putExtra("eventtype", 4);
				showIntent.putExtra("racerid", racer.getId());
				FenraroApplication.getInstance().sendBroadcast(showIntent);
			}
		}
		if(tap != null) {
			// An unassigned tag's count goes down only when this tap holds the count's current
			// lap. The entry is dropped once it would reach 0 outside individual start, or below
			// 0.
			if(racer == null && race.chipTiming() && race.multiLap() && tap.getRfidTag() != null) {
				Integer lapNumber = unassignedTags.get(tap.getRfidTag());
				if(lapNumber != null && lapNumber == tap.getLapNumber()) {
					lapNumber--;
					if(lapNumber >= 0) {
						if(race.isIndividualStart() || lapNumber != 0)
							unassignedTags.put(tap.getRfidTag(), lapNumber);
						else
							unassignedTags.remove(tap.getRfidTag());
					} else {
						unassignedTags.remove(tap.getRfidTag());
					}
				}
			}
			// The sequence number is read before the tap is deleted, because it is needed for the
			// update and the next-tap search.
			int tapSequence = tap.getSequenceNumber();
			race.deleteTap(tap);
			if(!tap.isSynched()) {
				asynchRemoveTap(tap, true);
			}
			if(race.liveRace() && racer == null) {
				// After cancelling an unknown racer's tap, the next assigned tap after it is found
				// and its racer saved again.
				int prevSequenceNumber = tapSequence-1;
				Log.d("cancelTap", String.format("Locate next tap after %d", prevSequenceNumber));
				Tap newLastTap = nextAssignedTap(prevSequenceNumber);
				if(newLastTap != null) {
					Log.d("cancelTap", String.format("Found tap %d, racer %s", newLastTap.getSequenceNumber(), newLastTap.getRacer().getDisplayName()));
					newLastTap.getRacer().save(false);
					updateNow(false);
				} else if(updateCurrentLap)
					updateNow(false);
			} else if(updateCurrentLap)
				updateNow(false);
			options |= multiplePendingTaps() ? 8 : 16;
			if(race.getSynchMode() != Race.SynchMode.None && isPendingQueueEmpty())
				options |= 4;
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), racer, tapSequence, options);
		}
		// An unknown racer left on its first lap has no timing left, so it is deleted.
		if(racer != null && racer.isUnknownRacer() && racer.getCurrentLap() == racer.firstLap()) {
			Log.d("cancelTap", String.format("Deleting unknown racer:%s", racer.getDisplayName()));
			deleteRacer(raceEvent);
		}
		race.save(false);
	}

	private void swapTap(RaceEvent raceEvent) {
		Racer newRacer;
		Tap tap = raceEvent.getTap();
		Racer oldRacer = (tap != null) ? tap.getRacer() : raceEvent.getSource();
		int dnsDnfDsq = 0;
		newRacer = raceEvent.getRacer();
		if(oldRacer != null) {
			if(tap != null) {
				// Action recording is off while the tap is removed from the old racer and comes
				// back on at 279.
				oldRacer.setRecordActions(false);
				if(race.liveRace()) {
					// In a live race, if the new racer's current lap differs from the old racer's
					// previous lap, actions are recorded. Otherwise the old racer is marked as
					// swap source, so completeSwap saves it.
					if(newRacer != null && newRacer.getCurrentLap() != oldRacer.previousLap()) {
						oldRacer.setRecordActions(true);
					} else {
						oldRacer.setSwapSource(true);
					}
				}
				// A tap on the old racer's latest lap cancels that lap. A tap on an earlier lap is
				// removed from the middle.
				boolean previousLap = tap.getLapNumber() == oldRacer.previousLap();
				if(previousLap) {
					cancelRacerLap(oldRacer);
				} else {
					removeRacerTap(oldRacer, tap);
					if(oldRacer.isTimePending()) {
						oldRacer.setTimePending(false);
						oldRacer.save(false, false);
					}
				}
				if(raceEvent.isOptionSet(67108864))
					oldRacer.clearDnsDnfDsq();
				oldRacer.setRecordActions(true);
				if(previousLap) {
					if(race.mixedRelayRace())
						new MemberUpdater(oldRacer, 2).doUpdate();
				}
				oldRacer.setPendingTap(null);
				if(newRacer == null && !race.useStartList()) {
					race.deleteRacer(oldRacer);
				}
			} else {
				// With no tap, the old racer's status is cleared and passed to the new racer at
				// 314.
				dnsDnfDsq = oldRacer.getDnsDnfDsq();
				clearRacerStatus(oldRacer, false);
				if(race.mixedRelayRace())
					new MemberUpdater(oldRacer, 6).doUpdate();
			}
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), oldRacer, tap != null ? tap.getSequenceNumber() : 0);
		} else if(tap != null)
			tap.setUnknown(false);
		if(tap != null) {
			tap.setRacer(newRacer);
			if(newRacer != null) {
				if(!raceEvent.isOptionSet(4096))
					newRacer.setPendingTap(tap);
			} else {
				tap.setUnknown(true);
			}
			// Without this option the rest runs asynchronously as event 19 (completeSwap). The
			// early return leaves the tap save and response to that path.
			if(!raceEvent.isOptionSet(4096)) {
				Log.d("swapTap", "Remove/add tap asynchronously");
				raceEvent.setSource(oldRacer);
				raceEvent.setEventType(19);
				asynchCompleteSwap(raceEvent);
				return;
			}
		} else if(newRacer != null) {
			setRacerStatus(newRacer, dnsDnfDsq);
			if(race.mixedRelayRace()) {
				MemberUpdater newUpdater = new MemberUpdater(newRacer, 5);
				newUpdater.status = dnsDnfDsq;
				newUpdater.option = false;
				newUpdater.doUpdate();
			}
			synchronized(racerListSynchObject) {
				Collections.sort(resultList, new RacerTimeComparator());
			}
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), newRacer, 0, 1L);
		}
		if(tap != null)
			tap.save();
		if(msgHandler != null)
			sendResponse(3, raceEvent.getContext(), newRacer, tap != null ? tap.getSequenceNumber() : 0, 0L);
		if(race.liveRace())
			updateNow(false);
	}

	private void completeSwap(RaceEvent raceEvent) {
		Log.d("completeSwap", "Finishing swap");
		Racer oldRacer = raceEvent.getSource();
		addTap(raceEvent, false, true);
		if(oldRacer != null) {
			if(oldRacer.isSwapSource())
				oldRacer.save(false);
		}
		synchronized(synchObject) {
			// Adding the tap can leave pending taps out of order, so they are sorted again by
			// sequence.
			Collections.sort(pendingTaps, new TapSequenceComparator());
		}
		if(msgHandler != null)
			sendResponse(3, raceEvent.getContext(), raceEvent.getRacer(), raceEvent.getTap() != null ? raceEvent.getTap().getSequenceNumber() : 0, 0L);
		if(race.liveRace())
			updateNow(false);
	}

	private void createStartTap(RaceEvent raceEvent) {
		createStartTapForRacer(raceEvent.getRacer(), raceEvent);
		if(race.isSplitTime() && race.mixedRelayRace() && !raceEvent.isOptionSet(16777216)) {
			MemberUpdater eventUpdater = new MemberUpdater(raceEvent.getRacer(), 15);
			eventUpdater.event = raceEvent;
			eventUpdater.status = 1;
			eventUpdater.doUpdate();
		}
	}

	private void createStartTapForRacer(Racer racer, RaceEvent raceEvent) {
		long timeNow = raceEvent.getTime();
		// A start tap always has lap number 0.
		Tap tap = race.createTap(timeNow, racer, 0);
		tap.setBibTime(timeNow);
		tap.setRfidTag(raceEvent.getChipId());
		tap.setReader(raceEvent.getReaderAddress());
		tap.setAntennaId(raceEvent.getAntennaId());
		tap.setSignalStrength(raceEvent.getPeakSignal());
		tap.setBattery(raceEvent.getBattery());
		if(!raceEvent.isOptionSet(33554432))
			asynchAddTap(tap, false);
		tap.save();
		if(msgHandler != null)
			sendUpdate(0, racer, tap.getSequenceNumber());
		if(race.isSplitTime())
			moveRacerToFirstRecordedLap(racer);
	}

	private void setStatus(RaceEvent raceEvent) {
		Racer racer = raceEvent.getRacer();
		try {
			// Action recording turned off by this option is turned back on in finally, even if a
			// step throws.
			if(raceEvent.isOptionSet(262144))
				racer.setRecordActions(false);
			int status = raceEvent.getRacerStatus();
			// With option 8 the status value is a laps-behind count, not a DNS/DNF/DSQ code.
			if(raceEvent.isOptionSet(8)) {
				setRacerLapsBehindState(racer, status);
				if(race.mixedRelayRace()) {
					MemberUpdater newUpdater = new MemberUpdater(racer, 3);
					newUpdater.status = status;
					newUpdater.doUpdate();
				}
			} else {
				// Status 0 on a failed racer clears the failure rather than setting a status.
				if(racer.failed() && status == 0) {
					clearRacerStatus(racer, raceEvent.isOptionSet(524288));
					if(race.mixedRelayRace()) {
						MemberUpdater newUpdater = new MemberUpdater(racer, 6);
						newUpdater.option = raceEvent.isOptionSet(524288);
						newUpdater.doUpdate();
					}
				} else {
					setRacerStatus(racer, status);
					if(race.mixedRelayRace()) {
						MemberUpdater newUpdater = new MemberUpdater(racer, 5);
						newUpdater.status = status;
						newUpdater.option = false;
						newUpdater.doUpdate();
					}
				}
				if(race.completed() && race.timeLimited() && !racer.DNS() && !racer.DSQ()) {
					updateTimeLimitedRacerState(racer);
					if(race.mixedRelayRace())
						new MemberUpdater(racer, 9).doUpdate();
				}
				if(race.timeLimited()) // Reset laps behind once the status changes
					racer.setLapsBehind(0);
				if(race.mixedRelayRace())
					new MemberUpdater(racer, 4).doUpdate();
			}
			racer.save(false);
		} finally {
			if(raceEvent.isOptionSet(262144))
				racer.setRecordActions(true);
		}
		synchronized(racerListSynchObject) {
			Collections.sort(resultList, new RacerTimeComparator());
			// The results are sorted by time first, then reversed when the race shows results in
			// reverse.
			if(race.reverseResults())
				Collections.reverse(resultList);
		}
		if(msgHandler != null) {
			sendUpdate(raceEvent.getContext(), racer, 0, 1L);
			sendResponse(raceEvent.getEventType(), raceEvent.getContext(), racer, 0);
		}
		if(raceEvent.isOptionSet(16)) {
			Intent showIntent = new Intent(RaceTimer.class.getName());
			showIntent.putExtra("eventtype", 4);
			showIntent.putExtra("racerid", racer.getId());
			FenraroApplication.getInstance().sendBroadcast(showIntent);
		}
		if(race.liveRace())
			updateNow(false);
	}

	private void updateTimeLimitedRacerState(Racer racer) {
		int sequenceNumber = 0;
		// The highest numbered lap with a nonzero time sets the current lap. For example, timed
		// laps 1 to 3 give current lap 4.
		for(int i=0; i<racer.getLaps().size(); i++) {
			Lap lap = racer.getLap(i+1);
			if(lap != null && lap.getTime() != 0) {
				sequenceNumber = Math.max(sequenceNumber, lap.getNumber());
			}
		}
		if(sequenceNumber > 0) {
			racer.setCurrentLap(sequenceNumber+1);
		}
		if(racer.DNF()) {
			// A DNF racer with at least one timed lap, but fewer than the lap count, is no longer
			// finished.
			if(sequenceNumber > 0 && sequenceNumber < racer.getDistance().getLapCount()) {
				racer.setFinished(false);
			}
		} else if(racer.getCurrentLap() > racer.getDistance().getLapCount()) {
			racer.setFinished(true);
		} else {
			racer.setDNF(true);
		}
	}

	private void setRacerLapsBehindState(Racer racer, int lapsBehind) {
		if(race.timeLimited()) {
			// For time-limited races, laps behind becomes a current lap. For example, lap count 10
			// and 2 behind give lap 9.
			racer.setCurrentLap(racer.getDistance().getLapCount()-lapsBehind+1);
		} else {
			racer.setLapsBehind(lapsBehind);
		}
		// A laps-behind status always leaves the racer DNF and not finished.
		racer.setDNF(true);
		racer.setFinished(false);
	}

	private void resurrectRacer(Racer racer) {
		racer.setFinished(false);
		racer.clearDnsDnfDsq();
		racer.setRaceTime(0);
		racer.setFinishTime(0);
		racer.setZombie(false);
		racer.save(false);
		synchronized(racerListSynchObject) {
			resultList.remove(racer);
			startList.add(racer);
		}
	}

	private void clearRacerStatus(Racer racer, boolean checkIn) {
		racer.clearDnsDnfDsq();
		if(race.checkInRequired() && checkIn) {
			racer.setCheckedIn(true);
		}
		racer.setStatusUpdateTime(System.currentTimeMillis());
		if(racer.getCurrentLap() > racer.getDistance().getLapCount()) {
			racer.setFinished(true);
		} else if(race.isRaceActive()) {
			if(racer.getCurrentLap() == 0) {
				startRacer(racer);
			} else if(race.isSplitTime() && racer.getCurrentLap() < race.firstRecordedLap()) {
				racer.setCurrentLap(race.firstRecordedLap());
			}
		} else if(race.completed()) {
			// A completed race gives a cleared racer a lap and a start time from the start type,
			// and sums the timed laps into the race time.
			if(racer.getCurrentLap() == 0)
				racer.setCurrentLap(race.firstRecordedLap());
			if(!racer.started()) {
				racer.setStarted(true);
				if(race.isMassStart() || race.isIndividualStart()) {
					racer.setStartTime(0);
				} else if(race.isIntervalOrPursuit()) { 
					racer.setStartTime(racer.getIntervalTime());
				} else if(race.isWaveStart() && racer.getWave() != null) {
					racer.setStartTime(racer.getWave().getStartTime());
				}
			}
			if(!race.timeLimited() || (racer.getDistance() != null && racer.getCurrentLap() > racer.getDistance().getLapCount()))
				racer.setFinished(true);
			racer.setRaceTime(racer.sumOfTimedLaps(-1));
			racer.setCurrentTime(racer.getRaceTime());
		}
		// Only during the race does an unfinished racer go back to the start list.
		if(!race.completed() && !racer.finished()) {
			racer.setZombie(false);
			synchronized(racerListSynchObject) {
				resultList.remove(racer);
				startList.add(racer);
				if(race.isIntervalOrPursuit())
					Collections.sort(startList, new RacerIntervalComparator());
			}
		}
		racer.save(false);
	}

	private void setRacerStatus(Racer racer, int status) {
		racer.setDnsDnfDsq(status);
		if(status != 0)
			racer.setFinished(false);
		racer.setStatusUpdateTime(System.currentTimeMillis());
		racer.save(false);
		// After completion the result and start lists are left as they are.
		if(!race.completed()) {
			if(resultList.indexOf(racer) < 0) {
				synchronized(racerListSynchObject) {
					resultList.add(racer);
					startList.remove(racer);
				}
			}
		}
	}

	private void removeRacerTap(Racer racer, Tap newTap) {
		if(removeRacerLap(racer, newTap.getLapNumber())) {
			if(race.mixedRelayRace()) {
				MemberUpdater laneUpdater = new MemberUpdater(racer, 14);
				laneUpdater.lapNumber = newTap.getLapNumber();
				laneUpdater.doUpdate();
			}
			for(int i=0; i<taps.size(); i++) {
				Tap tap = taps.get(i);
				// After the lap merge, later taps of the same racer or a relay teammate move down
				// one lap. Taps on lap 1 or less go to 0.
				if(tap != newTap && tap.getRacer() != null && !tap.isCancelled() && tap.getLapNumber() > newTap.getLapNumber()) {
					if(tap.getRacer() == racer
							|| (race.mixedRelayRace() && racer.sameTeam(tap.getRacer()))) {
						tap.setLapNumber(tap.getLapNumber() <= 1 ? 0 : racer.previousLap(tap.getLapNumber()));
						tap.save();
					}
				}
			}
		}
	}

	private boolean removeRacerLap(Racer racer, int previousLapNumber) {
		// The previous lap is read before mergeLap, which changes the racer's laps.
		int previousLap = racer.previousLap();
		if(mergeLap(racer, previousLapNumber)) {
			if(racer.finished()) {
				racer.setFinished(false);
				racer.setRaceTime(0);
				racer.setFinishTime(0);
				racer.setZombie(false);
				synchronized(racerListSynchObject) {
					resultList.remove(racer);
					if(race.useStartList())
						startList.add(racer);
					if(race.isIntervalOrPursuit())
						Collections.sort(startList, new RacerIntervalComparator());
				}
			}
			removeLapResult(racer, previousLap);
			// Lap times after the merged lap change, so every completed lap is saved again.
			for(int i=0; i<racer.getCurrentLap()-1; i++) {
				Lap currentLap = racer.getLap(i+1);
				if(currentLap != null) {
					saveLapTime(racer, currentLap, true);
				}
			}
			return true;
		}
		return false;
	}

}
