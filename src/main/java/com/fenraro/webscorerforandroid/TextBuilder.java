/*
 * Turns a race into delimited text tables (start lists, relay start lists, results, tap logs) and
 * a course into GPX XML. raceToString caches race-wide flags in fields, then for each section it
 * sorts racers, resets the place and tie tracking, writes a header from buildRaceHeader and one
 * row per racer from racerToString; both test the same flags so the columns line up. Team scoring
 * is built by recalcTeamScores into groupings and orderedKeys and printed by teamScoresToString.
 * All text is written with tab literals and passed through setDelimiter or formatString, so
 * another delimiter replaces the tabs, and csvEncode quotes values that contain it. Failures
 * return null and leave a message in errorMessage.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.fenraro.webscorerforandroid.RFIDReader.ReaderType;
import com.fenraro.webscorerforandroid.Race.StartType;
import com.fenraro.webscorerforandroid.Race.WaveType;
import com.fenraro.webscorerforandroid.Racer.Gender;
import com.fenraro.webscorerforandroid.TeamScores.TeamPoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Each build call overwrites the fields that racerToString and the header builders read, so two
 * builds running at once on one instance would share that state.
 */
public class TextBuilder
{

    private static final char TAB = '\t';
    /**
     * Passed to anyRacerWithInfo1to5 in raceToString and read afterwards: an entry above zero at
     * index j turns on the "Info j+1" column in both the header and every row.
     */
    private final int[] infos = new int[5];
    private final Resources resources;
    private Race race;
    private boolean results;
    /**
     * dm and sdm hold the same delimiter as a char and as a one-character string;
     * setDelimiter(char) updates both, and the string form is used for trailing-delimiter trimming
     * and the csvEncode check.
     */
    private char dm = TAB;
    private String sdm = "\t";
    /**
     * Reset to null at the start of raceToString and tapsToString and set when they fail;
     * buildRelayStartList leaves it untouched.
     */
    private String errorMessage;
    /**
     * Running state for ranking within one section: the place last written and the order time of
     * the previous completed racer, reset to 0 and -1 before each section.
     */
    private int place;
    private long racerTime;
    /**
     * Set only by raceToString, so tapsToString output does not depend on them.
     */
    private boolean laps, adjustedTime, relay, mixedRelay, email, anyInfos, anyTeams, anyTeam2s;

    public TextBuilder(Resources resources)
    {
        super();
        this.resources = resources;
    }

    public char getDelimiter()
    {
        return dm;
    }

    public void setDelimiter(char c)
    {
        // Only output built after this call uses the new delimiter.
        dm = c;
        sdm = "" + c;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String message)
    {
        errorMessage = message;
    }

    /**
     * Current section list. recalcTeamScores takes its own list parameter of the same name, so its
     * reassignment does not touch this field.
     */
    private ArrayList<Racer> racers;
    /**
     * Team scoring groups keyed by distance name, or "distance - category"; a HashMap keeps no
     * order, so orderedKeys records the order in which groups were added and teamScoresToString
     * prints in that order.
     */
    private HashMap<String, TeamScores> groupings;
    private ArrayList<String> orderedKeys;
    /**
     * Group used for the points column of the current row; null forces racerToString to build a
     * new one.
     */
    private TeamScores teamScores;

    // Build race, results, waves data
    public String raceToString(Race race, boolean results)
    {
        // With results false the output is a start list, or a relay start list for relay races;
        // with results true it holds overall, gender, category and team score sections. Returns
        // null on any caught failure.
        this.race = race;
        this.results = results;
        errorMessage = null;
        // These flags must be set before any header or row is built, since both read them to
        // decide which columns exist.
        laps = race.multiLap();
        adjustedTime = race.adjustableTimes();
        relay = race.relayRace();
        mixedRelay = race.mixedRelayRace();
        email = race.anyRacerWithEmail();
        anyInfos = race.anyRacerWithInfo1to5(infos);
        anyTeams = race.anyRacerWithTeam(Team.TeamType.Team);
        anyTeam2s = race.anyRacerWithTeam(Team.TeamType.Team2);
        StringBuilder sb = new StringBuilder();
        RacerTimeComparator rtc = new RacerTimeComparator();

        // recalcTeamScores writes into these maps, and it is reached only when results and team
        // scoring are both on, the same condition that allocates them here.
        if (results && race.teamScores())
        {
            groupings = new HashMap<>();
            orderedKeys = new ArrayList<>();
        }

        try
        {
            // Relay start lists use their own header and one row per team member instead of
            // buildRaceHeader and racerToString. A null from buildRelayStartList returns null
            // without setting errorMessage.
            boolean onlyRelay = relay && !results;
            if (onlyRelay)
            {
                sb.append(buildRelayStartListHeader());
                String bs = buildRelayStartList();
                if (bs == null) return null;
                sb.append(bs);
                return sb.toString();
            }

            // A start list has a single header for the whole output, while results repeat the
            // header under each section title below.
            if (!results)
                sb.append(buildRaceHeader());

            // Overall
            for (Distance distance : race.raceDistances())
            {
                // Section header
                if (results)
                {
                    if (race.multiDistance())
                        sb.append(String.format("%s - Overall\r\n", distance.getName()));
                    else
                        sb.append("Overall\r\n");
                    sb.append(buildRaceHeader());
                }

                // Order racers by time
                racers = distance.getRacers();
                // Sorts the list returned by getRacers in time order, which the place numbering in
                // racerToString relies on.
                Collections.sort(racers, rtc);
                if (mixedRelay && results)
                    racers = Team.dropDuplicateMembers(racers);
                // teamScores null makes the first row of each distance build a fresh team group;
                // place 0 lets racerToString give the first row place 1 even if it reports a tie.
                teamScores = null;
                racerTime = -1L;
                place = 0;

                for (int j = 0; j < racers.size(); j++)
                {
                    Racer racer = racers.get(j);
                    // The loop index j, not a count of written rows, is passed as place0, so a
                    // racer skipped for DNS still advances it. The overall pass computes team
                    // points itself (doneTeamScores false) across all categories (allCategories
                    // true).
                    if (!results || !racer.DNS())
                        racerToString(sb, distance, racer, j, true, false);
                }
                if (results)
                    sb.append("\r\n");
            }

            // Gender results
            if (results && race.genderResults())
            {
                // Sections appear in this order per distance; a gender with no racers for that
                // distance gets no section at all.
                Gender[] genders = new Gender[]{Gender.Female, Gender.Male, Gender.FemaleMale};
                for (Distance distance : race.raceDistances())
                {
                    for (int n = 0; n < genders.length; n++)
                    {
                        Gender gender = genders[n];
                        // Category id 0L, which recalcTeamScores also uses for a group that is not
                        // split by category.
                        racers = race.getFilteredRacerList(distance.getId(), 0L, gender, false);
                        if (racers.isEmpty())
                            continue;
                        Collections.sort(racers, rtc);
                        racerTime = -1L;
                        place = 0;

                        // Section header
                        if (race.multiDistance())
                            sb.append(String.format("%s - %s\r\n", distance.getName(), gender));
                        else
                            sb.append(String.format("%s\r\n", gender));
                        sb.append(buildRaceHeader());

                        for (int j = 0; j < racers.size(); j++)
                        {
                            Racer racer = racers.get(j);
                            // doneTeamScores true leaves the points cell empty in gender and
                            // category sections; only the overall section shows points.
                            racerToString(sb, distance, racer, j, false, true);
                        }
                        sb.append("\r\n");
                    }
                }
            }

            // Category results
            if (results && race.multiCategory() && race.categoryResults())
            {
                Gender[] genders = new Gender[]{Gender.Female, Gender.Male, Gender.FemaleMale};
                // Without gender results a single pass with Gender.None is made per category, and
                // the section titles then leave out the gender.
                if (!race.genderResults()) // Category only -- no genders
                    genders = new Gender[]{Gender.None};
                for (Distance distance : race.raceDistances())
                {
                    for (Gender gender : genders)
                    {
                        for (Category category : race.getCategories())
                        {
                            racers = race.getFilteredRacerList(distance.getId(), category.getId(), gender, false);
                            if (racers.isEmpty())
                                continue;
                            Collections.sort(racers, rtc);
                            racerTime = -1L;
                            place = 0;

                            if (race.multiDistance())
                            {
                                if (gender != Gender.None)
                                    sb.append(String.format("%s - %s - %s\r\n", distance.getName(), gender, category.getName()));
                                else
                                    sb.append(String.format("%s - %s\r\n", distance.getName(), category.getName()));
                            } else if (gender != Gender.None)
                                sb.append(String.format("%s - %s\r\n", gender, category.getName()));
                            else
                                sb.append(String.format("%s\r\n", category.getName()));
                            sb.append(buildRaceHeader());

                            for (int j = 0; j < racers.size(); j++)
                            {
                                Racer racer = racers.get(j);
                                racerToString(sb, distance, racer, j, false, true);
                            }
                            sb.append("\r\n");
                        }
                    }
                }
                // One extra blank line closes the whole category block after the blank line of its
                // last section.
                sb.append("\r\n");
            }

            // Team scores
            if (results && race.teamScores())
            {
                // Build team scores groups per distance and category
                if (race.genderResults() && race.categoryResults())
                {
                    // With both gender and category results on, one team group per distance and
                    // category is added before printing; otherwise only the per-distance groups
                    // built during the overall pass are printed. recalcTeamScores takes the
                    // category from the first racer of the filtered list.
                    for (Distance distance : race.raceDistances())
                    {
                        for (Category category : race.getCategories())
                        {
                            racers = race.getFilteredRacerList(distance.getId(), category.getId(), Gender.None, false);
                            if (racers.isEmpty())
                                continue;
                            recalcTeamScores(distance, racers, racers.get(0), false);
                        }
                    }
                }
                sb.append(teamScoresToString());
                // orderedKeys is not cleared here; the next call with results and team scoring
                // replaces both collections.
                groupings.clear();
            }
        } catch (OutOfMemoryError e)
        {
            errorMessage = "Out of memory";
            sb = null;
        } catch (Exception e)
        {
            Log.d("raceToString", e.toString());
            errorMessage = e.getLocalizedMessage();
            sb = null;
        }

        String rs = null;
        if (sb != null) rs = sb.toString();
        return rs;
    }

    /**
     * Appends one row whose columns follow buildRaceHeader: place, bib, name, start-list columns,
     * then either points, time, adjusted time, penalties and laps for results, or leg names and
     * start offset for start lists. place0 is the racer's index in the sorted section list.
     */
    private void racerToString(StringBuilder sb, Distance distance, Racer racer, int place0, boolean allCategories, boolean doneTeamScores)
    {
        boolean autoLaps, lastSep;
        if (results)
        {
            if (racer.completed())
            {
                // Standard competition ranking: times 100, 100, 105 at indexes 0, 1, 2 give places
                // 1, 1, 3, because a tie keeps the previous place. A tied racer who is laps behind
                // still takes index+1.
                long racerTime0 = racer.getOrderTime(race.isAdjustTimes());
                if (!RaceUtils.isTie(racerTime0, racerTime, race.getAccuracy()))
                    place = place0 + 1;
                else if (place == 0)
                    place = 1;
                else if (racer.getLapsBehind() > 0)
                    place = place0 + 1;
                racerTime = racerTime0;
                sb.append(formatString("%d\t", place));
            } else sb.append(setDelimiter("-\t"));
        }

        if (race.useBibs())
            sb.append(formatString("%s\t", csvEncode(racer.bibToString())));
        // Results print getResultName, start lists getName.
        sb.append(formatString("%s\t", csvEncode(results ? racer.getResultName() : racer.getName())));

        if (race.useStartList()) // Start list
        {
            // Same condition as the team name header column, so this cell appears exactly when
            // that header does.
            if (!relay && !(mixedRelay && results) && anyTeams)
            {
                Team team = racer.getTeam();
                sb.append(formatString("%s\t", csvEncode(team != null ? team.getName() : "")));
            }
            if (anyTeam2s)
            {
                Team team2 = racer.getTeam2();
                sb.append(formatString("%s\t", csvEncode(team2 != null ? team2.getName() : "")));
            }
            if (race.multiDistance())
            {
                sb.append(formatString("%s\t", csvEncode(racer.getDistance().getName())));
            }
            if (race.multiCategory())
            {
                sb.append(formatString("%s\t", csvEncode(racer.getCategory() != null ? racer.getCategory().getName() : "")));
            }
            // Age is printed only when positive and date of birth only when positive; otherwise
            // the cell is empty but still present.
            if (!relay && race.ageOrYear() && !race.isAgeYobOptional())
            {
                if (race.racerAge())
                {
                    sb.append(formatString("%s\t", racer.getAge() > 0 ? Integer.toString(racer.getAge()) : ""));
                } else
                {
                    sb.append(formatString("%s\t", racer.getDateOfBirth() > 0 ? RaceUtils.dateOfBirthToString(racer.getDateOfBirth()) : ""));
                }
            }
            if (!relay && race.racerGender())
            {
                sb.append(formatString("%s\t", race.genderToShortString(racer.getGender())));
            }
            if (!relay && race.handicaps())
            {
                // A handicap that is not positive is printed as 1.0; "%.4g" gives four significant
                // digits, so 0.95 prints as "0.9500", using the default locale's decimal
                // separator.
                sb.append(formatString("%.4g\t", racer.getHandicap() > 0.0 ? racer.getHandicap() : 1.0));
            }
            if (race.chipTiming() && !race.bibIsChipId())
            {
                sb.append(formatString("%s\t", racer.getRfidTag() != null ? racer.getRfidTag() : ""));
                if (race.getTagCount() > 1)
                {
                    sb.append(formatString("%s\t", racer.getRfidTag2() != null ? racer.getRfidTag2() : ""));
                }
            }

            if (email)
            {
                sb.append(formatString("%s\t", racer.getEmail() != null ? csvEncode(racer.getEmail()) : ""));
            }
            if (anyInfos)
            {
                String s;
                if (infos[0] > 0)
                {
                    s = racer.getInfo1();
                    sb.append(formatString("%s\t", s != null ? csvEncode(s) : ""));
                }
                if (infos[1] > 0)
                {
                    s = racer.getInfo2();
                    sb.append(formatString("%s\t", s != null ? csvEncode(s) : ""));
                }
                // Info1 and Info2 come from getters, Info3 to Info5 from the property map under
                // the keys "Info3" to "Info5"; a null map or missing key gives an empty cell.
                HashMap<String, RacerProperty> properties = racer.getProperties();
                RacerProperty property;
                if (infos[2] > 0)
                {
                    property = null;
                    if (properties != null)
                        property = properties.get("Info3");
                    sb.append(formatString("%s\t", property != null ? csvEncode(property.getValue()) : ""));
                }
                if (infos[3] > 0)
                {
                    property = null;
                    if (properties != null)
                        property = properties.get("Info4");
                    sb.append(formatString("%s\t", property != null ? csvEncode(property.getValue()) : ""));
                }
                if (infos[4] > 0)
                {
                    property = null;
                    if (properties != null)
                        property = properties.get("Info5");
                    sb.append(formatString("%s\t", property != null ? csvEncode(property.getValue()) : ""));
                }
            }
        }
        if (results) // finishing time for racer summary
        {
            if (race.teamScores())
            {
                // The caller's section has no per-racer points, so only a bare delimiter is
                // written to keep the points column aligned; scoring type 1 has no points column
                // at all.
                if (doneTeamScores) // Teams scores filled by caller
                {
                    if (race.getTeamScoring().getType() != 1)
                        sb.append(sdm);
                } else
                {
                    // A new group is needed when none exists yet, when the distance changed, or,
                    // in per-category rows, when the category changed. With a single distance and
                    // category the first group stays for the whole section.
                    boolean changed = teamScores == null;
                    if (!changed)
                    {
                        if (race.multiDistance() || race.multiCategory())
                        {
                            changed = (teamScores.getDistanceId() != distance.getId()) ||
                                    !allCategories && (teamScores.getCategoryId() != racer.getCategoryId());
                        }
                    }
                    if (changed)
                    {
                        recalcTeamScores(distance, racers, racer, allCategories);
                    }

                    int points = 0;
                    // Only racers on a team that the group counts as qualified get points; zero
                    // points leaves the cell empty.
                    if (race.getTeamScoring().getType() != 1)
                    {
                        points = 0;
                        if (teamScores.isQualifiedTeam(racer.getTeam()))
                        {
                            points = teamScores.racerPoints(racer);
                        }
                        if (points > 0)
                        {
                            sb.append(formatString("%d\t", points));
                        } else
                            sb.append(sdm);
                    }
                }
            }
            // && binds tighter than ||, so this is true when a multi-lap column, an adjusted time
            // column or a penalties column follows Time. Example: one lap, no adjustment, no
            // penalties gives false, so the time cell ends the line.
            autoLaps = laps && (distance.getLapCount() > 1) || adjustedTime || race.penalties();
            lastSep = !autoLaps;
            // Racers without a time use 0 here, which only feeds the adjusted time column below.
            long anyTime = racer.hasTime() ? racer.getOrderTime(race.isAdjustTimes()) : 0L; // Display summary
            if (racer.hasTime())
            {
                // The time cell shows the order time; a completed racer without a time shows a
                // plural "laps behind" text from resources, and any other racer shows formatState.
                sb.append(formatString("%s%s", Racer.formatTimeH(anyTime, race.getAccuracy()), lastSep ? "\r\n" : sdm));
            } else if (racer.completed())
            {
                int behind = racer.lapsBehind();
                sb.append(formatString("%s%s", resources.getQuantityString(R.plurals.laps_behind, behind, behind), lastSep ? "\r\n" : sdm));
            } else sb.append(formatString("%s%s", racer.formatState(), lastSep ? "\r\n" : sdm));

            if (adjustedTime)
            {
                // Adjusted time is the handicap-applied time plus penalties; it ends the line only
                // when no penalties or lap columns follow, and failed racers get an empty cell.
                lastSep = !(laps && (distance.getLapCount() > 1)) && !race.penalties();
                if (!racer.failed())
                    sb.append(formatString("%s%s", Racer.formatTimeH(racer.addPenalties(racer.applyHandicap(anyTime)), race.getAccuracy()), lastSep ? "\r\n" : sdm));
                else sb.append(lastSep ? "\r\n" : sdm);
            }

            if (race.penalties())
            {
                // The penalties cell ends the line unless lap columns follow.
                lastSep = !(laps && (distance.getLapCount() > 1));
                sb.append(formatString("%s%s", penaltiesToString(racer), lastSep ? "\r\n" : sdm));
            }

            int lapCount = distance.getLapCount(); // Display laps
            // A lap count at or above Race.TIMELIMITED_LAPS is replaced by the distance's leader
            // lap, so only laps actually reached get columns.
            if (lapCount >= Race.TIMELIMITED_LAPS)
                lapCount = distance.getLeaderLap();
            if (laps && (lapCount > 1))
            {
                for (int lap = 1; lap <= lapCount; lap++)
                {
                    if (!distance.isTimedLap(lap)) continue;
                    Lap al = racer.getLap(lap);
                    // A missing lap or one with a non-positive time prints "-"; relay rows put the
                    // leg's member name before each lap time.
                    String sTime = al != null && (al.getTime() > 0L) ? Racer.formatTimeH(al.getTime(), race.getAccuracy()) : "-";
                    // Laps that are not timed are skipped, and the last lap closes the row.
                    if (!relay)
                        sb.append(formatString("%s%s", sTime, lap < lapCount ? sdm : "\r\n"));
                    else
                    {
                        RelayTeam relayTeam = (RelayTeam) racer;
                        sb.append(formatString("%s\t%s%s", csvEncode(relayTeam.getName(lap)), sTime, lap < lapCount ? sdm : "\r\n"));
                    }
                }
            }
        } else // Waves report
        {
            if (relay)
            {
                RelayTeam relayTeam = (RelayTeam) racer;
                int lapCount = distance.getLapCount();
                // In a start list the last leg name ends without a delimiter unless a start time
                // cell follows it.
                lastSep = !race.isIntervalOrPursuit();
                if (lapCount >= Race.TIMELIMITED_LAPS)
                    lapCount = distance.getLeaderLap();
                for (int lap = 1; lap <= lapCount; lap++)
                    sb.append(formatString("%s%s", csvEncode(relayTeam.getName(lap)), lastSep && (lap >= lapCount) ? "" : sdm));
            }
            if (race.isIntervalOrPursuit())
            {
                // A non-negative interval prints its offset with a leading "+"; otherwise "-"
                // fills the start time cell.
                if (racer.getInterval() >= 0) // Interval start
                {
                    sb.append("+" + RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
                } else // Just draw line
                {
                    sb.append(setDelimiter("-"));
                }
            }
            sb.append("\r\n");
        }
    }

    // Build taps data
    public String tapsToString(Race race, ArrayList<Tap> taps)
    {
        // Writes one row per tap after the header from buildTapsHeader, skipping temporary taps;
        // cells whose data is missing show "-". Only the race field is set here, so the flags
        // cached by raceToString are not used.
        this.race = race;
        errorMessage = null;
        StringBuilder sb = new StringBuilder();
        FenraroApplication.getInstance();

        try
        {
            sb.append(buildTapsHeader());
            for (int j = 0; j < taps.size(); j++)
            {
                Tap tap = taps.get(j);
                if (tap.isTemporary()) continue;
                Racer racer = tap.getRacer();

                String sTTapTime, sTBib, sTBibTime, sTName, sTDistance, sTCategory, sTTeam, sTAge, sTGender, sTEvent, sTTeam2, sTTime;

                // A tap time of zero is shown as "-".
                sTTapTime = tap.getTapTime() > 0L ? Racer.formatTimeH(tap.getTapTime(), race.getAccuracy()) : "-";
                sTBib = "-";
                sTBibTime = "-";
                // The bib time column exists only outside at-finish timing mode, matching the
                // extra header column added in buildTapsHeader under the same test.
                if (!race.isAtFinishTimingMode())
                {
                    long btt = tap.getBibTime();
                    // Only show the bib time when it differs noticeably from the tap time
                    if ((btt != 0L) && (Math.abs(btt - tap.getTapTime()) > 50L))
                        sTBibTime = Racer.formatTimeH(btt, race.getAccuracy());
                }
                if (race.useBibs())
                {
                    if ((racer != null) && racer.hasBib())
                        sTBib = csvEncode(racer.bibToString());
                }
                sTEvent = "";
                // Lap 0 is a start tap, labelled only when a racer is attached; other taps read
                // "Lap n" for multi-lap races, "Leg n" for multi-lap relays and "Finish"
                // otherwise.
                if (tap.getLapNumber() == 0)
                {
                    if (racer != null)
                        sTEvent = "Start";
                } else
                {
                    if (race.multiLap() && !race.relayRace())
                        sTEvent = RaceUtils.formatString("Lap %d", tap.getLapNumber());
                    else if (race.multiLap() && race.relayRace())
                        sTEvent = RaceUtils.formatString("Leg %d", tap.getLapNumber());
                    else
                        sTEvent = "Finish";
                }

                // A tap without a racer shows "-" in every racer column, and distance and category
                // also show "-" when the race has only one of them.
                sTName = racer != null ? csvEncode(racer.getName()) : "-";
                sTDistance = racer != null && race.multiDistance() ? csvEncode(racer.getDistance().getName()) : "-";
                sTCategory = racer != null && race.multiCategory() && (racer.getCategory() != null) ? csvEncode(racer.getCategory().getName()) : "-";
                sTTeam = racer != null && (racer.getTeam() != null) ? csvEncode(racer.getTeam().getName()) : "-";
                sTTeam2 = racer != null && (racer.getTeam2() != null) ? csvEncode(racer.getTeam2().getName()) : "-";
                sTAge = racer != null && (racer.getAge() != 0) ? Integer.toString(racer.getAge()) : "-";
                sTGender = racer != null && (racer.getGender() != Gender.None) ? race.genderToShortString(racer.getGender()) : "-";

                // The two layouts match the two header variants in buildTapsHeader; distance and
                // category columns appear together when either is used.
                if (!race.multiDistance() && !race.multiCategory())
                    sb.append(formatString("%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", tap.getSequenceNumber(), sTBib, sTName, sTTeam, sTTeam2, sTAge, sTGender, sTEvent, sTTapTime));
                else
                    sb.append(formatString("%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", tap.getSequenceNumber(), sTBib, sTName, sTDistance, sTCategory, sTTeam, sTTeam2, sTAge, sTGender, sTEvent, sTTapTime));
                if (!race.isAtFinishTimingMode())
                    sb.append(formatString("\t%s", sTBibTime));

                if (race.chipTiming())
                {
                    sTName = "-"; // Chip ID
                    if (tap.getRfidTag() != null)
                        sTName = tap.getRfidTag();
                    sb.append(formatString("\t%s", sTName));

                    sTName = "-"; // Reader
                    if (tap.getReader() != null)
                        sTName = tap.getReader();
                    sb.append(formatString("\t%s", sTName));

                    sb.append(formatString("\t%d", tap.getAntennaId())); // Antenna

                    // The last chip column depends on the reader type: the first type checked
                    // prints "OK" for a zero battery value and "Low" otherwise, the second prints
                    // the battery value divided by 100 (85 gives "0.85"), and all others print
                    // signal strength. The header labels only the first type's column as battery
                    // level.
                    if (race.getChipTimingSystem() == ReaderType.MyLaps) // Battery level or signal strength
                    {
                        sb.append(formatString("\t%s", tap.getBattery() == 0.0f ? "OK" : "Low"));
                    } else if (race.getChipTimingSystem() == ReaderType.Feibot)
                    {
                        sb.append(formatString("\t%.2f", tap.getBattery() / 100.0));
                    } else
                        sb.append(formatString("\t%.2f", tap.getSignalStrength()));
                }
                sb.append("\r\n");
            }
        } catch (Exception e)
        {
            Log.d("tapsToString", e.toString());
            errorMessage = e.getLocalizedMessage();
            sb = null;
        }
        String rs = null;
        if (sb != null) rs = sb.toString();
        return rs;
    }

    /**
     * Builds a GPX 1.1 document with one track and one segment. Locations other than type 6 become
     * track points; types 6 and 4 are also written as chkpt elements inside XML comments with a
     * finish flag and the radius in the distance element. Only the course name is XML-escaped.
     */
    public String courseToString(Course course)
    {

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n");

        sb
                .append(String.format("<metadata><link href=\"http://www.race-timing.example\"><text>Example Timing Inc.</text></link><time>%s</time></metadata>\n",
                        Dates.toStringZuluTime(course.getTime())));
        sb.append(String.format("<trk>\n<name>%s</name>\n", xMLEscape(course.getName())));
        sb.append("<trkseg>\n");
        ArrayList<RacerLocation> locations = course.getLocations();
        // Comparator.comparingLong needs API level 24, so older devices keep the order in which
        // getLocations returns the list; the sort changes that list in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Collections.sort(locations, Comparator.comparingLong(RacerLocation::getId));

        for (RacerLocation location : locations)
        {
            if (location.getType() != 6)
                sb
                        .append(String.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\"><ele>%f</ele><time>%s</time></trkpt>\n", location.getLatitude(),
                                location.getLongitude(), location.getElevation(), Dates.toStringZuluTime(location.getTime())));
            // Checkpoints (type 6) and course end (type 4) are written as comments
            if ((location.getType() == 6) || (location.getType() == 4))
            {
                boolean finish = location.getType() == 4;
                sb
                        .append(String.format(Locale.US,
                                "<!--\n<chkpt number=\"%d\" finish=\"%d\" lat=\"%f\" lon=\"%f\"><ele>%f</ele><time>%s</time><distance>%f</distance></chkpt>\n-->\n",
                                location.getNumber(), finish ? 1 : 0, location.getLatitude(), location.getLongitude(),
                                location.getElevation(), Dates.toStringZuluTime(location.getTime()), location.getRadius()));
            }
        }

        sb.append("</trkseg>\n</trk>\n</gpx>");

        return sb.toString();
    }

    /**
     * Writes one row per member of each relay team: team name, leg, member name, then optional
     * distance, category, wave, start time, bib and chip cells in the order of
     * buildRelayStartListHeader. Every racer is cast to RelayTeam; a failed cast or other
     * exception is caught and gives null. Reads the race field, so a race must have been set by an
     * earlier raceToString call.
     */
    public String buildRelayStartList()
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            for (Racer r : race.getRacers())
            {
                RelayTeam team = (RelayTeam) r;
                for (Racer racer : team.getMembers())
                {
                    sb.append(formatString("%s\t%s\t%s", team.getName(), racer.getRelayLeg(), racer.getName()));

                    if (race.multiDistance())
                    {
                        sb.append(formatString("\t%s", team.getDistance().getName()));
                    }
                    if (race.multiCategory())
                    {
                        if (team.getCategory() != null)
                            sb.append(formatString("\t%s", team.getCategory().getName()));
                        else
                            sb.append(setDelimiter("\t"));
                    }
                    if ((race.getStartType() == StartType.Wave) && (race.getWaveType() == WaveType.Custom))
                    {
                        if (team.getWave() != null)
                            sb.append(formatString("\t%s", team.getWave().getName()));
                        else
                            sb.append(setDelimiter("\t"));
                    }

                    // Intervals per leg (including wave)
                    if (race.hasIntervals())
                    {
                        // This delimiter opens the start time cell, which stays empty when neither
                        // a wave nor an interval offset applies.
                        sb.append(setDelimiter("\t")); // Blank direct start time
                        if (race.getStartType() == StartType.Wave)
                        {
                            if (team.getWave() != null && team.getWave().getInterval() >= 0)
                            {
                                // Wave start offset is the wave interval divided by racers per
                                // interval (at least 1) times the start interval; for example 4 /
                                // 2 * 30 gives 60.
                                sb.append(
                                        RaceUtils.formatTimeMedium(
                                                team.getWave().getInterval() /
                                                        Math.max(race.getRacersPerInterval(), 1) *
                                                        race.getStartInterval()));
                            }
                        } else // Interval
                        {
                            if (team.getInterval() >= 0) // Interval start
                            {
                                sb.append(RaceUtils.formatTimeMedium(team.getIntervalSeconds()));
                            }
                        }
                    }

                    // Bibs per leg
                    if (race.useBibs())
                    {
                        sb.append(formatString("\t%s", csvEncode(racer.bibToString())));
                    }

                    // Tags per leg
                    if (race.chipTiming() && !race.bibIsChipId())
                    {
                        sb.append(formatString("\t%s", racer.getRfidTag() != null ? racer.getRfidTag() : ""));
                        if (race.getTagCount() > 1)
                            sb.append(formatString("\t%s", racer.getRfidTag2() != null ? racer.getRfidTag2() : ""));
                    }

                    sb.append("\r\n");
                }
            }
        } catch (Exception e)
        {
            Log.d("BRSL", e.toString());
            sb = null;
        }

        String result = null;
        if (sb != null) result = sb.toString();
        return result;
    }

    private String xMLEscape(String s)
    {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; "A&B <x>" becomes "A&amp;B &lt;x&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Column order and conditions must match racerToString exactly or rows shift against the
     * header. Lap columns use the race's lap count, with the same TIMELIMITED_LAPS rule; relay
     * results get a "Leg n" and a "Lap n" column per leg.
     */
    private String buildRaceHeader()
    {
        StringBuilder sb = new StringBuilder();

        if (results)
            sb.append(setDelimiter("Place\t"));
        if (race.useBibs())
        {
            if (race.isAlphaNumBibs())
                sb.append(setDelimiter("Bib (alphanumeric)\t"));
            else
                sb.append(setDelimiter("Bib\t"));
        }
        sb.append(relay ? setDelimiter("Team name\t") : setDelimiter("Name\t"));

        // Start list
        if (race.useStartList())
        {
            if (!relay && !(mixedRelay && results) && anyTeams)
                sb.append(setDelimiter("Team name\t"));
            if (anyTeam2s)
                sb.append(setDelimiter("Team name 2\t"));
            if (race.multiDistance())
                sb.append(setDelimiter("Distance\t"));
            if (race.multiCategory())
                sb.append(setDelimiter("Category\t"));
            if (!relay && race.ageOrYear() && !race.isAgeYobOptional())
            {
                if (race.racerAge())
                    sb.append(setDelimiter("Age\t"));
                else
                    sb.append(setDelimiter("Year of Birth\t"));
            }
            if (!relay && race.racerGender())
                sb.append(setDelimiter("Gender\t"));
            if (!relay && race.handicaps())
                sb.append(setDelimiter("Handicap\t"));
            if (race.chipTiming() && !race.bibIsChipId())
            {
                sb.append(setDelimiter("Chip id1\t"));
                if (race.getTagCount() > 1) sb.append(setDelimiter("Chip id2\t"));
            }
            if (email)
                sb.append(setDelimiter("Email\t"));
            if (anyInfos)
            {
                for (int j = 0; j < 5; ++j)
                {
                    if (infos[j] > 0)
                        sb.append(setDelimiter(String.format("Info %d\t", j + 1)));
                }
            }
        }

        if (results) // results format - time at end
        {
            if (race.teamScores() && race.getTeamScoring().getType() != 1) // No points for time-based team scoring
                sb.append(setDelimiter("Points\t"));
            sb.append(setDelimiter("Time\t"));
            if (adjustedTime)
                sb.append(setDelimiter("Adjusted time\t"));
            if (race.penalties())
                sb.append(setDelimiter("Penalties\t"));
            if (laps)
            {
                int lapCount = race.getLapCount();
                if (lapCount >= Race.TIMELIMITED_LAPS)
                    lapCount = race.getLeaderLap();
                for (int j = 0; j < lapCount; ++j)
                {
                    if (!relay)
                        sb.append(formatString("Lap %d%s", j + 1, j < lapCount - 1 ? sdm : ""));
                    else sb.append(formatString("Leg %d\tLap %d%s", j + 1, j + 1, j < lapCount - 1 ? sdm : ""));
                }
            }
        } else // Summary - start offset at end
        {
            if (relay)
            {
                int lapCount = race.getLapCount();
                if (lapCount >= Race.TIMELIMITED_LAPS)
                    lapCount = race.getLeaderLap();
                for (int j = 0; j < lapCount; ++j)
                    sb.append(formatString("Leg %d\t", j + 1));
            }
            if (race.isIntervalOrPursuit())
            {
                sb.append(setDelimiter(setDelimiter("Start time\t")));
            }
        }

        String s = sb.toString();
        // Every label ends with a delimiter, so one trailing character is cut; sdm is always one
        // character long.
        if (s.endsWith(sdm))
            s = s.substring(0, s.length() - 1);
        return s + "\r\n";
    }

    private String buildRelayStartListHeader()
    {
        StringBuilder sb = new StringBuilder();

        // Column order must match the cells appended in buildRelayStartList.
        sb.append(setDelimiter("Team name\tLeg\tLeg name\t"));
        if (race.multiDistance())
            sb.append(setDelimiter("Distance\t"));
        if (race.multiCategory())
            sb.append(setDelimiter("Category\t"));
        if ((race.getStartType() == StartType.Wave) && (race.getWaveType() == WaveType.Custom))
            sb.append(setDelimiter("Wave\t"));
        if (race.hasIntervals())
        {
            sb.append(setDelimiter("Start time\t"));
        }
        if (race.useBibs())
        {
            if (race.isAlphaNumBibs())
                sb.append(setDelimiter("Bib (alphanumeric)\t"));
            else
                sb.append(setDelimiter("Bib\t"));
        }
        if (race.chipTiming() && !race.bibIsChipId())
        {
            sb.append(setDelimiter("Chip id1\t"));
            if (race.getTagCount() > 1) sb.append(setDelimiter("Chip id2\t"));
        }

        String s = sb.toString();
        if (s.endsWith(sdm))
            s = s.substring(0, s.length() - 1);
        return s + "\r\n";
    }

    /**
     * Joins all penalties with "+": values 2 and 3 print as "2+3" when values are 0 to 5, other
     * numeric values use "%g" (1.5 prints as "1.50000"), and time penalties are multiplied by 1000
     * before timeToString.
     */
    private String penaltiesToString(Racer racer)
    {
        StringBuilder sb = new StringBuilder();
        ArrayList<RacerPenalty> penalties = racer.getPenalties();
        for (int j = 0; j < penalties.size(); ++j)
        {
            RacerPenalty penalty = penalties.get(j);
            if (race.getPenalty().isNumeric())
            {
                if (race.getPenalty().value0to5())
                {
                    Integer value = (int) penalty.getValue();
                    sb.append(RaceUtils.formatString("%d%s", value, j != penalties.size() - 1 ? "+" : ""));
                } else
                {
                    Double value = penalty.getValue();
                    sb.append(RaceUtils.formatString("%g%s", value, j != penalties.size() - 1 ? "+" : ""));
                }
            } else // Time
            {
                String sValue = RaceUtils.timeToString((long) (penalty.getValue() * 1000.0));
                sb.append(RaceUtils.formatString("%s%s", sValue, j != penalties.size() - 1 ? "+" : ""));
            }
        }
        return sb.toString();
    }

    /**
     * Column order must match the row built in tapsToString; the extra bib or name tap column
     * appears only outside at-finish timing mode.
     */
    private String buildTapsHeader()
    {
        StringBuilder sb = new StringBuilder();

        if (!race.multiCategory() && !race.multiDistance())
            sb.append(setDelimiter("Seq #\tBib\tName\tTeam name\tTeam name 2\tAge\tGender\tTap\tTime tap"));
        else
            sb.append(setDelimiter("Seq #\tBib\tName\tDistance\tCategory\tTeam name\tTeam name 2\tAge\tGender\tTap\tTime tap"));
        if (!race.isAtFinishTimingMode())
        {
            if (race.useBibs()) sb.append(setDelimiter("\tBib tap"));
            else sb.append(setDelimiter("\tName tap"));
        }
        if (race.chipTiming())
        {
            sb.append(setDelimiter("\tChip ID\tReader\tAntenna"));
            if (race.getChipTimingSystem() == ReaderType.MyLaps)
                sb.append(setDelimiter("\tBattery level"));
            else sb.append(setDelimiter("\tPeak signal"));
        }

        return sb.append("\r\n").toString();
    }

    private void recalcTeamScores(Distance distance, ArrayList<Racer> racers, Racer racer, boolean allCategories)
    {
        // Category 0L means the group covers all categories of the distance; this happens for the
        // overall pass and for races with a single category.
        long categoryId = (!allCategories && race.multiCategory()) ? racer.getCategoryId() : 0L;
        // Reassigning the parameter leaves the caller's list and the racers field unchanged; the
        // filtered copy is sorted by time before scoring.
        racers = RaceUtils.filterRacerList(racers, distance.getId(), categoryId, Gender.None, true);
        Collections.sort(racers, new RacerTimeComparator());
        teamScores = new TeamScores(race, racers);
        teamScores.setDistanceId(distance.getId());
        teamScores.setCategoryId(categoryId);
        teamScores.initTeams();
        teamScores.calculatePoints();
        // Key example: distance "10K" with category "Juniors" gives "10K - Juniors". A repeated
        // key replaces the map entry but is added to orderedKeys again.
        String key = distance.getName();
        if (race.multiCategory() && (teamScores.getCategoryId() != 0L))
            key = key + " - " + race.getCategory(teamScores.getCategoryId()).getName();
        groupings.put(key, teamScores);
        orderedKeys.add(key);
    }

    /**
     * Prints each team group in orderedKeys order, skipping groups with no qualified team. The
     * header has Racer columns for the scoring members, plus the maximum displacers unless scoring
     * type is 1; 5 scoring and 2 displacers give Racer 1 to Racer 7.
     */
    private String teamScoresToString()
    {
        StringBuilder sb = new StringBuilder();

        StringBuilder header = new StringBuilder();
        header.append(setDelimiter("Place\tTeam name\tTotal points\tDifference\t"));
        int teamsize = race.getTeamScoring().getScoringMembers();
        if (race.getTeamScoring().getType() != 1)
            teamsize += race.getTeamScoring().getMaxDisplacers();
        for (int n = 0; n < teamsize; n++)
        {
            header
                    .append(formatString("Racer %d%s", n + 1, (n < teamsize - 1) ? sdm : ""));
        }

        for (String key : orderedKeys)
        {
            TeamScores ts = groupings.get(key);
            if ((ts == null) || (ts.qualifiedTeamCount() == 0)) continue;
            String prefix = race.getDefaultDistance().getName();
            // The default distance name is stripped from titles: with default distance "5K", "5K -
            // Masters" prints as "Masters" and "5K" prints no title line.
            if (key.startsWith(prefix + " - "))
                key = key.substring(prefix.length() + 3);
            else if (key.equals(race.getDefaultDistance().getName()))
                key = "";
            if (!key.isEmpty())
                sb.append(formatString("%s\r\n", key));
            sb.append(header);
            sb.append("\r\n");

            TeamPoints last = null;
            for (int n = 0; n < ts.getTeamPoints().size(); n++)
            {
                TeamPoints tp = (TeamPoints) ts.getTeamPoints().get(n);
                if (tp.qualified)
                {
                    long difference = 0L;
                    // last is set to the first team point entry and never changes, so each
                    // difference is measured from that entry: 20 then 35 points give "+15". Type 1
                    // shows points and differences as times.
                    if (last != null)
                        difference = tp.points - last.points;
                    String sPoints, sDifference = "-";
                    if (race.getTeamScoring().getType() != 1)
                    {
                        sPoints = Long.toString(tp.points);
                        if (difference > 0L)
                            sDifference = "+" + difference;
                    } else
                    {
                        sPoints = Racer.formatTime(tp.points);
                        if (difference > 0L)
                            sDifference = Racer.formatTime(difference);
                    }
                    sb
                            .append(formatString("%d\t%s\t%s\t%s\t", tp.place, tp.team.getName(), sPoints, sDifference));
                    ArrayList<Racer> racers = ts.teamMembers(tp.team);

                    // Display team members in place order
                    for (int m = 0; m < teamsize && m < racers.size(); m++)
                    {
                        Racer racer = racers.get(m);
                        int pts = 0;
                        if (race.getTeamScoring().getType() != 1)
                        {
                            pts = ts.racerPoints(racer);
                            // Scoring members print plain points, displacers in parentheses, so a
                            // sixth member with 5 scorers prints "(12)".
                            if (m < race.getTeamScoring().getScoringMembers())
                                sb.append(pts);
                            else
                                sb.append("(" + pts + ")");
                        } else sb.append(racer.formatTime());
                        if (m < teamsize - 1 && m < racers.size() - 1)
                            sb.append(sdm);
                    }
                    sb.append("\r\n");
                }
                // Runs for every entry, qualified or not, but only the first assignment takes
                // effect.
                if (last == null) last = tp;
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private String formatString(String format, Object... args)
    {
        // Tabs in the format are replaced before formatting, so tabs inside argument values are
        // left as they are; numbers follow the device's default locale.
        format = setDelimiter(format);
        return String.format(Locale.getDefault(), format, args);
    }

    private String setDelimiter(String s)
    {
        // With the default tab delimiter the string is returned unchanged.
        if (dm != TAB)
            return s.replace(TAB, dm);
        else
            return s;
    }

    private String csvEncode(String s)
    {
        // Quotes a value only when a non-tab delimiter is set and the value contains it: with ','
        // "Smith, J" becomes "\"Smith, J\"". A null value is returned as null.
        if (s != null && dm != TAB && s.contains(sdm))
            s = "\"" + s + "\"";
        return s;
    }
}
