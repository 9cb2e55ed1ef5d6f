/*
 * Shows a scrollable list of every bib number, or of every start-time slot, so one racer or one
 * relay leg can be given a bib or a start interval. onCreate reads the racer, leg and assign type
 * from the intent and stores the current value as selection, along with its list row. The adapter
 * highlights that row and shows owner names from the race's assignment map. Taps change only the
 * pending selection. Done returns it to the caller, while the header arrows save it to the racer
 * and step to the previous or next racer or leg. Toolbar buttons and a section index scroll the
 * list in large jumps.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class BibSelector extends BaseActivity {
    /**
     * Rows are backed by the race's assignment map. For bib assign, row r is bib r+1; for time
     * assign, the map turns the row into an interval. The racer being edited gets special handling
     * so its pending move shows before it is saved.
     */
    public class BibSelectorListAdapter extends ListViewAdapter implements SectionIndexer {
        @Override
        public int getCount() {
            return Race.MAX_BIBNUMBER;   // bibs 1-99999,  0=bib unassigned
        }

        @Override
        public Object getItem(int position) {
            if (assignType == 0) position++;    // bib assign starts at index 1 to skip bib 0 (unassigned)
            // The racer holding this bib or slot, or null when it is free.
            return race.getAmap().getOwner(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // create a new View for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            Racer racerItem;

            // Row views are recycled; a reused row has its bib and time cleared first, because
            // some branches below leave them untouched.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.autoassign_row, parent, false);
                holder = new Holder();
                holder.bibView = (TextView) convertView.findViewById(R.id.bib);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.rowimage);
                if (imageView != null)
                    imageView.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else
            {
                holder = (Holder) convertView.getTag();
                holder.bibView.setText("");
                holder.timeView.setText("");
            }
            racerItem = (Racer) getItem(position);
            // Recycled rows must be reset to clear, or a stale highlight from another position
            // would remain.
            if (highlight(position))
                convertView.setBackgroundColor(getResources().getColor(R.color.light_gray));
            else
                convertView.setBackgroundColor(getResources().getColor(R.color.clear_color));
            // Bib assign always prints the bib number. Time assign prints the owner's bib, blanks
            // it on the racer's old row once a different value is picked, and shows the edited
            // racer's bib on a newly picked empty row.
            if (assignType == 0)
                holder.bibView.setText(String.format("%d", position+1));
            else			// TIME_ASSIGN
            if (racerItem != null)
            {
                if ((position == originalRow) && (selection != originalSelection) && (selection != -1) && (racerId > 0))
                    holder.bibView.setText("");
                else
                    holder.bibView.setText(getBibColumnValue(racerItem));
            }
            else if (((racerId > 0) && (racer != null) && (position == selectedRow))
                    )
                holder.bibView.setText(getBibColumnValue(racer));

            // An empty row that is selected shows the edited racer's name, previewing the move.
            if (racerItem != null)
                holder.nameView.setText(showName(position, racerItem));
            else if (position == selectedRow)
                holder.nameView.setText((TextUtils.isEmpty(racerName) ? "" : racerName));
            else
                holder.nameView.setText("");
            if (assignType == 0)
            {
                // Start times are only shown in interval or pursuit races; otherwise the time
                // column stays empty.
                if (race.isIntervalOrPursuit())
                {
                    if (racerItem != null)
                    {
                        // Once the racer picks another bib, its old row loses its time, matching
                        // the blanked name; "--:--" marks a racer without an interval.
                        if ((position == originalRow) && (selection != originalSelection))
                            holder.timeView.setText("");
                        else if (racerItem.getInterval() >= 0)
                            holder.timeView.setText(RaceUtils.formatTimeMedium(racerItem.getIntervalSeconds()));
                        else
                            holder.timeView.setText("--:--");
                    }
                    else if (((racerId > 0) && (position == selectedRow)))
                    {
                        if ((racer != null) && (racer.getInterval() >= 0))
                            holder.timeView.setText(RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
                        else
                            holder.timeView.setText("--:--");
                    }
                }
            }
            else			// TIME_ASSIGN 
            {
                // For time assign, every row shows its own slot time, whether or not it is owned.
                int interval = race.getAmap().rowToInterval(position);
                holder.timeView.setText(RaceUtils.formatTimeMedium(race.getIntervalSeconds(interval)));
            }
            return convertView;
        }

        private class Holder {
            public TextView bibView;
            public TextView nameView;
            public TextView timeView;
        }

        /**
         * Only the pending selection row is highlighted, not the original row.
         */
        private boolean highlight(int position) {
            boolean result = false;

            if (position == selectedRow)
                result = true;
            return result;
        }

        private String getBibColumnValue(Racer racer) {
            // Bibs are left blank in races that do not use them.
            return race.useBibs() ? racer.bibToString("-") : "";
        }

        /**
         * Rows owned by anyone but the edited racer show the stored name. For the edited racer in
         * leg mode, the name stays unless its original row has been left, and the passed-in name
         * replaces it on the selected row. Outside leg mode, the name appears only on the selected
         * row. Example: a racer on bib 7 picking free bib 9 shows a blank at row 6 and its name at
         * row 8.
         */
        private String showName(int position, Racer racer) {
            String result = TextUtils.isEmpty(racer.getName()) ? "" : racer.getName();
            if ((leg == 0) && (result.length() == 0))
                result = "";
            if ((racerId == 0) || (racer.getId() != racerId))
                return result;
            if ((leg != 0) &&
                    ((position != originalRow) || (position == selectedRow && selection == originalSelection))) {
                if ((position == selectedRow) && (racerName != null))
                    result = racerName;
                return result;
            }

            return (position == selectedRow) ? result : "";
        }

        // section headers
        @Override
        public int getPositionForSection(int sectionIndex) {
            // Each section covers 10000 rows, and the result is clamped to row 99999. Example:
            // section 3 starts at row 30000.
            return Math.min(sectionIndex * 10000, 99999);
        }

        @Override
        public int getSectionForPosition(int position) {
            return position / 10000;
        }

        @Override
        public Object[] getSections() {
            return new String[]{"00000", "10000", "20000", "30000", "40000", "50000",
                    "60000", "70000", "80000", "90000", "#####"};
        }

    }

    private boolean showHeader;

    /**
     * 0 assigns bibs; any other value assigns start intervals.
     */
    private int assignType;
    private Race race;
    private ArrayList<Racer> racerList;
    private String racerName;
    private long racerId;
    private int leg;
    private int tag;
    /**
     * Index of the current racer in racerList, or leg minus one when stepping through relay legs;
     * bounds the header arrows.
     */
    private int racerPosition;
    /**
     * The pending bib or interval, -1 when nothing is picked. originalSelection keeps the stored
     * value, so the list and moveToNext can tell whether it changed.
     */
    private int selection;
    private int originalSelection;
    /**
     * Adapter rows of selection and originalSelection, both from mapValueToPosition.
     */
    private int selectedRow;
    private int originalRow;
    /**
     * Status text format; updateView fills in the racer's name.
     */
    private String format;
    private Racer racer;
    /**
     * The relay member running the current leg, or the racer itself when it is not a relay team;
     * null when the team has no member for that leg yet.
     */
    private Racer member;
    private PageHeader header;
    private ListView listView;
    private BibSelectorListAdapter listAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bibselector);

        Intent intent = getIntent();
        showHeader = intent.getBooleanExtra("ShowHeader", false);
        assignType = intent.getIntExtra("AssignType", 0);
        racerName = intent.getStringExtra("Name");
        racerId = intent.getLongExtra("RID", 0);
        leg = intent.getIntExtra("Leg", 0);
        tag = intent.getIntExtra("Tag", 0);

        race = theApp.getCurrentRace();
        // Without a current race, the screen cancels at once but still returns the racer id.
        if (race == null) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("RID", racerId);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }

        Resources resources = getResources();

        selection = -1;
        selectedRow = -1;
        originalRow = -1;

        racerList = theApp.getCurrentList();
        // Racer id 0 means no racer to edit; an id not found in the race is reset to 0 so later
        // code treats it the same way.
        if (racerId > 0) {
            racer = race.findRacer(racerId);
            if (racer != null) {
                racerPosition = racerList.indexOf(racer);
                if (leg > 0) {
                    racerPosition = leg - 1;
                    if (racer instanceof RelayTeam)
                        member = ((RelayTeam) racer).memberForLeg(leg);
                    else
                        member = racer;
                } else
                    racerPosition = racerList.indexOf(this.racer);
                // In leg mode the leg member's bib is used, falling back to the team's bib if the
                // leg has no member yet.
                if (assignType == 0)
                    selection = (leg == 0 || member == null) ? racer.getIntBib() : member.getIntBib();
                else    // time assign
                    selection = racer.getInterval();
                // Both rows start equal, so nothing shows as moved until the user picks another
                // value.
                originalRow = selectedRow = mapValueToPosition(selection);
                originalSelection = selection;
            } else
                racerId = 0;
        }

        navBar.createLeftCancelButton();
        navBar.createRightDoneButton();

        if (assignType == 0) {
            if (racerId <= 0) {
                navBar.setTitle(resources.getString(R.string.select_first_bib_title));
                format = resources.getString(R.string.select_first_bib_for);
            } else {
                navBar.setTitle(resources.getString(R.string.select_bib_title));
                format = resources.getString(R.string.select_bib_for);
            }
        } else {
            if (racerId <= 0) {
                navBar.setTitle(resources.getString(R.string.first_start_time));
                format = resources.getString(R.string.select_first_starttime_for);
            } else {
                navBar.setTitle(resources.getString(R.string.select_start_time));
                format = resources.getString(R.string.select_starttime_for);
            }
        }
        // Done returns the pending selection to the calling activity, together with the racer id,
        // leg and tag; -1 means nothing was picked.
        setRightButtonOnClickListener((View v) -> {
                Intent intent1 = new Intent(Intent.ACTION_PICK);
                intent1.putExtra("Selection", selection);
                intent1.putExtra("RID", racerId);
                intent1.putExtra("Leg", leg);
                intent1.putExtra("Tag", tag);
                setResult(Activity.RESULT_OK, intent1);
                finish();
                return true;
        });
        // Cancel returns only the racer id.
        setLeftButtonOnClickListener((View v) -> {
                Intent intent12 = new Intent(Intent.ACTION_PICK);
                intent12.putExtra("RID", racerId);
                setResult(Activity.RESULT_CANCELED, intent12);
                finish();
                return false;
        });
        addToolbarHelp();
        addToolbarButtons();

        header = (PageHeader)findViewById(R.id.header);
        if (!showHeader)
            header.setVisibility(View.GONE);
        else
        {
            header.hideLeftArrow(racerPosition == 0);
            // The right arrow hides on the last racer or, in leg mode, on the last lap of the
            // racer's distance.
            header.hideRightArrow(racerPosition == (leg > 0 ? racer.getDistance().getLapCount() : racerList.size())-1);
        }

        listView = (ListView)findViewById(R.id.list);
        View headerView = getHeaderView(listView);
        // The column header is a non-selectable list header, which shifts every click position by
        // one.
        listView.addHeaderView(headerView, null, false);

        listAdapter = new BibSelectorListAdapter();
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener((parent, view, pos, id) ->
        {
            if (pos == 0)   // column header
                return;
            // Turns the click position into an adapter row. For bib assign the picked value is row
            // + 1; for time assign the map turns the row into an interval.
            pos--;
            // for bib assign the list position is the bib itself
            int interval = pos + 1;
            if (assignType != 0)
                interval = race.getAmap().rowToInterval(pos);
            // Tapping the current selection again is ignored.
            if (interval == selection)
                return;
            int bib = pos;
            if (assignType == 0)
                bib = interval;
            // A value is accepted when it is the racer's own original value, when the assignment
            // map does not reserve it, or, in a relay bib assign, when the bib already belongs to
            // the same team. The reservation check uses the bib for bib assign and the row index
            // for time assign.
            if ((racerId > 0) && (interval == originalSelection))
                assignValue(interval);
            else if (!race.getAmap().isReserved(bib))
                assignValue(interval);
            else if (race.relayRace() && (assignType == 0) && (race.getAmap().getOwner(bib) == racer))
                assignValue(interval);
        });
        if (showHeader)
        {
            header.setLeftArrowOnClickListener(v -> moveToNext(-1));
            header.setRightArrowOnClickListener(v -> moveToNext(1));
        }
        if (assignType == 0)
        {
            // Fast scroll uses the section index over the long bib list.
            listView.setFastScrollEnabled(true);
            listView.setFastScrollAlwaysVisible(true);
        }
    }

    private View getHeaderView(ViewGroup parent) {
        View headerView = getLayoutInflater().inflate(R.layout.autoassign_header, parent, false);
        ImageView imageView = (ImageView)headerView.findViewById(R.id.rowimage);
        if (imageView != null)
            imageView.setVisibility(View.GONE);
        // Header columns that the rows will not fill are blanked to match.
        if (!race.isIntervalOrPursuit())
        {
            TextView timeView = (TextView)headerView.findViewById(R.id.time);
            timeView.setText("");
        }
        if (!race.useBibs())
        {
            TextView bibView = (TextView)headerView.findViewById(R.id.bib);
            if (bibView != null)
                bibView.setText("");
        }
        return headerView;
    }

    public void onStart() {
        super.onStart();
        updateView();
        // Scrolls to the racer's current value when it has one.
        if (selection >= 0)
            listView.setSelection(selectedRow);
    }

    private void addToolbarButtons() {
        if (assignType == 0) {
            addToolbarButton("bibback100", getString(R.string.bibs_backward), view -> moveBibBack(100));
            addToolbarButton("bibfwd100", getString(R.string.bibs_forward), view -> moveBibForward(100));
            addToolbarButton("bibback1000", getString(R.string.bibs_backward), view -> moveBibBack(1000));
            addToolbarButton("bibfwd1000", getString(R.string.bibs_forward), view -> moveBibForward(1000));
        } else {
            // One-minute steps are only offered when the start interval is at most 10.
            if (race.getStartInterval() <= 10) {
                addToolbarButton("time1mminus", getString(R.string.minus_minute), view -> moveIntervalBack(1));
                addToolbarButton("time1mplus", getString(R.string.plus_minute), view -> moveIntervalForward(1));
            }
            addToolbarButton("time10minminus", getString(R.string.minus_10_minutes), view -> moveIntervalBack(10));
            addToolbarButton("time10minplus", getString(R.string.plus_10_minutes), view -> moveIntervalForward(10));
            addToolbarButton("time1hminus", getString(R.string.minus_hour), view -> moveIntervalBack(60));
            addToolbarButton("time1hplus", getString(R.string.plus_hour), view -> moveIntervalForward(60));
        }
    }

    private void updateView() {
        String temp = TextUtils.isEmpty(racerName) ? "" : racerName;
        if (showHeader) {
            header.setTitle(temp);
            String s = "";
            // Subtitle priority: distance and category in multi-distance or multi-category races,
            // else the bib for time assign, else the start time for bib assign in interval-start
            // races.
            if (racer != null)
                if (race.multiDistance() || race.multiCategory())
                    s = racer.formatDistanceCategory();
                else if (assignType == 1) {   // time assign shows the bib
                    if (racer.getIntBib() > 0)
                        s = Integer.toString(racer.getIntBib());
                } else if (race.isIntervalStart() && (racer.getInterval() >= 0))   // bib assign shows the start time
                    s = RaceUtils.formatTimeMedium(race.getIntervalSeconds(racer.getInterval()));
            header.setSubTitle(s);
        }
        setStatusText(String.format(format, temp));
    }

    /**
     * Returns the new position, or -1 without saving anything when there is no racer or the step
     * would pass either end.
     */
    private int moveToNext(int direction)
    {
        if (racer == null)
            return -1;
        if (((direction > 0) && (racerPosition >= (leg > 0 ? racer.getDistance().getLapCount() : racerList.size())-1)) || ((direction < 0) && (racerPosition <= 0)))
            return -1;
        // A changed selection is saved before moving. The old value is released and the new one
        // reserved in the assignment map, then the value is written to the racer, or to the leg
        // member, which is created if the team lacks one.
        if (selection != originalSelection)
        {
            race.getAmap().release(originalSelection, racer);
            race.getAmap().reserve(selection, racer);
            if (assignType == 0)
            {
                if (leg == 0)
                    racer.setBib(selection);
                else
                {
                    if (member == null)
                        member = ((RelayTeam) racer).createMember("", leg);
                    member.setBib(selection);
                    member.save(false);
                }
            }
            else
                racer.setInterval(selection);
            racer.save(false);
        }
        racerPosition += direction;
        // Outside leg mode the arrows move through the racer list; in leg mode they stay on the
        // same team, change the leg and label it with the team name and leg number.
        if (leg == 0)
        {
            racer = racerList.get(racerPosition);
            racerId = racer.getId();
            racerName = racer.getName();
        }
        else
        {
            leg += direction;
            if (racer instanceof RelayTeam)
                member =((RelayTeam)racer).memberForLeg(leg);
            else
                member = racer;
            racerName = String.format(Locale.getDefault(), "%s - Leg %d", racer.getName(), leg);
        }
        if (assignType == 0)
            selection = (leg == 0 || member == null) ? racer.getIntBib() : member.getIntBib();
        else    // time assign
            selection = racer.getInterval();
        originalRow = selectedRow = mapValueToPosition(selection);
        originalSelection = selection;
        header.hideRightArrow(racerPosition >= (leg > 0 ? racer.getDistance().getLapCount() : racerList.size())-1);
        header.hideLeftArrow(racerPosition <= 0);
        updateView();
        listAdapter.dataSetChanged();
        // Scrolls only when the new selected row is off screen; posting lets the list apply the
        // data change first.
        if ((selectedRow >= 0) && ((selectedRow < listView.getFirstVisiblePosition()) || (selectedRow > listView.getLastVisiblePosition())))
            listView.post(new ListViewRunnable(selectedRow));
        return racerPosition;
    }

    private void assignValue(int bibOrInterval) {
        // Passing the current value clears it to -1.
        if (selection == bibOrInterval)     // select again to de-select
            selection = -1;
        else
            selection = bibOrInterval;
        // A cleared bib selection maps to row -2, which matches no row, so nothing is highlighted.
        selectedRow = mapValueToPosition(selection);
        listAdapter.dataSetChanged();
    }

    private int mapValueToPosition(int bibOrInterval)
    {
        // Pursuit rows are grouped by slot, so the row is the slot's first row plus this racer's
        // index within the slot; negative values pass through unchanged.
        if ((assignType == 1) && race.isPursuitStart())
        {
            if (bibOrInterval < 0)
                return bibOrInterval;
            int interval = bibOrInterval;
            return race.getAmap().pursuitIntervalToRow(interval) + race.getAmap().racerIndex(interval,racer);
        }
        int row = -1;
        // Example: bib 25 is row 24. Outside pursuit starts, time assign uses the interval itself
        // as the row.
        if (assignType == 0)
            row = bibOrInterval - 1;    // 0 is reserved as "not assigned"
        else    // time assign
            row = bibOrInterval;
        return row;
    }

    private void moveBibBack(int num) {
        // Jumps from the first visible row and clamps at row 0; does nothing when already at the
        // top. Example: first visible row 50, back 100, gives 0.
        int position = listView.getFirstVisiblePosition();
        if (position > 0) {
            position = Math.max(0, position - num);
            listView.post(new ListViewRunnable(position));
        }
    }

    private void moveBibForward(int num) {
        int position = listView.getFirstVisiblePosition();
        // Clamped at row 99998.
        position = Math.min(99998, position + num);
        listView.post(new ListViewRunnable(position));
    }

    private void moveIntervalBack(int mins) {
        int position = listView.getFirstVisiblePosition();
        if (position > 0) {
            // The rows to jump are the number of racers started in mins minutes: racers per
            // interval (at least 1) times mins*60 seconds, divided by the start interval. Example:
            // 1 racer per 30 s interval over 10 minutes gives 600/30 = 20 rows. Landing on row 1
            // snaps to row 0.
            position = Math.max(0, position - Math.max(race.getRacersPerInterval(), 1) * (mins * 60) / race.getStartInterval());
            if (position == 1)
                position = 0;
            listView.post(new ListViewRunnable(position));
        }
    }

    private void moveIntervalForward(int mins) {
        int position = listView.getFirstVisiblePosition();
        // Same row count as moving back, plus one extra row when starting from row 0, mirroring
        // the snap from row 1 to row 0.
        position = Math.min(99998, position + (mins * Math.max(race.getRacersPerInterval(), 1) * 60) / race.getStartInterval() + ((position == 0) ? 1 : 0));
        listView.post(new ListViewRunnable(position));
    }

    /**
     * Scrolls the list later on the UI thread, after the current handler and any data change have
     * been processed.
     */
    public class ListViewRunnable implements Runnable {
        private final int position;

        public ListViewRunnable(int pos) {
            position = pos;
        }

        public void run() {
            listView.setSelection(position);
        }
    }
}
