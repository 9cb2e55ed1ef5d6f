/*
 * Builds a saved Race from delimited text that lists one racer, relay team or relay member per
 * line. raceFromString normalises the text and splits it into lines. getNextLine then hands out
 * non-blank lines that do not start with ";", using the shared lineNumber cursor. parseColumns
 * takes the first line with a "name" column as the header. The header decides the start type and
 * relay mode, and validateColumns checks it. parseData then turns each later line into a racer
 * inside one database transaction. Errors and warnings both go through _generateError, and an
 * error left at the end deletes the race and returns null.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds per-parse state in fields, so raceFromString must finish before the getters report its
 * error, error line or warnings.
 */
public class TextParser {

    /**
     * Lower-cased header cells with quotes trimmed, so index i of a data row is read as the column
     * named columnNames[i].
     */
    private String[] columnNames;
    /**
     * Every physical line of the input, including the blank and ";" lines that getNextLine skips,
     * so line positions stay true for error reports.
     */
    private String[] lines;
    /**
     * Any delimiter other than a tab is passed to String.split, which reads it as a regular
     * expression.
     */
    private String delimiter = "\t";
    /**
     * Appended to the delimiter for data rows so a split happens only where an even number of
     * double quotes follows. For a,"b,c",d the comma inside the quotes has one quote after it and
     * is kept, which gives a, "b,c" and d.
     */
    private String regExpression = "(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * errorMessage holds the latest error or warning, and errorLine is its 1-based position in
     * lines.
     */
    private String errorMessage;
    private int errorLine;
    /**
     * Index into lines of the last line returned, starting at -1 before the first read.
     */
    private int lineNumber;

    /**
     * Formatted warnings in the order they were raised, drained first-in-first-out by
     * getNextWarning.
     */
    private final ArrayList<String> warnings = new ArrayList<>();
    /**
     * Boxed: it stays null until the first message and is true when the latest message was a
     * warning.
     */
    private Boolean warning;

    private Race race;
    /**
     * relay is set by a "leg 1" or "leg" header, and gen2Relay by "leg" alone, meaning one row per
     * team member.
     */
    private boolean relay;
    private boolean gen2Relay;
    /**
     * True when racer names are built from the first name and last name columns instead of a name
     * column.
     */
    private boolean firstLast;

    public String getDelimiter() { return delimiter; }

    /**
     * The tab delimiter is matched ignoring case and split as a plain tab. Any other value keeps
     * its regular-expression meaning.
     */
    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }

    /**
     * Returns the new race, which stays even if only warnings were raised, or null after an error.
     * The outcome is read from getErrorMessage, getErrorLine and getNextWarning.
     */
    public Race raceFromString(String text) {
        // Strip leading unicode UTF-16 BOM indicator if present
        if (text.startsWith("\ufeff") || text.startsWith("\ufffe"))
            text = text.substring(1);
        // Handle unicode quotes
        text = text.replace('\u201C', '"').replace('\u201D', '"');

        // Cleared for each parse, because validateColumns decides it again from this file's
        // header.
        firstLast = false;
        // The race exists in storage from here on, so every failure path must delete it.
        race = Race.createNewRace();
        race.setObjectType(RaceHeader.ObjectType.Race);
        race.setUseNames(true);

        // Get lines of file
        lines = text.split("\\r\\n|\\r|\\n");
        // -1 makes the first getNextLine call start at index 0.
        lineNumber = -1;

        // Consumes lines up to and including the header, so parseData resumes on the row after it.
        parseColumns();

        // columnNames is null only when no line with a "name" column was found.
        if (columnNames != null) {
            // Start type and relay flags must be set before validateColumns and parseData, because
            // both branch on relay and gen2Relay.
            setStartType();
            relay = isRelay();
            gen2Relay = isGen2Relay();
            race.setRelayRace(relay);
            // The race is saved only when the header is valid and every row parsed; parseData has
            // already ended its own transaction by then.
            if (validateColumns())
                if (parseData()) {
                    race.save(true);
                }
        }
        else
            generateError(FenraroApplication.getContext().getResources()
                    .getString(R.string.missing_name_column));

        // An error that is only a warning keeps the race. A real error deletes the racers saved so
        // far along with the race.
        if (errorMessage != null && !warning) {
            // Not a valid race file.  Return null
            Race.deleteRace(race);
            race = null;
        }

        return race;
    }

    /**
     * Reads lines until one has a cell containing "name" and takes it as the header; the lines
     * before it are dropped. Because this is a contains test, "first name" or "team name" also
     * qualify. Header cells are split without the quote-aware pattern used for data rows.
     */
    private void parseColumns() {
        boolean nameFound = false;
        String line = null;
        while (!nameFound) {
            line = getNextLine();
            if (line == null)
                break;

            // Split it into columns
            if (delimiter.equalsIgnoreCase("\t"))
                columnNames = line.toLowerCase(Locale.getDefault()).split("\\t");
            else
                columnNames = line.toLowerCase(Locale.getDefault()).split(delimiter);

            // Trim quotes from column names
            for (int i=0; i<columnNames.length; i++) {
                // Quote trimming lets a header cell such as "Name" in quotes match the lower-cased
                // column names.
                columnNames[i] = RaceUtils.trimString(columnNames[i], "\"");
                if (!nameFound)
                    nameFound = columnNames[i].contains("name");
            }
        }

        // line is null only when input ran out before a qualifying header, and then columnNames is
        // nulled so raceFromString reports a missing name column.
        if (line == null)
            columnNames = null;
    }

    /**
     * Checks the header and sets firstLast. A non-relay file passes with a "name" column, or with
     * both "first name" and "last name" in either order. A relay file passes only with "team
     * name", not "team name 2". The first unknown column fails at once, and numeric and
     * alphanumeric bib columns may not appear together.
     */
    private boolean validateColumns() {
        boolean pass = false;
        boolean hasNameColumn = false;
        boolean hasFirstName = false;
        boolean hasLastName = false;
        boolean hasNumBibColumn = false;
        boolean hasAlphaBibColumn = false;
        Resources res = FenraroApplication.getContext().getResources();

        // Each test is a prefix match, so "leg" also accepts "leg 1" and "leg name", and "info 1"
        // accepts "info 10".
        for (String columnName : columnNames) {
            if (columnName.isEmpty())
                continue;
            else if (columnName.startsWith("name")) {
                // In a relay file a plain "name" column never passes the check, since relays are
                // named by team.
                if (!relay)
                    pass = true;
                // A name column wins over first/last names, so firstLast is cleared even if those
                // columns came earlier.
                if (pass)
                    firstLast = false;
                hasNameColumn = true;
            }
            else if (relay && columnName.startsWith("team name") &&
                    !columnName.startsWith("team name 2"))
                pass = true;
            else if (columnName.startsWith("first name")) {
                // Seeing "first name" and then "last name": the first leaves pass false because no
                // last name has been seen, and the second sets pass from hasFirstName to true.
                // firstLast is set only if no name column was seen.
                if (!relay && !hasNameColumn)
                    pass = hasLastName;
                if (pass && !hasNameColumn)
                    firstLast = true;
                hasFirstName = true;
            }
            else if (columnName.startsWith("last name")) {
                if (!relay && !hasNameColumn)
                    pass = hasFirstName;
                if (pass && !hasNameColumn)
                    firstLast = true;
                hasLastName = true;
            }
            else if (columnName.startsWith("bib (alpha-numeric)") ||
                     columnName.startsWith("bib (alphanumeric)"))
                hasAlphaBibColumn = true;
            else if (columnName.startsWith("bib"))
                hasNumBibColumn = true;
            else if ((!columnName.startsWith("distance")) &&
                    (!columnName.startsWith("category")) &&
                    (!columnName.startsWith("team name")) &&
                    (!columnName.startsWith("start time")) &&
                    (!columnName.startsWith("leg")) &&
                    (!columnName.startsWith("wave")) &&
                    (!columnName.startsWith("age")) &&
                    (!columnName.startsWith("gender")) &&
                    (!columnName.startsWith("handicap")) &&
                    (!columnName.startsWith("predicted time")) &&
                    (!columnName.startsWith("year of birth")) &&
                    (!columnName.startsWith("info 1")) &&
                    (!columnName.startsWith("info 2")) &&
                    (!columnName.startsWith("info 3")) &&
                    (!columnName.startsWith("info 4")) &&
                    (!columnName.startsWith("info 5")) &&
                    (!columnName.startsWith("email")) &&
                    (!columnName.startsWith("chip id"))) {
                // The message names the offending column, and the later columns are not checked.
                generateError(String.format(Locale.getDefault(),
                        res.getString(R.string.unrecognized_column), columnName));
                return false;
            }
        }

        // The bib clash is checked only once the name or team requirement has passed.
        if (!pass)
            if (!relay)
                generateError(res.getString(R.string.missing_name_column));
            else
                generateError(res.getString(R.string.missing_team_column));
        else if (hasNumBibColumn && hasAlphaBibColumn) {
            generateError(res.getString(R.string.duplicate_bib_columns));
            pass = false;
        }

        return pass;
    }


    /**
     * Reads each data row into a racer. In gen2Relay mode each row is a team member, otherwise it
     * is a racer or team. Cells are dispatched by column prefix, then the name is checked, the
     * wave is linked, and the racer is saved. Warnings do not stop parsing, but the first error
     * ends it and deletes that row's racer. After all rows it sets race-wide result flags and
     * commits the transaction only if no error occurred. It returns true on success.
     */
    private boolean parseData() {
        boolean allHaveGender = true;
        boolean hasError = false;
        Resources res = FenraroApplication.getContext().getResources();
        // Records which racer took each numeric bib in this import, so a repeated bib can be
        // reported with its owner's name.
        AssignmentMap bibMap = new AssignmentMap();
        bibMap.setMapType(1);
        AssignmentMap tagMap = new AssignmentMap();
        tagMap.setMapType(2);
        // The current year, used to turn ages into birth dates and birth years into ages.
        int thisYear = RaceUtils.yearFromTime(System.currentTimeMillis());
        String name;

        DatabaseOpenHelper dbHelper = FenraroApplication.getInstance().getDatabase();
        // Every racer saved below commits together. The finally block always ends the transaction,
        // and it is marked successful only at the end.
        dbHelper.beginTransaction();
        String line;

        try {
            while (!hasError) {
                line = getNextLine();
                if (line == null)
                    break;

                // Split it into columns
                String[] columnData;
                // String.split drops trailing empty fields, so a row can have fewer cells than the
                // header.
                if (delimiter.equalsIgnoreCase("\t"))
                    // Special case for tab
                    columnData = line.split("\\t");
                else
                    columnData = line.split(delimiter + regExpression);

                // Create a blank racer
                name = null;
                String lastName = null;
                String firstName = null;
                Racer racer;
                // In gen2Relay mode the row is a member with an empty name; it joins a team only
                // once a "team name" cell is read.
                if (!gen2Relay)
                    racer = race.addRacer(true);
                else
                    racer = RelayTeam.createRelayTeamMember(race, "", 0);

                // Add the data to the racer
                RelayTeam team = null;
                Wave wave = null;
                Distance distance = null;
                Category category = null;

                int i = 0;
                // Bounded by both arrays: missing trailing cells are treated as absent, and cells
                // past the header are ignored.
                while (i < columnData.length && i < columnNames.length) {
                    String value = columnData[i];
                    String columnName = columnNames[i];
                    // Whitespace is trimmed before quotes, so a padded quoted value loses both.
                    value = RaceUtils.trimString(value.trim(), "\"");

                    // Empty cells are skipped, except for the name and bib columns. So an empty
                    // first name still counts as given and can complete the first/last pair.
                    if (!value.isEmpty() ||
                            (columnName.startsWith("name") || columnName.startsWith("first name") ||
                                    columnName.startsWith("last name") || columnName.startsWith("bib"))) {


                        // Runs of spaces shrink until the length stops changing. Three spaces
                        // become two and then one. When firstLast is set, name cells are ignored.
                        if (columnName.startsWith("name") && !firstLast) {
                            int oldLength;
                            do {
                                oldLength = value.length();
                                value = value.replace("  ", " ");
                            }
                            while (oldLength > value.length());
                            if (value.length() > 0)
                                name = value;
                        } else if (columnName.startsWith("first name") ||
                                columnName.startsWith("last name")) {
                            // Properties and the built name are applied once both parts are known,
                            // in either column order. "Ann" and "Lee" give "Ann Lee"; an empty
                            // first name gives just "Lee".
                            if (!columnName.startsWith("first name"))
                                lastName = value;
                            else
                                firstName = value;
                            if (lastName != null && firstName != null) {
                                if (firstLast && name == null)
                                    name = firstName + ((firstName.length() > 0) ? " " : "") +
                                            lastName;
                                HashMap<String, RacerProperty> properties = new HashMap<>();
                                properties.put("FirstName", new RacerProperty(0, "FirstName", firstName));
                                properties.put("LastName", new RacerProperty(0, "LastName", lastName));
                                racer._setProperties(properties);
                            }
                        } else if (columnName.startsWith("bib (alpha-numeric)") ||
                                columnName.startsWith("bib (alphanumeric)")) {
                            // Values with commas or quotes are passed over without error.
                            if (!value.contains(",") && !value.contains("\"")) {
                                race.setUseBibs(true);
                                race.setAlphaNumBibs(true);
                                Racer assignedTo;
                                // Relay rows look up leg bibs. A bib held by this row's own team
                                // is allowed, so a member may share the team's bib.
                                if (relay)
                                    assignedTo = race.findRacerByLegBib(value);
                                else
                                    assignedTo = race.findRacerByBib(value);
                                if (assignedTo == null || (relay && assignedTo == team)) {
                                    racer.setBib(value);
                                    // The member's leg is known here only if the "leg" cell came
                                    // before the bib cell; the leg 1 member's bib also becomes the
                                    // team's bib.
                                    if (racer.getRelayLeg() == 1 && team != null)
                                        team.setTextBib(value);
                                } else {
                                    // Setting hasError and breaking stops this row and the outer
                                    // loop, and the row's racer is deleted below.
                                    hasError = generateError(String.format(Locale.getDefault(),
                                            res.getString(R.string.error_bib_already_assigned),
                                            value, assignedTo.getName()));
                                    break;
                                }
                            }
                        } else if (columnName.startsWith("bib")) {
                            // Bib lists and quoted values are not read as a single bib
                            if (!value.contains(",") && !value.contains("\"")) {
                                // A non-numeric bib stays 0 and is skipped without a message.
                                int intBib = 0;
                                try {
                                    intBib = Integer.parseInt(value);
                                } catch (Exception ignored) { }
                                // The limit is 99999. The rest of this row is not read once the
                                // limit is exceeded.
                                if (intBib > Race.MAX_BIBNUMBER) {
                                    hasError = generateError(String.format(Locale.getDefault(),
                                            res.getString(R.string.error_bib_too_large),
                                            100000));
                                    break;
                                }
                                else if (intBib != 0) {
                                    // Relay rows skip the duplicate check, so members of one team
                                    // can carry the same numeric bib.
                                    if (relay || !bibMap.isReserved(intBib)) {
                                        racer.setBib(intBib);
                                        bibMap.reserve(intBib, racer);
                                        race.setUseBibs(true);
                                        if (racer.getRelayLeg() == 1 && team != null)
                                            team.setIntBib(intBib);
                                    } else {
                                        hasError = generateError(String.format(Locale.getDefault(),
                                                res.getString(R.string.error_bib_already_assigned),
                                                intBib, bibMap.getOwner(intBib).getName()));
                                        break;
                                    }
                                }
                            }
                        } else if (columnName.startsWith("age")) {
                            // Unparseable ages become 0. The stored age is capped at 100, and any
                            // positive age sets a birth year of thisYear minus the capped age.
                            // Only ages from 1 to 100 turn on racer ages; others add a warning. An
                            // age of 150 is stored as 100 with a warning.
                            int age = 0;
                            try {
                                age = Integer.parseInt(value);
                            } catch (Exception ignored) { }
                            racer.setAge(Math.min(age, 100));
                            if (age > 0)
                                racer.setDateOfBirth(RaceUtils.timeFromYear(thisYear - racer.getAge()));
                            if (age > 0 && age <= 100)
                                race.setRacerAge(true);
                            else
                                generateWarning(res.getString(R.string.invalid_age));
                        } else if (columnName.startsWith("year of birth")) {
                            // Years outside 1900..thisYear only warn. Valid years set the birth
                            // date and an age of thisYear - year + 1, so a racer born in the
                            // current year is age 1.
                            int age = 0;
                            try {
                                age = Integer.parseInt(value);
                            } catch (Exception ignored) { }
                            if (age < 1900 || age > thisYear) {
                                generateWarning(RaceUtils.formatString(
                                        res.getString(R.string.invalid_yearofbirth),
                                        thisYear));
                            } else {
                                racer.setDateOfBirth(RaceUtils.timeFromYear(age));
                                racer.setAge(thisYear - age + 1);
                                race.setRacerBirthYear(true);
                            }
                        } else if (columnName.startsWith("gender")) {
                            // The first unrecognised gender text becomes the race's custom third
                            // gender, cut to 15 characters with a 5-character short form, and maps
                            // to FemaleMale. Later unrecognised text must match that label's first
                            // 15 characters ignoring case, or the row fails. So "Other" then
                            // "other" passes, but "Other" then "X" is an error.
                            Racer.Gender genderId = RaceUtils.stringToGenderId(value);
                            racer.setGender(genderId);
                            if (genderId == Racer.Gender.None) {
                                if (!race.customThirdGender()) {
                                    racer.setGender(Racer.Gender.FemaleMale);
                                    race.setCustomThirdGender(true);
                                    race.setThirdGender(value.substring(0, Math.min(15, value.length())));
                                    race.setThirdGenderShort(value.substring(0, Math.min(5, value.length())));
                                } else if (value.substring(0, Math.min(15, value.length())).compareToIgnoreCase(
                                        race.getThirdGender()) == 0)
                                    racer.setGender(Racer.Gender.FemaleMale);
                                else {
                                    hasError = generateError(String.format(Locale.getDefault(),
                                            res.getString(R.string.invalid_gender), value));
                                    break;
                                }
                            }
                            else if (genderId == Racer.Gender.FemaleMale && !race.customThirdGender()) {
                                // Might be a non-binary gender.  If so, set custom gender automatically
                                if (value.compareToIgnoreCase("NB") == 0 || value.compareToIgnoreCase("Non-binary") == 0) {
                                    race.setCustomThirdGender(true);
                                    race.setThirdGender("Non-binary");
                                    race.setThirdGenderShort("NB");
                                }
                            }
                        } else if (columnName.startsWith("distance")) {
                            // Distance names are cut to 40 characters with a warning.
                            if (value.length() > 40)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 40)));
                            value = value.substring(0, Math.min(value.length(), 40));
                            distance = race.createDistance(value);
                            // A row whose racer is a whole RelayTeam, or a gen2 member whose team
                            // is known, applies the distance through the team; otherwise it goes
                            // to the racer alone.
                            if (racer instanceof RelayTeam)
                                // Assign distance to each team member
                                ((RelayTeam) racer)._addToDistance(distance);
                            else if (gen2Relay && team != null)
                                // Assign distance to each team member
                                team._addToDistance(distance);
                            else
                                racer.addToDistance(distance);
                            // Any distance cell marks the race multi-distance.
                            race.setMultiDistance(true);
                            NameObject.addNewName(value, 3);
                        } else if (columnName.startsWith("category")) {
                            if (value.length() > 40)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 40)));
                            value = value.substring(0, Math.min(value.length(), 40));
                            // Category follows the distance rules. Any category cell marks the
                            // race multi-category, which later turns on category and overall
                            // results.
                            category = race.createCategory(value);
                            if (gen2Relay && team != null) {
                                // Assign category to each team member
                                team._addToCategory(category);
                            }
                            else
                                racer.addToCategory(category);
                            race.setMultiCategory(true);
                            NameObject.addNewName(value, 4);
                        } else if (columnName.startsWith("team name")) {
                            // "team name 2" is always a secondary team. In a relay the plain "team
                            // name" names the relay team itself instead of a club team.
                            Team.TeamType teamType;
                            if (columnName.startsWith("team name 2"))
                                teamType = Team.TeamType.Team2;
                            else
                                teamType = Team.TeamType.Team;
                            int oldLength = value.length();
                            // Warns for a truncated name only if no team (non-relay) or no relay
                            // racer already has the truncated name.
                            if (oldLength > 40) {
                                String truncated = value.substring(0, 40);
                                if ((!relay || teamType == Team.TeamType.Team2) &&
                                        race.findTeam(truncated, teamType) == null)
                                    generateWarning(String.format(Locale.getDefault(),
                                            res.getString(R.string.truncate_warning),
                                            columnName, value, truncated));
                                else if (relay && race.findRacerByName(truncated) == null)
                                    generateWarning(String.format(Locale.getDefault(),
                                            res.getString(R.string.truncate_warning),
                                            columnName, value, truncated));
                            }
                            value = value.substring(0, Math.min(value.length(), 40));
                            // gen2 rows look up the team by name and create it on first sight,
                            // then add this member. Other relay rows are whole teams, so a
                            // repeated team name is an error, and the members are read from the
                            // "leg N" cells by addTeamMembers.
                            if (relay && teamType != Team.TeamType.Team2) {
                                // This is a unique name for the relay team only
                                Racer teamRacer = race.findRacerByName(value);
                                if (gen2Relay) {
                                    // Add a new relay team based on the first member
                                    if (teamRacer != null)
                                        team = (RelayTeam) teamRacer;
                                    else
                                        team = (RelayTeam) race.addRacer(false);
                                    team.setName(value);
                                    initRelayTeamFromMember(team, racer);
                                }
                                else {
                                    if (teamRacer != null) {
                                        hasError = generateError(String.format(Locale.getDefault(),
                                                res.getString(R.string.duplicate_team), value));
                                        break;
                                    }
                                    else
                                        racer.setName(value);
                                    if (!gen2Relay)
                                        hasError = addTeamMembers((RelayTeam) racer, columnData);
                                    if (hasError)
                                        break;
                                }
                            }
                            else
                                racer.addToTeam(race.createTeam(value, teamType));
                            NameObject.addNewName(value, (teamType == Team.TeamType.Team) ? 1 : 2);
                        } else if (columnName.startsWith("wave")) {
                            // Wave names allow 81 characters, unlike the 40 used for distances and
                            // categories.
                            if (value.length() > 81)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 81)));
                            value = value.substring(0, Math.min(value.length(), 81));
                            wave = race.createWave(value);
                            if (gen2Relay && team != null) {
                                // Assign wave to each team member
                                team._addToWave(wave);
                            }
                            else
                                racer.addToWave(wave);
                        } else if (columnName.startsWith("start time")) {
                            // Handle negative numbers
                            if (value.startsWith("+") || value.startsWith("-"))
                                value = value.substring(1);
                            // The sign was stripped above, so "-1:00" and "1:00" give the same
                            // interval. The parsed value is converted by
                            // race.getIntervalFromSeconds and applied to the member and to its
                            // team when known.
                            int newInterval = (int) RaceUtils.parseTime(value);
                            newInterval = race.getIntervalFromSeconds(newInterval);
                            if (team != null)
                                team.setInterval(newInterval);
                            racer.setInterval(newInterval);
                        } else if (columnName.startsWith("predicted time")) {
                            // Scaled by 1000 from the parsed value; any predicted time orders
                            // results by predicted time.
                            racer.setPredictedTime(RaceUtils.parseTime(value) * 1000);
                            race.setResultsOrder(Race.ResultsOrder.PredictedTime);
                        } else if (columnName.startsWith("handicap")) {
                            // Could be a time value
                            double handicap = 0.0;
                            // Text with a colon is parsed as a time, otherwise as a number; bad
                            // numbers become 0. Any non-zero handicap turns handicaps on.
                            if (value.contains(":"))
                                handicap = RaceUtils.parseTime(value);
                            else try {
                                handicap = Double.parseDouble(value);
                            } catch (NumberFormatException ignored) { }
                            if (handicap != 0.0) {
                                race.setHandicaps(true);
                                // A value of 1.0 or less switches the race's handicap type to 2.
                                // So 0.95 changes the type while 5 leaves it as it is.
                                if (handicap <= 1.0) {
                                    race.getHandicap().setType(2);
                                    race.getHandicap().save();
                                }
                            }
                            racer.setHandicap(handicap);
                        } else if (columnName.startsWith("info 1")) {
                            // Info 1 and info 2 are plain racer fields cut to 256 characters.
                            if (value.length() > 256)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 256)));
                            racer.setInfo1(value.substring(0, Math.min(value.length(), 256)));
                        } else if (columnName.startsWith("info 2")) {
                            if (value.length() > 256)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 256)));
                            racer.setInfo2(value.substring(0, Math.min(value.length(), 256)));
                        } else if (columnName.startsWith("info 3") ||
                                columnName.startsWith("info 4") ||
                                columnName.startsWith("info 5")) {
                            // Info 3 to 5 are stored as named racer properties, and an existing
                            // property is updated rather than replaced.
                            if (value.length() > 256)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 256)));
                            value = value.substring(0, Math.min(value.length(), 256));
                            String propName;
                            if (columnName.startsWith("info 3"))
                                propName = "Info3";
                            else if (columnName.startsWith("info 4"))
                                propName = "Info4";
                            else
                                propName = "Info5";
                            RacerProperty property = racer.getProperties().get(propName);
                            if (property == null)
                                property = new RacerProperty(0, propName, value);
                            else
                                property.setValue(value);
                            racer.addProperty(property);
                        } else if (columnName.startsWith("email")) {
                            // Email allows 255 characters rather than 256.
                            if (value.length() > 255)
                                generateWarning(String.format(Locale.getDefault(),
                                        res.getString(R.string.truncate_warning),
                                        columnName, value, value.substring(0, 255)));
                            racer.setEmail(value.substring(0, Math.min(value.length(), 255)));
                        } else if (columnName.startsWith("chip id") ||
                                columnName.startsWith("chip id2")) {
                            // A chip id over 40 characters is an error.
                            if (value.length() > 40) {
                                // Not a valid Chip Id
                                hasError = generateError(String.format(Locale.getDefault(),
                                        res.getString(R.string.tag_too_long), value, 40));
                                break;
                            }
                            // The first chip value turns on chip timing, and sets the expected
                            // chip id length when it is under 24 characters.
                            if (!race.chipTiming()) {
                                race.setChipTiming(true);
                                if (value.length() < 24)
                                    race.setChipIdLength(value.length());
                            }
                            // "chip id2" also matches the "chip id" prefix above, so it is told
                            // apart here to raise the tag count to 2 and fill the second tag.
                            if (race.getTagCount() < 2 && columnName.startsWith("chip id2"))
                                race.setTagCount(2);
                            Racer tagAssignedTo = race.findRacerByTag(value);
                            // A tag already held by another racer is an error, but one held by
                            // this row's team is allowed.
                            if (tagAssignedTo != null && tagAssignedTo != team) {
                                hasError = generateError(String.format(Locale.getDefault(),
                                        res.getString(R.string.duplicate_tag), value,
                                        tagAssignedTo.getName()));
                                break;
                            }
                            if (columnName.startsWith("chip id2"))
                                racer.setRfidTag2(value);
                            else
                                racer.setRfidTag(value);
                        } else if (columnName.equalsIgnoreCase("leg")) {
                            // Matches only a bare "leg" header. "leg name" and "leg N" go
                            // elsewhere, and a leg that is missing, non-numeric or not positive is
                            // an error.
                            int leg = RaceUtils.tryParseInt(value, 0);
                            if (leg <= 0) {
                                hasError = generateError(res.getString(R.string.invalid_leg));
                                break;
                            }
                            // With a known team, the member leaves its old leg slot and is placed
                            // at the new leg. A leg 1 member with a bib gives the team that bib.
                            // Otherwise the leg is just recorded for initRelayTeamFromMember.
                            if (team != null) {
                                if (leg != racer.getRelayLeg())
                                    team._remove(racer.getRelayLeg());
                                team._add(racer, leg);
                                if (leg == 1 && racer.getBib() != null)
                                    team.setBib(racer.getBib());
                            } else {
                                racer.setRelayLeg(leg);
                            }
                        } else if (columnName.startsWith("leg name")) {
                            // Names the member. Spaces are collapsed as for names, and the member
                            // name is cut to 40 characters, but the local name keeps the full
                            // value.
                            int oldLength;
                            do {
                                oldLength = value.length();
                                value = value.replace("  ", " ");
                            }
                            while (oldLength > value.length());
                            // Remove double quotes
                            value = RaceUtils.trimString(value, "\"");
                            if (value.length() > 0) {
                                racer.setName(value.substring(0, Math.min(value.length(), 40)));
                                name = value;
                            }
                        }
                    }
                    i++;
                }

                // Check for a valid name
                if (!hasError && !relay) {
                    if (TextUtils.isEmpty(name) || (name.length() > 40)) {
                        if (TextUtils.isEmpty(name))
                            hasError = generateError(res.getString(R.string.empty_name));
                        else
                            generateWarning(String.format(Locale.getDefault(),
                                    "Racer name '%s' truncated to '%s'", name, name.substring(0, 40)));
                    }

                    if (!hasError) {
                        name = name.substring(0, Math.min(name.length(), 40));
                        // A racer with this name is rejected only when the getBib() results of
                        // both are the same object (compared with ==), so namesakes with other
                        // bibs are kept.
                        Racer nameDupe = race.findRacerByName(name);
                        if (nameDupe != null && nameDupe.getBib() == racer.getBib())
                            hasError = generateError(String.format(Locale.getDefault(),
                                    "Duplicate racer bib/name combination: %s - %s",
                                    racer.bibToString(), name));
                        else {
                            racer.setName(name);
                            NameObject.addNewName(name, 0);
                        }
                    }
                }

                if (!hasError) {
                    // In a wave start, the wave links to a distance with the same name, or else to
                    // a category with that name. The first link made sets an undefined wave type.
                    // Each row overwrites the wave's interval, so the last row in a wave sets it.
                    if (race.isWaveStart() && wave != null) {
                        // Link the wave to a distance or category with the same name
                        distance = race.findDistance(wave.getName());
                        category = null;
                        if (distance == null) {
                            category = race.findCategory(wave.getName());
                        }
                        if (race.getWaveType() == Race.WaveType.Undefined) {
                            // Set wave type
                            if (distance != null)
                                race.setWaveType(Race.WaveType.Distance);
                            else if (category != null)
                                race.setWaveType(Race.WaveType.Category);
                        }
                        wave.setAutoCreated(distance != null || category != null);
                        if (distance != null) {
                            if (wave.getDistance() == null)
                                wave.setDistance(distance);
                        } else {
                            if (category != null && wave.getCategory() == null)
                                wave.setCategory(category);
                        }
                        if (race.isIntervalWaveStart())
                            wave.setInterval(racer.getInterval());
                        wave.save();
                    }
                }

                // Only the failing row's racer is removed; earlier rows stay in the still-open
                // transaction.
                if (hasError)
                    race.deleteRacer(racer);
                else {
                    racer.save(false);
                    // Any saved racer left at Gender.None stops gender results from being turned
                    // on automatically.
                    if (racer.getGender() == Racer.Gender.None)
                        allHaveGender = false;
                }
            }

            if (!hasError) {
                if (relay) {
                    // Each relay distance's lap count is taken from the member count of its first
                    // racer, which is cast to RelayTeam.
                    for (Distance singleDistance : race.raceDistances()) {
                        if (singleDistance.getRacers().size() > 0) {
                            singleDistance.setLapCount(((RelayTeam)
                                    singleDistance.getRacers().get(0)).memberCount());
                            singleDistance.save();
                        }
                    }
                }

                // Do recalc of intervals
                if (race.isIntervalStart() && !recalcIntervals())
                    hasError = generateError(String.format(Locale.getDefault(),
                            res.getString(R.string.error_starttime_not_valid),
                            race.getStartInterval()));

                // If every racer has a gender, turn on gender results
                if (allHaveGender) {
                    race.setRacerGender(true);
                    race.setGenderResults(true);
                }

                // If we have a multi-category race, turn on category and overall results
                if (race.multiCategory()) {
                    race.setCategoryResults(true);
                    race.setOverallResults(true);
                }

                // Fix wave start types if set as Undefined
                if (race.isWaveStart() && race.getWaveType() == Race.WaveType.Undefined)
                    race.setWaveType(Race.WaveType.Custom);

                // Only reached with no error, so a failed import rolls back every racer row.
                dbHelper.setTransactionSuccessful();
            }
        } finally {
            dbHelper.endTransaction();
        }
        return !hasError;
    }

    /**
     * Places the member at its leg, or the next free leg when it has none, and passes its
     * distance, category, wave and interval to the team. It runs for every gen2 row, so the team's
     * interval comes from its latest member. A leg 1 member's bib becomes the team's bib.
     */
    private void initRelayTeamFromMember(RelayTeam team, Racer member) {
        if (member.getRelayLeg() == 0)
            member.setRelayLeg(team.addNext(member));
        else
            team._add(member, member.getRelayLeg());
        team._addToDistance(member.getDistance());
        team._addToCategory(member.getCategory());
        team._addToWave(member.getWave());
        if (member.getRelayLeg() == 1) {
            if (member.getBib() != null)
                team.setBib(member.getBib());
        }
        team.setInterval(member.getInterval());
    }

    /**
     * Records the message as a warning, then queues a copy formatted with the line number and
     * message just stored. It always returns false.
     */
    private boolean generateWarning(String warningMessage) {
        boolean isError = _generateError(warningMessage, true);
        Resources res = FenraroApplication.getContext().getResources();
        warningMessage = String.format(Locale.getDefault(),
                res.getString(R.string.warning_on_line), errorLine, errorMessage);
        warnings.add(warningMessage);
        return isError;
    }

    /**
     * Returns queued warnings oldest first, removing each one, and null once none remain.
     */
    @SuppressWarnings("unused")
    public String getNextWarning() {
        if (warnings.isEmpty())
            return null;
        return warnings.remove(0);
    }

    /**
     * Returns true, so callers can write hasError = generateError(...).
     */
    private boolean generateError(String errorMessage) {
        return _generateError(errorMessage, false);
    }

    /**
     * errorLine is lineNumber + 1, the 1-based position in the full text counting skipped lines.
     * Each call overwrites the previous error or warning.
     */
    private boolean _generateError(String errorMessage, boolean warn) {
        errorLine = lineNumber + 1;
        this.errorMessage = errorMessage;
        warning = warn;
        return !warn;
    }

    /**
     * Turns parsed start intervals into a start interval and racers-per-interval slots. With
     * intervals 0,0,30,30,30,60 the smallest gap is 30 and the largest block is 3, so the racers
     * are renumbered 0,1,3,4,5,6. Gaps of 1 or less, no positive gap, or values that are not
     * multiples of the gap switch the race to pursuit starts. It always returns true.
     */
    private boolean recalcIntervals() {

        // Zero or one racer leaves every interval as it is.
        if (race.getRacers().size() <= 1)
            return true;
        // smallestInterval ends as the smallest positive gap between sorted non-negative
        // intervals. largestBlock is the size of the biggest group sharing one interval, updated
        // each time a larger interval follows the group and once more for the final group.
        int smallestInterval = Integer.MAX_VALUE, thisCount = 1, largestBlock = 1;
        ArrayList<Racer> byInterval = new ArrayList<>(race.getRacers());
        Collections.sort(byInterval, new RacerIntervalComparator());
        Racer lastRacer = null;
        for (Racer racer : byInterval) {
            // Negative intervals are skipped when measuring gaps.
            if (lastRacer != null &&
                    racer.getInterval() >= 0 && lastRacer.getInterval() >= 0) {
                int difference = racer.getInterval() - lastRacer.getInterval();
                if (difference > 0) {
                    smallestInterval = Math.min(smallestInterval, difference);
                    largestBlock = Math.max(thisCount, largestBlock);
                    thisCount = 1;
                }
                else
                    thisCount++;
            }
            lastRacer = racer;
        }
        largestBlock = Math.max(thisCount, largestBlock);

        // The smallest gap must be above 1; Integer.MAX_VALUE means no positive gap was found.
        boolean intervalsOkay = smallestInterval > 1 && smallestInterval < Integer.MAX_VALUE;
        if (intervalsOkay) {
            // Verify start times match intervals
            for (Racer racer : byInterval) {
               if (racer.getInterval() % smallestInterval != 0) {
                    intervalsOkay = false;
                    break;
                }
            }
            if (intervalsOkay) {
                // Safe to set interval
                race.setStartInterval(smallestInterval);
                int lastInterval = -1;
                int adjust = 0;
                for (Racer racer : byInterval) {
                    if (racer.getInterval() == lastInterval)
                        adjust++;
                    else {
                        lastInterval = racer.getInterval();
                        adjust = 0;
                    }
                    // Evaluated as (interval * largestBlock / smallestInterval) + adjust. So each
                    // interval becomes the start of a block of largestBlock slots, and racers
                    // sharing it take the next slots in turn.
                    racer.setInterval(racer.getInterval() * largestBlock / smallestInterval+adjust);
                    racer.save(false);
                }
            }
        }

        if (intervalsOkay) {
            if (largestBlock > 1) {
                race.setRacersPerInterval(largestBlock);
                race.save(false);
            }
        } else {
            // Set to pursuit mode
            race.setStartType(Race.StartType.Pursuit);
            race.setStartInterval(1);
            race.setRacersPerInterval(1);
            race.save(false);
        }

        return true;
    }

    /**
     * Uses exact header matches. A wave column means a wave start, which is an interval wave start
     * when there is also a start time column; its wave type is left undefined until parseData
     * links the waves. Otherwise a start time column means an interval start, and no start column
     * means a mass start.
     */
    private void setStartType() {
        boolean hasStartTimeColumn = findColumn("start time") != -1;
        if (findColumn("wave") != -1) {
            // We have a wave column.  Start time is used for interval wave
            race.setStartType(Race.StartType.Wave);
            race.setIntervalWave(hasStartTimeColumn);
            race.setWaveType(Race.WaveType.Undefined);
        } else if (hasStartTimeColumn) {
            // Interval start
            race.setStartType(Race.StartType.Interval);
        } else {
            // Mass start
            race.setStartType(Race.StartType.Mass);
        }
    }

    /**
     * Reads a whole relay team from one row whose "leg 1", "leg 2", and so on cells hold member
     * names; reading stops at the first missing leg header. The bib cell may list comma-separated
     * bibs per leg. With "101,102,103" leg 2 gets 102, and a single "101" is given to every leg.
     * An empty member name is an error.
     */
    private boolean addTeamMembers(RelayTeam team, String[] columnData) {
        boolean hasError = false;
        String[] bibData = null;

        // First see if we have bib data for this team
        int bibColumn = findColumn("bib");
        // A numeric "bib" column is preferred. Finding an alphanumeric one instead switches the
        // race to alphanumeric bibs.
        if (bibColumn < 0) {
            bibColumn = findColumn("bib (alpha-numeric)");
            if (bibColumn < 0)
                bibColumn = findColumn("bib (alphanumeric)");
            if (bibColumn >= 0)
                race.setAlphaNumBibs(true);
        }
        if (bibColumn >= 0 && columnData.length > bibColumn) {
            // Comma lists are split here, which is why parseData passes over bib values containing
            // commas.
            String bibString = RaceUtils.trimString(columnData[bibColumn], "\"");
            bibData = bibString.split(",");
            if (bibData.length > 0)
                race.setUseBibs(true);
        }

        // Line data contains values for team members.  Add them one at a time.
        int i = 1;
        Resources res = FenraroApplication.getContext().getResources();
        do {
            int legColumn = findColumn(String.format(Locale.getDefault(), "leg %d", i));
            if (legColumn >= 0) {
                // Get contents of column
                String memberName = legColumn < columnData.length ? columnData[legColumn] : "";
                if (memberName.length() == 0 || memberName.length() > 40) {
                    if (memberName.length() == 0)
                        hasError = generateError(res.getString(R.string.empty_name));
                    else
                        generateWarning(String.format(Locale.getDefault(),
                                res.getString(R.string.truncate_warning), res.getString(R.string.name),
                                memberName, memberName.substring(0, 40)));
                    if (hasError)
                        break;
                }
                memberName = memberName.substring(0, Math.min(memberName.length(), 40));
                Racer member = team.createMember(memberName, i);
                if (bibData != null) {
                    // A leg with no matching list entry keeps the default "0" or "", and gets no
                    // bib.
                    String memberBib = "0";
                    if (race.isAlphaNumBibs())
                        memberBib = "";
                    if (i-1 < bibData.length)
                        memberBib = bibData[i-1];
                    else if (bibData.length == 1)
                        memberBib = bibData[0];
                    int bibValue = 0;
                    try {
                        memberBib = memberBib.trim();
                        if (!race.isAlphaNumBibs())
                            bibValue = Integer.parseInt(memberBib);
                    }
                    catch (Exception ignored) { }
                    if (race.isAlphaNumBibs()) {
                        if (!TextUtils.isEmpty(memberBib)) {
                            member.setTextBib(memberBib);
                            // The first leg's bib is also set as the team's bib.
                            if (i == 1)
                                team.setTextBib(memberBib);
                        }
                    }
                    else {
                        if (bibValue != 0) {
                            member.setIntBib(bibValue);
                            if (i == 1)
                                team.setIntBib(bibValue);
                        }
                    }
                    member.save(false);
                }
                NameObject.addNewName(memberName, 0);
                i++;
            }
            else
                break;
        } while (true);

        // The team is saved even when a member error stopped the loop; the caller then deletes the
        // row's racer.
        team.save(false);
        return hasError;
    }

    /**
     * "leg 1" marks one row per team, and "leg" marks one row per member; either makes the file a
     * relay.
     */
    private boolean isRelay() {
        return findColumn("leg 1") != -1 || findColumn("leg") != -1;
    }

    private boolean isGen2Relay() {
        return findColumn("leg") != -1;
    }

    /**
     * Exact match against the lower-cased headers, so callers pass lower-case names. Returns the
     * first matching index, or -1.
     */
    private int findColumn(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(columnName))
                return i;
        }
        return -1;
    }

    /**
     * Skips blank or ";" lines and returns the next one trimmed. At the end lineNumber stays at
     * lines.length, so later calls keep returning null.
     */
    private String getNextLine() {
        int line = lineNumber+1;
        String text = null;
        while (line < lines.length) {
            text = lines[line].trim();
            if (text.isEmpty() || text.startsWith(";"))
                line++;
            else
                break;
        }
        // Set string to null if it's not a line
        lineNumber = line;
        if (line >= lines.length)
            text = null;
        return text;
    }

    @SuppressWarnings("unused")
    public String getErrorMessage() {
        return errorMessage;
    }

    @SuppressWarnings("unused")
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @SuppressWarnings("unused")
    public int getErrorLine() {
        return errorLine;
    }

    @SuppressWarnings("unused")
    public void setErrorLine(int errorLine) {
        this.errorLine = errorLine;
    }
}
