package com.fenraro.webscorerforandroid;

import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Race extends RaceHeader {

    public enum WaveType {
        Undefined(0),
        Distance(1),
        Category(2),
        DistCat(3),
        Custom(4);

        private final int intValue;
        WaveType(int value) {
            this.intValue = value;
        }

        public int toInteger() { return intValue; }
        private static final Map<Integer, WaveType> intToEnum = new HashMap<Integer, WaveType>();

        static { // Initialize map from integer value to enum constant
            for (WaveType type : values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        /**
         * Returns null for an integer with no matching constant.
         */
        public static WaveType fromInteger(int type) {
            return intToEnum.get(type);
        }
    }

    private int type = 0;

    private final AtomicInteger tapSequence;

    private ArrayList<Distance> distances;
    private ArrayList<Category> categories;
    private ArrayList<Wave> waves;
    private ArrayList<Team> teams;
    private ArrayList<Team> team2s;
    private ArrayList<Racer> racers;
    private WaveType waveType;
    private int tagCount;                   // a second chip tag per racer is checked when >= 2
    private int chipIdLength;
    // to parse returned data of a USB scanner that is configured to output Chip Id
    private int scanCodeLength;
    private long options;

    private ArrayList<Tap> taps;

    public void setSendEmail(boolean yesno) {
        // Each option occupies its own bit of options; the setter changes only that bit and leaves
        // the rest unchanged.
        if (yesno)
            options |= 0x40000000000L;
        else
            options &= ~0x40000000000L;
    }

    public boolean isIncludeResultsLink() { return (options & 0x100000000000L) != 0; }

    public void setIncludeResultsLink(boolean yesno) {
        if (yesno)
            options |= 0x100000000000L;
        else
            options &= ~0x100000000000L;
    }

    public boolean isSynchTimes() { return (options & 0x80000000000L) != 0; }

    public void setSynchTimes(boolean yesno) {
        if (yesno)
            options |= 0x80000000000L;
        else
            options &= ~0x80000000000L;
    }

    public boolean isSynchRaceClocks() { return (options & 0x200000000000L) != 0; }

    public void setSynchRaceClocks(boolean yesno) {
        if (yesno)
            options |= 0x200000000000L;
        else
            options &= ~0x200000000000L;
    }

    public boolean isAnyOrderExcludedLaps() { return isSelfTimed() && isAnyOrder() && excludedLaps(); }

    /**
     * Bit 1 is the tag popup, bit 2 the card beep. Example: both on gives 3, and setBnfcFlags(3)
     * restores both.
     */
    public int getBnfcFlags() {
        int flags = 0;
        if (isBnfcTagPopup())
            flags |= 1;
        if (isBnfcCardBeep())
            flags |= 2;
        return flags;
    }

    public void setBnfcFlags(int flags) {
        setBnfcTagPopup((flags & 1) != 0);
        setBnfcCardBeep((flags & 2) != 0);
    }

    public int nextSequence() {
        // Hands out the current value and then advances, so after resetSequence the first tap gets
        // 1.
        return tapSequence.getAndIncrement();
    }

    /**
     * Returns the value after the decrement, which is the last number handed out by nextSequence.
     * Example: with 1..4 handed out the counter is 5, and this returns 4. The decrement and the
     * read are two steps, so callers that need them together hold the race lock.
     */
    public int previousSequence() {
        tapSequence.getAndDecrement();
        return tapSequence.get();
    }

    public int currentSequence() { return tapSequence.get(); }
    public void resetSequence() { tapSequence.set(1); }
    public void setSequence(int value) { tapSequence.set(value); }

    public Tap createNonPersistedTap(long raceTime) { // no database access...
        Tap tap = new Tap(this, raceTime);
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    public Tap createNonPersistedTap(int seqNumber, long raceTime) { // no database access...
        Tap tap = new Tap(seqNumber, this, raceTime, 1);
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    public Tap createTap(long raceTime) {
        return createTap(raceTime, null);
    }

    public Tap createTap(long raceTime, Racer racer) {
        return initTap(new Tap(this, raceTime), racer);
    }

    /**
     * Holds the race lock across both the database insert and the list add.
     */
    public Tap createTapSynch(long raceTime, Racer racer) {
        synchronized (this) {
            return initTap(new Tap(this, raceTime), racer);
        }
    }

    public Tap createTap(long raceTime, Racer racer, int tapType) {
        return initTap(new Tap(this, raceTime, tapType), racer);
    }

    public Tap createTapWithSequence(int seqNumber, long raceTime, Racer racer) {
        return initTap(new Tap(seqNumber, this, raceTime, 1), racer);
    }

    /**
     * The tap is inserted into the database before it is added to the in-memory list.
     */
    private Tap initTap(Tap tap, Racer racer) {
        if (racer != null) {
            tap.setRacer(racer);
            tap.setRacerId(racer.getId());
        }
        FenraroApplication.getInstance().getDatabase().insertTap(this, tap);
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    /**
     * Same as createTapWithSequence but with no database insert.
     */
    public Tap _createTapWithSequence(int seqNumber, long raceTime, Racer racer) {
        Tap tap = new Tap(seqNumber, this, raceTime, 1);
        if (racer != null) {
            tap.setRacer(racer);
            tap.setRacerId(racer.getId());
        }
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    // remove via transaction, renumbering the taps that follow
    public boolean deleteTap(Tap tap) {
        boolean deleted;
        synchronized (this) {
            deleted = taps.remove(tap);
        }
        if (deleted) {
            DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();

            dbh.beginTransaction();
            try {
                int maxSeq;
                int tapsSize;
                synchronized (this) {
                    // Always steps the counter back one, even when no later tap needs renumbering,
                    // so the next tap reuses the highest number.
                    maxSeq = previousSequence(); // last seq# given to a tap
                    tapsSize = taps.size();
                }
                if (tap.getSequenceNumber() > 0 && maxSeq > tap.getSequenceNumber()) {
                    // Walks from the end and stops at the first tap numbered at or below the
                    // deleted one, so this relies on the list being kept in ascending sequence
                    // order. Math.min keeps the index in range if the list shrank after the
                    // snapshot.
                    for (int i=Math.min(tapsSize, taps.size())-1;i>=0;i--) {
                        Tap t = taps.get(i);
                        if (t.getSequenceNumber() <= tap.getSequenceNumber())
                            break;
                        t.setSequenceNumber(t.getSequenceNumber()-1);
                        t.save();
                    }
                }
                // The row is deleted inside the same transaction as the renumbering, so either all
                // changes are committed or none are.
                dbh.deleteTap(tap.getId());
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
        return deleted;
    }

    /**
     * Unlike deleteTap, this neither renumbers later taps nor uses a transaction, and the database
     * row is deleted even if the tap was not in the list.
     */
    public void removeTap(Tap tap) {
        synchronized (this) {
            taps.remove(tap);
        }

        DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();
        dbh.deleteTap(tap.getId());
    }

    // remove via transaction
    public void deleteRacerTaps(Racer racer) {
        // Matching taps are collected first and deleted afterwards; removing from the list while
        // iterating it would throw ConcurrentModificationException. deleteTap takes the same lock
        // again, which Java allows for the holding thread.
        ArrayList<Tap> racerTaps = new ArrayList<Tap>();
        synchronized (this) {
            for (Tap tap : taps) {
                if (tap.getRacer() == racer)
                    racerTaps.add(tap);
            }

            for (Tap tap : racerTaps) {
                deleteTap(tap);
            }
        }
    }
    public ArrayList<Tap> getRacerTaps(Racer racer) {
        // Cancelled taps are left out, and the result is sorted by sequence number whatever the
        // list order.
        ArrayList<Tap> racerTaps = new ArrayList<Tap>();
        for (Tap tap : taps) {
            if (tap.getRacer() == racer && !tap.isCancelled())
                racerTaps.add(tap);
        }

        // make sure sorted
        Collections.sort(racerTaps, new TapSequenceComparator());
        return racerTaps;
    }

    public Tap getRacerTapForLap(Racer racer, int lapNumber) {
        for (Tap tap : taps) {
            if (tap.getRacer() == racer && !tap.isCancelled() && tap.getLapNumber() == lapNumber)
                return tap;
        }
        return null;
    }

    // DISTANCES, WAVES

    public Distance createDistance(String name) {
        // A name that already exists returns the existing distance, so names stay unique and no
        // second row is saved.
        Distance distance = findDistance(name);
        if (distance != null)
            return distance;
        distance = new Distance(this, name);
        distance.save();
        synchronized (this) {
            distances.add(distance);
        }
        if (FenraroApplication.getInstance().isPro() && type == 0 && !distance.isDefault())
            NameObject.addNewName(name, 3);
        return distance;
    }

    public boolean deleteDistance(Distance distance) {
        // Returns false when no distance with this name is held, so nothing is removed.
        if (findDistance(distance.getName()) == null) return false;
        // remove associated wave if autowaves
        if (isWaveStart()) {
            for (Wave wave : findWaves(distance.getId(), 0)) {
                if (wave.getType() == 1)
                    deleteWave(wave);
            }
        }
        distance.removeAll(); //  remove racers
        synchronized (this) {
            distances.remove(distance);
        }
        FenraroApplication.getInstance().getDatabase().deleteDistance(distance.getId());
        return true;
    }

    public void resetRacersDistance() {
        Distance defaultDist = getDefaultDistance();
        for (Racer racer : racers) {
            racer.addToDistance(defaultDist);
        }
    }

    public Category createCategory(String name) {
        Category category = findCategory(name);
        if (category != null)
            return category;
        category = new Category(this, name);
        category.save();
        synchronized (this) {
            categories.add(category);
        }
        if (FenraroApplication.getInstance().isPro() && type == 0)
            NameObject.addNewName(name, 4);
        return category;
    }

    public boolean deleteCategory(Category cat) {
        if (findCategory(cat.getName()) == null) return false;

        // remove associated wave if autowaves
        if (isWaveStart()) {
            for (Wave wave : findWaves(0, cat.getId())) {
                if (wave.getType() == 1)
                    deleteWave(wave);
            }
        }
        cat.removeAll(); //  remove racers

        synchronized (this) {
            categories.remove(cat);
        }
        FenraroApplication.getInstance().getDatabase().deleteCategory(cat.getId());
        return true;
    }

    public Wave createWave(String name) {
        return createWave(name, 0);
    }

    public Wave createWave(String name, int type) {
        // An existing wave with the same name is returned even if its type differs from the one
        // requested.
        Wave wave = findWave(name);
        if (wave != null)
            return wave;
        wave = new Wave(this, name, type);
        wave.save();
        synchronized (this) {
            waves.add(wave);
        }
        return wave;
    }

    /**
     * Unlike createWave, no name check is made, so duplicate names can be created.
     */
    public Wave _createWave(String name) {
        Wave wave = new Wave(this, name, 0);
        wave.save();
        synchronized (this) {
            waves.add(wave);
        }
        return wave;
    }

    public boolean deleteWave(Wave wave) {
        if (findWave(wave.getName()) == null) return false;

        wave.removeAll(); //  remove racers

        synchronized (this) {
            waves.remove(wave);
        }
        FenraroApplication.getInstance().getDatabase().deleteWave(wave.getId());
        return true;
    }

    public void deleteAutoWaves() {
        // Walks backwards because deleteWave removes from this same list, so forward indexes would
        // skip entries.
        for (int i = waves.size()-1;i >= 0; i--) {
            Wave wave = waves.get(i);
            if (wave.getType() == 1)
                deleteWave(wave);
        }
    }

    // TEAMS

    public Team createTeam(String name, Team.TeamType type) {
        Team team = findTeam(name, type);
        if (team != null)
            return team;
        team = new Team(this, name);
        team.setType(type);
        team.save();
        synchronized (this) {
            // Team2 teams are kept in team2s, and every lookup by type must use the matching list.
            if (type == Team.TeamType.Team)
                teams.add(team);
            else
                team2s.add(team);
        }
        // this.type is the race field; the parameter type only picks the list and the name kind.
        if (FenraroApplication.getInstance().isPro() && this.type == 0)
            NameObject.addNewName(name, type == Team.TeamType.Team ? 1 : 2);
        return team;
    }

    public boolean deleteTeam(Team team) {
        if (findTeam(team.getName(), team.getType()) == null) return false;

        team.removeAll(); //  remove racers

        synchronized (this) {
            if (team.getType() == Team.TeamType.Team)
                teams.remove(team);
            else
                team2s.remove(team);
        }
        FenraroApplication.getInstance().getDatabase().deleteTeam(team.getId());
        return true;
    }

    // ------------------------------------------------------------
    public boolean isAutoCreatedWave(Wave wave) {
        if (waveType == WaveType.Distance) {
            Distance d = findDistance(wave.getName());
            if (d != null) {
                wave.setDistance(d);
                wave.setDistanceId(d.getId());
                return true;
            }
        } else if (waveType == WaveType.Category) {
            Category c = findCategory(wave.getName());
            if (c != null) {
                wave.setCategory(c);
                wave.setCategoryId(c.getId());
                return true;
            }
        } else {
            // wave name is "<distance>-<category>"
            String[] tokens = wave.getName().split("-");
            if (tokens.length == 2) {
                Distance d = findDistance(tokens[0]);
                if (d != null) {
                    Category c = findCategory(tokens[1]);
                    if (c != null) {
                        wave.setDistance(d);
                        wave.setDistanceId(d.getId());
                        wave.setCategory(c);
                        wave.setCategoryId(c.getId());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // -----------------------------------------
    public Racer findRacer(long raceId) {
        // An id of 0 never matches a racer.
        if (raceId == 0) {
            return null;
        }
        for (Racer racer : racers) {
            if (racer.getId() == raceId)
                return racer;
        }
        return null;
    }

    // retried when the racer list is modified concurrently
    public Racer findRacerByBib(Object bib) {
        // The racer list is read without the race lock, so a concurrent change can throw
        // ConcurrentModificationException. The scan is retried up to three times, then null is
        // returned.
        int tries = 3;
        while (tries > 0) {
            try {
                int ibib = 0;
                String tbib = null;
                if (bib instanceof Integer)
                    ibib = (Integer) bib;
                else
                    tbib = (String) bib;

                for (Racer racer : racers) {
                    // An Integer bib above 0 matches the numeric bib. An Integer of 0 or less
                    // leaves tbib null and so matches nothing. Any other object type than Integer
                    // or String throws ClassCastException, which is not caught here.
                    if (ibib > 0) {
                        if (racer.getIntBib() == ibib)
                            return racer;
                    } else {
                        if (tbib != null && racer.getTextBib() != null && racer.getTextBib().equalsIgnoreCase(tbib)) {
                            return racer;
                        }
                    }

                }
                break;
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }

        return null;
    }

    // similar to findRacerByBib, but searches the relay team members
    public Racer findRacerByLegBib(Object bib) {
        int ibib = 0;
        String tbib = null;
        if (bib instanceof Integer)
            ibib = (Integer) bib;
        else
            tbib = (String) bib;

        // Returns the relay team, not the member whose bib matched.
        if (relayRace() && (ibib != 0 || tbib != null)) {
            for (Racer rc : racers) {
                RelayTeam teamRacer = (RelayTeam) rc;
                for (Racer racer : teamRacer.getMembers()) {
                    if (ibib > 0) {
                        if (racer.getIntBib() == ibib)
                            return rc; // racer as the rider in this leg
                    } else {
                        if (tbib != null && racer.getTextBib() != null && racer.getTextBib().equalsIgnoreCase(tbib))
                            return rc; // racer as the rider in this leg
                    }
                }
            }
        }
        return null;
    }

    public Racer findRacerByPeerId(int peerId) {
        for (Racer racer : racers) {
            if (racer.getPeerId() == peerId)
                return racer;
        }
        return null;
    }

    public Racer findRacerByWsId(int wsRacerId) {
        for (Racer racer : racers) {
            if (racer.getWsRacerId() == wsRacerId)
                return racer;
        }
        return null;
    }

    public Racer findRacerByName(String rname) {
        if (rname == null)
            return null;
        int tries = 3;
        while (tries > 0) {
            try {
                for (Racer racer : racers) {
                    String name = racer.getName();
                    if (!TextUtils.isEmpty(name)) {
                        if (name.compareToIgnoreCase(rname) == 0)
                            return racer;
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }
        return null;
    }

    public Racer findRacerByName(String rname, int tagTail) {
        if (rname == null)
            return null;
        if (tagTail > 0) {
            // Example: "ABC123" with tagTail 3 searches for "123". tagTail must not exceed the
            // name length, or substring throws.
            String stagTail = rname.substring(rname.length() - tagTail); // RIGHT TRIMMED
            return findRacerByName(stagTail);
        }
        return findRacerByName(rname);
    }

    public Racer findRacerByLegName(String rname) {
        if (rname == null)
            return null;

        // Every racer must be a RelayTeam here. Unlike findRacerByLegBib, there is no relayRace()
        // check before the cast.
        for (Racer rc : racers) {
            RelayTeam teamRacer = (RelayTeam) rc;
            for (Racer racer : teamRacer.getMembers()) {
                String name = racer.getName();
                if (!TextUtils.isEmpty(name)) {
                    if (name.compareToIgnoreCase(rname) == 0)
                        return rc; // racer as the rider in this leg
                }
            }
        }
        return null;
    }


    public Racer findRacerByTag(String rfidTag) {
        if (TextUtils.isEmpty(rfidTag))
            return null;
        // Only the trailing characters are compared, using the scanner length when a scanner is
        // used. Example: length 4 turns "E2003412" into "3412". A length of 0, or one not shorter
        // than the tag, leaves the tag whole.
        int length = useScanner() ? scanCodeLength : chipIdLength;
        if (length > 0 && length < rfidTag.length()) {
            rfidTag = rfidTag.substring(rfidTag.length() - length);
        }

        if (relayRace())
            return findTeamByTag(rfidTag);

        if (bibIsChipId()) {
            Object bib = tagToBib(rfidTag);
            if (bib != null)
                return findRacerByBib(bib);
            return null;
        }

        int tries = 3;
        while (tries > 0) {
            try {
                for (Racer racer : racers) {
                    if (chipIdMatch(racer, rfidTag) != null) {
                        return racer;
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }

        return null;
    }

    public Racer findTeamByTag(String rfidTag) {
        if (bibIsChipId()) {
            Object bib = tagToBib(rfidTag); // will contain an int or a String
            if (bib != null)
                return findRacerByLegBib(bib);
            return null;
        }
        int tries = 3;
        while (tries > 0) {
            try {
                for (Racer rackr : racers) {
                    RelayTeam teamRacer = (RelayTeam) rackr;
                    for (Racer racer : teamRacer.getMembers()) {
                        if (chipIdMatch(racer, rfidTag) != null)
                            return rackr;
                    }
                }
                break; // while
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }

        return null;
    }


    /**
     * Returns the tag unchanged as a String for alphanumeric bibs. Otherwise it returns an Integer
     * parsed in base 16 or 10, kept only in the range 1..99999. Example: hex tag "1A" gives bib
     * 26. Unparsable or out-of-range tags give null.
     */
    private Object tagToBib(String rfidTag) { // int bib, text bib, or null

        Object bib = rfidTag;
        try {
            if (!isAlphaNumBibs()) {
                int intBib = 0;
                intBib = Integer.parseInt(rfidTag, chipIdHexEncoding() ? 16 : 10);
                if (intBib > 0 && intBib <= 99999) {
                    bib = intBib;
                } else {
                    rfidTag = null;
                    bib = null; // return null
                }
            }

        } catch (Exception ex) {
            Log.d("BYTAG", ex.toString());
            bib = null;
        }
        return bib;
    }

    private Racer chipIdMatch(Racer rackr, String rfidTag) {
        String chipId1 = rackr.getRfidTag();
        if (!TextUtils.isEmpty(chipId1) && chipId1.compareToIgnoreCase(rfidTag) == 0)
            return rackr;
        // The second tag is consulted only when the race uses two or more tags per racer.
        if (tagCount >= 2) {
            String chipId2 = rackr.getRfidTag2();
            if (!TextUtils.isEmpty(chipId2) && chipId2.compareToIgnoreCase(rfidTag) == 0)
                return rackr;
        }
        return null;
    }

    // -----------------------------------------------------------------------------------

    public boolean rfidTagMatch(String rfidTag, String curTag) {
        if (rfidTag == null || curTag == null) return false;
        // chipIdLength property of the race...
        if (chipIdLength > 0) {
            if (chipIdLength < rfidTag.length())
                rfidTag = rfidTag.substring(rfidTag.length() - chipIdLength);
            if (chipIdLength < curTag.length())
                curTag = curTag.substring(curTag.length() - chipIdLength);
        }
        if (bibIsChipId()) {
            // chip tag bib
            try {
                int nrfidTag = Integer.parseInt(rfidTag, chipIdHexEncoding() ? 16 : 10);
                int ncurTag = Integer.parseInt(curTag, chipIdHexEncoding() ? 16 : 10);
                return nrfidTag == ncurTag;
            } catch (Exception ex) {
                return curTag.compareToIgnoreCase(rfidTag) == 0;
            }
        }
        return curTag.compareToIgnoreCase(rfidTag) == 0;
    }

    /**
     * Only used when the bib is the chip id. curTag must be a String for alphanumeric bibs and an
     * Integer otherwise; a wrong type or an unparsable tag gives false instead of throwing.
     */
    public boolean rfidTagMatch(String rfidTag, Object curTag) {
        if (rfidTag == null || curTag == null) return false;
        if (!bibIsChipId()) return false;
        // chipIdLength property of the race...
        if (chipIdLength > 0 && chipIdLength < rfidTag.length())
            rfidTag = rfidTag.substring(rfidTag.length() - chipIdLength);

        // bibIsChipId()
        try {
            if (isAlphaNumBibs()) {
                String sCurTag = (String) curTag;
                return rfidTag.equalsIgnoreCase(sCurTag);
            } else {
                int nrfidTag = Integer.parseInt(rfidTag, chipIdHexEncoding() ? 16 : 10);
                int ncurTag = ((Integer) curTag).intValue();
                return nrfidTag == ncurTag;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    // -----------------------------------------------------------------------------------

    public boolean anyFailedRacers() {
        for (Racer racer : racers) {
            if (racer.failed())
                return true;
        }
        return false;
    }

    public boolean anyDNSRacers() {
        for (Racer racer : racers) {
            if (racer.DNS())
                return true;
        }
        return false;
    }

    public void clearAllDNS() {
        DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();

        // All DNS clears are committed together or not at all.
        dbh.beginTransaction();
        try {
            for (Racer racer : racers) {
                if (racer.DNS()) {
                    racer.clearDnsDnfDsq();
                    racer.save(false);
                }
            }
            dbh.setTransactionSuccessful();
        } finally {
            dbh.endTransaction();
        }
    }

    public ArrayList<Racer> failedRacers() {
        ArrayList<Racer> failedRacers = new ArrayList<Racer>();
        for (Racer racer : racers) {
            if (racer.failed()) {
                failedRacers.add(racer);
            }
        }
        return failedRacers;
    }

    public boolean anyCheckedInRacers() {
        for (Racer racer : racers) {
            if (racer.checkedIn())
                return true;
        }
        return false;
    }

    // ---------------------------

    public boolean anyRacerWithEmail() {
        for (Racer racer : racers) {
            if (!racer.DNS() && !TextUtils.isEmpty(racer.getEmail()))
                return true;
        }
        return false;
    }

    public boolean anyRacerWithTeam(Team.TeamType type) {
        for (Racer racer : racers) {
            if (racer.getTeam(type) != null) // has team defined
                return true;
        }
        return false;
    }

    public boolean anyRacerWithInfo1to5(int[] infos) {
        if (infos == null) return false;
        // infos must have at least five elements; each is set to 1 when any racer has that field.
        // The scan stops early once all five are found.
        for (int i = 0; i < 5; i++)
            infos[i] = 0; // init

        for (Racer racer : racers) {
            if (racer.getInfo1() != null)
                infos[0] = 1;
            if (racer.getInfo2() != null)
                infos[1] = 1;

            HashMap<String, RacerProperty> props = racer.getProperties();
            RacerProperty rp = props.get("Info3"); if (rp != null) infos[2] = 1;
            rp = props.get("Info4"); if (rp != null) infos[3] = 1;
            rp = props.get("Info5"); if (rp != null) infos[4] = 1;

            if (infos[0] > 0 && infos[1] > 0 && infos[2] > 0 && infos[3] > 0 && infos[4] > 0)
                break;
        }
        return (infos[0] > 0 || infos[1] > 0 || infos[2] > 0 || infos[3] > 0 || infos[4] > 0);
    }

    public boolean hasMoreThanRacers(int count) {
        // Quick exit when the list cannot exceed count. Otherwise only racers with a bib (when
        // bibs are used) or a non-empty name are counted, and counting stops once count is passed.
        if (racers.size() <= count) return false;
        int extraners = 0;
        for (Racer racer : racers) {
            if ((useBibs() && racer.hasBib()) || !TextUtils.isEmpty(racer.name)) {
                extraners++;
            }
            if (extraners > count) {
                break;
            }
        }
        return (extraners > count);
    }

    // -----------------------------------------------------------

    public Distance getDistance(long distId) {
        for (Distance distance : distances) {
            if (distance.getId() == distId)
                return distance;
        }
        return null;
    }

    /**
     * Falls back to the default distance when the race has no distances.
     */
    public Distance getAnyDistance() {
        ArrayList<Distance> distances = raceDistances();
        if (distances.isEmpty())
            return getDefaultDistance();
        return distances.get(0);
    }

    public Category getCategory(long catId) {
        for (Category category : categories) {
            if (category.getId() == catId)
                return category;
        }
        return null;
    }

    public Wave getWave(long waveId) {
        for (Wave wave : waves) {
            if (wave.getId() == waveId)
                return wave;
        }
        return null;
    }

    public Team getTeam(long teamId, Team.TeamType type) {
        for (Team team : type == Team.TeamType.Team ? teams : team2s) {
            if (team.getId() == teamId)
                return team;
        }
        return null;
    }

    /**
     * Team ids are searched in the Team list first, then in Team2.
     */
    public Team getTeam(long teamId) {
        Team team = getTeam(teamId, Team.TeamType.Team);
        if (team == null) {
            team = getTeam(teamId, Team.TeamType.Team2);
        }
        return team;
    }
}
