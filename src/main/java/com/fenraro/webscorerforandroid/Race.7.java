package com.fenraro.webscorerforandroid;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Race extends RaceHeader {

	private StartType startType;
	private TimingMode timingMode;
	private TimingMode originalTimingMode;
	private ResultsOrder resultsOrder;
	private long options;
	private long displayOptions;
	private PaceMetric paceMetric;
	private int lapMetric;
	private WaveType waveType;
	private int startInterval;
	private int racersPerInterval;
	private int accuracy;
	private ArrayList<Racer> racers;
	private TeamScoring teamScoring;
	private Penalty penalty;
	private Handicap handicap;
	private String thirdGender;
	private String thirdGenderShort;
	private SynchMode synchMode;
	private ArrayList<Integer> recordedLaps;
	private ArrayList<Integer> collectedLaps;
	private int timingPoints;
	private String language;
	private int excludeTopN;
	private PhotoCellTimer.PhotoCellType pcType;
	private int pcConnectionType;
	private String pcIpAddress;
	private int pcPort;
	private int pcDeadTime;
	private int scanCodeLength;
	private IpAddress[] readerAddresses;
	private int readerTimeout;
	private String deviceId;
	private long flags;
	private RFIDReader.ReaderType chipTimingSystem;
	private int antennaCount;
	private ScannerType scannerType;
	private int antennaPower;
	private int shortestLap;
	private int chipReadDelay;
	private int tagCount;
	private int chipIdLength;
	private int aggregatePeriod;
	private String emailNotes;
	private int buttonKey;
	private int altShiftCtrl;

	public enum TimingMode {
		Normal(0), BibsAtFinish(1), SplitTime(2), NamesAtFinish(3);

		private final int intValue;

		private static final Map<Integer, TimingMode> intToEnum = new HashMap<Integer, TimingMode>();

		static {
			for (TimingMode type : values()) {
				intToEnum.put(type.toInteger(), type);
			}
		}

		TimingMode(int intValue) {
			this.intValue = intValue;
		}

		public int toInteger() {
			return intValue;
		}

		public static TimingMode fromInteger(int i) {
			return intToEnum.get(Integer.valueOf(i));
		}
	}

	public static class IpAddress {
		public String address;
		public int port;
		public String manufacturer;
		public int antennaCount;
		public int antennaPower;
		public String lynxAddress;
		public int lynxPort;
		public int lynxSyncType = LynxConnector.LynxSyncType.Internal.toInteger();
		public long id;
	}

	/**
	 * Copies settings only, never racers, taps or results. Download and origin-registration state
	 * start cleared so the new race is treated as fresh.
	 */
	public void copyRaceSettings(Race newRace) {
		newRace.setStartType(startType);
		newRace.setSport(sport);
		newRace.setLanguage(language);
		newRace.setEmailNotes(emailNotes);

		// The bits in this mask are cleared so they never carry into the new race; every other
		// flag bit is copied as is.
		newRace.setFlags(flags & ~0x2000204080L);
		newRace.setOriginRegistration(false);
		// The account is carried over only for self-timed races.
		if (isSelfTimed())
			newRace.setAccountId(accountId);
		newRace.setResultsDownloaded(false);
		newRace.setPeerDownloaded(false);

		newRace.setOptions(options);
		newRace.setDisplayOptions(displayOptions);
		newRace.setExcludeTopN(excludeTopN);
		
		newRace.setTimingMode(timingMode);
		newRace.setTimingPoints(timingPoints);
		newRace.setSynchMode(synchMode);
		newRace.setOriginalTimingMode(getOriginalTimingMode());

		newRace.setResultsOrder(resultsOrder);
		newRace.setPaceMetric(paceMetric);
		newRace.setLapMetric(lapMetric);
		newRace.setStartInterval(startInterval);
		newRace.setRacersPerInterval(racersPerInterval);
		newRace.setWaveType(waveType);
		newRace.setAccuracy(accuracy);
		newRace.setTimeZone(timeZone);
		newRace.setOpenTime(openTime);
		newRace.setCloseTime(closeTime);
		newRace.setThirdGender(thirdGender);
		newRace.setThirdGenderShort(thirdGenderShort);

		newRace.setChipTimingSystem(chipTimingSystem);
		// An Orbiter system is never copied; the new race gets LLRP in its place.
		if (newRace.chipTimingSystem == RFIDReader.ReaderType.Orbiter)
			newRace.setChipTimingSystem(RFIDReader.ReaderType.LLRP);

		newRace.setShortestLap(shortestLap);
		newRace.setChipReadDelay(chipReadDelay);
		newRace.setTagCount(tagCount);
		newRace.setChipIdLength(chipIdLength);
		newRace.setAggregatePeriod(aggregatePeriod);
		newRace.setAntennaCount(antennaCount);

		newRace.setPcType(pcType);
		newRace.setPcConnectionType(pcConnectionType);
		newRace.setPcIpAddress(pcIpAddress);
		newRace.setPcPort(pcPort);
		newRace.setPcDeadTime(pcDeadTime);

		newRace.setScanCodeLength(scanCodeLength);
		newRace.setScannerType(scannerType);

		newRace.setReaderTimeout(readerTimeout);
		newRace.setButtonKey(buttonKey);
		newRace.setAltShiftCtrl(altShiftCtrl);

		// Device id and type describe the device running this copy, not the source race.
		newRace.setDeviceId(FenraroApplication.getInstance().deviceId());
		newRace.setDeviceType(Build.MANUFACTURER + " " + Build.MODEL);

		for (LapName lap : this.getLapNames()) {
			newRace.setLapNameForLap(lap.getNumber(), lap.getName(),
					lap.getCode());
		}

		// Handicap, penalty and team scoring are copied field by field into the objects the new
		// race already holds, and only when this race uses them.
		if (handicaps()) {
			Handicap newHandicap = newRace.getHandicap();
			newHandicap.setType(handicap.getType());
			newHandicap.setOptions(handicap.getOptions());
			newHandicap.setaFactor(handicap.getaFactor());
			newHandicap.setbFactor(handicap.getbFactor());
			newHandicap.setAutoMode(handicap.getAutoMode());
		}

		if (penalties()) {
			Penalty newPenalty = newRace.getPenalty();
			newPenalty.setType(penalty.getType());
			newPenalty.setOptions(penalty.getOptions());
			newPenalty.setLapPenalty(penalty.lapPenalty());
		}

		if (teamScores()) {
			TeamScoring newScoring = newRace.getTeamScoring();
			newScoring.setType(teamScoring.getType());
			newScoring.setMinMembers(teamScoring.getMinMembers());
			newScoring.setScoringMembers(teamScoring.getScoringMembers());
			newScoring.setOptions(teamScoring.getOptions());
			newScoring.setDisplayOptions(teamScoring.getDisplayOptions());
			newScoring.setMaxDisplacers(teamScoring.getMaxDisplacers());
			newScoring.setPointsForFirst(teamScoring.getPointsForFirst());
			newScoring.setCombineType(teamScoring.getCombineType());
			newScoring.setCustomPoints(teamScoring.copyPoints());
		}

		// Each reader address is copied into a new object so the two races share none.
		// Manufacturer and id are not carried over.
		if (getReaderAddresses() != null) {
			IpAddress newAddr[] = new IpAddress[getReaderAddresses().length];
			int i = 0;
			for (IpAddress addr : getReaderAddresses()) {
				IpAddress newIpAddress = new IpAddress();
				newIpAddress.address = addr.address;
				newIpAddress.port = addr.port;
				newIpAddress.antennaCount = addr.antennaCount;
				newIpAddress.antennaPower = addr.antennaPower;
				newIpAddress.lynxAddress = addr.lynxAddress;
				newIpAddress.lynxPort = addr.lynxPort;
				newIpAddress.lynxSyncType = addr.lynxSyncType;
				newAddr[i++] = newIpAddress;
			}
			newRace.setReaderAddresses(newAddr);
		}
	}

	public Racer cloneRacer(Race newRace, Racer racer) {
		return cloneRacer(newRace, racer, true);
	}

	/**
	 * Category, wave and distance are matched by name in the new race, while teams are created
	 * there by name and type. Peer id is kept and the zombie mark is always cleared.
	 */
	public Racer cloneRacer(Race newRace, Racer racer, boolean fullData) {
		Racer newRacer = newRace.createNewRacer(racer.getName(), racer
				.getBib(), false, fullData);

		newRacer.setPeerId(racer.getPeerId());
		newRacer.setZombie(false);
		newRacer.setAge(racer.getAge());
		newRacer.setDateOfBirth(racer.getDateOfBirth());
		newRacer.setGender(racer.getGender());
		newRacer.setEmail(racer.getEmail());
		newRacer.setInfo1(racer.getInfo1());
		newRacer.setInfo2(racer.getInfo2());
		newRacer.setHandicap(racer.getHandicap());
		newRacer.setInterval(racer.getInterval());
		newRacer.setUserId(racer.getUserId());
		newRacer.setPredictedTime(racer.getPredictedTime());
		newRacer.setRfidTag(racer.getRfidTag());
		newRacer.setRfidTag2(racer.getRfidTag2());

		// The multi-distance check is made on this race. A racer whose distance name has no match
		// in the new race gets no distance.
		if (multiDistance()) {
			Distance distance = newRace.findDistance(racer.getDistance()
					.getName());
			if (distance != null)
				newRacer.addToDistance(distance);
		}

		Category category = racer.getCategory();
		if (category != null) {
			Category newCategory = newRace.findCategory(category.getName());
			newRacer.addToCategory(newCategory);
		}

		Team team = racer.getTeam();
		if (team != null) {
			Team newTeam = newRace.createTeam(team.getName(), team.getType());
			if (newTeam != null)
				newRacer.addToTeam(newTeam);
		}
		Team team2 = racer.getTeam2();
		if (team2 != null) {
			Team newTeam2 = newRace.createTeam(team2.getName(), team2.getType());
			if (newTeam2 != null)
				newRacer.addToTeam(newTeam2);
		}

		Wave wave = racer.getWave();
		if (wave != null) {
			Wave newWave = newRace.findWave(wave.getName());
			newRacer.addToWave(newWave);
		}

		// If relay, add all team members to relay team
		if (newRacer instanceof RelayTeam) {
			RelayTeam newRelay = (RelayTeam) newRacer;
			if (racer instanceof RelayTeam) {
				RelayTeam oldRelay = (RelayTeam) racer;
				for (Racer oldMember : oldRelay.getMembers()) {
					Racer member = newRelay.createMember(oldMember.getName(),
							oldMember.getRelayLeg());
					member.setIntBib(oldMember.getIntBib());
					member.setTextBib(oldMember.getTextBib());
					member.setRfidTag(oldMember.getRfidTag());
					member.setRfidTag2(oldMember.getRfidTag2());
					member.save(false);
				}
			} else {
				Log.d("cloneRacer", "Error:Relay race should only have Teams!");
			}
		}

		HashMap<String, RacerProperty> properties = racer.cloneProperties();
		if (properties.size() > 0)
			newRacer._setProperties(properties);

		return newRacer;
	}

	/**
	 * Both bibs must be the same type, Integer or String. Callers use only the sign of the result.
	 */
	private int compareBibs(Object bib1, Object bib2) {
		if (bib1 instanceof Integer) {
			Integer int1 = (Integer) bib1;
			Integer int2 = (Integer) bib2;
			return int1 - int2;
		} else {
			return ((String) bib1).compareToIgnoreCase((String) bib2);
		}
	}

	/**
	 * Binary search; the list must already be sorted in the same bib order. With duplicate bibs
	 * any one match may be returned; -1 when none or when the list is empty.
	 */
	private int findBibInSortedArray(Object bib, ArrayList<Racer> racers) {

		if (racers.size() == 0)
			return -1;
		boolean found = false;
		int first = 0;
		int last = racers.size() - 1;
		int mid = -1;
		while (first <= last) {
			mid = (first + last) / 2;
			Racer midRacer = racers.get(mid);
			int comp = compareBibs(bib, midRacer.getBib());
			if (comp == 0) {
				found = true;
				break;
			} else if (comp < 0) {
				last = mid - 1;
			} else {
				first = mid + 1;
			}
		}
		if (found) {
			return mid;
		} else {
			return -1;
		}
	}

	private int findPeerIdInSortedArray(int peerId, ArrayList<Racer> racers) {

		if (racers.size() == 0)
			return -1;
		boolean found = false;
		int first = 0;
		int last = racers.size() - 1;
		int mid = -1;
		while (first <= last) {
			mid = (first + last) / 2;
			Racer midRacer = racers.get(mid);
			if (peerId == midRacer.getPeerId()) {
				found = true;
				break;
			} else if (peerId < midRacer.getPeerId()) {
				last = mid - 1;
			} else {
				first = mid + 1;
			}
		}
		if (found) {
			return mid;
		} else {
			return -1;
		}
	}

	/**
	 * A null or empty name never matches. The comparison is case sensitive.
	 */
	private int findNameInSortedArray(String name, ArrayList<Racer> racers) {
		if (racers.size() == 0 || TextUtils.isEmpty(name))
			return -1;
		boolean found = false;
		int first = 0;
		int last = racers.size() - 1;
		int mid = -1;
		while (first <= last) {
			mid = (first + last) / 2;
			Racer midRacer = racers.get(mid);
			int comp = name.compareTo(midRacer.getName());
			if (comp == 0) {
				found = true;
				break;
			} else if (comp < 0) {
				last = mid - 1;
			} else {
				first = mid + 1;
			}
		}
		if (found) {
			return mid;
		} else {
			return -1;
		}
	}

	public void mergeSplitData(Race race) {

		boolean hasIntervals = !hasIntervals();
		boolean startWaves = isManualWaveStart();
		boolean startTimesDone = startTimesCollected();

		ArrayList<Integer> defaultLaps = race.getRecordedLaps();
		// A source with no recorded laps is treated as an empty list.
		if (defaultLaps == null)
			defaultLaps = new ArrayList<Integer>();
		// Whether the splits of the source race were merged before
		boolean alreadyCollected = false;
		// Only the first lap the source recorded is checked against the laps already collected
		// here.
		if (defaultLaps.size() > 0) {
			int lap = defaultLaps.get(0);
			for (int testLap : collectedLaps)
				if (testLap == lap) {
					alreadyCollected = true;
					break;
				}
		} else if (race.recordRaceStart()) {
			alreadyCollected = startTimesDone;
		}
		ArrayList<Racer> matchRacers = null;
		// Above 500 racers the list is sorted once so each source racer is found by binary search.
		// Relay races always use the find methods.
		if (!relayRace() && getRacers().size() > 500) {
			matchRacers = getRacers();
			if (useBibs() && !relayRace())
				Collections.sort(matchRacers, new RacerBibComparator());
			else
				Collections.sort(matchRacers, new RacerNameComparator());
		}

		// In time-limited races a distance's lap count only grows, up to the source's leader lap.
		if (timeLimited()) {
			for (Distance distanceToAdd : race.raceDistances()) {
				int additionalLaps = distanceToAdd.getLeaderLap();
				Distance distance = findDistance(distanceToAdd.name);
				if (distance != null
						&& additionalLaps > distance.getLapCount()) {
					distance.setLapCount(additionalLaps);
				}
			}
		}
		for (Racer sourceRacer : race.getRacers()) {
			Racer racer = null;
			if (useBibs() && !relayRace()) {
				if (matchRacers == null)
					racer = findRacerByBib(sourceRacer.getBib());
				else {
					int pos = findBibInSortedArray(sourceRacer.getBib(),
							matchRacers);
					if (pos >= 0)
						racer = matchRacers.get(pos);
				}
			} else {
				if (matchRacers == null)
					racer = findRacerByName(sourceRacer.getName());
				else {
					int pos = findNameInSortedArray(sourceRacer.getName(),
							matchRacers);
					if (pos >= 0)
						racer = matchRacers.get(pos);
				}
			}

			if (racer != null) {

				// Start times come from the source only when it recorded this racer's start and
				// this race did not.
				if (hasIntervals && !recordRacerStart(racer)
						&& race.recordRacerStart(sourceRacer)) {

					if (racer.getStartTime() == 0) {
						racer.setStartTime(sourceRacer.getStartTime());
						if (startWaves) {
							Wave wave = racer.getWave();
							// The first racer merged into a wave with no start time sets the
							// wave's start time.
							if (wave.getStartTime() == 0)
								wave.setStartTime(racer.getStartTime());
						}
						if (!multiLap()) {
							// Example: finish 3,600,000 and start 600,000 give a race time of
							// 3,000,000.
							long time = racer.getFinishTime()
									- racer.getStartTime();
							racer.setRaceTime(time);
							racer.setCurrentTime(time);
							Lap lap = racer.getLap(1);
							if (lap != null)
								lap.setTime(time);
						} else {
							int lap = 0;
							Lap lapObject = null;
							// A timed lap has the start time subtracted only when it is the first
							// lap or follows a missing or untimed lap.
							while (lap < racer.getDistance().getLapCount()) {
								lap++;
								Lap prevLapObject = lapObject;
								lapObject = racer.getLap(lap);
								if (prevLapObject == null && lapObject != null
										&& lapObject.getTime() != 0)
									lapObject.setTime(lapObject.getTime()
											- racer.getStartTime());
								// A lap without a time does not count as a timed previous lap
								if (lapObject != null && lapObject.getTime() == 0)
									lapObject = null;
							}
						}
					} else if (racer.getStartTime() != sourceRacer
							.getStartTime()) {
						// When the start moves, only lap 1 shifts. Example: start 1,000 becomes
						// 1,500, so lap 1 goes from 10,000 to 9,500.
						long difference = sourceRacer.getStartTime()
								- racer.getStartTime();
						racer.setStartTime(sourceRacer.getStartTime());
						Lap lapObject = racer.getLap(1);
						if (lapObject != null && lapObject.getTime() != 0)
							lapObject.setTime(lapObject.getTime() - difference);
					}
					// From here on, merged lap times are converted from absolute to
					// start-relative.
					startTimesDone = true;
				}

				for (int i = 0; i < defaultLaps.size(); i++) {
					int lapNumber = racer.getDistance().raceLapToDistanceLap(
							defaultLaps.get(i));

					// Recorded race laps that map outside 1..lapCount for the racer's distance are
					// skipped.
					if (lapNumber <= racer.getDistance().getLapCount()
							&& lapNumber > 0) {
						boolean finished = lapNumber == racer.getDistance()
								.getLapCount();

						Lap sourceLap = sourceRacer.getLap(lapNumber);
						if (sourceLap != null) {
							Lap lap = racer.getLap(lapNumber);
							if (lap == null)
								lap = racer.createNewLap(lapNumber, 0, 0);
							long previousLapTime = lap.getTime();
							long sourceLapTime = sourceLap.getTime();
							if (startTimesDone && hasIntervals)
								sourceLapTime -= racer.getStartTime();
							long split = 0;
							// The lap stores only its own split. Example: source 1,800 with
							// earlier laps summing 1,200 gives 600.
							if (multiLap()) {
								split = racer.getSplitLapTimeSum(lapNumber - 1);
								if (split > 0)
									sourceLapTime -= split;
							}

							lap.setTime(sourceLapTime);
							long tapTime = racer.calculateTapTimeForLap(lap);
							if (tapTime > 0)
								lap.setTapTime(tapTime);

							// A later lap that is already timed was measured against this lap's
							// old value, so it is shifted to keep its absolute time.
							Lap nextLap = racer.getLap(lapNumber + 1);
							if (nextLap != null && nextLap.getTime() > 0) {
								// Previously empty lap: the next lap still included this lap and
								// the earlier laps, so both are removed.
								if (previousLapTime <= 0)
									nextLap.setTime(nextLap.getTime() - split
											- sourceLapTime);
								else {
									long difference = sourceLapTime
											- previousLapTime;
									// With long values this catches any nonzero difference.
									if (Math.abs(difference) > 0.01)
										nextLap.setTime(nextLap.getTime()
												- difference);
								}
							}

							// The final lap finishes the racer only when this race has not itself
							// recorded the last lap for that distance. Failed racers stay
							// unfinished.
							if (finished
									&& lastRecordedLapForDistance(racer
											.getDistance()) < racer
											.getDistance().getLapCount()) {
								if (!racer.failed()) {
									racer.setFinished(true);
									racer.setFinishTime(lap.getTapTime());
									racer.setCurrentLap(racer.getDistance()
											.getLapCount() + 1);
								}
							}
						}
						if (penalties() && lapPenalties()) {
							ArrayList<RacerPenalty> penalties = sourceRacer
									.getPenalties();
							// Source penalties are indexed by lap, lap 1 at index 0. A racer with
							// no penalties is reset before the first one is added.
							if (penalties != null
									&& lapNumber <= penalties.size()) {
								RacerPenalty penalty = penalties
										.get(lapNumber - 1);
								if (penalty != null) {
									ArrayList<RacerPenalty> dstPenalties = racer
											.getPenalties();
									if (dstPenalties == null
											|| dstPenalties.size() == 0)
										racer.resetPenalties();
									racer.addPenalty(penalty.getNumber(),
											penalty.getValue());
								}
							}
						}
					}
				}
				// A failed time-limited racer takes the source's current lap when the source got
				// further, or when the source also failed but earlier.
				if (timeLimited() && racer.failed()
						&& ((!sourceRacer.failed() && sourceRacer
								.getCurrentLap() > racer.getCurrentLap())
						|| (sourceRacer.failed() && sourceRacer.getCurrentLap() < racer
								.getCurrentLap()))) {
					racer.setCurrentLap(sourceRacer.getCurrentLap());
				}
				// The DNF/DNS/DSQ status is copied only when the source recorded the distance's
				// final lap, and never in time-limited races.
				if (!racer.isDnfDnsDsq() && sourceRacer.isDnfDnsDsq()
						&& !timeLimited()
						&& race.lastRecordedLapForDistance(sourceRacer
								.getDistance()) == sourceRacer.getDistance()
								.getLapCount()) {
					racer.setDNF(sourceRacer.DNF());
					racer.setDNS(sourceRacer.DNS());
					racer.setDSQ(sourceRacer.DSQ());
					racer.setFinished(false);
				}
			}
		}
		// Without bibs, taps are matched by peer id, so the list is re-sorted to suit that binary
		// search.
		if (matchRacers != null && !useBibs())
			Collections.sort(matchRacers, new RacerPeerIdComparator());
		for (Tap sourceTap : race.getTaps()) {
			Racer racer = null;
			Tap tap = null;
			Racer sourceRacer = sourceTap.getRacer();
			if (sourceRacer != null) {
				if (useBibs()) {
					if (matchRacers == null) {
						if (relayRace())
							racer = findRacerByLegBib(sourceRacer.getBib());
						else
							racer = findRacerByBib(sourceRacer.getBib());
					} else {
						int pos = findBibInSortedArray(sourceRacer.getBib(),
								matchRacers);
						if (pos >= 0)
							racer = matchRacers.get(pos);
					}
				} else {
					if (matchRacers == null)
						racer = findRacerByPeerId(sourceRacer.getPeerId());
					else {
						int pos = findPeerIdInSortedArray(
								sourceRacer.getPeerId(), matchRacers);
						if (pos >= 0)
							racer = matchRacers.get(pos);
					}
				}
				if (racer != null)
					tap = findTap(racer, sourceTap.getLapNumber());
			}

			// Taps with no matching racer are still created, with a null racer. An existing tap
			// for the racer and lap is overwritten.
			if (tap == null) {
				tap = createTapWithSequence(sourceTap.getSequenceNumber(),
						sourceTap.getTapTime(), racer);
				tap.setLapNumber(sourceTap.getLapNumber());
			} else {
				tap.setSequenceNumber(sourceTap.getSequenceNumber());
				tap.setTapTime(sourceTap.getTapTime());
			}
			tap.setBibTime(sourceTap.getBibTime());
			tap.setChannel(sourceTap.getChannel());
			tap.setRfidTag(sourceTap.getRfidTag());
			tap.setReader(sourceTap.getReader());
			tap.setAntennaId(sourceTap.getAntennaId());
			tap.setSignalStrength(sourceTap.getSignalStrength());
		}
		// Laps are marked collected only once per source. Time-limited races skip laps above
		// timingPoints, and lap 0 records that race-start times were merged.
		if (!(alreadyCollected || allSplitsCollected())) {
			for (Integer i : defaultLaps) {
				if (!timeLimited() || i.intValue() <= timingPoints)
					addCollectedLap(i);
			}
			if (hasIntervals && race.recordRaceStart()) {
				addCollectedLap(0);
			}
		}
		// Once every split is in, the race switches from SplitTime to Normal and remembers the
		// original mode.
		if (allSplitsCollected()) {
			originalTimingMode = TimingMode.SplitTime;
			timingMode = TimingMode.Normal;
			for (Racer racer : racers) {
				// Time-limited: a racer past the distance's last lap finishes, and any other racer
				// with a finished lap is DNF.
				if (timeLimited() && !racer.DNS() && !racer.DSQ()) {
					int lastLap = racer.getLastFinishedLap();
					if (lastLap > 0) {
						int nextLap = lastLap + 1;
						racer.setCurrentLap(nextLap);
						racer.setFinished(racer.getCurrentLap() > racer.getDistance().getLapCount());
						racer.setDNF(!racer.finished());
					}
				}
				// Race time is rebuilt from the sum of the timed laps.
				long sum = racer.sumOfTimedLaps(0);
				racer.setRaceTime(sum);
				racer.setCurrentTime(sum);
			}
		}
		save(true);
	}

}
