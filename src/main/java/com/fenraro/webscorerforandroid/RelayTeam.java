/*
 * A relay team is a Racer whose leg runners are member Racers held in a Team object, with the legs
 * table mapping leg number to member for fast lookup. Members enter through loadMembers or inflate
 * from stored data, or through createMember, add, _add and addNext, which add to the team, set the
 * leg, save the member and record it in legs. Name and bib getters follow the current lap, clamped
 * into 1..getLegCount(), and fall back to the team's own bib when that leg has no member.
 * getLegCount depends on the assigned distance, so the distance must be set before legs are added
 * or checked.
 */
package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class RelayTeam extends Racer {
    private final Hashtable<Integer, Racer> legs;  // Relay leg members keyed by leg number
    /**
     * Bib shared by every member, set by loadMembers only when all members carry the same positive
     * bib, and copied onto members made by createMember.
     */
    private int sharedBib;
    private String sharedTextBib;

    /**
     * Members are deleted first, then the team is removed from the race, then the team racer's
     * row; resetting the id to 0 marks the object as unsaved.
     */
    public static void delete(RelayTeam team) {
        team.deleteAllMembers();
        team.getRace().deleteTeam(team.getTeam());
        FenraroApplication.getInstance().getDatabase().deleteRacer(team.getId());
        team.setId(0);
    }

    public static RelayTeam fromRacerTeam(Race race, Racer r) {
        Team team = r.getTeam();
        RelayTeam relayTeam = new RelayTeam(race, team != null ? team.getName() : "", true);
        // The distance is set before adding members because add rejects legs above getLegCount();
        // for example, a four-member team on a three-lap distance keeps only legs 1 to 3.
        relayTeam.setDistance(r.getDistance());
        if (team == null) return relayTeam;
        int i = 1;
        for (Racer member : team.getMembers()) {
            relayTeam.add(member, i++);
        }
        return relayTeam;
    }

    public RelayTeam(Race race) {
        this(race, "", true);
    }

    public RelayTeam(Race race, String name, boolean newTeam) {
        super(race);
        type = RacerType.RelayTeam;
        this.name = name;
        legs = new Hashtable<>();
        if (newTeam) {
            // A new team is saved at once only when it has a name and no id, so an unnamed new
            // team keeps id 0 until saved later.
            team = race.createTeam(name, Team.TeamType.Team);
            if ((team.getId() == 0) && !TextUtils.isEmpty(name))
                team.save();
            teamId = team.getId();
        }
    }

    public void LoadTeam() {
        // If the stored team id is not found in the race, a new team is created and saved so the
        // relay always ends up with a team.
        team = race.getTeam(teamId, Team.TeamType.Team);
        if (team == null) {
            team = race.createTeam(name, Team.TeamType.Team);
            if (team.getId() == 0)
                team.save();
            teamId = team.getId();
        }
        if (team.getMembers().isEmpty())
            team.loadRelayTeamMembers();
    }

    public void addToTeam(Team team) {
        // The relay's own team is of type Team, so only other team types are passed on to the base
        // class.
        if (team.getType() != Team.TeamType.Team)
            super.addToTeam(team);
    }

    public void removeFromTeam(boolean save) {
        if (save)
            save(false);
    }

    public void inflate(Race race) {
        super.inflate(race);
        synchronized (this) {
            if (team != null) {
                for (Racer r : team.getMembers())
                    legs.put(r.getRelayLeg(), r);
            }
        }
    }

    public void deflate() {
        super.deflate();
    }

    public void loadMembers() {
        team.loadRelayTeamMembers();
        synchronized (this) {
            // -1 (or null for text) means no bib seen yet, and 0 (or "") means members disagree;
            // for example bibs 12,12,12 give 12, while 12,13 give 0 and leave sharedBib unchanged.
            int intBib = -1;
            String textBib = null;
            for (Racer r : team.getMembers()) {
                if (race.isAlphaNumBibs()) {
                    if (textBib == null)
                        textBib = r.getTextBib();
                    else if (!textBib.equals(r.getTextBib()))
                        textBib = "";
                } else {
                    if (intBib == -1)
                        intBib = r.getIntBib();
                    else if (intBib != r.getIntBib())
                        intBib = 0;
                }

                legs.put(r.getRelayLeg(), r);
            }
            if (intBib > 0)
                sharedBib = intBib;
            if (!TextUtils.isEmpty(textBib))
                sharedTextBib = textBib;
        }
    }

    public void createMembers() {
        int laps = getDistance().getLapCount();
        // Time-limited distances have no fixed lap count, so one member is created; legs that
        // already have a member are skipped, so repeated calls add no duplicates.
        if (laps >= Race.TIMELIMITED_LAPS)
            laps = 1;

        for (int i = 0; i < laps; i++) {
            if (memberForLeg(i + 1) == null)
                createMember("", i + 1);
        }
    }

    public Racer createMember(String name, int leg) {
        Racer mem = new Racer(race);
        mem.setType(RacerType.RelayTeamMember);
        mem.setName(name);
        mem.setRelayLeg(leg);
        mem.setBib(sharedBib);
        mem.setTextBib(sharedTextBib);
        team.add(mem);
        synchronized (this) {
            legs.put(leg, mem);
        }
        if (FenraroApplication.getInstance().isPro() && race.isLocal())
            NameObject.addNewName(name, 0);
        mem.save(false);

        return mem;
    }

    /**
     * Unlike createMember, this builds a detached member with cleared bibs: it is not added to a
     * team, not recorded in legs and not saved.
     */
    public static Racer createRelayTeamMember(Race race, String name, int leg) {
        Racer racer = new Racer(race);
        racer.setType(RacerType.RelayTeamMember);
        racer.setName(name);
        racer.setRelayLeg(leg);
        racer.setIntBib(0);
        racer.setTextBib("");
        return racer;
    }

    public boolean add(Racer r, int leg) {
        // Rejects leg 0 and legs above getLegCount(); with no distance the count is 0, so every
        // positive leg is rejected.
        if ((leg > getLegCount()) || (leg == 0))
            return false;
        return _add(r, leg);
    }

    /**
     * Skips the range check; a leg that already has a member returns false and leaves r untouched.
     */
    public boolean _add(Racer r, int leg) {
        if (!legs.containsKey(leg)) {
            team.add(r);
            r.setRelayLeg(leg);
            r.save(false);
            synchronized (this) {
                legs.put(leg, r);
            }
            return true;
        }
        return false;
    }

    public int addNext(Racer r) {
        int next = 0;
        synchronized (this) {
            // The new leg is one past the highest used leg, ignoring gaps and the leg count: legs
            // {1, 3} give 4.
            for (Integer i : legs.keySet())
                next = Math.max(i, next);
        }
        next++;
        team.add(r);
        r.setRelayLeg(next);
        r.save(false);
        synchronized (this) {
            legs.put(next, r);
        }
        return next;
    }

    public boolean remove(int leg) {
        Racer r = _remove(leg);
        if (r != null)
            r.save(false);
        return (r != null);
    }

    /**
     * Detaches the member from the team and legs without saving or deleting it; remove adds the
     * save.
     */
    public Racer _remove(int leg) {
        Racer r = legs.get(leg);
        if (r == null)
            return null;

        team.remove(r);
        r.setTeam(null);
        synchronized (this) {
            legs.remove(leg);
        }
        return r;
    }

    public void deleteMember(Racer racer) {
        team.remove(racer);
        int leg = racer.getRelayLeg();
        if (leg > 0)
            synchronized (this) {
                legs.remove(leg);
            }
        // Only a member that has a database row (non-zero id) is deleted there; an unsaved member
        // is just dropped from the team and legs.
        if (racer.getId() != 0) {
            FenraroApplication.getInstance().getDatabase().deleteRacer(racer.getId());
            racer.setTeam(null);
            racer.setId(0);
        }
    }

    public boolean deleteLeg(int leg) {
        Racer racer = legs.get(leg);
        if (racer != null) {
            deleteMember(racer);
            return true;
        }
        return false;
    }

    public void deleteAllMembers() {
        // Covers legs 1..getLegCount() only, so members on higher legs, such as ones added by
        // addNext, remain.
        for (int leg = 1; leg <= (getLegCount()); leg++)
            deleteLeg(leg);
    }

    public void saveTeam() {
        if (team != null) {
            team.save();
            teamId = team.getId();
        }
    }


    public void save(boolean hierarchically) {
        super.save(hierarchically);
        if (team != null) {
            // Each member is saved non-hierarchically after the team racer itself.
            for (Racer r : team.getMembers()) {
                r.save(false);
            }
        }
    }

    public Racer memberForLeg(int leg) {
        return legs.get(leg);
    }

    public void setName(String name) {
        super.setName(name);
        if (team != null)
            team.setName(name);
    }

    public void setTeamId(long id) {
        super.setTeamId(id);
        if (team != null) {
            team.setId(id);
            if (team.getMembers().isEmpty())
                team.loadRelayTeamMembers();
        }
    }

    public ArrayList<Racer> getMembers() {
        return team != null ? team.getMembers() : new ArrayList<>();
    }

    public String getRacerName() {
        return getRacerName(getCurrentLap());
    }

    public String getRacerName(int currentLap) {
        // A lap of 0 or less means the current lap; 0 then maps to leg 1 and laps past the last
        // leg map to it, so on three legs lap 5 gives leg 3's name.
        if (currentLap <= 0)
            currentLap = getCurrentLap();
        if (currentLap == 0)
            currentLap = 1;
        else if (currentLap > getLegCount())
            currentLap = getLegCount();

        Racer r = legs.get(currentLap);
        if (r != null)
            return r.getName();
        return null;
    }

    /**
     * These three return the team racer's own bib, bypassing the per-leg lookup that getIntBib and
     * getBib perform.
     */
    public Object getTeamBib() {
        return super.getBib();
    }

    public int getTeamIntBib() {
        return super.getIntBib();
    }

    public String getTeamTextBib() {
        return super.getTextBib();
    }

    public int getIntBib() {
        int currentLap = getCurrentLap();
        if (currentLap == 0)
            currentLap = 1;
        else if (currentLap > getLegCount())
            currentLap = getLegCount();
        Racer r = legs.get(currentLap);
        if (r != null)
            return r.getIntBib();
        return getTeamIntBib();
    }

    public Object getBib() {
        int currentLap = getCurrentLap();
        if (currentLap == 0)
            currentLap = 1;
        else if (currentLap > getLegCount())
            currentLap = getLegCount();
        Racer r = legs.get(currentLap);
        if (r != null)
            return r.getBib();
        return getTeamBib();
    }

    public Object getBib(int leg) {
        // Leg 0 is read as leg 1, but there is no upper clamp, so a leg with no member falls back
        // to the team bib.
        int currentLap = leg != 0 ? leg : 1;
        Racer r = legs.get(currentLap);
        if (r != null)
            return r.getBib();
        return getTeamBib();
    }

    public String bibToString() {
        return bibToString("");
    }

    public String bibToString(String nullValue) {
        Object bib = getBib();
        if (bib == null)
            return nullValue;
        if (bib instanceof Integer) {
            // Integer bibs of 0 or less count as absent and return nullValue.
            return ((int) bib > 0) ? String.format("%d", bib) : nullValue;
        } else
            return (String) bib;
    }

    public String bibToString(int leg) {
        Object bib = getBib(leg);
        if (bib instanceof Integer) {
            return ((int) bib > 0) ? String.format("%d", bib) : "";
        } else
            return (String) bib;
    }

    public void setBib(Object bib, int leg) {
        Racer r = legs.get(leg);
        if (r != null) {
            r.setBib(bib);
            r.save(false);
        }
    }

    public String getName(int leg) {
        Racer r = legs.get(leg);
        if (r != null)
            return r.getName();
        return null;
    }

    public void setName(String name, int leg) {
        Racer r = legs.get(leg);
        if (r != null) {
            r.setName(name);
            r.save(false);
        }
    }

    public int memberCount() {
        return legs.size();
    }

    public int getLegCount() {
        if (distance == null)
            return 0;
        // A multi-distance race whose team is still on the default distance reports no legs.
        if (race.multiDistance() && distance.isDefault())
            return 0;

        return distance.getLapCount();
    }

    public void _addToDistance(Distance distance) {
        super.addToDistance(distance);
    }

    public int getSharedBib() {
        return sharedBib;
    }

    public void setSharedBib(int sharedBib) {
        this.sharedBib = sharedBib;
        // Sets the team's own bib and each member's bib in memory; nothing is saved here.
        setBib(Integer.valueOf(sharedBib));
        for (Racer r : team.getMembers()) {
            r.setBib(sharedBib);
        }
    }

    public boolean hasAllMembers() {
        int legCount = getLegCount();
        // Complete means at least getLegCount() members, and every member within the leg range has
        // a non-empty name; members on higher legs are not checked.
        boolean ok = (getMembers().size() >= legCount);
        if (ok) {
            for (Racer racer : getMembers()) {
                if ((racer.getRelayLeg() <= legCount) && TextUtils.isEmpty(racer.getName())) {
                    ok = false;
                    break;
                }
            }
        }
        return ok;
    }

    protected boolean validateTeamChipId() {
        // Passes if the team itself has a chip tag; otherwise every member needs one.
        if (TextUtils.isEmpty(getRfidTag())) {
            for (Racer member : getMembers()) {
                if (TextUtils.isEmpty(member.getRfidTag()))
                    return false;
            }
        }
        return true;
    }
}
