package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class RaceTimer implements WebRequest.WebRequestListener {
	private Race race;
	private final ArrayList<Tap> taps;
	private final ArrayList<Racer> startList;
	private final ArrayList<Racer> resultList;

	private Handler msgHandler;

	public final Object synchObject;
	public final Object racerListSynchObject;
	
	private void restartWave(RaceEvent raceEvent){
		Wave wave = raceEvent.getWave();
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			// One event object is reused for every racer, with its racer replaced each time.
			RaceEvent event = new RaceEvent(53);
			for(Racer racer: wave.getRacers()){
				if(race.hasChipStart()){
					event.setRacer(racer);
					restartRacer(event);
				}
				racer.restart(false, false);
			}
			wave.restart(false);
			wave.save();
			// The flag is cleared before the timer task is restarted.
			if(race.hasChipStart() && race.isReadDelayExpired()){
				race.setReadDelayExpired(false);
				race.save(false);
				Log.d("restartWave", "Restarting timer task");
				startTimerTask();
			}			
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}

		// Notifications go out only after the transaction has ended.
		if(msgHandler != null){
			Message childmsg = Message.obtain();
			childmsg.what = raceEvent.getEventType();
	
			Bundle b = new Bundle();
			b.putLong("WaveId", wave.getId());
			b.putLong("Context", raceEvent.getContext());
	
			childmsg.setData(b);
			sendMessage(childmsg);
		}
		
		Intent intent = new Intent(RaceTimer.class.getName());
		intent.putExtra("eventtype", raceEvent.getEventType());
		FenraroApplication.getInstance().sendBroadcast(intent);

		// the race is only restarted once no wave has started any more
		for(Wave childWave: race.getWaves()){
			if(childWave.started())
				return;
		}
		raceEvent = new RaceEvent(1003);
		raceEvent.setOptions(32);
		restartRace(raceEvent);
	}

	
	private void finishDistanceWaveRacer(Racer racer, long timeStamp, int winnerLap){
		// A racer counts as finished only once past the leader's lap, or, with lap order, past
		// their first lap. Example: winnerLap 3 and current lap 4 means finished; current lap 3 is
		// DNF, or DNS if the racer never got past the first lap. A winnerLap of 0 never finishes
		// anyone.
		boolean finishedEvents = (winnerLap > 0) && ((racer.getCurrentLap() > winnerLap) || ((race.lapOrder() && (racer.getCurrentLap() > racer.firstLap()))));
		if(finishedEvents){
			racer.setFinished(true);
			racer.setRaceTime(racer.getCurrentTime());
			racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
		}else
			if(!racer.failed()){
				if(racer.getCurrentLap() > racer.firstLap())
					racer.setDNF(true);
				else
					racer.setDNS(true);
				racer.setStatusUpdateTime(timeStamp);
			}
		
		// Both lists change together under the list lock so readers never see a racer in both or
		// in neither.
		synchronized(racerListSynchObject){
			resultList.add(racer);
			startList.remove(racer);
		}
		racer.save(false);
	}
	private void unfinishDistanceWaveRacer(Racer racer){
		racer.setFinished(false);
		racer.clearDnsDnfDsq();
		racer.setRaceTime(0);
		racer.setFinishTime(0);
		synchronized(racerListSynchObject){
			resultList.remove(racer);
			startList.add(racer);
		}
		racer.save(false);
	}

	private void finishWave(RaceEvent raceEvent){
		Wave wave = raceEvent.getWave();
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			int winnerLap = 0;
			long now;
			Distance distance = null;
			ArrayList<Distance> distances = new ArrayList<Distance>();
	
			now = System.currentTimeMillis();
			for(Racer racer: wave.getRacers()){
				// The distance is looked up again only when it changes from the previous racer.
				// Racers of one distance may not be next to each other, so the list is
				// deduplicated.
				if((distance == null) || (distance.getId() != racer.getDistance().getId())){
					distance = racer.getDistance();
	
					// make sure leader lap has been set
					distance._setLeaderLap(getLeaderLap(distance, null, Racer.Gender.None));
	
					if(!distances.contains(distance))
						distances.add(distance);
				}
	
				winnerLap = distance._getLeaderLap();
	
				finishDistanceWaveRacer(racer, now, winnerLap);
	
				if(msgHandler != null){
					sendUpdate(raceEvent.getContext(), racer, 0);
				}
			}
	
			Iterator<Distance> iterator = distances.iterator();
			while(iterator.hasNext()){
				distance = iterator.next();
	
				// Only distances whose racers have all completed get their lap count fixed at the
				// leader's lap.
				if(distance.allCompleted()){
					Log.d("RT", String.format("Distance %s completed", distance.getName()));
					distance.setLapCount(distance._getLeaderLap());
					if(race.lapPenalties())
						distance.setPenaltyCount(distance._getLeaderLap());
					distance.setCompleted(true);
					distance.save();
				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	private void unfinishWave(RaceEvent raceEvent){
		Wave wave = raceEvent.getWave();
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			Distance distance = null;
			ArrayList<Distance> distances = new ArrayList<Distance>();
	
			for(Racer racer: wave.getRacers()){
				if(racer.isFinished() || racer.DNF()){
					if(!distances.contains(racer.getDistance()))
						distances.add(racer.getDistance());
	
					unfinishDistanceWaveRacer(racer);
	
					if(msgHandler != null){
						sendUpdate(raceEvent.getContext(), racer, 0);
					}
				}
			}
			if(race.isIntervalOrPursuit()){
				// now sort start list, just to make sure everything is okay
				Collections.sort(startList, new RacerIntervalComparator());
			}
	
			Iterator<Distance> iterator = distances.iterator();
			while(iterator.hasNext()){
				distance = iterator.next();

				if(distance.isCompleted()){
					Log.d("RT", String.format("Distance %s 'uncompleted'", distance.getName()));
					// Both unfinish paths reset to lap count 1 and penalty count 1000000; keep
					// them the same.
					distance.setLapCount(1);
					if(race.lapPenalties())
						distance.setPenaltyCount(1000000);
					distance.setCompleted(false);
					distance.save();

				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	private void finishDistance(RaceEvent raceEvent){
		long id;
		id = raceEvent.getDistance();
		Distance distance = race.getDistance(id);
		long now;
		int winnerLap;
		winnerLap = getLeaderLap(distance, null, Racer.Gender.None);

		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			now = System.currentTimeMillis();
			for(Racer racer: distance.getRacers()){
	
				finishDistanceWaveRacer(racer, now, winnerLap);
				if(msgHandler != null)
					sendUpdate(raceEvent.getContext(), racer, 0);
			}
			distance.setLapCount(winnerLap);
			if(race.lapPenalties())
				distance.setPenaltyCount(winnerLap);
			distance.setCompleted(true);
			distance.save();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	private void unfinishDistance(RaceEvent raceEvent){
		long id;
		id = raceEvent.getDistance();
		Distance distance = race.getDistance(id);
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.beginTransaction();
		try{
			for(Racer racer: distance.getRacers()){
				if(racer.isFinished() || racer.DNF()){
					unfinishDistanceWaveRacer(racer);
					if(msgHandler != null)
						sendUpdate(raceEvent.getContext(), racer, 0);
				}
			}
			if(race.isIntervalOrPursuit()){
				// now sort start list, just to make sure everything is okay
				Collections.sort(startList, new RacerIntervalComparator());
			}
		
			distance.setLapCount(1);
			if(race.lapPenalties())
				distance.setPenaltyCount(1000000);
			distance.setCompleted(false);
			distance.save();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		} 
	}

	private void setDistanceLastLap(RaceEvent raceEvent){
		Lap lap = raceEvent.getLap();
		Distance distance = race.getDistance(raceEvent.getDistance());
		int count = lap.getNumber();
		distance.setLastLap(count);
		distance.save();
		distance.setLapsBehind(count);
	}

	private void updateRaceTime(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		long racerTime = raceEvent.getTime();
		// The difference from the old race time is applied to finish, lap tap and tap times alike.
		// Example: old 60000, new 61500 gives +1500. A finish time of 0 is set directly instead.
		long timeDiff = racerTime - racer.getRaceTime();
		racer.setRaceTime(racerTime);
		racer.setCurrentTime(racerTime);
		if(racer.getFinishTime() == 0){
			racer.setFinishTime(racerTime);
		}else{
			racer.setFinishTime(racer.getFinishTime() + timeDiff);
		}

		Lap lap = racer.getLap(1);
		if(lap != null){
			lap.setTime(racerTime);
			lap.setTapTime(lap.getTapTime() + timeDiff);
			updateLapTime(racer, lap, false, false);
			lap.save();
		}else{
			// With no lap 1, a lap is created only for a completed single-lap distance. The
			// current lap then becomes 2 to mark that lap as done.
			if(race.isCompleted()){
				if(racer.getDistance().getLapCount() == 1){
					lap = racer.createLap(1, racerTime, racerTime);
					saveLapTime(racer, lap);
					lap.save();
					racer.setCurrentLap(2);
				}
			}
		}
		
		// A failed racer is not marked finished.
		if(!racer.failed())
			racer.setFinished(true);
			
		// Taps are adjusted only while the race is running.
		if(!race.isCompleted()){
			Tap tap = findRacerLastTap(racer);
			if(tap != null){
				// only move the bib time along if it is close to the tap time
				if((tap.getBibTime() != 0) && (Math.abs(tap.getBibTime() - tap.getTapTime()) < 50)){
					tap.setBibTime(tap.getBibTime() + timeDiff);
				}
				tap.setTapTime(tap.getTapTime() + timeDiff);
				tap.save();
			}
		}
		racer.save(false);
		if(msgHandler != null)
			sendUpdate(raceEvent.getContext(), racer, 0);
		Intent intent = new Intent(RaceTimer.class.getName());
		intent.putExtra("eventtype", 4);
		intent.putExtra("racerid", racer.getId());
		FenraroApplication.getInstance().sendBroadcast(intent);
	}
	
	private void updateLapTime(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		long newLapTime = raceEvent.getTime();
		Lap lap = raceEvent.getLap();
		long diff = 0;

		// A missing lap is added only with option 1024, and the context holds the lap number.
		if(lap == null){
			if(raceEvent.isOptionSet(1024)){
				addTimeLimitedLap(racer, (int)raceEvent.getContext(), newLapTime, raceEvent.isOptionSet(4194304) , false);
				if(race.mixedRelayRace()){
					MemberUpdater updater = new MemberUpdater(racer, 17);
					updater.lapNumber = (int)raceEvent.getContext();
					updater.time = newLapTime;
					updater.option = raceEvent.isOptionSet(4194304);
					updater.doUpdate();
	
				}
			}
		}else{
			diff = newLapTime - lap.getTime();
			lap.setTime(newLapTime);
			lap.setTapTime(lap.getTapTime() + diff);

			updateRacerLapTime(racer, lap, diff);
			if(race.mixedRelayRace()){
				MemberUpdater updater = new MemberUpdater(racer, 8);
				updater.lap = lap;
				updater.diff = diff;
				updater.doUpdate();
			}
			if(!race.isCompleted()){
				Tap tap = findRacerTap(racer, lap.getNumber());
				if(tap != null){
					// only move the bib time along if it is close to the tap time
					if((tap.getBibTime() != 0) && (Math.abs(tap.getBibTime() - tap.getTapTime()) < 50)){
						tap.setBibTime(tap.getBibTime() + diff);
					}
					tap.setTapTime(tap.getTapTime() + diff);
					tap.save();
				}
			}else 
				if(raceEvent.isOptionSet(2097152)){
					if(racer.finished() && (racer.getCurrentLap() > racer.getDistance().getLapCount())){
						long newFinishTime = racer.sumOfLapTimes(0);
						racer.setRaceTime(newFinishTime);
						racer.setCurrentTime(racer.getRaceTime());
						racer.setFinishTime(racer.getStartTime() + newFinishTime);
					}
				}
		}
		racer.save(false);
		if(lap != null)
			lap.save();
		if(msgHandler != null)
			sendUpdate(raceEvent.getContext(), racer, 0);
		
		if(raceEvent.isOptionSet(16)){
			Intent intent = new Intent(RaceTimer.class.getName());
			intent.putExtra("eventtype", 4);
			intent.putExtra("racerid", racer.getId());
			FenraroApplication.getInstance().sendBroadcast(intent);
		}
	}
	
	
	
	private void cancelRacerLastLap(RaceEvent raceEvent){
		
		Racer racer = raceEvent.getRacer();
		if((racer != null) && racer.started()){
			cancelRacerLap(racer);
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), racer, 0);
			if(raceEvent.isOptionSet(16)){
				Intent intent = new Intent(RaceTimer.class.getName());
				intent.putExtra("eventtype", 4);
				intent.putExtra("racerid", racer.getId());
				FenraroApplication.getInstance().sendBroadcast(intent);
			}
		}
	}
	private void deleteRacerLap(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		if((racer != null) && racer.started()){
			Lap lap = raceEvent.getLap();
			deleteRacerLap(racer, lap);
			if(raceEvent.isOptionSet(8388608)){
				// also delete every lap after it
				Lap lastLap;
				while((lastLap = racer.getLastLap()) != null){
					deleteRacerLap(racer, lastLap);
				}
			}
			if(race.mixedRelayRace()){
				MemberUpdater updater = new MemberUpdater(racer, 11);
				// The lap from the event is still read after deletion, so it must not be null
				// here.
				updater.lapNumber = lap.getNumber();
				updater.option = raceEvent.isOptionSet(8388608);
				updater.doUpdate();
			}
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), racer, 0);

			if(raceEvent.isOptionSet(16)){
				Intent intent = new Intent(RaceTimer.class.getName());
				intent.putExtra("eventtype", raceEvent.getEventType());
				intent.putExtra("racerid", racer.getId());
				intent.putExtra("lap", lap.getNumber());
				FenraroApplication.getInstance().sendBroadcast(intent);
			}

		}
	}
	private void updateRacerLapFromLap(Racer racer, Lap lap, long diff){
		Lap localLap = racer.getLap(lap.getNumber());
		if(localLap != null){
			localLap.setTime(lap.getTime());
			localLap.setTapTime(lap.getTapTime());
			localLap.save();
		}
		updateRacerLapTime(racer, lap, diff);
	}
	
	private void updateRacerLapTime(Racer racer, Lap lap, long diff){
		if(lap != null){
			// The running time moves only when the edited lap is the latest completed one, and it
			// is clamped at 0.
			if(lap.getNumber() == racer.getCurrentLap() - 1)
				racer.setCurrentTime(Math.max(racer.getCurrentTime() + diff, 0));
		}
		updateLapTime(racer, lap, false, false);
		// For finished racers the race time is rebuilt from the laps, not shifted.
		if(racer.finished() || ((racer.getDistance() != null) && (racer.getCurrentLap() > racer.getDistance().getLapCount()))){
			racer.setRaceTime(racer.sumOfLapTimes(0));
			racer.setCurrentTime(racer.getRaceTime());
		}		
	}
	
	private void updateTapTime(RaceEvent raceEvent){
		Tap tap = raceEvent.getTap();
		long timeDiff = raceEvent.getTime() - tap.getTapTime();
		boolean applyToCategory = raceEvent.isOptionSet(32768);

		// A rejected change still sends an update so the display shows the kept time.
		if(updateRacerTapTime(raceEvent, tap, raceEvent.getTime(), timeDiff)){
			if(applyToCategory && (tap.getRacer() != null)){
				Racer originalRacer = tap.getRacer();
				Racer relativeRacer;
				ArrayList<Racer> racers = new ArrayList<Racer>();
				Wave wave;
				Tap relativeTap;
				
				// Wave starts apply the change to the racer's wave, and mass starts to every
				// racer. Otherwise the list stays empty.
				if(race.isWaveStart()){
					wave = originalRacer.getWave();
					if(wave != null)
						racers = wave.getRacers();
				}else if(race.isMassStart())
					racers = race.getRacers();
				
				Iterator<Racer> iterator = racers.iterator();
				while(iterator.hasNext()){
					relativeRacer = iterator.next();
					if(relativeRacer == originalRacer)
						continue;
		
					relativeTap = race.findRacerTap(relativeRacer, 0);
					if(relativeTap != null){
						relativeTap.setTapTime(raceEvent.getTime());
						updateRacerTapTime(null, relativeTap, raceEvent.getTime(), timeDiff);
					}
				}
			}
		}else{
			if(msgHandler != null)
				sendUpdate(raceEvent.getContext(), tap.getRacer(), tap.getSequenceNumber());
			return;
		}
		
		if(msgHandler != null)
			sendUpdate(raceEvent.getContext(), tap.getRacer(), tap.getSequenceNumber());
	}
	
	
	/**
	 * Moving a tap by timeDiff lengthens lap `lap` and shortens the next lap by the same amount,
	 * and both must stay above 0. Example: lap 2 = 60000 and lap 3 = 55000; +5000 gives 65000 and
	 * 50000, which is allowed, while +55000 leaves lap 3 at 0 and is rejected. For lap 0 only the
	 * next lap is checked.
	 */
	public boolean canUpdateTapTime(Racer racer, int lap, long oldTapTime, long newTapTime){
		long timeDiff = newTapTime - oldTapTime; 
		long minimumTime = 0;
		Lap comparableLap;
		boolean canUpdate = true;

		if(racer != null){
			if(lap > 0){
				comparableLap = racer.getLap(lap);
				if(comparableLap != null){
					if(comparableLap.getTime() + timeDiff <= minimumTime){
						// invalid lap time
						canUpdate = false;
					}
				}
			}
			if(canUpdate){
				comparableLap = racer.getLap(racer.nextLap(lap));
				if(comparableLap != null){
					if(comparableLap.getTime() - timeDiff <= minimumTime){
						// invalid lap time
						canUpdate = false;
					}
				}
			}
		}
		
		return canUpdate;
	}
	
	private boolean updateRacerTapTime(RaceEvent raceEvent, Tap tap, long newTapTime, long timeDiff){
		long previousTime = tap.getTapTime();
		// The tap time is set before the laps are checked and is restored if they reject the
		// change.
		tap.setTapTime(newTapTime);
		Racer racer = tap.getRacer();
		
		if(racer != null){
			if(!updateRacerLapsFromTap(racer, tap, timeDiff)){
				tap.setTapTime(previousTime);
				return false;
			}

			// The bib time follows the tap time only when the two were equal.
			if(previousTime == tap.getBibTime())
				tap.setBibTime(tap.getTapTime());

			if(race.mixedRelayRace()){
				MemberUpdater updater = new MemberUpdater(racer, 12);
				updater.tap = tap;
				updater.diff = timeDiff;
				updater.doUpdate();
			}
		}
		tap.save();
		return true;
	}

	/**
	 * A tap with lap number above 0 moves the end of that lap, so the lap grows by timeDiff and
	 * must stay positive. A tap with lap number 0 moves the racer's start time instead, and the
	 * old start time is kept so it can be put back.
	 */
	private boolean updateRacerLapsFromTap(Racer racer, Tap tap, long timeDiff){
		boolean updateValid = true;  
		long startTime=0;

		if(tap.getLapNumber() > 0){
			Lap lap = racer.getLap(tap.getLapNumber());
			if((lap != null) && (lap.getTime() + timeDiff > 0)){
				lap.setTapTime(tap.getTapTime());
				lap.setTime(lap.getTime() + timeDiff);
				updateLapTime(racer, lap, true, false);
				lap.save();
			}else{
				updateValid = false;
			}
		}else{
			startTime = racer.getStartTime();
			racer.setStartTime(racer.getStartTime() + timeDiff);
		}
		// the following lap absorbs the change
		if(updateValid){
			Lap lap = racer.getLap(racer.nextLap(tap.getLapNumber()));

			if(lap != null){
				// The following lap shrinks by the same amount. If it would reach 0 or less, the
				// update is rejected and a moved start time is restored.
				if(lap.getTime() - timeDiff <= 0){
					updateValid = false;
					if(tap.getLapNumber() == 0)
						racer.setStartTime(startTime);
				}else{
					lap.setTime(lap.getTime() - timeDiff);
					updateLapTime(racer, lap, true, true);
					lap.save();
					if(tap.getLapNumber() == 0){
						racer.setCurrentTime(racer.getCurrentTime() - timeDiff);
						if(racer.finished())
							racer.setRaceTime(racer.getRaceTime() - timeDiff);
					}
				}
			}else{
				// With no following lap, only a lap tap lengthens the running time. A shifted
				// start tap changes nothing more here.
				if(tap.getLapNumber() != 0){
					if(racer.getCurrentTime() + timeDiff <= 0){
						updateValid = false;
					}else{
						racer.setCurrentTime(racer.getCurrentTime() + timeDiff);
						if(racer.finished()){
							racer.setRaceTime(racer.getRaceTime() + timeDiff);
							if(racer.getFinishTime() > 0)
								racer.setFinishTime(racer.getFinishTime() + timeDiff);
						}
					}
				}
			}
		}
		racer.save(false);
		return updateValid;
	}


	/**
	 * The id is taken before deletion so the broadcast can still carry it.
	 */
	public void deleteRacerSynch(RaceEvent raceEvent){
		Racer racer;
		long racerId;
		
		racer = raceEvent.getRacer();
		if(racer == null)
			return;

		racerId = racer.getId();

		synchronized(synchObject){
			deleteRacer(raceEvent);
		}
		
		if(raceEvent.isOptionSet(16)){
			Intent intent = new Intent(RaceTimer.class.getName());
			intent.putExtra("eventtype", raceEvent.getEventType());
			intent.putExtra("racerid", racerId);
			FenraroApplication.getInstance().sendBroadcast(intent);
		}
	}
	private void deleteRacer(RaceEvent raceEvent){
		Racer racer = raceEvent.getRacer();
		
		if(race.useStartList())
			startList.remove(racer);

		resultList.remove(racer);

		// Only a started racer has taps to release.
		if(racer.started()){
			if(racer.getCurrentLap() > 1){
				removeLapResults(racer);
			}
			boolean isIndividualStart = race.isIndividualStart();

			ArrayList<Tap> deletedTaps = new ArrayList<Tap>();
		
			for(Tap tap: taps){
				if(tap.getRacer() != racer)
					continue;
				
				int tapLap = tap.getLapNumber();
				// With a start list, the racer's taps stay as unknown taps. They are reset to lap
				// 0 for individual starts and lap 1 otherwise.
				if(race.useStartList()){
					// the tap is kept as an unknown tap
					tap.setRacer(null);
					tap.setUnknown(true);
					tap.setInvalidBib(false);
					tap.setLapNumber(isIndividualStart ? 0 : 1);

					tap.save();
					
				}else{
					// Taps are only collected here and deleted after the loop over taps ends.
					deletedTaps.add(tap);
				}
				// The scan stops at the tap of the racer's last completed lap.
				if(tapLap == racer.getCurrentLap() - 1)
					break;					
			}

			Iterator<Tap> tapIterator = deletedTaps.iterator();
			while(tapIterator.hasNext()){
				synchDeleteTap(tapIterator.next());
			}
			deletedTaps.clear();
		}		
		// The id is read before the racer is removed from the race.
		long id = racer.getId();
		race.deleteRacer(racer);
		if(msgHandler != null)
			sendResponse(104, raceEvent.getCategory(), id, 0, 0L);
		if(raceEvent.isOptionSet(16)){
			Intent intent = new Intent(RaceTimer.class.getName());
			intent.putExtra("eventtype", 104);
			intent.putExtra("racerid", id);
			FenraroApplication.getInstance().sendBroadcast(intent);
		}
	}

	public int validateNewStartTime(long newStartTime){
		return validateNewStartTime(false, race.getRacers(true), race.getStartTime(), newStartTime);
	}
	public int validateNewStartTime(long newStartTime, long startTime){
		return validateNewStartTime(false, race.getRacers(true), startTime, newStartTime);
	}
	public int validateNewWaveStartTime(Wave wave, long newStartTime){
		if(wave == null)
			return 0;
		ArrayList<Racer> racers = wave.getRacers();

		long waveStartTime = wave.getStartTime();
		// Wave start times are relative, so the race start time is added to compare absolute
		// times.
		return validateNewStartTime(true, racers, race.getStartTime() + waveStartTime, newStartTime + race.getStartTime());
	}
	// returns 0 if valid, 1 if in the future, 2 if a first lap would become empty, 3 if a chip start time would be too early
	private int validateNewStartTime(boolean isWaveStart, ArrayList<Racer> racers, long raceStartTime, long newStartTime){
		long T = 0;
		// The external clock offset lets a start time run ahead of the device clock.
		if(race.useExternalTimer()){
			T = race.getExternalClockDelta();
		}
		
		if(newStartTime > System.currentTimeMillis() + T){
			return 1;
		}
		
		// A negative difference means the start moved later, which shortens first laps. Example:
		// start 1000000 moved to 1005000 gives -5000, so a first lap of 4000 would become negative
		// and 2 is returned.
		long timeDiff = raceStartTime - newStartTime;
		if(timeDiff < 0){
			// Races that record only the start have no laps to check.
			if(!race.recordStartOnly()){
				boolean hasChipStart = race.hasChipStart();
				int firstLap = race.firstRecordedLap();
				Lap firstRacerLap;
				for(Racer racer: racers){
					if(!racer.DNS() && racer.started() && (racer.getCurrentLap() > firstLap)){
						firstRacerLap = racer.getLap(racer.firstLap());
						if(firstRacerLap != null){
							if((firstRacerLap.getTime() + timeDiff) <= 0){
								return 2;
							}else if(hasChipStart && racer.isStartTimeUpdated() && 
									((isWaveStart && (racer.getStartTime() + timeDiff < racer.getWave().getStartTime())) ||
											(racer.getStartTime() + timeDiff < 0))){
								return 3;
							}
						}
					}
				}
			}
		}
		return 0;
	}
}
