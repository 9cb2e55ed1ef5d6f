package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Race extends RaceHeader with its distances, categories, waves, racers, taps and teams, and works
 * out wave membership, gender labels and copies of the race.
 */
public class Race extends RaceHeader
{
	private long startTime;
	private long finishTime;
	private long gen0TemplateId;
	private String thirdGender;
	private String thirdGenderShort;

	private double latitude;
	private double longitude;

	private StartType startType;
	private WaveType waveType;
	private String guid;
	private int peerId;
	private DeviceRole role;

	private ArrayList<Distance> distances;
	private ArrayList<Category> categories;
	private ArrayList<Wave> waves;
	private ArrayList<Racer> racers;
	private ArrayList<Tap> taps;
	private ArrayList<Team> teams;
	private ArrayList<Team> team2s;
	private Penalty penalty;

	public enum WaveType
	{
		Undefined(0),
		Distance(1),
		Category(2),
		DistCat(3),
		Custom(4);

		private final int intValue;
		private static final Map<Integer, WaveType> intToEnum = new HashMap<Integer, WaveType>();

		static
		{
			for (WaveType type : WaveType.values())
				intToEnum.put(type.toInteger(), type);
		}

		WaveType(int value)
		{
			intValue = value;
		}

		public int toInteger()
		{
			return intValue;
		}

		/**
		 * Returns null for a code that is not listed, so callers reading stored values must handle
		 * null.
		 */
		public static WaveType fromInteger(int val)
		{
			return intToEnum.get(val);
		}
	}

	public Distance findDistance(String name)
	{
		if (TextUtils.isEmpty(name))
			return null;

		java.util.Iterator<Distance> it = distances.iterator();
		while (it.hasNext())
		{
			Distance distance = it.next();
			String distanceName = distance.getName();
			if (!TextUtils.isEmpty(distanceName) && distanceName.compareToIgnoreCase(name) == 0)
				return distance;
		}

		return null;
	}

	public Category findCategory(String name)
	{
		if (TextUtils.isEmpty(name))
			return null;

		java.util.Iterator<Category> it = categories.iterator();
		while (it.hasNext())
		{
			Category category = it.next();
			String categoryName = category.getName();
			if (!TextUtils.isEmpty(categoryName) && categoryName.compareToIgnoreCase(name) == 0)
				return category;
		}

		return null;
	}

	public Wave findWave(String name)
	{
		if (TextUtils.isEmpty(name))
			return null;

		java.util.Iterator<Wave> it = waves.iterator();
		while (it.hasNext())
		{
			Wave wave = it.next();
			String waveName = wave.getName();
			if (!TextUtils.isEmpty(waveName) && waveName.compareToIgnoreCase(name) == 0)
				return wave;
		}

		return null;
	}

	/**
	 * Only waves of type 1 are matched. For Distance and Category wave types only the first id is
	 * used, and catId is ignored. Undefined and Custom wave types always return null.
	 */
	public Wave findWave(long distId, long catId)
	{
		Iterator<Wave> it;
		Wave wave;

		if (waveType == WaveType.Distance)
		{
			it = waves.iterator();
			while (it.hasNext())
			{
				wave = it.next();
				if (wave.getType() == 1 &&
					wave.getDistanceId() == distId)
					return wave;
			}
		}
		else if (waveType == WaveType.Category)
		{
			it = waves.iterator();
			while (it.hasNext())
			{
				wave = it.next();
				if (wave.getType() == 1 &&
					wave.getCategoryId() == distId)		// Category waves are keyed by the first id
					return wave;
			}
		}
		else if (waveType == WaveType.DistCat)
		{
			it = waves.iterator();
			while (it.hasNext())
			{
				wave = it.next();
				if (wave.getType() == 1 &&
					wave.getDistanceId() == distId &&
					wave.getCategoryId() == catId)
					return wave;
			}
		}

		return null;
	}

	/**
	 * Zero for either id acts as a wildcard. For example, (5, 0) returns every type 1 wave with
	 * distance 5, whatever its category, and (0, 0) returns all type 1 waves. The result is a new
	 * list and may be empty.
	 */
	public ArrayList<Wave> findWaves(long distId, long catId)
	{
		ArrayList<Wave> list = new ArrayList<Wave>();
		Iterator<Wave> it = waves.iterator();
		while (it.hasNext())
		{
			Wave wave = it.next();
			if (wave.getType() == 1 &&
				(distId == 0 || wave.getDistanceId() == distId) &&
				(catId == 0 || wave.getCategoryId() == catId))
				list.add(wave);
		}

		return list;
	}

	/**
	 * A wave that has not started still counts as ready if it has no racers. With no waves the
	 * result is true.
	 */
	public boolean haveAllWavesStarted()
	{
		java.util.Iterator<Wave> it = waves.iterator();
		while (it.hasNext())
		{
			Wave wave = it.next();

			if (!wave.started())
			{
				if (wave.getRacerCount(true) > 0)
					return false;
			}
		}

		return true;
	}

	/**
	 * Unlike the other finders, the name is not checked for empty; a null name throws once it is
	 * compared with a non-empty team name. Matching ignores case and returns the first hit.
	 */
	public Team findTeam(String name, Team.TeamType teamType)
	{
		java.util.Iterator<Team> it = (teamType == Team.TeamType.Team ? teams.iterator() : team2s.iterator());
		while (it.hasNext())
		{
			Team team = it.next();
			String teamName = team.getName();
			if (!TextUtils.isEmpty(teamName) && teamName.compareToIgnoreCase(name) == 0)
				return team;
		}

		return null;
	}

	/**
	 * Only racers with no wave, or in an auto-created wave, are moved, so waves chosen by hand are
	 * kept. Custom returns before any database work.
	 */
	public void autoAssignWaves()
	{
		if (waveType == WaveType.Custom)
			return;

		// setTransactionSuccessful is reached only when no step threw; endTransaction runs in
		// either case.
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		database.beginTransaction();
		try
		{
			if (waveType == WaveType.Distance)
			{
				Iterator<Distance> dit = distances.iterator();
				while (dit.hasNext())
				{
					Distance distance = dit.next();
					Wave wave = findWave(distance.getId(), 0);
					if (wave != null)
					{
						Iterator<Racer> rit = distance.getRacers().iterator();
						while (rit.hasNext())
						{
							Racer racer = rit.next();
							if (racer.getWave() == null || racer.getWave().isAutoCreated())
								racer.addToWave(wave);
						}
					}
				}
			}
			else if (waveType == WaveType.Category)
			{
				Iterator<Category> cit = categories.iterator();
				while (cit.hasNext())
				{
					Category category = cit.next();
					Wave wave = findWave(category.getId(), 0);
					if (wave != null)
					{
						Iterator<Racer> rit = category.getRacers().iterator();
						while (rit.hasNext())
						{
							Racer racer = rit.next();
							if (racer.getWave() == null || racer.getWave().isAutoCreated())
								racer.addToWave(wave);
						}
					}
				}
			}
			else if (waveType == WaveType.DistCat)
			{
				java.util.Iterator<Distance> dit = distances.iterator();
				while (dit.hasNext())
				{
					Distance distance = dit.next();
					// The default distance gets no distance-category waves.
					if (distance.isDefault())
						continue;	// Not included in this wave type

					java.util.Iterator<Category> cit = categories.iterator();
					while (cit.hasNext())
					{
						Category category = cit.next();
						Wave wave = findWave(distance.getId(), category.getId());
						if (wave != null)
						{
							Iterator<Racer> rit = racers.iterator();
							while (rit.hasNext())
							{
								Racer racer = rit.next();
								if ((racer.getWave() == null || racer.getWave().isAutoCreated()) &&
									racer.getDistanceId() == distance.getId() &&
									racer.getCategoryId() == category.getId())
									racer.addToWave(wave);
							}
						}
					}
				}
			}

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/**
	 * Creates only the waves findWave cannot find, so repeated calls add nothing new. Type 1 marks
	 * the waves that findWave and findWaves look up.
	 */
	public void autoCreateWaves()
	{
		if (waveType == WaveType.Distance)
		{
			Iterator<Distance> it = raceDistances().iterator();
			while (it.hasNext())
			{
				Distance dist = it.next();
				Wave wave = findWave(dist.getId(), 0);
				if (wave == null)
				{
					wave = _createWave(dist.getName());
					wave.setType(1);
					wave.setDistance(dist);
					wave.save();
				}
			}
		}
		else if (waveType == WaveType.Category)
		{
			Iterator<Category> it = getCategories().iterator();
			while (it.hasNext())
			{
				Category cat = it.next();
				Wave wave = findWave(cat.getId(), 0);
				if (wave == null)
				{
					wave = _createWave(cat.getName());
					wave.setType(1);
					wave.setCategory(cat);
					wave.save();
				}
			}
		}
		else if (waveType == WaveType.DistCat)
		{
			Iterator<Distance> dit = raceDistances().iterator();
			while (dit.hasNext())
			{
				Distance dist = dit.next();
				Iterator<Category> cit = getCategories().iterator();
				while (cit.hasNext())
				{
					Category cat = cit.next();
					Wave wave = findWave(dist.getId(), cat.getId());
					if (wave == null)
					{
						// A combined wave is named "distance-category", for example "10K" and
						// "Masters" give "10K-Masters".
						wave = _createWave(dist.getName() + "-" + cat.getName());
						wave.setType(1);
						wave.setDistance(dist);
						wave.setCategory(cat);
						wave.save();
					}
				}
			}
		}
	}

	public void resetWaveAssignments()
	{
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		database.beginTransaction();
		try
		{
			Iterator<Racer> it = racers.iterator();
			while (it.hasNext())
			{
				Racer racer = it.next();
				racer.removeFromWave(true);
			}

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/**
	 * Keeps the distance's racers whose id also appears in the category. DNS is read from the
	 * category's copy of the racer.
	 */
	public ArrayList<Racer> getDistanceCategoryRacers(Distance distance, Category category, boolean includeDns)
	{
		ArrayList<Racer> list = new ArrayList<Racer>();

		Iterator<Racer> it = distance.getRacers().iterator();
		while (it.hasNext())
		{
			Racer racer = it.next();
			Racer catRacer = category.findRacer(racer.getId());

			if (catRacer != null && (includeDns || !catRacer.DNS()))
				list.add(racer);
		}

		return list;
	}

	/**
	 * A zero id or Gender.None disables that filter. Unknown racers are always left out, and DNS
	 * racers only when dnsRacers is false.
	 */
	public ArrayList<Racer> getFilteredRacerList(long distId, long catId, Racer.Gender genderId, boolean dnsRacers)
	{
		ArrayList<Racer> list = new ArrayList<Racer>();

		Iterator<Racer> it = getRacers().iterator();
		while (it.hasNext())
		{
			Racer racer = it.next();
			if ((dnsRacers || !racer.DNS()) &&
				!racer.isUnknownRacer() &&
				(distId == 0 || distId == racer.getDistanceId()) &&
				(catId == 0 || catId == racer.getCategoryId()) &&
				(genderId == Racer.Gender.None || genderId == racer.getGender()))
				list.add(racer);
		}

		return list;
	}

	/**
	 * Appends to the list passed in and returns that same list.
	 */
	public ArrayList<CharSequence> addStartListNames(ArrayList<CharSequence> list)
	{
		Iterator<Racer> it = getRacers().iterator();
		while (it.hasNext())
		{
			Racer rider = it.next();
			list.add(rider.getName());
		}

		return list;
	}

	/**
	 * In a relay race every racer is cast to RelayTeam. Members of the team whose id is
	 * excludeTeamId are left out. Outside relay races the list comes back unchanged.
	 */
	public ArrayList<CharSequence> addAllMemberNames(long excludeTeamId, ArrayList<CharSequence> list)
	{
		if (relayRace())
		{
			Iterator<Racer> it = getRacers().iterator();
			while (it.hasNext())
			{
				RelayTeam team = (RelayTeam)it.next();
				if (team.getId() != excludeTeamId)
				{
					Iterator<Racer> rit = team.getMembers().iterator();
					while (rit.hasNext())
					{
						Racer rider = rit.next();
						list.add(rider.getName());
					}
				}
			}
		}

		return list;
	}

	public boolean hasGender(Distance distance, Category category, Racer.Gender gender)
	{
		if (distance != null)
			return distance.hasGender(category, gender);

		for (Racer racer : getRacers())
		{
			if ((gender == Racer.Gender.None || racer.getGender() == gender) &&
				(category == null || racer.getCategoryId() == category.getId()))
				return true;
		}

		return false;
	}

	public boolean hasAnyGender()
	{
		for (Racer racer : getRacers())
		{
			if (racer.getGender() != Racer.Gender.None)
				return true;
		}

		return false;
	}

	/**
	 * The resource array is read by code minus one, so code 1 reads genders[0]. A non-empty
	 * thirdGender replaces the label for FemaleMale, and None gives an empty string.
	 */
	public String genderIdToString(Racer.Gender gender)
	{
		Context context = FenraroApplication.getContext();
		String[] genders = context.getResources().getStringArray(R.array.genders);
		if (gender != Racer.Gender.None && gender != Racer.Gender.FemaleMale)
			return genders[gender.toInteger() - 1];

		if (gender == Racer.Gender.FemaleMale)
		{
			if (!TextUtils.isEmpty(thirdGender))
				return thirdGender;

			return genders[gender.toInteger() - 1];
		}

		return "";
	}

	public String genderToShortString(Racer.Gender gender)
	{
		if (gender != Racer.Gender.FemaleMale)
			return gender.toShortString();

		if (customThirdGender())
		{
			if (!TextUtils.isEmpty(thirdGenderShort))
				return thirdGenderShort;
		}

		return "F/M";
	}

	/**
	 * The input is trimmed and compared ignoring case. Male is tested before Female. Custom
	 * third-gender names are tried before the built-in F/M forms. Spaces are removed for the last
	 * check, so "F / M" matches "F/M". Anything else gives None, which isValidGender treats as
	 * invalid.
	 */
	public Racer.Gender stringToGenderId(String gender)
	{
		if (TextUtils.isEmpty(gender))
			return Racer.Gender.None;

		gender = gender.trim();

		Context context = FenraroApplication.getContext();
		String[] genders = context.getResources().getStringArray(R.array.genders);

		if (gender.compareToIgnoreCase(genders[1]) == 0 ||			// Male
			gender.compareToIgnoreCase(Racer.Gender.Male.toShortString()) == 0)
			return Racer.Gender.Male;
		else if (gender.compareToIgnoreCase(genders[0]) == 0 ||		// Female
			gender.compareToIgnoreCase(Racer.Gender.Female.toShortString()) == 0)
			return Racer.Gender.Female;
		else if (customThirdGender())
		{
			if (!TextUtils.isEmpty(thirdGender) &&
				gender.compareToIgnoreCase(thirdGender) == 0)
				return Racer.Gender.FemaleMale;
			else if (!TextUtils.isEmpty(thirdGenderShort) &&
					 gender.compareToIgnoreCase(thirdGenderShort) == 0)
				return Racer.Gender.FemaleMale;
		}

		String tmp = gender.replace(" ", "");
		if (gender.compareToIgnoreCase(genders[2]) == 0 ||			// F/M
			tmp.compareToIgnoreCase(genders[2]) == 0 ||
			gender.compareToIgnoreCase(Racer.Gender.FemaleMale.toShortString()) == 0 ||
			gender.compareToIgnoreCase("F/M") == 0 ||
			tmp.compareToIgnoreCase("F/M") == 0)
			return Racer.Gender.FemaleMale;

		return Racer.Gender.None;
	}

	public String[] raceGenders()
	{
		Context context = FenraroApplication.getContext();
		String[] genders = context.getResources().getStringArray(R.array.genders);

		// Only slot 2 changes, and only when a custom third gender is on and has a name.
		if (customThirdGender() && !TextUtils.isEmpty(thirdGender))
			genders[2] = thirdGender; // Custom third gender

		return genders;
	}

	public boolean isValidGender(String input)
	{
		return (stringToGenderId(input) != Racer.Gender.None);
	}

	public enum SynchMode
	{
		None(0),
		Bluetooth(1),
		Fenraro(2);

		private final int intValue;
		private static final Map<Integer, SynchMode> intToEnum = new HashMap<Integer, SynchMode>();

		static
		{
			for (SynchMode mode : SynchMode.values())
				intToEnum.put(mode.toInteger(), mode);
		}

		SynchMode(int value)
		{
			intValue = value;
		}

		public int toInteger()
		{
			return intValue;
		}

		/**
		 * Returns null for a code that is not listed.
		 */
		public static SynchMode fromInteger(int val)
		{
			return intToEnum.get(val);
		}
	}

	public enum TimingMode
	{
		Normal(0),
		BibsAtFinish(1),
		SplitTime(2),
		NamesAtFinish(3);

		private final int intValue;
		private static final Map<Integer, TimingMode> intToEnum = new HashMap<Integer, TimingMode>();

		static
		{
			for (TimingMode mode : TimingMode.values())
				intToEnum.put(mode.toInteger(), mode);
		}

		TimingMode(int value)
		{
			intValue = value;
		}

		public int toInteger()
		{
			return intValue;
		}

		/**
		 * Returns null for a code that is not listed.
		 */
		public static TimingMode fromInteger(int val)
		{
			return intToEnum.get(val);
		}
	}

	/**
	 * Makes a saved, finished copy that keeps this race's guid but gets a new random peer id and
	 * synch mode None.
	 */
	public Race collectSplitData()
	{
		Race clone = clone(true, getGuid());
		clone.setPeerId(RaceUtils.getRandomId());
		clone.setPeerDownloaded(true);
		clone.setSynchMode(SynchMode.None);
		if (getRecordedLaps() != null)
			clone.setRecordedLaps(new ArrayList<Integer>(getRecordedLaps()));
		clone.setRecordRaceStart(recordRaceStart());

		String name = getName();
		// Cut to 40 characters so the name with " - results" added is at most 50.
		if (name.length() > 40)
			name = name.substring(0, 40);
		name += " - results";
		clone.setName(name);

		clone.finish();

		clone.setStartTime(getStartTime());
		clone.setFinishTime(getFinishTime());

		ArrayList<Integer> laps = new ArrayList<Integer>();
		// Lap 0 stands for the start. It is added only without intervals and when the start is
		// recorded. Sorting then puts it first.
		if (!hasIntervals() && recordRaceStart())
			laps.add(0);		// Include the start
		if (getRecordedLaps() != null)
		{
			java.util.Iterator<Integer> it = getRecordedLaps().iterator();
			while (it.hasNext())
			{
				Integer lap = it.next();
				// In a time-limited race, laps past the number of timing points are dropped.
				if (timeLimited() && lap.intValue() > getTimingPoints())
					continue;

				laps.add(lap);
			}
		}
		Collections.sort(laps);
		clone.setCollectedLaps(laps);
		clone.lapTimesToRelativeTime();

		clone.save(false);

		return clone;
	}

	public Race clone(boolean includeData, String guid)
	{
		return clone(includeData, guid, false);
	}

	/**
	 * The whole copy runs in one transaction. Without data, the clone takes gen0TemplateId as peer
	 * id when it is positive, and also takes this race's role.
	 */
	public Race clone(boolean includeData, String guid, boolean cloneDnsRacers)
	{
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		Race clone = null;
		database.beginTransaction();
		try
		{
			clone = createNewRace(name, startType);
			copyRaceSettings(clone);

			if (!includeData)
			{
				if (gen0TemplateId > 0)
					clone.peerId = (int)gen0TemplateId;
				if (clone.getTimingMode() == TimingMode.SplitTime)
				{
					clone.setRecordRaceStart(false);
					clone.setTimingMode(TimingMode.SplitTime);
				}
				clone.setRole(role);
			}

			// Location is copied only for local registration or start-list races.
			if (isLocal() && (isRegistration() || isStartList()))
			{
				clone.setLatitude(latitude);
				clone.setLongitude(longitude);
			}

			// A null guid gives the clone a fresh UUID; any other value is used as given.
			if (guid == null)		// New guid when none is given
				clone.guid = RaceUtils.newUUID().toString();
			else
				clone.guid = guid;
			if (includeData)
			{
				clone.setRaceDate(raceDate);
				clone.setStartTime(startTime);
				clone.setRaceStartTime(getRaceStartTime());
				clone.setFinishTime(finishTime);
			}

			java.util.Iterator<Distance> dit = distances.iterator();
			while (dit.hasNext())
			{
				Distance distance = dit.next();
				// The default distance is reused from the clone, not created.
				Distance clonedDistance = (distance.isDefault() ? clone.getDefaultDistance() : clone.createDistance(distance.getName()));
				if (includeData)
					clonedDistance.setFlags(distance.getFlags());
				distance.clone(clonedDistance);
			}

			Iterator<Category> cit = categories.iterator();
			while (cit.hasNext())
			{
				Category category = cit.next();
				clone.createCategory(category.getName());
			}

			Iterator<Wave> wit = waves.iterator();
			while (wit.hasNext())
			{
				Wave wave = wit.next();
				Wave clonedWave = clone.createWave(wave.getName());
				clonedWave.setType(wave.getType());
				clonedWave.setInterval(wave.getInterval());
				if (clonedWave.getType() == 1)
				{
					Distance distance = wave.getDistance();
					if (distance != null)
						clonedWave.setDistance(clone.createDistance(distance.getName()));
					Category category = wave.getCategory();
					if (category != null)
						clonedWave.setCategory(clone.createCategory(category.getName()));
				}
			}

			java.util.Iterator<Team> ttit = teams.iterator();
			while (ttit.hasNext())
			{
				Team team = ttit.next();
				clone.createTeam(team.getName(), team.getType());
			}
			ttit = team2s.iterator();
			while (ttit.hasNext())
			{
				Team team2 = ttit.next();
				clone.createTeam(team2.getName(), team2.getType());
			}

			java.util.Iterator<Racer> rit = racers.iterator();
			while (rit.hasNext())
			{
				Racer racer = rit.next();
				Racer clonedRacer = cloneRacer(clone, racer);

				if (includeData)
					clonedRacer.setCheckedIn(racer.checkedIn());
				// DNS is copied without data only for templates or when cloneDnsRacers is set.
				if (!includeData && (isTemplate() || cloneDnsRacers))
					clonedRacer.setDNS(racer.DNS());

				if (includeData)
				{
					clonedRacer.setStatus(racer.getStatus());
					clonedRacer.setStartTime(racer.getStartTime());
					clonedRacer.setFinishTime(racer.getFinishTime());
					clonedRacer.setCurrentLap(racer.getCurrentLap());
					clonedRacer.setRaceTime(racer.getRaceTime());
					clonedRacer.setCurrentTime(racer.getCurrentTime());
					clonedRacer.setGateTime(racer.getGateTime());
					clonedRacer.setLapsBehind(racer.getLapsBehind());
					java.util.Iterator<Lap> lit = racer.getLaps().iterator();
					while (lit.hasNext())
					{
						Lap lap = lit.next();
						Lap clonedLap = clonedRacer.createNewLap(lap.getNumber(), lap.getTime(), lap.getTapTime(), lap.getFlags());
						clonedLap.setTimingPoint(lap.getTimingPoint());
					}
					// Penalties are copied only when this race uses penalties.
					if (penalties())
					{
						java.util.Iterator<RacerPenalty> pit = racer.getPenalties().iterator();
						while (pit.hasNext())
						{
							RacerPenalty penalty = pit.next();
							clonedRacer.addNewPenalty(penalty.getNumber(), penalty.getValue());
						}
					}
				}
			}

			if (includeData)
			{
				java.util.Iterator<Tap> tit = taps.iterator();
				while (tit.hasNext())
				{
					Tap tap = tit.next();
					Tap cloneTap = Tap.clone(tap);
					cloneTap.setRaceId(clone.getId());
					// A tap is pointed at the cloned racer only when both the racer and its
					// peer-id match are found.
					Racer racer = findRacer(cloneTap.getRacerId());
					if (racer != null)
					{
						Racer newRacer = clone.findRacerByPeerId(racer.getPeerId());
						if (newRacer != null)
							cloneTap.setRacer(newRacer);
					}
					clone.taps.add(cloneTap);
				}

				clone.setSequence(currentSequence());
			}

			// Upgrade runs before the clone is saved.
			clone.upgradeToCurrent(false);
			clone.save(true);

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}

		return clone;
	}
}
