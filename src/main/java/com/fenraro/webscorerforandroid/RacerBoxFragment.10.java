package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.TimerTask;

public class RacerBoxFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener, SplitManager.SplitManagerListener {
    private Race race;
    private int tapMode;
    private int columnWidth;
    private RacerBoxLayout boxFrame;
    public String myTeamRacer;

    private FenraroApplication theApp;

    private boolean showDifference;
    private RaceFinish raceFinish;
    private RaceTimer raceTimer;
    private SplitManager splitManager;
    private TapListAdapter listAdapter;
    private int yellowGreen;
    private int whiteGray;
    private int clearColor;

    private InputMethod numPad;
    private boolean numPadVisible;

    private int numPadFocus;

    private String enterBib;

    private String scanBib;

    private int ftMargin2;

    private String tapTimePending;

    private View.OnClickListener onArrowClick;

    public class SplitAdapter extends ListViewAdapter {
        private final boolean leader;

        public SplitAdapter(boolean leader) {
            this.leader = leader;
        }

        private boolean isSelected(int position) {
            // A row counts as edited only while the keypad is showing, tapMode is 7 and the focus
            // is on this full-set position.
            return (numPadVisible && tapMode == 7 && numPadFocus == position);
        }

        // Moves the place up while the previous results are tied with this one.
        private int findPlace(int position) {
            if (position > 1) {
                int i = position - 2;
                long t = splitManager.getResult(position - 1).getCurrentTime();
                boolean match = true;
                while (i >= 0 && position > 1 && match) {
                    if (RaceUtils.isTie(t, splitManager.getResult(i).getCurrentTime(), race.getAccuracy())) {
                        position--;
                        i--;
                    } else {
                        match = false;
                    }
                }
            }

            return position;
        }

        @Override
        public int getCount() {
            int result = 0;

            if (splitManager != null) {
                // The leader adapter shows only result 0, or nothing when there are no results.
                // The other adapter shows results 1 to n-1, and never a negative count.
                if (leader) {
                    result = Math.min(splitManager.resultSetSize(), 1);
                } else {
                    result = Math.max(splitManager.resultSetSize() - 1, 0);
                }
            }

            return result;
        }

        @Override
        public Object getItem(int position) {
            if (leader) {
                return splitManager.getResult(position);
            } else {
                // This offset must match the count above so that row 0 of this list is result 1.
                return splitManager.getResult(position + 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            Holder holder;
            if (convertView == null) {
                result = raceFinish.getLayoutInflater().inflate(R.layout.splitviewrow, parent, false);
                holder = new Holder();

                holder.placeView = (TextView) result.findViewById(R.id.place);
                holder.bibView = (TextView) result.findViewById(R.id.bib);
                holder.nameView = (TextView) result.findViewById(R.id.name);
                holder.distanceView = (TextView) result.findViewById(R.id.distance);
                holder.categoryView = (TextView) result.findViewById(R.id.category);
                holder.timeView = (TextView) result.findViewById(R.id.time);
                holder.rowImage = (ImageView) result.findViewById(R.id.rowimage);

                result.setTag(holder);
            } else {
                // Recycled rows keep the text, backgrounds, listeners and hidden arrow of their
                // last use. These are cleared so that the conditional settings below start from a
                // blank row.
                result = convertView;
                holder = (Holder) result.getTag();
                holder.rowImage.setVisibility(View.VISIBLE);
                if (holder.categoryView != null) {
                    holder.categoryView.setText("");
                }
                holder.timeView.setText("");

                holder.placeView.setBackgroundResource(0);
                holder.placeView.setOnClickListener(null);
                holder.bibView.setBackgroundResource(0);
                holder.bibView.setOnClickListener(null);
                holder.timeView.setBackgroundResource(0);
                holder.timeView.setOnClickListener(null);
            }

            LapResult lr = (LapResult) getItem(position);
            Racer racer = lr.getRacer();
            int lap = lr.getNumber();
            // The listener receives the full-set index, since the non-leader adapter starts at
            // result 1.
            SplitViewOnClickListener onClickListener = new SplitViewOnClickListener((leader ? position : position + 1), lr);
            Racer thisRacer;

            // From here on, position indexes the full result set, matching getCurrentPosition and
            // numPadFocus. The listener above already got the same full-set index.
            if (!leader) {
                position++;
            }

            // The current row's gray takes priority over the team highlight. The team match
            // ignores case and checks both team and team2.
            if (position == splitManager.getCurrentPosition()) {
                result.setBackgroundColor(whiteGray);
            } else if (racer != null && racer.getTeam() != null && racer.getTeam().getName().compareToIgnoreCase(myTeamRacer) == 0) {
                result.setBackgroundColor(yellowGreen);
            } else if (racer != null && racer.getTeam2() != null && racer.getTeam2().getName().compareToIgnoreCase(myTeamRacer) == 0) {
                result.setBackgroundColor(yellowGreen);
            } else {
                result.setBackgroundColor(clearColor);
            }

            int place = position + 1;
            // Row order gives the place only when times are unadjusted and the list is sorted by
            // time. Otherwise the stored place is used.
            if (race.isAdjustTimes() || !splitManager.sortedByTime()) {
                place = lr.getPlace();
            } else if (place > 1 && racer != null) {
                place = findPlace(place);
            }

            if (racer == null || racer.failed()) {
                holder.placeView.setText("-");
            } else {
                holder.placeView.setText(Integer.toString(place));
            }
            // The place cell is tappable when there is no racer, when this result is the racer's
            // latest lap, or when it is a new split time.
            if (racer == null || racer.getCurrentLap() == lap + 1 || lr.isNewSplitTime()) {
                holder.placeView.setBackgroundResource(R.drawable.fasttapyellow32);
                holder.placeView.setOnClickListener(onClickListener);
                holder.placeView.setPadding(ftMargin2, 0, ftMargin2, 0);
            }

            thisRacer = null;
            // In a mixed relay, the bib shown is that of the team member who owns this lap.
            if (racer != null && race.mixedRelayRace()) {
                if (racer.getTeam() != null) {
                    thisRacer = racer.getTeam().getLapOwner(lr.getNumber());
                }
            }

            if (race.useBibs() && racer != null) {
                if (isSelected(position)) {
                    holder.bibView.setText(lr.getEditBuffer());
                } else if (thisRacer == null) {
                    holder.bibView.setText(racer.bibToString(lap));
                } else {
                    holder.bibView.setText(thisRacer.bibToString());
                }
            } else {
                if (lr.isNewSplitTime() && lr.getBib() > 0) {
                    holder.bibView.setText(Integer.toString(lr.getBib()));
                } else {
                    holder.bibView.setText("");
                }
            }
            // The gray background marks the row being edited on the keypad. Tappable rows
            // otherwise get yellow.
            if (race.useBibs() && racer != null && (racer.getCurrentLap() == lap + 1 || lr.isNewSplitTime())) {
                if (isSelected(position)) {
                    holder.bibView.setBackgroundResource(R.drawable.fasttapgray32);
                } else {
                    holder.bibView.setBackgroundResource(R.drawable.fasttapyellow32);
                }
                holder.bibView.setOnClickListener(onClickListener);
                holder.bibView.setPadding(ftMargin2, 0, ftMargin2, 0);
            }
            if (isSelected(position)) {
                holder.nameView.setText(numPadVisible && numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
            } else {
                if (racer != null) {
                    holder.nameView.setText(racer.getResultName());
                } else {
                    if (lr.isNewSplitTime()) {
                        holder.nameView.setText(numPadVisible && numPad.getType() == InputMethod.InputType.Scanner ? scanBib : enterBib);
                    }
                }
            }

            // The distance and category cells are optional in the row layout, so they are
            // null-checked.
            if (holder.distanceView != null) {
                if (racer != null) {
                    holder.distanceView.setText(race.multiDistance() ? racer.getDistance().getName() : "");
                }
            }

            if (holder.categoryView != null) {
                if (racer != null) {
                    // The category is blank unless the race has several categories and the racer
                    // has one.
                    holder.categoryView.setText(race.multiCategory() ? (racer.getCategory() != null ? racer.getCategory().getName() : "") : "");
                }
            }

            long t;
            if (splitManager.isLapTimes()) {
                t = lr.getLapTime();
            } else {
                t = lr.getCurrentTime();
            }
            // A time is editable only if it is positive and times are not being adjusted. The
            // branches below can clear this.
            boolean pending = (t > 0 && !race.isAdjustTimes());
            // This branch runs only when the racer has gone past the lap being viewed.
            if (t > 0 && racer != null && splitManager.getCurrentLap() < racer.getCurrentLap()) {
                if (showDifference && position != splitManager.getCurrentPosition()) {
                    LapResult current = splitManager.getCurrentResult();

                    // The difference is this row minus the current row, so a positive value means
                    // this row is later.
                    long diff = t;
                    if (splitManager.isLapTimes()) {
                        diff -= current.getLapTime();
                    } else {
                        diff -= current.getTime();
                    }
                    holder.timeView.setText(Racer.formatTimeWithSign(diff, race.getAccuracy(), true));
                } else {
                    if (!racer.failed()) {
                        holder.timeView.setText(Racer.formatTime(t, race.getAccuracy()));
                    } else {
                        holder.timeView.setText(racer.formatState());
                    }
                }
            } else {
                if (racer != null) {
                    // Racers without a time at this lap get no editable time cell.
                    pending = false;
                    String state = racer.formatState();
                    if (!state.isEmpty()) {
                        holder.timeView.setText(state);
                    } else {
                        holder.timeView.setText(tapTimePending);
                    }
                } else {
                    if (t > 0) {
                        holder.timeView.setText(Racer.formatTime(t, race.getAccuracy()));
                    }
                }
            }

            if (pending) {
                holder.timeView.setBackgroundResource(R.drawable.fasttapyellow32);
                holder.timeView.setOnClickListener(onClickListener);
                holder.timeView.setPadding(ftMargin2, 0, ftMargin2, 0);
            }

            // The LapResult in the tag tells onArrowClick which result was tapped. Without a
            // racer, or while times are adjusted, the arrow stays hidden but keeps its space.
            if (racer != null && !race.isAdjustTimes()) {
                holder.rowImage.setTag(lr);
                holder.rowImage.setOnClickListener(onArrowClick);
            } else {
                holder.rowImage.setVisibility(View.INVISIBLE);
            }

            return result;
        }

        private class Holder {
            TextView timeView;
            public TextView placeView;
            public TextView bibView;
            public TextView nameView;
            public TextView distanceView;
            public TextView categoryView;
            public ImageView rowImage;
        }
    }

    public static class TapHandler extends Handler {
        private final RacerBoxFragment racerView;

        public TapHandler(RacerBoxFragment racerView) {
            this.racerView = racerView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped entirely while there is no app or race timer.
            if (racerView.theApp != null && racerView.theApp.getRaceTimer() != null) {
                // arg1 carries a boolean flag to the race timer; any nonzero value means true.
                if (msg.what == 2) {
                    racerView.theApp.getRaceTimer().synchAddTap((Tap) msg.obj, (msg.arg1 != 0));
                    racerView.listAdapter.dataSetChanged();
                } else if (msg.what == 5) {
                    // A null tap still refreshes the list.
                    if (msg.obj != null) {
                        racerView.theApp.getRaceTimer().removeTap((Tap) msg.obj, (msg.arg1 != 0));
                    }
                    racerView.listAdapter.dataSetChanged();
                    if (racerView.isFastTapMode() && racerView.raceFinish != null) {
                        racerView.raceFinish.updatePageNumber(-1);
                    }
                } else if (msg.what == 1003) {
                    racerView.theApp.getRaceTimer().clearTaps();
                    racerView.listAdapter.dataSetChanged();
                } else if (msg.what == 1009) {
                    racerView.listAdapter.dataSetChanged();
                } else if (msg.what == 19) {
                    Log.d("TapHandler", "Complete swap");
                    // The tap is removed before the event is added. The list is refreshed between
                    // the two steps.
                    RaceEvent e = (RaceEvent) msg.obj;
                    racerView.theApp.getRaceTimer().removeTap(e.getTap(), true);
                    racerView.listAdapter.dataSetChanged();
                    racerView.theApp.getRaceTimer().addEvent(e);
                }
            }
        }
    }

    public static class ListViewRunnable implements Runnable {
        private final ListView listView;
        private final int position;

        public ListViewRunnable(ListView listView, int position) {
            this.listView = listView;
            this.position = position;
        }

        @Override
        public void run() {
            // The selection is deferred by posting this runnable to the list.
            listView.setSelection(position);
        }
    }

    public class ScrollRunnable implements Runnable {

        private final int column;

        public ScrollRunnable(int column) {
            this.column = column;
        }

        @Override
        public void run() {
            // The scroll offset is derived from the column index and the fragment's current column
            // width.
            boxFrame.scrollToColumn(column, columnWidth);
        }
    }

    public static class TapError {
        public final long timeStamp;
        public final Object bib;
        public final Racer racer;
        public int errorType;
        public Tap tap;
        private int tapRow;
        private int tapMode;
        private int postCmd;

        public TapError(int errorType, long timeStamp, Object bib, Racer racer) {
            this.errorType = errorType;
            this.timeStamp = timeStamp;
            this.bib = bib;
            this.racer = racer;
            // tapRow and tapMode start at 0 until their setters are called.
            postCmd = 0;
        }

        public int getPostCmd() {
            return postCmd;
        }

        public void setPostCmd(int postCmd) {
            this.postCmd = postCmd;
        }

        public int getTapRow() {
            return tapRow;
        }

        public void setTapRow(int tapRow) {
            this.tapRow = tapRow;
        }

        public int getTapMode() {
            return tapMode;
        }

        public void setTapMode(int tapMode) {
            this.tapMode = tapMode;
        }
    }

    public class RaceTimerTask extends TimerTask {

        private Racer racer;

        public RaceTimerTask(Racer racer) {
            this.racer = racer;
        }

        @Override
        public void run() {
            // The racer's timer reference is cleared before the message is posted.
            racer.setTimer(null);
            // This runs on the Timer thread. Only the racer id goes to raceFinish, which handles
            // message 6.
            Message m = Message.obtain();
            m.what = 6;
            Bundle b = new Bundle();
            b.putLong("RacerId", racer.getId());
            m.setData(b);
            raceFinish.postMessage(m);
        }

        public Racer getRacer() {
            return racer;
        }

        public void setRacer(Racer racer) {
            this.racer = racer;
        }
    }

    public class SplitViewOnClickListener implements View.OnClickListener {
        private final int position;
        private final LapResult lr;

        public SplitViewOnClickListener(int position, LapResult lr) {
            this.position = position;
            this.lr = lr;
        }

        @Override
        public void onClick(View view) {
            // Clicks from any view other than place, bib or time are ignored.
            if (view.getId() == R.id.place) {
                svPlaceClicked(view, position, lr);
            } else {
                if (view.getId() == R.id.bib) {
                    svBibClicked(view, position, lr);
                } else {
                    if (view.getId() == R.id.time) {
                        svTimeClicked(view, position, lr);
                    }
                }
            }
        }
    }

    public class FastTapOnClickListener implements View.OnClickListener {
        private int position;
        private Tap tap;

        public FastTapOnClickListener(Tap tap) {
            this.tap = tap;
            // -1 means the tap's index has not been resolved yet.
            position = -1;
        }

        @Override
        public void onClick(View view) {
            // The tap index is looked up lazily on the first click.
            if (position == -1) {
                // The index is cached after the first click. If the tap's index changes later, the
                // cached value is kept until setPosition replaces it.
                position = raceTimer.getTapIndex(tap);
            }
            if (view.getId() == R.id.sequence) {
                sequenceClicked(view, position);
            } else {
                if (view.getId() == R.id.bib) {
                    bibClicked(view, position);
                } else {
                    if (view.getId() == R.id.time) {
                        timeClicked(view, position);
                    } else {
                        // Any view other than sequence, bib or time is treated as the row arrow.
                        arrowClicked(view, position);
                    }
                }
            }
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public Tap getTap() {
            return tap;
        }

        public void setTap(Tap tap) {
            this.tap = tap;
        }
    }

}
