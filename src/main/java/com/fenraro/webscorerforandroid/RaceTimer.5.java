package com.fenraro.webscorerforandroid;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;

public class RaceTimer implements WebRequest.WebRequestListener {

	private Race race;

	private Timer timer;

	private final ArrayList<Racer> startList;
	private final ArrayList<Racer> resultList;
	private final ArrayList<Tap> taps;
    private final ArrayList<Tap> pendingTaps;

    public final Object synchObject;
    public final Object racerListSynchObject;

    private Handler msgHandler;
    private ClientUpdater clientUpdater;

    private int firstLap;
    private boolean moveToFirstLap;

	/**
	 * Lap 0 or less merges the first lap into the start: the start time moves to that lap's tap
	 * time and its time leaves the running current time.
	 */
	private boolean mergeLap(Racer r, int lap) {
		if (lap > 0) {
			Lap toMerge = r.getLap(lap);
			if (toMerge != null) {
				r.mergeLap(toMerge);
				return true;
			}
		} else {
			Lap toMerge = r.getLap(r.firstLap());
			if (toMerge != null) {
				r.mergeLap(toMerge);
				r.setStartTime(toMerge.getTapTime());
				r.updateCurrentTime(-toMerge.getTime());

				// The lap now reported as first has the merged lap's time taken off, e.g. a merged
				// lap of 60000 turns a 150000 lap into 90000.
				Lap nextLap = r.getLap(r.firstLap());
				if (nextLap != null)
					nextLap.setTime(nextLap.getTime() - toMerge.getTime());

				return true;
			}
		}
		return false;
	}

	/**
	 * A pending time is cleared without touching any lap. True is returned only when the start
	 * list is in use, though the racer leaves the result list either way.
	 */
	private boolean cancelRacerLap(Racer r) {
		/*
		 * Remove the most recent lap time. Returns true if the racer was moved from the result list to the startlist.
		 */

		boolean toStartList = false;
		if (r.isTimePending()) {
			r.setTimePending(false);
		} else {
			boolean firstLap = (r.getCurrentLap() == r.firstLap());
			// Nothing is undone on the first lap with no earlier lap unless race starts are
			// recorded.
			if (firstLap && r.previousLap(r.getCurrentLap()) == 0 && !race.recordRaceStart()) {
				Log.d("RT", String.format("Racer %s on first lap, nothing to cancel", r.getDisplayName()));
				return false;
			}

			Lap previousLap = moveRacerToPreviousLap(r);
			// A null lap means every lap is gone, so the racer is reset to the start state.
			// Split-time races keep the started state unless this racer's start is recorded.
			if (previousLap == null && ((race.isIndividualStart() && firstLap) || race.isPaused())) {
				if (r.finished()) {
					synchronized(racerListSynchObject) {
						resultList.remove(r);
						toStartList = true;
						if (race.useStartList()) {
							startList.add(r);
						} else {
							toStartList = false;
						}

						if (race.isIntervalOrPursuit()) {
							Collections.sort(startList, new RacerIntervalComparator());
						}
					}
				}
				if (!race.isSplitTime() || race.recordRacerStart(r)) {
					r.setStarted(false);
					r.setStartTime(0);
                    r.setCurrentLap(0);
				}
				r.setFinished(false);
				r.setCurrentTime(0);
			} else if ((r.finished())) {
				r.setFinished(false);
				r.setRaceTime(0);
				r.setFinishTime(0);
				r.setZombie(false);
				synchronized(racerListSynchObject) {
					resultList.remove(r);
					toStartList = true;
					if (race.useStartList()) {
						startList.add(r);
					} else {
						toStartList = false;
					}
					if (race.isIntervalOrPursuit()) {
						Collections.sort(startList, new RacerIntervalComparator());
					}
				}
			} else if (race.hasChipStart() && firstLap && r.isStartTimeUpdated()) {
				r.setStartTime(race.isIntervalOrPursuit() ? r.getIntervalTime() : (race.isWaveStart() ? r.getWave().getStartTime() : 0));
				r.setStartTimeUpdated(false);
			}
		}
		r.save(false);

		return toStartList;
	}


	/**
	 * The current lap is not changed here; callers store the result. With lapCount 5, current lap
	 * 2 and nextLap 8, laps 3, 4 and 5 are saved and 6 is returned.
	 */
	private int moveRacerToNextLap(Racer r, long currentTime) {
		int lap = r.getCurrentLap() + 1;
        int nextLap = r.nextLap();

		// Save results for any skipped laps except for the last lap
		while (lap < nextLap && lap <= r.getDistance().getLapCount()) {
			saveLapTime(r, r.createLap(lap, 0, currentTime));
			lap++;
		}

		return Math.min(nextLap, r.getDistance().getLapCount() + 1); // Don't go past the last lap plus one
	}


	/**
	 * Every lap numbered at or above previousLap() is undone, rolling back current time, lap, race
	 * time (never below 0) and finish time. Returns the last lap left, or null if none remain.
	 */
	private Lap moveRacerToPreviousLap(Racer racer) {
        int previousLap = racer.previousLap();
		Lap lap = racer.getLastLap();

		while (lap != null && lap.getNumber() >= previousLap) {
			removeLapResult(racer, lap);

			racer.updateCurrentTime(-lap.getTime());
			racer.setCurrentLap(racer.getCurrentLap() - 1);

			if (racer.getRaceTime() > 0) {
				racer.setRaceTime(Math.max(0, racer.getRaceTime() - lap.getTime()));
			}
			if (racer.finished()) {
				racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
			}

			racer.deleteLap(lap);

			lap = racer.getLastLap();
		}

		return lap;
	}


	private void deleteRacerLap(Racer racer, Lap lapToDelete) {
		// Taken before the deletion so the time-limited check below can see whether the leader
		// lost a lap.
		int leaderLap = getLeaderLap(racer.getDistance(), null, Racer.Gender.None);

		if (lapToDelete.getNumber() + 1 == racer.getCurrentLap()) {
			moveRacerToPreviousLap(racer);
		} else {
			// A middle lap is folded into the following lap, so total time is kept and later laps
			// and results shift down by one.
			Lap nextLap = racer.getLap(lapToDelete.getNumber() + 1);
			if (nextLap != null) {
				nextLap.setTime(nextLap.getTime() + lapToDelete.getTime());
				racer.deleteLap(lapToDelete);
				nextLap.setNumber(nextLap.getNumber() - 1);
				updateLapTime(racer, nextLap, true, false);

				// After renumbering, the old next lap carries the deleted number, so this starts
				// at the lap after it. Deleting lap 3 at current lap 6: lap 4 becomes 3, then i=5
				// turns lap 5 into 4 and moves its result.
				for (int i = nextLap.getNumber() + 2; i < racer.getCurrentLap(); ++i) {
					Lap iter = racer.getLap(i);
					iter.setNumber(iter.getNumber() - 1);
					moveLapResult(racer, iter.getNumber() + 1, iter.getNumber());
				}

				racer.setCurrentLap(racer.getCurrentLap() - 1);
                removeLapResult(racer, racer.getCurrentLap());
			}
		}

		if (race.timeLimited()) {
			long now = System.currentTimeMillis();

			int currentLeaderLap = getLeaderLap(racer.getDistance(), null, Racer.Gender.None);
			// In a time-limited race, a racer no longer ahead of the leader's lap is set DNF.
			if (currentLeaderLap >= racer.getCurrentLap()) {
				racer.setDNF(true);
				racer.setStatusUpdateTime(now);
				racer.setFinished(false);
			}

			Distance distance = racer.getDistance();

			if (race.isCompleted() || distance.isCompleted()) {

				// Lap count should reflect the number of complete laps

				if (currentLeaderLap < leaderLap) {
					distance.setLapCount(currentLeaderLap);
					distance.save();

					for (Racer r : distance.getRacers()) {
						// Once the lap count shrinks, DNF racers who reached the new last lap
						// count as finished.
						if (r.DNF() && r.getCurrentLap() == currentLeaderLap + 1) {
							r.setDNF(false);
							r.setStatusUpdateTime(now);
							r.setFinished(true);
							r.setRaceTime(r.getCurrentTime());
							r.setFinishTime(r.getStartTime() + r.getCurrentTime());
							r.save(false);
						}
					}
				}
			}
		}

		racer.save(true);
	}


	/**
	 * Time-limited races end the racer right away as DNF or finished. Otherwise laps are added
	 * until addLapToRacer sets finished, so that call must eventually finish the racer.
	 */
	private void skipLapsUntilRacerFinished(Racer r, Tap tap, boolean updateTeam) {
		if (race.timeLimited()) {
			int leaderLap = r.getDistance().getLeaderCurrentLap();
			if ((!race.lapOrder() || r.getCurrentLap() <= r.firstLap()) && (r.getCurrentLap() < leaderLap || !race.isCompleted())) {
				r.setDNF(true);
			} else {
				r.setFinished(true);
			}

			if (r.finished()) {
				r.setRaceTime(r.getCurrentTime());
				r.setFinishTime(r.getStartTime() + r.getCurrentTime());
			}

			synchronized (racerListSynchObject) {
				startList.remove(r);
				resultList.add(r);
			}
		} else {
			while (!r.finished()) {
				addLapToRacer(r, tap, true, updateTeam);
			}
		}
	}


	private void skipLap(RaceEvent event) {
		Tap tap = event.getTap();
		Racer r = tap != null ? tap.getRacer() : event.getRacer();

		long data = 0;
		// Option 1 replaces the last lap: it is cancelled first, and the tap is deleted at the
		// end.
		if (event.isOptionSet(1)) {
			cancelRacerLap(r);
			if (race.mixedRelayRace()) {
				new MemberUpdater(r, 2).doUpdate();
			}
		}

		if (event.getEventType() == 8) {
			if (!event.isOptionSet(8)) {
				skipLapsUntilRacerFinished(r, tap, false);
				if (race.mixedRelayRace()) {
					MemberUpdater updater = new MemberUpdater(r, 7);
					updater.tap = tap;
					updater.doUpdate();
				}
			} else {
				setRacerStatus(r, 16);
                if (!race.timeLimited()) {
                    // Laps not completed, e.g. lapCount 10 on current lap 4 gives 7.
                    r.setLapsBehind(r.getDistance().getLapCount() - (r.getCurrentLap() - 1));
                }
				if (race.mixedRelayRace()) {
					MemberUpdater updater = new MemberUpdater(r, 5);
					updater.status = 16;
					updater.option = !race.timeLimited();
					updater.doUpdate();
				}
			}
			data = 1;
		} else {
			// The lap before the add is kept so the tap sent out refers to the lap that was
			// skipped.
			int lap = r.getCurrentLap();
			addLapToRacer(r, tap, true);

			if (race.getTimingMode() == Race.TimingMode.Normal &&
					(race.getRole() == Race.DeviceRole.Client || (race.getRole() == Race.DeviceRole.Server && race.isMasterAutoMode()))) {
				Log.d("addLap", "Send add lap to master/helpers");

				Tap skipLap = race.createTap(r.getCurrentTime(), r, lap);
				if (race.getRole() == Race.DeviceRole.Server) {
					skipLap.setReader("BT.WS");
				}
				skipLap.save();
				asynchAddTap(skipLap, false);
				FenraroApplication.getInstance().getDatabase().insertTapToClientQueue(skipLap);

				if ((race.getRole() == Race.DeviceRole.Client && race.isHelperAutoMode()) || (race.getRole() == Race.DeviceRole.Server && race.isMasterAutoMode())) {
					clientUpdater.updateNow(false);
				}
			}
			if (race.mixedRelayRace()) {
				MemberUpdater updater = new MemberUpdater(r, 1);
				updater.tap = tap;
				updater.option = true;
				updater.doUpdate();
			}
		}

		r.setPendingTap(null);
		r.setTimePending(false);
		r.save(false);

        if (tap != null && event.isOptionSet(1)) {
            asynchRemoveTap(tap, true);
            race.deleteTap(tap);
        }

		if (msgHandler != null) {
			sendUpdate(event.getContext(), r, 1, data);
		}
	}


	private void cancelSkipLap(RaceEvent event) {
		Racer racer = event.getRacer();
		Lap lastLap = racer.getLastLap();
		// Only a lap with no tap time, one added by a skip, is undone here.
		if (lastLap != null && lastLap.getTapTime() <= 0) {
			cancelRacerLap(racer);
			if (race.mixedRelayRace()) {
				new MemberUpdater(racer, 2).doUpdate();
			}
			if (event.isOptionSet(16)) {
				Intent updateIntent = new Intent(RaceTimer.class.getName());
				updateIntent.putExtra("eventtype", 4);
				updateIntent.putExtra("racerid", racer.getId());
				FenraroApplication.getInstance().sendBroadcast(updateIntent);
			}
			if (msgHandler != null) {
				sendUpdate(event.getContext(), racer, 1);
			}
		}
	}


	private void moveRacersToLap(RaceEvent event) {
		// Lap 1 or less leaves no laps to skip.
		int lap = event.getRacerStatus(); // Field is overloaded to store a lap number
		if (lap <= 1)
			return;

		for (Racer r : race.getRacers()) {
			if (r.getCurrentLap() < lap && !r.done()) {
				moveRacerToLap(r, lap);

				if (msgHandler != null) {
					sendUpdate(event.getContext(), r, 0);
				}
			}
		}

		// Moving racers may finish some, so results are re-sorted.
		synchronized (racerListSynchObject) {
			Collections.sort(resultList, new RacerTimeComparator());
		}
	}

    private void moveRacersToLeadLap(RaceEvent event) {
        HashMap<Distance, Integer> lapCache = new HashMap<>(race.getDistances().size()); // Cache leader laps by distance
        for (Racer r : startList) {
            if (r.started()) {
                Integer lap = lapCache.get(r.getDistance());
                if (lap == null) {
                    lap = r.getDistance().getLeaderCurrentLap();
                    lapCache.put(r.getDistance(), lap);
                }

                // A leader lap past the lap count means the leader has finished; racers are not
                // moved then.
                if (lap <= r.getDistance().getLapCount() && r.getCurrentLap() < lap) {
                    moveRacerToLap(r, lap);
                    if (msgHandler != null) {
                        sendUpdate(event.getContext(), r, 0);
                    }
                }
            }
        }
    }

    private void markRacersDns(RaceEvent event) {
        // Walks backwards so removing the current entry leaves unvisited indexes unchanged.
        for (int i = startList.size()-1; i >= 0; i--) {
            Racer racer = startList.get(i);
            if (racer.started() && !racer.isTimePending() && !racer.isDnfDnsDsq() && racer.getCurrentLap() == racer.firstLap()) {
                setRacerStatus(racer, 4);
                racer.save(true);
                if (msgHandler != null) {
                    sendUpdate(event.getContext(), racer, 0);
                }
            }
        }
    }

	private void moveRacerToLap(Racer racer, int lap) {
		while (racer.getCurrentLap() < lap && !racer.finished()) {
			Lap newLap = racer.createLap(racer.getCurrentLap(), 0, 0);
			racer.updateCurrentTime(newLap.getTime());
			saveLapTime(racer, newLap);
			racer.setCurrentLap(moveRacerToNextLap(racer, 0));
			// Passing the last lap here finishes the racer with race time 0 and finish time equal
			// to the start time.
			if (racer.getCurrentLap() > racer.getDistance().getLapCount()) {
				synchronized (racerListSynchObject) {
					racer.setFinished(true);
					racer.setFinishTime(racer.getStartTime());
					racer.setRaceTime(0);
					startList.remove(racer);
					resultList.add(racer);
				}
			}
		}

		racer.save(false);
	}


	private void changeTapSequence(RaceEvent event) {
		Tap tap = resequenceTaps(event.getSequence(), event.getNewSequence());

		if (msgHandler != null && tap != null) {
			sendUpdate(0, tap.getRacer(), tap.getSequenceNumber());
		}
	}

	/**
	 * Taps from min to max sequence shift by one, then the moved tap takes toSequence. Moving 7 to
	 * 3: taps 3..7 become 4..8, then the moved tap becomes 3. Both ends must exist, or no sequence
	 * changes.
	 */
	public Tap resequenceTaps(int fromSequence, int toSequence) {
        Tap tap;
		int delta = (fromSequence >= toSequence) ? 1 : -1;
		int from = Math.min(fromSequence, toSequence);
		int to = Math.max(fromSequence, toSequence);

		synchronized (synchObject) {
			tap = findTap(fromSequence);
			if (toSequence != fromSequence) {
				int fromIndex = indexOfTap(from);
				int toIndex = indexOfTap(to);
				if (fromIndex >= 0 && toIndex >= 0) {
					for (int i = fromIndex; i <= toIndex; ++i) {
						Tap iter = taps.get(i);
						iter.setSequenceNumber(iter.getSequenceNumber() + delta);
						iter.save();
					}
					tap.setSequenceNumber(toSequence);
					tap.save();
				}
				// The taps list is kept ordered by sequence number.
				Collections.sort(taps, new TapSequenceComparator());
			}
		}

        return tap;
	}

    private void noBib(RaceEvent event) {
        Tap tap = event.getTap();
        Racer r = tap.getRacer();

        long data = 0;
        if (event.isOptionSet(16384))
            data |= 1024;

        boolean replaceTap;
        if (r != null) {
            // A tap for the racer's most recent lap is undone as a lap. Without a start list the
            // racer record is deleted.
            if (tap.getLapNumber() == r.previousLap()) {
                cancelRacerLap(r);
                if (!race.useStartList()) {
                    race.deleteRacer(r);
                } else {
                    if (race.mixedRelayRace()) {
                        new MemberUpdater(r, 2).doUpdate();
                    }
                    r.setPendingTap(null);
                    r.setTimePending(false);
                    r.save(false);
                }
            } else {
                removeRacerTap(r, tap);
                r.setPendingTap(null);
                r.setTimePending(false);
                r.save(true);
            }
            replaceTap = false;
        } else if ((event.getOptions() & 4) == 0) {
            boolean useSequence = event.isOptionSet(64);
            Tap replacement;
            if (!useSequence) {
                replacement = getFirstUnassignedTap();
            } else {
                replacement = findTap(tap.getSequenceNumber());
            }

            if (replacement != null) {
                synchronized (synchObject) {
                    pendingTaps.remove(replacement);
                }
                if (!useSequence) {
                    race.deleteTap(tap);
                }
                tap = replacement;
                replaceTap = false;
            } else if (!useSequence) {
                replaceTap = true;
            } else {
                return;
            }
        } else {
            // Option 4 keeps this tap as unknown and drops it from pending if it already has a
            // time.
            replaceTap = false;
            synchronized (synchObject) {
                if (tap.getTapTime() != 0) {
                    pendingTaps.remove(tap);
                }
            }
        }

        tap.setRacer(null);
        tap.setUnknown(true);

        // No replacement was found, so this tap itself becomes an unassigned tap, pending while it
        // has no time.
        if (replaceTap) {
            data |= 0x80;
            if (race.isAtFinishTimingMode()) {
                tap.setTapTime(tap.getBibTime());
            }

            if (!event.isOptionSet(16384)) {
                if (race.recordStartOnly()) {
                    tap.setLapNumber(0);
                } else if (race.getTimingMode() == Race.TimingMode.SplitTime) {
                    tap.setLapNumber(race.firstRecordedLap());
                }
            }

            asynchAddTap(tap, false);

            synchronized (synchObject) {
                if (tap.getTapTime() == 0 && !pendingTaps.contains(tap)) {
                    pendingTaps.add(tap);
                    // 0x08 is set in the response when more than one tap is waiting.
                    if (multiplePendingTaps()) {
                        data |= 0x08;
                    }
                }
            }
        }

        tap.save();

        if (msgHandler != null) {
            sendResponse(4, event.getContext(), r, tap.getSequenceNumber(), data | 0x100);
        }
    }

    private void startRacer(RaceEvent event) {
        Racer racer = event.getRacer();
        long startTime = event.getTime();
        if (racer != null && !racer.started()) {
            startRacer(racer, startTime, null);
            if (msgHandler != null) {
                sendUpdate(event.getContext(), racer, 0);
            }
        }
    }

    private void startRacer(Racer racer) {
        if (race.isMassStart()) {
            startRacer(racer, 0, null);
        } else if (race.isIntervalOrPursuit() && timer == null) { // Don't auto start if timer is running
            startRacer(racer, racer.getIntervalTime(), null);
        } else if (race.isWaveStart() && racer.getWave() != null && racer.getWave().started()) {
            startRacer(racer, racer.getWave().getStartTime(), null);
        }
    }

    /**
     * With a non-null list, a racer finished on start goes into that list, and the start and
     * result lists are left unchanged.
     */
    private void startRacer(Racer racer, long racerStartTime, ArrayList<Racer> list) {
        if (racer.started())
            return;

        synchronized (synchObject) {
            racer.setStarted(true);
            racer.setStartTime(racerStartTime);
            racer.setCurrentLap(1);
            racer.setCurrentTime(0);
            racer.setGateTime(racer.getStartTime());

            // In split-time races whose first lap is not recorded, the racer jumps to the first
            // recorded lap. This can finish the racer at the start.
            if (race.isSplitTime() && (race.firstRecordedLap() > 1 || race.recordStartOnly() || (race.skippedLaps() && racer.getDistance().isSkippedLap(1))) &&
                    !(race.recordRaceStart() && race.hasChipStart())) {
                racer.setCurrentLap(0);
                racer.setCurrentLap(moveRacerToNextLap(racer, racerStartTime));
                if (racer.getCurrentLap() > racer.getDistance().getLapCount()) {
                    racer.setFinished(true);
                    racer.setFinishTime(racerStartTime);
                    racer.setRaceTime(0);
                    if (list == null) {
                        startList.remove(racer);
                        resultList.add(racer);
                    } else {
                        list.add(racer);
                    }
                }
            }
            racer.save(false);
        }
	}


	private void restartRacer(RaceEvent event) {
		Racer racer = event.getRacer();
		if (racer == null || !racer.started())
			return;

		Tap tap = event.getTap();
		// A pending tap is detached and its cancel queued before the racer's other taps are
		// handled.
		if (tap != null && tap.getTapTime() == 0) { // a manual restart with pending tap
			racer.setTimePending(false);
			tap.setRacer(null);
			RaceEvent cancelTime = new RaceEvent(5);
			cancelTime.setTap(tap);
			addEvent(cancelTime);
		}

        ArrayList<Tap> tempList = new ArrayList<>();

		synchronized (synchObject) {
			for (int i = taps.size()-1; i >= 0; --i) {
				Tap iter = taps.get(i);
				if (iter.getRacer() == racer) {
					if (!iter.isCancelled())
                        tempList.add(iter);
				}
			}
		}

		// The restart happens through the queued cancel events. The racer is restarted directly
		// only when no live taps exist.
		if (tempList.size() > 0) {
			for (Tap iter : tempList) {
				RaceEvent cancelTime = new RaceEvent(5);
				cancelTime.setRacer(racer);
				cancelTime.setTap(iter);
				addEvent(cancelTime);
			}
		} else {
			racer.restart(false, false);
			if (msgHandler != null) {
				sendUpdate(event.getContext(), racer, 0);
			}
		}

		if (msgHandler != null) {
			sendResponse(event.getEventType(), event.getContext(), racer, 0);
		}
	}

	private void startWave(RaceEvent event) {
		Wave wave = event.getWave();
		if (wave == null)
			return;

        long startTime = event.getTime();

        if (race.isManualWaveStart())
            startTime = event.getTimeStamp() - startTime - race.getLocalStartTime();

        Log.d("startWave", String.format("Starting wave %d - %s", wave.getId(), wave.getName()));

		synchronized (synchObject) {
			DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
			database.beginTransaction();

			try {
                // A negative start moves the race start earlier by that amount and every wave and
                // tap later by it, so this wave starts at 0. With -5000 the race start drops 5000
                // and the others gain 5000.
                if (startTime < 0) {
                    // Adjust the race start time for negative time waves
                    race.setStartTime(race.getStartTime() + startTime);
                    race.save(false);

                    // Shift wave start times and tap times by the same amount
                    adjustWaveStartTimes(-startTime);
                    adjustTapTimes(-startTime);
                    startTime = 0;
                }

                // This stays set only while the wave's racers are started and is cleared in
                // finally, even on failure.
                moveToFirstLap = true;
				boolean recordRacerStarts = race.isSplitTime() && race.isManualWaveStart() && !race.hasChipStart();

				for (Racer racer : wave.getRacers()) {
                    startRacer(racer, startTime, null);

					if (recordRacerStarts && race.recordRacerStart(racer)) {
						RaceEvent event2 = new RaceEvent(18);
						event2.setRacer(racer);
                        event2.setTime(startTime);
						event2.setOptions(50331648);
						addEvent(event2);
					}

					if (msgHandler != null) {
                        sendUpdate(event.getContext(), racer, 0, race.intervalWave() ? 2048L : 0L);
					}
				}

				wave.setStarted(true);
                wave.setStartTime(startTime);

				wave.save();

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();

                moveToFirstLap = false;
			}

			sortLapResults();
		}

		if (msgHandler != null) {
			Message msg = Message.obtain();
			msg.what = event.getEventType();
			Bundle b = new Bundle();
			b.putLong("WaveId", wave.getId());
			b.putLong("Context", event.getContext());
			msg.setData(b);
			sendMessage(msg);
		}

		Intent updateIntent = new Intent(RaceTimer.class.getName());
		updateIntent.putExtra("eventtype", event.getEventType());
		updateIntent.putExtra("WaveId", wave.getId());
		FenraroApplication.getInstance().sendBroadcast(updateIntent);
	}

}
