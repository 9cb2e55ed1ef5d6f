/*
 * Shows, for one entrant of the series standings, a row for each race in which a racer with the
 * same name (ignoring case) took part, sorted by race number. onCreate reads the current race,
 * which must be a Series, and the standings list from the application. It then reads the position,
 * ranking type, distance and gender choice from the intent extras and calls initResultList to
 * build raceResults. The header arrows call moveToNext, which steps through the standings,
 * rebuilds the rows and refreshes the status text. RankListAdapter renders raceResults, choosing
 * place, gap and points from each SeriesRaceResult according to the ranking type, gender grouping
 * and adjusted ordering.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SeriesRanks extends BaseActivity {
    private ListView listView;
    private Series series;
    private ArrayList<SeriesResult> resultSet;
    /**
     * Rebuilt from scratch by initResultList on each move; RankListAdapter reads it directly for
     * its count and items.
     */
    private ArrayList<RacerStanding> raceResults;
    private RankListAdapter listAdapter;
    /**
     * Index into resultSet of the entrant being shown.
     */
    private int position;
    private SeriesResult result;
    private PageHeader pageHeader;
    private boolean hasGender;
    /**
     * Read by the adapter as 0 overall, 1 distance and 2 category; any other value shows place 1.
     */
    private int rankingType;
    private String distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seriesranks);


        Race r = theApp.getCurrentRace(true);
        // When the current race is not a Series, the activity stops before any list or header is
        // set up.
        if (!(r instanceof Series)) {
            stopActivity(true);
            return;
        }
        series = (Series) r;
        resultSet = theApp.getSeriesResults();
        // A missing standings list becomes an empty one, so the size checks below work.
        // initResultList then returns early and result stays null.
        if (resultSet == null) {
            resultSet = new ArrayList<SeriesResult>();
        }
        Intent i = getIntent();
        position = i.getIntExtra("Position", 0);
        rankingType = i.getIntExtra("RankingType", 0);
        distance = i.getStringExtra("Distance");
        hasGender = i.getBooleanExtra("HasGender", false);

        // This runs before listAdapter exists, so its dataSetChanged call is skipped here. The
        // adapter created below reads the list that was already built.
        initResultList();

        Resources res = getResources();
        navBar.setLeftButtonText(res.getString(R.string.Standings));
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        navBar.setTitle(res.getString(R.string.race_results));

        addToolbarHelp();

        pageHeader = (PageHeader) findViewById(R.id.pageheader);
        pageHeader.hideSubTitle(true);
        // result is null when position was out of range, so the title falls back to an empty
        // string.
        pageHeader.setTitle(result != null ? result.getName() : "");
        // Each arrow is hidden at its end of the standings, or when there are none.
        pageHeader.hideLeftArrow(resultSet.size() == 0 || position == 0);
        pageHeader.hideRightArrow(resultSet.size() == 0 || position == resultSet.size() -1);
        pageHeader.setLeftArrowOnClickListener(v -> moveToNext(-1));
        pageHeader.setRightArrowOnClickListener(v -> moveToNext(1));
        listView = (ListView) findViewById(R.id.list);
        // The header is added as not selectable.
        listView.addHeaderView(getHeaderView(listView), null, false);
        listAdapter = new RankListAdapter();
        HeaderViewListAdapter headerAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);

        listView.setAdapter(headerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running this in onStart refreshes the status line each time the activity becomes
        // visible.
        updateStatusText();
    }

    /**
     * Scans every racer of every series race and adds one standing per name match that also passes
     * matchingDistanceCategory. The rows are then sorted by race number, so races numbered 3, 1, 2
     * are listed as 1, 2, 3.
     */
    private void initResultList() {
        raceResults = new ArrayList<>();
        // An out-of-range position leaves the rows empty and does not change result.
        if (position >= resultSet.size()) {
            return;
        }
        //noinspection ConstantConditions
        result = resultSet.get(position);
        for(int raceIndex = 0; raceIndex < series.getRaces().size(); ++raceIndex) {
            SeriesRace race = series.getRaces().get(raceIndex);
            //noinspection ConstantConditions
            for (Racer racer : race.getRacers()) {
                if (racer.getName().equalsIgnoreCase(result.getName()) && matchingDistanceCategory(racer)) {
                    RacerStanding standing = new RacerStanding();
                    standing.raceName = race.getName();
                    standing.raceNum = race.getRaceNum();
                    // The standing refers to the racer's own series result object; later changes
                    // to it show in the list.
                    standing.raceResult = racer.getSeriesResults();
                    raceResults.add(standing);
                }
            }
        }
        Collections.sort(raceResults, new RacerStandingComparator());
        // listAdapter is still null on the first call from onCreate.
        if (listAdapter != null) {
            listAdapter.dataSetChanged();
        }
    }

    /**
     * Returns true when there is no distance filter, the filter is "Overall", or the racer has no
     * distance. Otherwise the racer's result must be completed. Then ranking types other than 1
     * and 2 pass. For 1 and 2, a case-insensitive name match passes, and a mismatch fails only
     * when stringToGenderId gives Gender.None. For example, with type 1, filter "10K" and a
     * completed racer on "5K", the racer is excluded unless "10K" maps to a gender.
     */
    private boolean matchingDistanceCategory(Racer racer) {
        if (distance == null || distance.equals("Overall")) {
            return true;
        }
        if (racer.getDistance() == null) {
            return true;
        }
        if (!racer.getSeriesResults().isCompleted()) {
            return false;
        }
        if (rankingType != 1 && rankingType != 2) return true;
        if (distance.equalsIgnoreCase(racer.getDistance().getName())) return true;
        if (series.stringToGenderId(distance) == Racer.Gender.None) return false;

        return true;
    }

    private void updateStatusText() {
        // With no standings there is no entrant, so the status line is left as it is.
        if (resultSet.size() == 0) return;
        pageHeader.setTitle(result.getName());
        Resources res = getResources();
        // A points type of 1 marks a time-based series here and in the adapter.
        String pts = res.getString(series.getPointsType() == 1 ? R.string.Time : R.string.Points);
        // The place and score are shown only when series.validPlace accepts this entrant against
        // the leader, whatever order the standings were sorted into.
        if (series.validPlace(result, Collections.min(resultSet, new SeriesResultComparator()))) {
            String place = Integer.toString(result.getPlace());
            String points = series.formatTimeOrPoints(result);
            // Fills the racer_standing string with the name, place, the Time or Points label, and
            // the formatted value.
            setStatusText(RaceUtils.formatString(res.getString(R.string.racer_standing), result.getName(), place, pts, points));
        }
        else {
            setStatusText(result.getName());
        }
    }

    /**
     * A step that would leave the list is ignored, but arrow visibility is still recomputed. For
     * example, at position 0 of 3, moveToNext(-1) keeps position 0 and hides the left arrow.
     * Returns the resulting position.
     */
    public int moveToNext(int direction) {
        if (position + direction >= 0 && position + direction < resultSet.size()) {
            position += direction;
            initResultList();
            updateStatusText();
        }
        if (position >= 0) {
            pageHeader.hideRightArrow(position >= resultSet.size() - 1);
            pageHeader.hideLeftArrow(position <= 0);
        }
        return position;
    }


    static class RacerStandingComparator implements Comparator<RacerStanding> {

        @Override
        public int compare(RacerStanding lhs, RacerStanding rhs) {
            // Orders by ascending race number.
            return lhs.raceNum - rhs.raceNum;
        }
    }

    /**
     * Builds the fixed column header. For a points series that has a time column, the time column
     * is labelled Points and the points column is labelled Time. For a time series, the points
     * column is labelled Time.
     */
    public View getHeaderView(ViewGroup view) {
        int layoutId;
        LayoutInflater inflater = getLayoutInflater();
        layoutId = R.layout.seriesranks_header;
        View v = inflater.inflate(layoutId, view, false);
        TextView timeView = (TextView) v.findViewById(R.id.time);
        boolean showTime = series.getPointsType() == 1;
        if (!showTime && timeView != null) {
            timeView.setText(R.string.Points);
            TextView pointsView = (TextView) v.findViewById(R.id.points);
            pointsView.setText(R.string.Time);
        }
        else if (showTime) {
            TextView pointsView = (TextView) v.findViewById(R.id.points);
            pointsView.setText(R.string.Time);
        }
        return v;
    }


    /**
     * One row of the list: the race's name and number and the racer's result in that race.
     */
    static public class RacerStanding {
        public String raceName;
        public int raceNum;
        public SeriesRaceResult raceResult;
    }

    public class RankListAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            return raceResults.size();
        }

        @Override
        public Object getItem(int position) {
            //noinspection ConstantConditions
            return raceResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View itemView = getLayoutInflater().inflate(R.layout.seriesranksrow, viewGroup, false);
            RacerStanding standing = ((RacerStanding) getItem(position));
            TextView text;
            text = (TextView) itemView.findViewById(R.id.racenum);
            text.setText(Integer.toString(standing.raceNum));
            text = (TextView) itemView.findViewById(R.id.name);
            text.setText(standing.raceName);

            // These settings are read per row, so each row reflects the series' current settings.
            boolean timeSeries = series.getPointsType() == 1;
            double points = 0.0;
            int place = 0;
            boolean isCounted = standing.raceResult.isCounted();
            boolean byTime = series.isOrderByAdjusted();
            boolean byGender = series.isGroupByGender();
            // When the calc flags equal 5 and the caller did not pass HasGender as true, the
            // gender variants are not used.
            if (series.getCalcFlags() == 5 && !hasGender) byGender = false;
            double adjPlace=0;
            // This base value is what the row shows for a time series. It is the overall time, or
            // the adjusted time when ordering by adjusted, falling back to the overall time if the
            // adjusted time is 0. For a points series it is the points, which each case below
            // replaces.
            if (!byTime) {
                points = timeSeries ? standing.raceResult.overallTime : standing.raceResult.points;
            }
            else {
                points = timeSeries ? standing.raceResult.adjustedTime : standing.raceResult.points;
                if (timeSeries && points == 0) points = standing.raceResult.overallTime;
            }
            // Each case uses the Adj place and diff only when ordering by adjusted and that Adj
            // place is nonzero. For example, with adjusted ordering, overallAdjPlace 0 and
            // overallPlace 4, the row shows place 4 with overallDiff.
            switch(rankingType) {
                case 0: // Overall
                    if (!byGender)
                    {
                        if (!byTime || standing.raceResult.overallAdjPlace == 0)
                        {
                            place = standing.raceResult.overallPlace;
                            adjPlace = standing.raceResult.overallDiff;
                        }
                        else
                        {
                            place = standing.raceResult.overallAdjPlace;
                            adjPlace = standing.raceResult.overallAdjDiff;
                        }
                    }
                    else
                    {
                        if (!byTime || standing.raceResult.genderOverallAdjPlace == 0)
                        {
                            place = standing.raceResult.genderOverallPlace;
                            adjPlace = standing.raceResult.genderOverallDiff;
                        }
                        else
                        {
                            place = standing.raceResult.genderOverallAdjPlace;
                            adjPlace = standing.raceResult.genderOverallAdjDiff;
                        }
                    }
                    // For a points series, the grouping's own total replaces the base points; a
                    // time series keeps its time.
                    if (!timeSeries) {
                        points = byGender ? standing.raceResult.genderOverallPoints : standing.raceResult.overallPoints;
                    }
                    // Overall uses the general counted flag, while distance and category use their
                    // own flags.
                    isCounted = standing.raceResult.isCounted();
                    break;

                case 1: // Distance
                    if (!byGender)
                    {
                        if (!byTime || standing.raceResult.distanceAdjPlace == 0)
                        {
                            place = standing.raceResult.distancePlace;
                            adjPlace = standing.raceResult.distanceDiff;
                        }
                        else
                        {
                            place = standing.raceResult.distanceAdjPlace;
                            adjPlace = standing.raceResult.distanceAdjDiff;
                        }
                    }
                    else
                    {
                        if (!byTime || standing.raceResult.genderDistanceAdjPlace == 0)
                        {
                            place = standing.raceResult.genderDistancePlace;
                            adjPlace = standing.raceResult.genderDistanceDiff;
                        }
                        else
                        {
                            place = standing.raceResult.genderDistanceAdjPlace;
                            adjPlace = standing.raceResult.genderDistanceAdjDiff;
                        }
                    }
                    if (!timeSeries) {
                        points = byGender ? standing.raceResult.genderDistancePoints : standing.raceResult.distancePoints;
                    }
                    isCounted = standing.raceResult.distanceIsCounted();
                    break;
                case 2: // Category
                    if (!byGender)
                    {
                        if (!byTime || standing.raceResult.categoryAdjPlace == 0)
                        {
                            place = standing.raceResult.categoryPlace;
                            adjPlace = standing.raceResult.categoryDiff;
                        }
                        else
                        {
                            place = standing.raceResult.categoryAdjPlace;
                            adjPlace = standing.raceResult.categoryAdjDiff;
                        }
                    }
                    else
                    {
                        if (!byTime || standing.raceResult.genderCategoryAdjPlace == 0)
                        {
                            place = standing.raceResult.genderCategoryPlace;
                            adjPlace = standing.raceResult.genderCategoryDiff;
                        }
                        else
                        {
                            place = standing.raceResult.genderCategoryAdjPlace;
                            adjPlace = standing.raceResult.genderCategoryAdjDiff;
                        }
                    }
                    if (!timeSeries) {
                        points = byGender ? standing.raceResult.genderCategoryPoints : standing.raceResult.categoryPoints;
                    }
                    isCounted = standing.raceResult.categoryIsCounted();
                    break;
                // An unknown ranking type shows place 1 with the base value and the general
                // counted flag.
                default:
                    place = 1;
                    break;

            }
            // For example, 12.5 points that do not count show as "(12.50)".
            String fmt = isCounted ? "%s" : "(%s)";  // brackets if not counted
            text = (TextView) itemView.findViewById(R.id.place);
            // A place of 0 means no place was recorded, and a dash is shown.
            if (place > 0)
            {
                text.setText(Integer.toString(place));
            }
            else
            {
                text.setText("-");
            }
            text = (TextView) itemView.findViewById(R.id.points);
            // In a time series with a time column, this column shows the gap, scaled by 1000 and
            // truncated to a long before formatting. The leader (place 1) and unplaced rows show a
            // dash.
            if (timeSeries && itemView.findViewById(R.id.time) != null)
            {
                if (place > 1)
                {
                    text.setText(Racer.formatTime((long)(adjPlace * 1000.0)));
                }
                else
                {
                    text.setText("-");
                }
            }
            else if (timeSeries)
            {
                text.setText(RaceUtils.formatString(fmt, Racer.formatTime((long)(points * 1000))));
            }
            else if (series.getPointsType() != 2 && series.getPointsType() != 5)
            {
                text.setText(RaceUtils.formatString(fmt,  RaceUtils.formatString("%.2f", points)));
            }
            else
            {
                text.setText(RaceUtils.formatString(fmt,  RaceUtils.formatString("%.2f", points)));
            }
            // The time column exists only in layouts that define it; without it the row has just
            // place and points.
            text = (TextView) itemView.findViewById(R.id.time);
            if (text != null) {
                double time = !byTime ? standing.raceResult.overallTime :standing.raceResult.adjustedTime;
                // With adjusted ordering and no adjusted time, the overall time is used instead.
                if (byTime && time == 0.0)
                {
                    time = standing.raceResult.overallTime;
                }
                // With no time and assigned points, the completion text is shown instead of a zero
                // time.
                if (time == 0.0 && standing.raceResult.useAssignedPoints())
                {
                    text.setText(standing.raceResult.completedDetail);
                }
                else if (timeSeries)
                {
                    text.setText(RaceUtils.formatString(fmt, Racer.formatTime((long)(time * 1000.0))));
                }
                else
                {
                    // In a points series the time is informational, so it is never bracketed.
                    text.setText(Racer.formatTime((long)(time * 1000.0)));
                }
            }

            return itemView;
        }
    }
}
