package com.fenraro.webscorerforandroid;
import android.app.Fragment;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Collections;

public class RacerBoxFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, InputMethod.InputListener, TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener, SplitManager.SplitManagerListener {

    public final static int[] lapImages = new int[8];

    private String onLap, onLapn, finished, tapToStart, tapToFinish, startPending, timePending, started;
    private int rows, maxRows, columns, defaultRowHeight, rowHeight, columnWidth, lvc, fvc;
    private int vMargin, hMargin, boxHeight, boxWidth, rfvMargin, normalModeRowHeight;
    private int numPadFocus;
    private boolean smallButtons, timerKeepRunning, hideInactiveWaves, splitTimer;
    private Race race;
    private Racer activeRacer;
    private ColumnLayout boxLayout;
    private RacerBoxLayout boxFrame;
    private TapListAdapter listAdapter;
    private ArrayList<Racer> racers;
    private RacerBoxCache activeBoxes, freeBoxes;
    private Scanner barcodeScanner;
    private QRScanner qrcodeScanner;
    private InputMethod numPad;
    private NumPad customNumpad;
    private ListView fastTapView;
    private FastTapView fastTapLayout;
    private RaceFinish raceFinish;
    private int viewMode, activeColumn;
    private boolean numPadVisible;
    private ControlDialog controlDialog;
    private RaceTimer raceTimer;
    private int newSplitRow;
    private TimeEditFragment timeEditFragment;
    private SplitManager splitManager;

    private int lastColumn() {
        if (racers != null) {
            // The extra slot is the start box at index 0, which exists only when not in
            // split-timer mode.
            int count = racers.size() + (splitTimer ? 0 : 1);
            if (rows > 0) {
                // Index of the last column, i.e. ceil(count / rows) - 1. With 4 rows, 9 boxes give
                // (9 / 4) - 0 = 2 (columns 0 to 2) and 8 boxes give 2 - 1 = 1. In split-timer mode
                // with no racers this returns -1.
                return (count / rows) - (count % rows == 0 ? 1 : 0);
            }
        }
        return 0;
    }

    private String onLap(int lap, Racer r) {
        Distance d = r.getDistance();
        if (race.timeLimited() && d.isTimeLimited() && d.getLastLap() <= 0) {
            return String.format(onLap, Integer.valueOf(lap));
        } else {
            return String.format(onLapn, Integer.valueOf(lap), (d.getLastLap() > 0 ? d.getLastLap() : d.getLapCount()));
        }
    }

    private RacerBox initRacerBox(int j, boolean newColumn) {
        RacerBox box;
        Racer racer;
        // Index 0 outside split-timer mode is the start box, with a fixed id of Integer.MAX_VALUE.
        if (j == 0 && !splitTimer) {
            box = new RacerBox(getActivity(), smallButtons, 1);
            box.setId(Integer.MAX_VALUE);
            box.setClickable(true);
            box.setOnClickListener(this);
            box.setBackgroundResource(lapImages[7]);
            return box;
        } else {
            // Box index j counts the start box, so racer indices are one lower unless split timer
            // is on.
            if (!splitTimer) {
                j--;
            }

            racer = racers.get(j);

            // Recycled boxes keep old text, so it is cleared. Only newly built boxes are
            // registered in activeBoxes.
            box = freeBoxes.get();

            if (box == null) {
                box = new RacerBox(getActivity(), smallButtons);
                box.setClickable(true);
                activeBoxes.add(box);
            } else {
                box.setStatus("");
                box.setDistText("");
                box.setTime("");
            }
            box.setSequence(0);
            box.setOnClickListener(this);
            box.setVisibility(View.VISIBLE);
            // The racer id doubles as the view id. addRacerBoxForRacer uses it to tell whether a
            // box already exists.
            box.setId((int) racer.getId());
            if (race.useBibs()) {
                box.setText(racer.getBib(), racer.getName());
            } else {
                box.setText(racer.getName());
            }
            if (!smallButtons) {
                if (race.multiDistance() && race.multiCategory() && racer.getCategory() != null) {
                    box.setDistText(String.format("%s - %s", racer.getDistance().getName(), racer.getCategory().getName()));
                } else if (race.multiDistance()) {
                    box.setDistText(racer.getDistance().getName());
                } else if (race.multiCategory() && racer.getCategory() != null) {
                    box.setDistText(racer.getCategory().getName());
                } else if (race.relayRace()) {
                    box.setDistText(racer.getRacerName());
                }
            }
            box.setRacer(racer);
            // A zombie keeps its slot as an invisible box, so the boxes after it do not shift.
            if (racer.isZombie()) {
                box.setVisibility(View.INVISIBLE);
                return box;
            } else {
                int currentLap = racer.getCurrentLap();

                if (race.multiLap()) {
                    if (currentLap > 0) {
                        if (currentLap <= racer.getDistance().getLapCount()) {
                            box.setStatus(onLap(currentLap, racer), false);
                        } else {
                            box.setStatus(finished, false);
                        }
                    } else {
                        box.setStatus(tapToStart, false);
                    }
                } else if (currentLap > 1) {
                    if (race.isSplitTime() && race.recordStartOnly()) {
                        box.setStatus(started, false);
                    } else {
                        box.setStatus(finished, false);
                    }
                } else if (currentLap > 0) {
                    if (smallButtons && !showRaceFinish()) {
                        box.setStatus("", false);
                    } else if (race.isIntervalOrPursuit()) {
                        box.setTime(racer.formatCurrentTime());
                    } else {
                        box.setStatus(tapToFinish, false);
                    }
                } else {
                    box.setStatus(tapToStart, false);
                }

                if (racer.isTimePending()) {
                    box.setBackgroundResource(lapImages[6]);
                    if (currentLap > 0) {
                        box.setTime(timePending);
                    } else {
                        box.setStatus(startPending);
                        if (!smallButtons) {
                            box.setTime("");
                        } else {
                            box.setDistText("");
                        }
                    }
                } else if (racer.isCorrectionAllowed()) {
                    box.setBackgroundResource(lapImages[6]);
                    // An open correction window gets a 5-second timer, unless the control dialog
                    // is showing this racer.
                    if (!racer.isTimerRunning() && (controlDialog == null || controlDialog.getRacer() != racer)) {
                        startTimer(racer, 5000L);
                    }
                    if (!racer.failed()) {
                        updateStatus(racer);
                        if (racer.finished() && !smallButtons) {
                            box.setTime(racer.formatCurrentTime());
                        }
                    } else {
                        box.setTime(racer.formatState());
                    }

                } else if (currentLap == 0 || useGrayButtonBackground(racer)) {
                    box.setBackgroundResource(lapImages[5]);
                } else {
                    // Lap colours cycle through the first five images: lap 1 uses [0] and lap 6
                    // uses [0] again. Image [5] marks not started or gray, [6] pending or
                    // correction, and [7] the start box.
                    box.setBackgroundResource(lapImages[(currentLap - 1) % 5]);
                }
            }
        }
        return box;
    }

    private boolean useGrayButtonBackground(Racer racer) {
        // Gray marks chip-start racers on lap 1 whose start time is still open. That is while the
        // read delay has not expired or, for waves, while the wave's chip start has not expired.
        return race.hasChipStart() && !race.isIndividualStart() && racer.getCurrentLap() == 1 && !racer.isStartTimeUpdated() && ((!race.isWaveStart() && !race.isReadDelayExpired()) || (race.isWaveStart() && racer.getWave() != null && !racer.getWave().chipStartExpired()));
    }

    private boolean showRaceFinish() {
        return race.isMassStart() || race.recordLastLap();
    }

    private ColumnLayout.LayoutParams initLayoutParams(int row, int col) {
        // Column col starts hMargin past its cell. Row y carries no margin here.
        int x = hMargin + col * columnWidth;
        int y = row * rowHeight;

        return new ColumnLayout.LayoutParams(boxWidth, boxHeight, x, y);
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
            listView.setSelection(position);
        }
    }

    private void recalcRowHeight() {
        int availableHeight = getAvailableHeight();
        int rowCount = (availableHeight) / defaultRowHeight;

        // maxRows and normalModeRowHeight are taken before the fast tap area is subtracted, so
        // they describe the full-height layout.
        maxRows = rowCount;
        normalModeRowHeight = (rowCount > 0 ? availableHeight / rowCount : defaultRowHeight);
        int h = getFastTapTotalHeight();
        // The fast tap area overlaps the box area by rfvMargin. Example: 800 px with a default row
        // of 100 gives 8 rows. A 300 px fast tap with a margin of 20 leaves 520 px, so 5 rows of
        // 104 px.
        availableHeight = availableHeight - (h > 0 ? h - rfvMargin : h);
        if (availableHeight > 0) {
            rows = availableHeight / defaultRowHeight;
        } else {
            rows = 0;
        }
        // With no rows, rowHeight and boxHeight keep their previous values.
        if (rows > 0) {
            rowHeight = availableHeight / rows;
            boxHeight = rowHeight - (2 * vMargin);
        }
    }

    public class ScrollRunnable implements Runnable {

        private final int column;

        public ScrollRunnable(int column) {
            this.column = column;
        }

        @Override
        public void run() {
            boxFrame.scrollToColumn(column, columnWidth);
        }
    }

    public void addColumn(int column) {
        Log.d("addColumn", String.format("Add new column %d", column));

        int j = rows * column;
        int count = racers.size() + (splitTimer ? 0 : 1);

        // Fills one column from slot rows * column. It stops early at the last box.
        for (int idx = 0; idx < rows && j < count; j++, idx++) {
            RacerBox box = initRacerBox(j, true);
            ColumnLayout.LayoutParams params = initLayoutParams(idx, column);
            boxLayout.addView(box, params, j == count - 1, idx == rows - 1);
        }
    }

    private void addRacerBoxForRacer(long racerId) {
        int j;
        int idx;
        int columns;
        boolean racerFound = false;
        Racer r = race.findRacer(racerId);

        // The new racer is appended at the end of the list, after any sorting done by
        // initRacerView.
        racers.add(r);

        Log.d("addRacerBoxForRacer", String.format("Add(?) box for racer %s", r.getDisplayName()));

        // The filler (tag -1) is removed first, so boxes can take its slots. It is re-added below
        // if the column is still short.
        RacerBox box = (RacerBox) boxLayout.findViewWithTag(-1);
        if (box != null) {
            boxLayout.removeView(box);
        }

        int i = racers.size() + (splitTimer ? 0 : 1);

        columns = boxFrame.pageSize(columnWidth);
        // Same window rule as initRacerView. For more than 200 racers, boxes are only added up to
        // the visible columns.
        if (racers.size() <= 200) {
            lvc = lastColumn();
        } else {
            lvc = Math.min(boxFrame.getLastVisibleColumn(columnWidth), lastColumn());
        }

        j = fvc;
        idx = 0;

        Log.d("addRacerBoxForRacer", String.format("Start column = %d, end = %d (%d), row = %d, i = %d", j, lvc, columns, idx, fvc * rows));
        for (int k = fvc * rows; k < i && rows > 0; k++) {
            if (j > lvc + columns) {
                break;
            }

            if (k != 0 || splitTimer) {
                Racer alpha;

                if (!splitTimer) {
                    alpha = racers.get(k - 1);
                } else {
                    alpha = racers.get(k);
                }

                // Finished, out or zombie racers keep their slot position but get no new box.
                if (alpha.finished() || alpha.isDnfDnsDsq() || alpha.isZombie()) {
                    idx++;
                    if (idx >= rows) {
                        idx = 0;
                        j++;
                    }
                    continue;
                }

                // Only racers without a box yet get one, so existing boxes are not duplicated.
                if (boxLayout.findViewById((int) alpha.getId()) == null) {
                    Log.d("addRacerBoxForRacer", String.format("Create box for racer %s, row %d, col %d", alpha.getDisplayName(), idx, j));
                    box = initRacerBox(k, false);
                    ColumnLayout.LayoutParams params = initLayoutParams(idx, j);
                    boxLayout.addView(box, params, k == i - 1, (k + 1) % rows == 0);
                    racerFound = true;
                }
            }

            idx++;
            if (idx >= rows) {
                idx = 0;
                j++;
            }

        }
        if (i < rows) {
            addFiller(i, idx);
        }

        if (racerFound) {
            raceFinish.showHideScrollButtons();
        }
        raceFinish.updatePageNumber(-1);
    }

    private void initRacerView(int firstColumn) {
        if(!isAdded()) {
            return;
        }
        recalcRowHeight();

        if (rows == 0) {
            return;
        }

        // Box size changed, so both caches switch type. Otherwise every active box is returned to
        // the free pool for reuse.
        if (activeBoxes.small() != smallButtons) {
            activeBoxes.setType(smallButtons ? RacerBoxCache.CacheType.Small : RacerBoxCache.CacheType.Large);
            freeBoxes.setType(smallButtons ? RacerBoxCache.CacheType.Small : RacerBoxCache.CacheType.Large);
        } else {
            freeBoxes.reset();
            freeBoxes.add(activeBoxes.getAll());
        }

        RacerBox box;

        int w = getAvailableWidth();
        // The column count uses boxWidth from the previous layout, then the box is widened to fill
        // the width. Example: w = 1000, boxWidth = 300, hMargin = 10 gives 3 columns, boxWidth 313
        // and columnWidth 333.
        columns = w / (boxWidth + (2 * hMargin));

        boxWidth = (w / (columns > 0 ? columns : 1) - (2 * hMargin));
        columnWidth = boxWidth + (2 * hMargin);

        racers = new ArrayList<>();
        int j = 0;

        for (Racer r : race.getRacers()) {
            if (activeColumn == -1 && r == activeRacer) {
                // The +1 counts the start box in slot 0, so racer j sits at slot j + 1. With 5
                // rows, the fifth listed racer (j = 4) lands in column 1.
                activeColumn = (j + 1) / rows;
            }

            if (!r.finished() && !r.isDnfDnsDsq() && !r.isZombie()) {
                if (r.isUnknownRacer() || hideInactiveWaves && race.isWaveStart() && r.getWave() != null && !r.getWave().started()) {
                    continue;
                }
            } else if (r.isZombie()) {
                // The zombie flag is cleared and saved here. The racer stays listed only while a
                // correction is still allowed.
                r.setZombie(false);
                r.save(false, false);
                if (!r.isCorrectionAllowed()) {
                    continue;
                }
            } else {
                // Finished and DNF/DNS/DSQ racers stay listed only while they can still be
                // corrected.
                if (!r.isCorrectionAllowed()) {
                    continue;
                }
            }
            j++;
            racers.add(r);
        }

        if (race.isIntervalOrPursuit()) {
            if (race.useBibs()) {
                Collections.sort(racers, new RacerBibComparator());
            } else {
                Collections.sort(racers, new RacerNameComparator());
            }
        }

        j = 0;
        int i = racers.size() + (splitTimer ? 0 : 1);

        int columns = boxFrame.pageSize(columnWidth);
        int cols = lastColumn();
        int idx = 0;

        // Boxes are built only for columns fvc to lvc + one page. Up to 200 racers, every column
        // is built. Past that, the window follows the visible columns and is stretched toward
        // activeColumn.
        if (firstColumn >= 0) {
            fvc = firstColumn;
            lvc = fvc + columns;
        } else if (racers.size() <= 200) {
            fvc = 0;
            lvc = cols;
        } else {
            fvc = Math.min(boxFrame.getFirstVisibleColumn(columnWidth), Math.max(cols - columns, 0));
            lvc = Math.min(boxFrame.getLastVisibleColumn(columnWidth), cols);
            if (activeColumn >= 0) {
                lvc = Math.min(Math.max(lvc, activeColumn - columns), cols);
            }
        }

        int row = 0;
        for (int k = 0; k < i; k++) {
            if (rows > 0) {
                if (j >= fvc && j <= lvc + columns) {
                    box = initRacerBox(k, false);
                    ColumnLayout.LayoutParams params = initLayoutParams(row, j);
                    boxLayout.addView(box, params, k == i - 1, (k + 1) % rows == 0);
                } else {
                    // Racers outside the built window get no box, but their correction timers
                    // still start.
                    if (k > 0) {
                        Racer racer;
                        if (!splitTimer) {
                            racer = racers.get(k - 1);
                        } else {
                            racer = racers.get(k);
                        }
                        if (racer.isCorrectionAllowed() && !racer.isTimerRunning() && (controlDialog == null || controlDialog.getRacer() != racer)) {
                            startTimer(racer, 5000L);
                        }
                    }
                }
            } else {
                break;
            }
            idx++;
            if (idx % rows == 0) {
                idx = 0;
                j++;
                row = 0;
            } else {
                row++;
            }
        }

        if (i < rows) {
            addFiller(i, row);
        }

        if (viewMode != 0 && splitManager == null && fastTapLayout.getVisibility() != View.VISIBLE) {
            fastTapView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
            params.height = getFastTapHeight();
            fastTapLayout.setLayoutParams(params);
        }

        if (activeColumn != -1) {
            // A target beyond the last visible column is scrolled by a posted runnable, so the
            // scroll runs after the new boxes are laid out.
            if (activeColumn > boxFrame.getLastVisibleColumn(columnWidth) || activeColumn < fvc || boxFrame.getFirstVisibleColumn(columnWidth) + columns > cols) {
                if (activeColumn > boxFrame.getLastVisibleColumn(columnWidth)) {
                    boxFrame.post(new ScrollRunnable(activeColumn));
                } else {
                    boxFrame.scrollToColumn(activeColumn, columnWidth);
                }
            }
        }

        // The start box is not counted as a page entry.
        raceFinish.updatePageNumber(Math.max(boxCount() - (splitTimer ? 0 : 1), 0));
        // activeRacer and activeColumn take effect for one rebuild only.
        activeRacer = null;
        activeColumn = -1;
    }

    private void addFiller(int boxCount, int row) {
        RacerBox box = new RacerBox(getActivity(), smallButtons);
        box.setType(-1);
        box.setVisibility(View.INVISIBLE);
        box.setTag(-1);

        // The invisible filler spans the remaining rows of the first column. With 6 rows and 4
        // boxes it is 2 rows tall. Tag -1 lets addRacerBoxForRacer find and remove it.
        int rowCount = rows - boxCount;
        int y = vMargin + row * rowHeight;
        ColumnLayout.LayoutParams params = new ColumnLayout.LayoutParams(boxWidth, rowCount * rowHeight, hMargin, y);

        boxLayout.addView(box, params, true, true);
    }

    public void openFastTapView(boolean hideBoxes) {
        // 1 = fast tap view
        viewMode = 1;
        clearRacerView(false);
        initFastTapView();
        initRacerView(-1);
        if (hideBoxes) {
            hideBoxView();
        }
        listAdapter.dataSetChanged();
        if (fastTapView.getCount() > 2) {
            // Posted so the selection happens after the list has laid out the new rows.
            fastTapView.post(new ListViewRunnable(fastTapView, fastTapView.getCount() - 1));
        }
    }

    public void closeFastTapView() {
        resetTapMode();
        if (numPadVisible) {
            hideNumPad();
        }
        // Reset before the rebuild, so initRacerView does not reopen the fast tap view.
        viewMode = 0;
        clearRacerView(false);
        fastTapLayout.setVisibility(View.GONE);
        initRacerView(-1);
    }

    public void initFastTapView() {
        fastTapLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        // While the control dialog or time editor is showing (without the numpad), the list is
        // shortened by the dialog height.
        if(controlDialog != null || (timeEditFragment != null && !numPadVisible)) {
            params.height -= getDialogHeight();
        }
        fastTapLayout.setLayoutParams(params);
    }

    private void hideBoxView() {
        boxFrame.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        params.topMargin = 0;
        fastTapLayout.setLayoutParams(params);
    }

    public boolean showNumPad(InputMethod.InputType type) {
        // The sort order is reset even when the numpad is already visible.
        resetSortOrder(false);

        if(numPadVisible) {
            return numPadVisible;
        }

        timerKeepRunning = false;
        clearRacerView(false);
        boxFrame.setVisibility(View.GONE);

        // A phone scanner uses the camera.
        if(type == InputMethod.InputType.Scanner && race.getScannerType() == Race.ScannerType.Phone) {
            type = InputMethod.InputType.Camera;
        }

        if(type == InputMethod.InputType.Camera) {
            qrcodeScanner.setVisibility(View.VISIBLE);
            qrcodeScanner.setActivity(raceFinish);
            qrcodeScanner.setRaceTimer(raceTimer);
            qrcodeScanner.startCodeScanner();
            // In camera mode numPad refers to the barcode scanner, and start() is not called on
            // it.
            numPad = barcodeScanner;
            numPad.setType(type);
        } else {
            if(type == InputMethod.InputType.Numpad) {
                customNumpad.setVisibility(View.VISIBLE);
                numPad = customNumpad;
            } else {
                barcodeScanner.setVisibility(View.VISIBLE);
                barcodeScanner.clearBuffer();
                barcodeScanner.setScannerMode(race.isBluetoothRFIDChipTiming() ? Scanner.ScannerMode.RFID : Scanner.ScannerMode.BarCode);
                barcodeScanner.setRaceTimer(raceTimer);
                numPad = barcodeScanner;
                numPad.setType(type);
            }
            numPad.start();
        }

        numPadVisible = true;

        RelativeLayout.LayoutParams params;

        params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        params.topMargin = 0;

        fastTapLayout.setLayoutParams(params);

        // Focus goes to the first unassigned tap, except in camera mode.
        if(type != InputMethod.InputType.Camera) {
            Tap tap = raceTimer.getFirstUnassignedTap();
            if (tap != null) {
                numPadFocus = raceTimer.getTapIndex(tap);
            }
        }

        listAdapter.dataSetChanged();

        return numPadVisible;
    }

    public void hideNumPad() {
        resetSortOrder(false);
        if(!numPadVisible) {
            return;
        }
        resetTapMode();

        numPadFocus = -1;
        numPadVisible = false;
        newSplitRow = -1;

        // Only the camera view is checked. Every other input is hidden through numPad.
        if(qrcodeScanner.getVisibility() == View.VISIBLE) {
            qrcodeScanner.stopCodeScanner();
            qrcodeScanner.setRaceTimer(null);
            qrcodeScanner.setVisibility(View.GONE);
        } else {
            numPad.setVisibility(View.GONE);
        }

        boxFrame.setVisibility(View.VISIBLE);

        numPad = null;

        RelativeLayout.LayoutParams params;

        params = (RelativeLayout.LayoutParams) fastTapLayout.getLayoutParams();
        params.height = getFastTapHeight();
        // The top margin that showNumPad set to 0 is restored.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.fasttap_top_margin);

        fastTapLayout.setLayoutParams(params);

        clearRacerView(false);

        initRacerView(-1);
        listAdapter.dataSetChanged();
        if (fastTapView.getCount() > 2) {
            fastTapView.post(new ListViewRunnable(fastTapView, fastTapView.getCount() - 1));
        }

        // Restarts the timer that showNumPad stopped by clearing timerKeepRunning.
        startTimer();
    }
}
