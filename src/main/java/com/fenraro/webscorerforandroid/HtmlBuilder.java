/*
 * Builds complete HTML pages for race reports: full results, grouped top-finisher lists, start
 * lists, per-lap standings, series standings, team results, timing taps, one racer's lap table and
 * one racer's summary. Each public method first stores its race (and, for standings, the series)
 * in the instance fields, because the private header builders read those fields to decide which
 * columns to emit. Each row loop then appends cells under the same conditions as its header, so
 * the columns line up. Cells go through appendColumn, which inserts text unescaped, so callers
 * encode free text such as names with TextUtils.htmlEncode. Every call overwrites the shared
 * fields, so calls on one instance must not overlap.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class HtmlBuilder {

    /**
     * Set at the start of every public method and read by every header builder, so it must be
     * assigned before any build...Header call.
     */
    private Race race;
    /**
     * Assigned only by seriesStandingsToHtml; buildSeriestHeader reads it, so that header is only
     * valid after a standings call.
     */
    private Series series;
    /**
     * Full-width table with zero cell spacing, used by every report that renders a single table.
     */
    private static final String tableStart = "<table style=\"width:100%\" cellspacing=\"0\">";
    /**
     * Unstyled table used for each group of the top-finishers report, where the 20px spacing comes
     * from htmlHeaderWithStyle.
     */
    private static final String tableStartPlain = "<table>";
    private static final String tableEnd = "</table>";
    private static final String htmlHeader = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>";
    private static final String htmlHeaderWithStyle = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><style>table {border-spacing: 20px 0;}</style></head><body>";
    private static final String htmlTrailer = "</body></html>";

    /**
     * Fetched from the application context when the builder is constructed, so the application
     * context must already exist. All localized labels and plurals below come from it.
     */
    private final Resources resources = FenraroApplication.getContext().getResources();

    /**
     * Renders results in the list's order and skips DNS entries. Places use competition ranking: a
     * completed racer whose time ties the previous completed time repeats its place, otherwise the
     * place is its index plus one. For example, order times 100, 100, 105 that tie within the race
     * accuracy give places 1, 1, 3. Racers who have not completed show "-" for place.
     */
    public String resultsToHtml(Race race, ArrayList<Racer> results, String sub) {

        this.race = race;

        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (!TextUtils.isEmpty(sub)) {
            html.append(String.format("<br>%s", TextUtils.htmlEncode(sub)));
        }

        html.append("</p>");
        html.append(tableStart);                        // table start

        html.append(buildResultsHeader());

        long old_time = -1;
        int pl = 0;
        int completed_laps = 0;
        // Integer.MAX_VALUE leaves the loop bounded only by the list size.
        int nplaces = Integer.MAX_VALUE;
        boolean ok;

        FenraroApplication.getInstance();

        for (int i = 0; ((i < results.size()) && (i < nplaces)); i++) {
            Racer racer = results.get(i);

            if (racer.DNS()) {
                continue;
            }

            // The first non-DNS row sets the lap count that later time-limited DNF rows are
            // measured against. The first such row is normally the leader.
            if (completed_laps == 0) {
                completed_laps = racer.getCurrentLap();
            }

            html.append("<tr>");

            // The order time honours the race's adjust-times setting. That same value feeds the
            // tie test and the time column.
            long time = racer.getOrderTime(race.isAdjustTimes());

            if (racer.completed()) {
                if ((i == 0) || (!RaceUtils.isTie(time, old_time, race.getAccuracy()))) {
                    pl = i + 1;
                }

                appendColumn(html, RaceUtils.formatString("%d", pl));
                // old_time changes only on completed rows, so ties are always judged against the
                // last racer who completed, not against any racer shown in between.
                old_time = time;
            } else {
                appendColumn(html, "-");
            }

            if (race.useBibs()) {
                appendColumn(html, racer.bibToString());
            }

            appendColumn(html, TextUtils.htmlEncode(racer.getName()));

            if (race.multiDistance()) {
                appendColumn(html, TextUtils.htmlEncode(racer.getDistance().getName()));
            }

            if (race.multiCategory()) {
                String category = "";

                if (racer.getCategory() != null) {
                    category = racer.getCategory().getName();
                }

                appendColumn(html, TextUtils.htmlEncode(category));
            }

            // ok means a status replaces the time. That happens when the racer failed and either
            // the race is not in lap order or the racer did not complete. It also happens when the
            // time is not positive and times are not adjusted. Otherwise the signed time is
            // printed.
            ok = (racer.failed() && (!race.lapOrder() || !racer.completed())) || ((time <= 0) && !race.isAdjustTimes());

            if (ok) {

                // A time-limited DNF past lap 1 is measured by its laps before the current one. If
                // the leader was on lap 10 and this racer is on lap 8, laps_behind is 2 and "2
                // laps behind" is shown. With no gap, the summed time of the racer's timed laps is
                // shown instead.
                if (race.timeLimited() && racer.DNF() && (racer.getCurrentLap() > 1)) {
                    long last_time = racer.sumOfTimedLaps(racer.getCurrentLap() - 1);
                    int laps_behind = completed_laps - racer.getCurrentLap();

                    if (laps_behind > 0) {
                        appendColumn(html, resources.getQuantityString(R.plurals.laps_behind, laps_behind, laps_behind));
                    } else {
                        appendColumn(html, Racer.formatTime(last_time, race.getAccuracy()));
                    }

                    // old_time is 0 only if a completed racer's order time was 0. In that case
                    // this racer's last lap time becomes the comparison value for later tie
                    // checks.
                    if (old_time == 0) {
                        old_time = last_time;
                    }
                    
                } else if (racer.failed()) {
                    int lbehind = racer.getLapsBehind();

                    // Other failures show laps behind when a DNF has a positive gap, and otherwise
                    // the racer's state text.
                    if (racer.DNF() && (racer.getLapsBehind() > 0)) {
                        appendColumn(html, resources.getQuantityString(R.plurals.laps_behind, lbehind, lbehind));
                    } else {
                        appendColumn(html, racer.formatState());
                    }
                } else {
                    appendColumn(html, "-");
                }
            } else {
                appendColumn(html, Racer.formatTimeWithSign(time, race.getAccuracy(), false));
            }

            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Renders a mixed list of markers and racers. An Integer opens a plain table with the results
     * header (its value is not read). Each Racer adds a row. An empty String closes the open table
     * and adds a line break. A non-empty String becomes a one-cell caption table. Tables opened by
     * an Integer are closed only by an empty String entry, since no closing tag is added at the
     * end. npers only fills the title.
     */
    public String resultsToHtml(Race race, ArrayList<Object> results, int npers) {
        this.race = race;
        StringBuilder html = new StringBuilder();

        // This header adds 20px of horizontal spacing between cells. The &emsp; entities below
        // indent the title to line up with it.
        html.append(htmlHeaderWithStyle);
        html.append(String.format("<p><b>&emsp;%s</b>", TextUtils.htmlEncode(race.getName())));

        // npers is placed into the localized title text. The title is encoded before output, but
        // the race name above is encoded separately.
        String title = String.format(resources.getString(R.string.top_xfinishers), npers);
        html.append(String.format("<br>&emsp;%s</p>", TextUtils.htmlEncode(title)));

        for (int j = 0; j < results.size(); j++) {
            Object res = results.get(j);

            if (res instanceof String) {
                String s = (String) res;

                if (s.length() == 0) {
                    html.append(tableEnd);
                    html.append("<br>");
                } else {
                    html.append(tableStartPlain);           // table start
                    html.append("<tr>");
                    appendColumn(html, s);
                    html.append("</tr>");
                    html.append(tableEnd);
                }
            } else if (res instanceof Integer) {
                html.append(tableStartPlain);               // table start
                html.append(buildResultsHeader());
            } else if (res instanceof Racer) {
                html.append("<tr>");
                Racer racer = (Racer) res;
                // recalcPlace receives the row's index and the whole mixed list. The list it
                // returns is what RaceWinners.formatTime uses to render this racer's time cell.
                ArrayList<Racer> tmp = RaceWinners.recalcPlace(j, results);

                // The place comes straight from the racer object, not from position in the list.
                appendColumn(html, RaceUtils.formatString("%d", racer.getPlace()));

                if (race.useBibs()) {
                    appendColumn(html, racer.bibToString());
                }

                appendColumn(html, TextUtils.htmlEncode(racer.getName()));

                if (race.multiDistance()) {
                    appendColumn(html, TextUtils.htmlEncode(racer.getDistance().getName()));
                }

                if (race.multiCategory()) {
                    String category = "";
                    if (racer.getCategory() != null) {
                        category = racer.getCategory().getName();
                    }
                    appendColumn(html, TextUtils.htmlEncode(category));
                }

                appendColumn(html, RaceWinners.formatTime(racer, tmp));
                html.append("</tr>");
            }

        }

        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Renders one row per non-DNS racer in list order, with columns matching buildStartListHeader.
     */
    public String startListToHtml(Race race, ArrayList<Racer> startlist, String sub) {
        this.race = race;
        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (!TextUtils.isEmpty(sub)) {
            html.append(String.format("<br>%s", TextUtils.htmlEncode(sub)));
        }

        html.append("</p>");
        html.append(tableStart);    // table start

        html.append(buildStartListHeader());

        for (int i = 0; i < startlist.size(); i++) {
            Racer racer = startlist.get(i);

            if (racer.DNS()) {
                continue;
            }

            html.append("<tr>");

            if (race.useBibs()) {
                appendColumn(html, racer.bibToString());
            }

            appendColumn(html, TextUtils.htmlEncode(racer.getName()));

            if (race.multiDistance()) {
                appendColumn(html, TextUtils.htmlEncode(racer.getDistance().getName()));
            }

            if (race.multiCategory()) {
                String category = "";
                if (racer.getCategory() != null) {
                    category = racer.getCategory().getName();
                }
                appendColumn(html, TextUtils.htmlEncode(category));
            }

            // For interval or pursuit starts, a non-negative interval is shown as an offset such
            // as "+" followed by the medium-format start delay. A negative interval means no start
            // offset and shows "-".
            if (race.isIntervalOrPursuit()) {

                if (racer.getInterval() >= 0) {
                    String start_time = "+" + RaceUtils.formatTimeMedium(racer.getIntervalSeconds());
                    appendColumn(html, start_time);
                } else {
                    appendColumn(html, "-");
                }
            }

            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * When append is true, the table shows cumulative time after the given lap under a "situation
     * after lap" heading. Otherwise it shows each racer's split for that lap. Rows are expected in
     * ranked order, because places are derived from position plus tie detection against the
     * previous row.
     */
    public String lapResultsToHtml(Race race, ArrayList<LapResult> list, int lap, boolean append, String sub) {

        this.race = race;
        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (!TextUtils.isEmpty(sub)) {
            html.append(String.format("<br>%s", TextUtils.htmlEncode(sub)));
        }

        html.append("</p>");

        if (append) {
            html.append(String.format("<p><b>%s</b></p>", resources.getQuantityString(R.plurals.situation_after_lap, lap, lap)));
        } else {
            String s = String.format(resources.getString(R.string.lap_times_for), lap);
            html.append(String.format("<p><b>%s</b></p>", s));
        }

        html.append(tableStart);    // table start

        html.append(buildResultsHeader());

        long old_time = -1;
        int pl = 0;

        for (int i = 0; (i < list.size()); i++) {
            LapResult lap_result = list.get(i);
            Racer racer = lap_result.getRacer();
            long time;

            if (append) {
                time = lap_result.getTime();
            } else {
                time = lap_result.getLapTime();
            }

            html.append("<tr>");

            // Unlike resultsToHtml, every row updates old_time, so ties compare consecutive rows.
            // Times 50, 50, 52 within accuracy give places 1, 1, 3.
            if ((!RaceUtils.isTie(time, old_time, race.getAccuracy()))) {
                pl = i + 1;
            }

            appendColumn(html, RaceUtils.formatString("%d", pl));

            if (race.useBibs()) {
                appendColumn(html, racer.bibToString());
            }

            appendColumn(html, TextUtils.htmlEncode(racer.getName()));

            if (race.multiDistance()) {
                appendColumn(html, TextUtils.htmlEncode(racer.getDistance().getName()));
            }

            if (race.multiCategory()) {
                String category = "";
                if (racer.getCategory() != null) {
                    category = racer.getCategory().getName();
                }
                appendColumn(html, TextUtils.htmlEncode(category));
            }

            appendColumn(html, Racer.formatTime(time, race.getAccuracy()));
            old_time = time;
            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Series standings reuse the shared header and encoding path. Series must be a Race subtype
     * for the assignment to race to compile, which lets race.getName() below read the series name.
     */
    public String seriesStandingsToHtml(Series series, ArrayList<SeriesResult> results, String sub) {

        this.race = series;
        this.series = series;

        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (!TextUtils.isEmpty(sub)) {
            html.append(String.format("<br>%s", TextUtils.htmlEncode(sub)));
        }

        html.append("</p>");
        html.append(tableStart);    // table start

        html.append(buildSeriestHeader());
        SeriesResult leader = null;

        // leader stays null only when results is empty. In that case the row loop never runs, so
        // the leader dereferences inside it cannot see null.
        if (!results.isEmpty()) {
            leader = Collections.min(results, new SeriesResultComparator());
        }

        for (int i = 0; i < results.size(); i++) {
            SeriesResult result = results.get(i);
            html.append("<tr>");

            // leader has the best place, whatever the list's order. If validPlace rejects a row, it
            // shows how many races the entry is short instead of its place and points.
            if (series.validPlace(result, leader)) {
                appendColumn(html, Integer.toString(result.getPlace()));
            } else {
                appendColumn(html, "-");
            }

            appendColumn(html, TextUtils.htmlEncode(result.getName()));

            if (series.validPlace(result, leader)) {
                String pts = series.formatTimeOrPoints(result);

                appendColumn(html, pts);
            } else {
                int count0;
                int count1;

                // The shortfall is a target count minus the entry's completed count. With best
                // races 5, an unfinished series and a leader with 3 results, an entry with 1
                // result shows "-2 races". Once the leader reaches 5, or the series ends, the
                // target is 5.
                if (series.getBestRaces() > 0) {
                    // Mode BEST RESULTS

                    if (!series.isSeriesCompleted() && (leader.getNumCompleted() < series.getBestRaces())) {
                        // Series is not completed yet and leader has less than BEST_RACES results,
                        // get count from leader

                        count0 = leader.getNumCompleted();
                        count1 = result.getNumCompleted();

                    } else {
                        // Series is completed or number of completed races by leader is not less
                        // than BEST_RACES, use BEST_RACES count

                        count0 = series.getBestRaces();
                        count1 = result.getNumCompleted();
                    }

                } else {

                    // Without best-races mode, a finished series measures against the minimum
                    // needed to qualify. With minimum 4 and 2 completed, the entry shows "-2
                    // races". An unfinished series measures against the leader's count.
                    if (series.isSeriesCompleted()) {

                        // Series completed

                        count0 = series.getMinToQualify();
                        count1 = result.getNumCompleted();
                    } else {

                        // Series not completed yet

                        count0 = leader.getNumCompleted();
                        count1 = result.getNumCompleted();
                    }
                }

                count0 = count0 - count1;

                // The difference is printed after a literal minus sign, and the plural form of
                // "races" follows the same count.
                String s = RaceUtils.formatString("-%d %s", count0,
                        resources.getQuantityString(R.plurals.races, count0));
                appendColumn(html, s);
            }

            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Prints at most count teams, stopping early if the list is shorter. The points column holds
     * either the raw points or a formatted time, following the same scoring-type test as
     * buildTeamResultsHeader.
     */
    public String teamResultsToHtml(Race race, ArrayList<TeamScores.TeamPoints> teams, int count, String sub) {
        this.race = race;
        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (!TextUtils.isEmpty(sub)) {
            html.append(String.format("<br>%s", TextUtils.htmlEncode(sub)));
        }

        html.append("</p>");
        html.append(tableStart);    // table start

        html.append(buildTeamResultsHeader());

        for (int i = 0; i < count && i < teams.size(); i++) {
            TeamScores.TeamPoints tpnts = teams.get(i);

            html.append("<tr>");

            appendColumn(html, Integer.toString(tpnts.place));
            appendColumn(html, TextUtils.htmlEncode(tpnts.team.getName()));

            // scoring type 1 is time based
            if (race.getTeamScoring().getType() != 1) {
                appendColumn(html, Long.toString(tpnts.points));
            } else {
                // In time-based scoring, the points value is treated as a time and formatted by
                // Racer.formatTime without an accuracy argument.
                appendColumn(html, Racer.formatTime(tpnts.points));
            }

            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Lists every non-temporary tap with its sequence number, racer, lap label, optional bib time,
     * tap time and, for chip timing, tag, reader, antenna and signal columns. The column
     * conditions match buildTapHeader.
     */
    public String tapsToHtml(Race race, ArrayList<Tap> taps, String sub) {

        this.race = race;
        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (!TextUtils.isEmpty(sub)) {
            html.append(String.format("<br>%s", TextUtils.htmlEncode(sub)));
        }

        html.append("</p>");
        html.append(tableStart);    // table start

        html.append(buildTapHeader());

        // Labels are resolved once before the loop instead of once per row.
        String start = resources.getString(R.string.Start);
        String finish = resources.getString(R.string.Finish);
        String lap = resources.getString(R.string.Lap);
        String unknown_racer = resources.getString(R.string.unknown_racer);

        boolean at_finish = race.isAtFinishTimingMode();

        FenraroApplication.getInstance();

        for (int i = 0; ((i < taps.size()) && ((i < Integer.MAX_VALUE))); i++) {
            Tap tap = taps.get(i);

            if (tap.isTemporary()) {
                continue;
            }

            Racer racer = tap.getRacer();

            html.append("<tr>");
            appendColumn(html, Integer.toString(tap.getSequenceNumber()));

            if (race.useBibs()) {
                // A tap without a racer still gets an empty bib cell, so later columns stay
                // aligned with the header.
                if (racer != null) {
                    appendColumn(html, racer.bibToString());
                } else {
                    appendColumn(html, "");
                }
            }

            // The unknown-racer label is used only when the tap is flagged unknown and bibs are in
            // use. Any other tap without a shown name gets an empty cell.
            if ((racer != null) && race.useNames()) {
                appendColumn(html, TextUtils.htmlEncode(racer.getName()));
            } else if (tap.isUnknown() && race.useBibs()) {
                appendColumn(html, unknown_racer);
            } else {
                appendColumn(html, "");
            }

            // Lap 0 is always labelled Start. Single-lap races label every other tap Finish, and
            // multi-lap races show "Lap N".
            if (tap.getLapNumber() == 0) {
                appendColumn(html, start);
            } else if (!race.multiLap()) {
                appendColumn(html, finish);
            } else {
                String s = String.format(Locale.getDefault(), "%s %d", lap, tap.getLapNumber());
                appendColumn(html, s);
            }

            if (!at_finish) {
                // The bib time column exists only outside at-finish mode. It is filled only when a
                // bib time was recorded and differs from the tap time by more than 50 time units,
                // so near-identical entries leave it blank.
                if ((tap.getBibTime() > 0) && (Math.abs(tap.getBibTime() - tap.getTapTime()) > 50)) {
                    appendColumn(html, Racer.formatTime(tap.getBibTime(), race.getAccuracy()));
                } else {
                    appendColumn(html, "");
                }
            }

            appendColumn(html, Racer.formatTime(tap.getTapTime(), race.getAccuracy()));

            if (race.chipTiming()) {
                String tag = "-";
                if (tap.getRfidTag() != null) {
                    tag = tap.getRfidTag();
                }
                appendColumn(html, tag);

                String reader = "-";
                if (tap.getReader() != null) {
                    reader = tap.getReader();
                }
                appendColumn(html, reader);

                appendColumn(html, String.format(Locale.getDefault(), "%d", tap.getAntennaId()));

                // NFC chip timing has no peak-signal column, mirroring the tap header.
                if (!race.isNFCChipTiming()) {
                    appendColumn(html, String.format(Locale.getDefault(), "%.2f", tap.getSignalStrength()));
                }
            }

            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Renders a header block for one racer, then one row per lap result. best_lap_time and
     * best_time are indexed by row position (loop - 1), not by lap number, so they must hold at
     * least laps.size() entries in the same order as laps. For relay races, the racer passed in
     * must be a RelayTeam, because it is cast to one.
     */
    public String racerLapsToHtml(Race race, Racer racer, String place, String time, ArrayList<LapResult> laps,
                                  long[] best_lap_time, long[] best_time, String category, String gender) {
        this.race = race;
        StringBuilder html = new StringBuilder();
        boolean relay = race.relayRace();
        boolean mixedRelay = race.mixedRelayRace();

        html.append(htmlHeader);
        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (race.multiDistance()) {
            html.append(String.format("<br>Distance: %s", TextUtils.htmlEncode(racer.getDistance().getName())));
        }

        if (!TextUtils.isEmpty(category)) {
            html.append(String.format("<br>Category: %s", TextUtils.htmlEncode(category)));
        }

        if (!TextUtils.isEmpty(gender)) {
            html.append(String.format("<br>Gender: %s", TextUtils.htmlEncode(gender)));
        }

        html.append(String.format("<br>Name: %s", TextUtils.htmlEncode(racer.getResultName())));

        if (!relay && !mixedRelay && (racer.getTeam() != null)) {
            html.append(String.format("<br>Team: %s", TextUtils.htmlEncode(racer.getTeam().getName())));
        }

        html.append(String.format("<br>Place: %s", TextUtils.htmlEncode(place)));
        html.append(String.format("<br>Time: %s", TextUtils.htmlEncode(time)));

        html.append("</p>");
        html.append(tableStart);    // table start

        html.append(buildRacerLapsHeader());

        int loop = 1;

        for (LapResult lap_result : laps) {

            html.append("<tr>");

            // The loop counter also indexes the best-time arrays. That keeps display numbering and
            // gap lookup aligned even when excluded laps leave gaps in lap numbers.
            if (!race.excludedLaps()) {
                appendColumn(html, RaceUtils.formatString("%d", lap_result.getNumber()));
            } else {

                // If race has excluded laps don't show original lap numbers as they have gaps.
                // Show the displayed iteration value

                appendColumn(html, RaceUtils.formatString("%d", loop));
            }

            if (relay || mixedRelay) {

                Racer r;

                // In a mixed relay, the team decides who owned each lap, and a racer without a
                // team is treated as owning every lap. In a plain relay, the leg member comes from
                // the RelayTeam. When no owner is found, the row falls back to the racer's own
                // name.
                if (mixedRelay) {
                    if (racer.getTeam() != null) {
                        r = racer.getTeam().getLapOwner(lap_result.getNumber());
                    } else {
                        r = racer;
                    }
                } else {
                    r = ((RelayTeam)racer).memberForLeg(lap_result.getNumber());
                }

                if (r != null) {
                    appendColumn(html, TextUtils.htmlEncode(r.getName()));
                } else {
                    appendColumn(html, TextUtils.htmlEncode(racer.getName()));
                }
            }

            appendColumn(html, Racer.formatTime(lap_result.getLapTime(), race.getAccuracy()));

            if (lap_result.getLapTime() > 0) {
                appendColumn(html, Integer.toString(lap_result.getLapRank()));
            } else {
                appendColumn(html, "-");
            }

            long behind;

            // The gap to the best lap is only computed for ranks above 1. For example, a lap time
            // of 6250 against a best of 6000 at that row gives 250, printed with a sign. The
            // leader and laps without a positive time show "-".
            if (lap_result.getLapRank() > 1) {
                behind = (lap_result.getLapTime() - best_lap_time[loop - 1]);
            } else {
                behind = 0;
            }

            if ((lap_result.getLapRank() > 1) && (lap_result.getLapTime() > 0)) {
                appendColumn(html, Racer.formatTimeWithSign(behind, race.getAccuracy(), true));
            } else {
                appendColumn(html, "-");
            }

            // Cumulative race time, race rank and gap are only shown when the race is not in lap
            // order, matching buildRacerLapsHeader. The race rank is still gated on a positive lap
            // time.
            if (!race.lapOrder()) {
                appendColumn(html, Racer.formatTime(lap_result.getTime(), race.getAccuracy()));

                if (lap_result.getLapTime() > 0) {
                    appendColumn(html, Integer.toString(lap_result.getRank()));
                } else {
                    appendColumn(html, "-");
                }

                if (lap_result.getRank() > 1) {
                    behind = (lap_result.getTime() - best_time[loop-1]);
                } else {
                    behind = 0;
                }

                if ((lap_result.getRank() > 1) && (lap_result.getLapTime() > 0)) {
                    appendColumn(html, Racer.formatTimeWithSign(behind, race.getAccuracy(), true));
                } else {
                    appendColumn(html, "-");
                }
            }

            loop++;

            html.append("</tr>");
        }

        html.append(tableEnd);
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Produces only a paragraph of labelled lines for one racer, with no table. Age is preferred
     * over birth year when the race enables both. Age, birth year and team are omitted for relay
     * and mixed relay races.
     */
    public String racerResultToHtml(Race race, Racer racer, String category, String gender, String place, String time) {
        this.race = race;
        StringBuilder html = new StringBuilder();

        html.append(htmlHeader);

        boolean relay = race.relayRace();
        boolean mixedRelay = race.mixedRelayRace();

        html.append(String.format("<p><b>%s</b>", TextUtils.htmlEncode(race.getName())));

        if (race.multiDistance()) {
            html.append(String.format("<br>Distance: %s", TextUtils.htmlEncode(racer.getDistance().getName())));
        }

        if (!TextUtils.isEmpty(category)) {
            html.append(String.format("<br>Category: %s", TextUtils.htmlEncode(category)));
        }

        if (!TextUtils.isEmpty(gender)) {
            html.append(String.format("<br>Gender: %s", TextUtils.htmlEncode(gender)));
        }

        html.append(String.format("<br>Name: %s", TextUtils.htmlEncode(racer.getResultName())));

        // The bib line is left out when the racer is shown under a team name.
        if (race.useBibs() && !racer.useTeamName()) {
            html.append(String.format("<br>Bib: %s", racer.bibToString()));
        }

        if (!relay && !mixedRelay) {
            if (race.racerAge()) {
                html.append(String.format("<br>Age: %s", RaceUtils.ageToString(racer.getAge())));
            } else if (race.racerBirthYear()) {
                html.append(String.format("<br>Year of Birth: %s", RaceUtils.dateOfBirthToString(racer.getDateOfBirth())));
            }

            if (racer.getTeam() != null) {
                html.append(String.format("<br>Team: %s", TextUtils.htmlEncode(racer.getTeam().getName())));
            }
        }

        html.append(String.format("<br>Place: %s", TextUtils.htmlEncode(place)));
        html.append(String.format("<br>Time: %s", TextUtils.htmlEncode(time)));

        html.append("</p>");
        html.append(htmlTrailer);

        return html.toString();
    }

    /**
     * Shared by both resultsToHtml variants and lapResultsToHtml. Its column conditions must stay
     * identical to the row-building code in those methods, or cells shift under the wrong
     * headings.
     */
    private String buildResultsHeader() {
        StringBuilder header = new StringBuilder();

        header.append("<tr>");
        appendColumn(header, resources.getString(R.string.Pl));

        if (race.useBibs()) {
            appendColumn(header, resources.getString(R.string.Bib));
        }

        String s;
        // Relay races label the name column as team, because each row there represents a team.
        if (race.relayRace()) {
            s = resources.getString(R.string.team);
        } else {
            s = resources.getString(R.string.Name);
        }
        appendColumn(header, s);

        if (race.multiDistance()) {
            appendColumn(header, resources.getString(R.string.Distance));
        }

        if (race.multiCategory()) {
            appendColumn(header, resources.getString(R.string.Category));
        }

        appendColumn(header, resources.getString(R.string.Time));
        header.append("</tr>");
        return header.toString();
    }

    /**
     * Mirrors the per-racer columns in startListToHtml, including the start-time column for
     * interval or pursuit races.
     */
    private String buildStartListHeader() {
        StringBuilder header = new StringBuilder();

        header.append("<tr>");
        if (race.useBibs()) {
            appendColumn(header, resources.getString(R.string.Bib));
        }

        String s;
        if (race.relayRace()) {
            s = resources.getString(R.string.team);
        } else {
            s = resources.getString(R.string.Name);
        }
        appendColumn(header, s);

        if (race.multiDistance()) {
            appendColumn(header, resources.getString(R.string.Distance));
        }
        if (race.multiCategory()) {
            appendColumn(header, resources.getString(R.string.Category));
        }
        if (race.isIntervalOrPursuit()) {
            appendColumn(header, resources.getString(R.string.Starttime));
        }
        header.append("</tr>");
        return header.toString();
    }

    /**
     * Chooses one of four labels for the value column. Time-based points give total or average
     * time, and any other points type gives total or average points.
     */
    private String buildSeriestHeader() {
        StringBuilder header = new StringBuilder();
        int pts_type = series.getPointsType();
        String s;
        // points type 1 is time based
        boolean points = (pts_type != 1);

        header.append("<tr>");
        appendColumn(header, resources.getString(R.string.Pl));
        appendColumn(header, resources.getString(R.string.Name));

        if (!points) {
            if (!series.isAveragePoints()) {
                s = resources.getString(R.string.Total_time);
            } else {
                s = resources.getString(R.string.Average_time);
            }
        } else {
            if (!series.isAveragePoints()) {
                s = resources.getString(R.string.Total_points);
            } else {
                s = resources.getString(R.string.Average_points);
            }
        }
        appendColumn(header, s);
        header.append("</tr>");
        return header.toString();
    }

    /**
     * Column order and conditions here must match the cells written in tapsToHtml, including the
     * at-finish and NFC checks.
     */
    private String buildTapHeader() {

        StringBuilder header = new StringBuilder();

        header.append("<tr>");
        appendColumn(header, resources.getString(R.string.seq));

        if (race.useBibs()) {
            appendColumn(header, resources.getString(R.string.Bib));
        }

        appendColumn(header, resources.getString(R.string.Name));
        appendColumn(header, resources.getString(R.string.Tap));

        if (!race.isAtFinishTimingMode()) {
            appendColumn(header, resources.getString(R.string.Bib_time));
        }

        appendColumn(header, resources.getString(R.string.Time));

        if (race.chipTiming()) {
            appendColumn(header, resources.getString(R.string.chipid));
            appendColumn(header, resources.getString(R.string.RfidReader));
            appendColumn(header, resources.getString(R.string.AntennaId));

            if (!race.isNFCChipTiming()) {
                appendColumn(header, resources.getString(R.string.PeakSignal));
            }
        }

        header.append("</tr>");

        return header.toString();
    }

    /**
     * Uses the same scoring-type test as teamResultsToHtml so the label matches the value format.
     */
    private String buildTeamResultsHeader() {
        StringBuilder header = new StringBuilder();

        header.append("<tr>");
        appendColumn(header, resources.getString(R.string.Pl));
        appendColumn(header, resources.getString(R.string.Name));
        // scoring type 1 is time based
        if (race.getTeamScoring().getType() != 1) {
            appendColumn(header, resources.getString(R.string.Points));
        } else {
            appendColumn(header, resources.getString(R.string.Time));
        }
        header.append("</tr>");

        return header.toString();
    }

    /**
     * The Racer column appears only for relay races, and the three race-time columns only when the
     * race is not in lap order, matching racerLapsToHtml.
     */
    private String buildRacerLapsHeader() {
        StringBuilder header = new StringBuilder();

        header.append("<tr>");
        appendColumn(header, resources.getString(R.string.Lap));

        if (race.relayRace() || race.mixedRelayRace()) {
            appendColumn(header, resources.getString(R.string.Racer));
        }

        appendColumn(header, resources.getString(R.string.Lap_time));
        appendColumn(header, resources.getString(R.string.Lap_rank));
        appendColumn(header, resources.getString(R.string.Behind));

        if (!race.lapOrder()) {
            appendColumn(header, resources.getString(R.string.Race_time));
            appendColumn(header, resources.getString(R.string.Race_rank));
            appendColumn(header, resources.getString(R.string.Behind));
        }

        header.append("</tr>");

        return header.toString();
    }

    /**
     * Wraps text in a td cell without encoding it. The text is a format argument, not the format
     * string, so a percent sign in it is copied as is.
     */
    private void appendColumn(StringBuilder html, String text) {
        String table_header = "<td>%s</td>";
        html.append(String.format(table_header, text));
    }
}
