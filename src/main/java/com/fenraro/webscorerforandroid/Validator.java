/*
 * Checks a race's penalty, team scoring and handicap settings and returns the first missing
 * setting as a Status, or Success. Each method tests its conditions in a fixed order, so when
 * several settings are missing only the first one found is reported.
 */
package com.fenraro.webscorerforandroid;

public class Validator {

    public enum Status {
        Success,
        MissingPenaltyCount,
        MissingPenaltyTime,
        MissingPointsForFirst,
        MissingCombineType,
        MissingHandicapType,
        MissingLength,
        MissingAorBFactor,
        MissingEventType,
        MissingAutoMode,
        MissingCustomPoints,
    }

    public static Status validatePenaltySettings(Race race) {
        if (race.allDistancesHaveNoPenaltyCounts())
            return Status.MissingPenaltyCount;
        // Penalty times are required only for penalty type 1 with time adjustment on.
        if (race.getPenalty().getType() == 1)
            if (race.getPenalty().adjustTime())
                if (!race.allDistancesHavePenaltyTimes())
                    return Status.MissingPenaltyTime;
        return Status.Success;
    }

    public static Status validateTeamScoringSettings(Race race) {
        // Team scoring type 2 needs a positive points-for-first value unless custom high points
        // are used. With custom points, the list must be non-null and non-empty.
        if (race.getTeamScoring().getType() == 2)
            if (!race.getTeamScoring().customHighPoints())
                if (race.getTeamScoring().getPointsForFirst() <= 0)
                    return Status.MissingPointsForFirst;
        if (race.getTeamScoring().getType() == 2)
            if (race.getTeamScoring().customHighPoints())
                if (race.getTeamScoring().getCustomPoints() == null || race.getTeamScoring().getCustomPoints().size() == 0)
                    return Status.MissingCustomPoints;
        // Combined results require a combine type other than 0.
        if (race.getTeamScoring().combinedResults())
            if (race.getTeamScoring().getCombineType() == 0)
                return Status.MissingCombineType;
        return Status.Success;
    }

    public static Status validateHandicapSettings(Race race) {
        // Type 0 is reported as MissingHandicapType before any other handicap check runs.
        if (race.getHandicap().getType() == 0)
            return Status.MissingHandicapType;
        if (race.getHandicap().getType() == 12)
            if (!race.allDistancesHaveLength())
                return Status.MissingLength;
        if (race.getHandicap().getType() == 13)
            if (race.getHandicap().getaFactor() == 0 || race.getHandicap().getbFactor() == 0)
                return Status.MissingAorBFactor;
        if (race.getHandicap().getType() == 3 || race.getHandicap().getType() == 4)
            if (!race.allDistancesHaveEvent())
                return Status.MissingEventType;
        // An auto mode of -1 fails only when the race has intervals.
        if (race.getHandicap().getType() == 5)
            if (race.getHandicap().getAutoMode() == -1)
                if (race.hasIntervals())
                    return Status.MissingAutoMode;
        return Status.Success;
    }
}
