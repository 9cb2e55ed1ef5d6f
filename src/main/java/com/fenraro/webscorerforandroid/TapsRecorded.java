/*
 * Shows the time stamps (taps) recorded for the current race in a list under a fixed header, and
 * lets the user cycle the sort order, open a racer editor for a row, print, and save the list as
 * text. One `taps` list is shared by the adapter, the sort button, the save path and the editor
 * results. Edits from `RacerInfo` come back through `onActivityResult` and are sent to the race
 * timer as events rather than written directly. Saving builds the text off the UI thread with
 * `AsyncTextBuilder`; the completion callback writes to `uri` if set, otherwise to `path`. While
 * the activity is started, an `EventHandler` registered with the race timer refreshes the list on
 * racer updates.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class TapsRecorded extends BaseActivity implements AsyncTextBuilder.AsyncTextBuilderCallback {

    /**
     * Binds `taps` to rows; when a start-only race has no taps, it reports one row that carries a
     * message instead of a tap.
     */
    public class TapListAdapter extends ListViewAdapter {

        /**
         * Caches the row's child views in the row tag so recycled rows skip `findViewById`.
         */
        private class Holder
        {
            public TextView sequenceView;
            public TextView bibView;
            public TextView nameView;
            public TextView tapView;
            public TextView timeView;
            public TextView bibTimeView;
            public ImageView rowImage;
        }


        @Override
        public int getCount() {
            if (race.recordStartOnly() && taps.isEmpty())
                // Start-only race with no racers who started. Return one dummy item to
                // convey an alert message in the output.
                return 1;
            return taps.size();
        }

        @Override
        public Object getItem(int position) {
            return taps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            if (convertView == null) {
                row = getLayoutInflater().inflate(R.layout.taplistrow, parent, false);
                holder = new Holder();
                holder.sequenceView = row.findViewById(R.id.sequence);
                holder.bibView = row.findViewById(R.id.bib);
                holder.nameView = row.findViewById(R.id.name);
                holder.tapView = row.findViewById(R.id.tap);
                holder.timeView = row.findViewById(R.id.time);
                holder.bibTimeView = row.findViewById(R.id.bibtime);
                holder.rowImage = row.findViewById(R.id.rowimage);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
                // Rows for placeholders or taps with no racer hide the image, so a recycled row
                // must be made visible again before it is rebound.
                holder.rowImage.setVisibility(View.VISIBLE);
            }

            if (taps.isEmpty()) {
                // This must be a start-only race and no racers have started yet.
                holder.nameView.setText(R.string.racer_start_times);
                holder.rowImage.setVisibility(View.INVISIBLE);
                return row;
            }

            // `position` is already adapter-relative here; the list header is handled by the
            // wrapping `HeaderViewListAdapter`.
            Tap tap = (Tap) getItem(position);
            Racer racer = tap.getRacer();

            if (tap.getSequenceNumber() > 0)
                holder.sequenceView.setText(Integer.toString(tap.getSequenceNumber()));
            else
                holder.sequenceView.setText("-");
            // An unmatched tap shows its RFID tag in the bib column only when bibs are read by the
            // phone scanner, since then the tag is the bib.
            if (racer != null && race.useBibs())
                holder.bibView.setText(racer.bibToString(tap.getLapNumber()));
            else if (racer == null && race.useBibs() && race.usePhoneScanner() && !TextUtils.isEmpty(tap.getRfidTag()))
                holder.bibView.setText(tap.getRfidTag());
            else
                holder.bibView.setText("");

            // For unmatched taps, chip timing labels the tag as a chip ID, and a phone scanner
            // reading bibs leaves the name blank because the bib column already shows it.
            if (racer != null && race.useNames())
                holder.nameView.setText(racer.getName());
            else if (racer == null && (race.chipTiming() || race.useScanner()) && !TextUtils.isEmpty(tap.getRfidTag()))
                if (race.chipTiming())
                    holder.nameView.setText(getResources().getString(R.string.chipid) + " " + tap.getRfidTag());
                else if(race.useBibs() && race.usePhoneScanner())
                    // Bibs and tags are the same so no need to show this here.
                    holder.nameView.setText("");
                else
                    holder.nameView.setText(tap.getRfidTag());
            else
                holder.nameView.setText("");

            if (holder.tapView != null) {
                if(tap.getSequenceNumber() == 0)
                    holder.tapView.setText("");
                // With skipped laps, the racer's distance lap is mapped to a race lap; a mapped
                // value of 0 or less is shown as the start. `TapsRecorded.this.lap` is needed
                // because the local int `lap` hides the label field.
                if (race.skippedLaps() && racer != null) {
                    int lap = racer.getDistance().distanceLapToRaceLap(tap.getLapNumber());
                    if (lap > 0)
                        holder.tapView.setText(String.format("%s %d", TapsRecorded.this.lap, lap));
                    else
                        holder.tapView.setText(start);
                } else if (tap.getLapNumber() == 0) {
                    // Lap 0 is a start tap; it is labelled only when the tap belongs to a racer.
                    holder.tapView.setText(racer != null ? start : "");
                } else if (!race.multiLap()) {
                    holder.tapView.setText(finish);
                } else {
                    // Here `lap` is the outer label string, because no local shadows it in this
                    // branch.
                    holder.tapView.setText(String.format("%s %d", lap, tap.getLapNumber()));
                }
            }

            // Real taps show their time, with start taps (lap 0) using `formatTimeEx`; placeholder
            // rows (sequence 0) show the racer's state instead.
            if(tap.getSequenceNumber() > 0) {
                if (tap.getLapNumber() > 0)
                    holder.timeView.setText(Racer.formatTime(tap.getTapTime(), race.getAccuracy()));
                else
                    holder.timeView.setText(Racer.formatTimeEx(tap.getTapTime(), race.getAccuracy()));
            }
            else
                holder.timeView.setText(racer != null ? racer.formatState() : "");

            if (holder.bibTimeView != null) {
                holder.bibTimeView.setText("");
                // Bib time is shown only outside finish timing mode, when it is set and differs
                // from the tap time by more than 50; for example bib 12 050 against tap 12 000 is
                // hidden, but 12 051 is shown.
                if (tap.getSequenceNumber() > 0 && !race.isAtFinishTimingMode() && tap.getBibTime() > 0
                        && Math.abs(tap.getBibTime() - tap.getTapTime()) > 50)
                    // Only show bib time if it differs enough from tap time.
                    holder.bibTimeView.setText(Racer.formatTime(tap.getBibTime(), race.getAccuracy()));
            }

            // The row index is stored on the image so the shared click lambda can find the tap
            // without capturing `position`.
            holder.rowImage.setTag(position);
            if(racer != null || tap.isUnknown())
                holder.rowImage.setOnClickListener(v -> showRacerInfoAtPosition((int)v.getTag()));
            else
                holder.rowImage.setVisibility(View.INVISIBLE);

            return row;
        }
    }

    /**
     * Runs on the thread that created it and forwards race timer messages to the activity; only
     * racer updates cause a refresh.
     */
    static class EventHandler extends Handler
    {
        final TapsRecorded myActivity;

        public EventHandler(TapsRecorded activity)
        {
            myActivity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Results changed message from the race timer.
            if (msg.what == RaceEvent.EVENT_TYPE_RACER_UPDATE)
                myActivity.refreshResults();
        }
    }

    private Race race;
    private TapListAdapter listAdapter;
    /**
     * Non-zero when opened on an archived race; it changes the left button label and which race
     * timer is used.
     */
    private int archived;
    private EventHandler eventHandler;
    /**
     * Set when opened during timing; it adds the Post button and changes the left button target.
     */
    private boolean live;
    private RaceTimer raceTimer;
    private String start;
    private String finish;
    private String lap;
    private String unknownRacer;
    private ArrayList<Tap> taps;
    private ListView listView;
    /**
     * Maps each comparator index to the sort column code that `RaceUtils.sortColumnToString` turns
     * into the status text.
     */
    private int sortColumnMap[];
    private int sortColumn;
    private java.util.ArrayList<Comparator<com.fenraro.webscorerforandroid.Tap>> comparators;
    /**
     * `path` is the save target for older releases; `uri` is the picked document on release 30 and
     * later. The completion callback uses `uri` when it is non-null.
     */
    private File path;
    private Uri uri;
    private static int CREATE_FILE = 101;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.spinnerlistviewpanel);

        race = theApp.getCurrentRace(true);
        if (race == null) {
            stopActivity(true);
            return;
        }

        Resources r = getResources();
        Intent intent = getIntent();
        // Sort columns must be set up after `race` is known, because the bib and name comparators
        // depend on the race settings.
        archived = intent.getIntExtra("Archive", 0);
        live = intent.getBooleanExtra("Live", false);
        initSortColumns();

        if (live) {
            if(theApp.getCurrentRace().completed())
                navBar.setLeftButtonText(r.getString(R.string.home));
            else
                navBar.setLeftButtonText(r.getString(R.string.Timing));
            navBar.setRightButtonText(r.getString(R.string.post));
            setRightButtonOnClickListener(v -> {
                startActivity(PostResults.class, 0);
                return true;
            });
        } else {
            if (archived > 0) {
                navBar.setLeftButtonText(r.getString(R.string.raceinfo));
            } else if (race.hasMultipleResultSets()) {
                navBar.setLeftButtonText(r.getString(R.string.view));
            } else {
                navBar.setLeftButtonText(r.getString(R.string.results));
            }
            navBar.hideRightButton(true, navBar.getLeftButtonText());
        }
        navBar.setTitle(r.getString(R.string.taps_recorded));

        addToolbarHelp();
        setStatusText(r.getString(R.string.recorded_time_stamps));

        if (archived == 0) {
            // One or the other will do something.
            ((SpinnerNavBar)navBar).setHomeActivity(RaceFinish.class);
            ((SpinnerNavBar)navBar).setGoToMainActivity(archived == 0 && !race.isRaceActive());
        }

        ((SpinnerNavBar) navBar).setTitleMenu(this, null);

        setLeftButtonOnClickListener(v -> {
            // A completed live race jumps straight to the main activity and returns false; in
            // every other case the handler returns true.
            if(live && theApp.getCurrentRace() != null && theApp.getCurrentRace().completed()) {
                startMainActivity();
                return false;
            }
            return true;
        });

        setGestureHandler();

        addToolbarButton("sortlist", getString(R.string.sort_list), v -> {
            // Cycles through the comparators and wraps; with bibs and names there are six, so
            // index 5 goes back to 0 (time order), and without them only time, sequence and lap
            // remain.
            ++sortColumn;
            sortColumn %= comparators.size();
            java.util.Collections.sort(taps, comparators.get(sortColumn));
            listAdapter.dataSetChanged();
            Resources res = getResources();
            String sortOrder = res.getString(R.string.sort_order_taps);
            String sortColumnName = RaceUtils.sortColumnToString(sortColumnMap[sortColumn], res);
            setStatusText(String.format(Locale.getDefault(), sortOrder, sortColumnName));
        });
        addToolbarButton("savetaps", getString(R.string.save_taps), v -> {
            // Release 30 and later ask the user for a document with the system picker, and the
            // result arrives in `onActivityResult` under `CREATE_FILE`. Older releases write
            // directly into the external documents folder.
            if (Build.VERSION.SDK_INT >= 30) {
                Intent intent1 = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent1.addCategory(Intent.CATEGORY_OPENABLE);
                intent1.setType("text/plain");
                // Slashes are removed from the race name so it cannot be read as a path in the
                // suggested title.
                intent1.putExtra(Intent.EXTRA_TITLE, race.getName().replace("\\", "").replace("/", "") + ".txt");
                startActivityForResult(intent1, CREATE_FILE);
            } else {
                Resources resources = getResources();
                File folder = FileUtils.getExternalDocumentDirectory(this);
                if (folder != null) {
                    saveTaps(folder);
                } else {
                    showAlert(resources.getString(R.string.error_external_storage), true);
                }
            }
        });
        if (theApp.isPro()) {
            addToolbarButton("shareprint", getString(R.string.share_print), v -> {
                HtmlBuilder htmlBuilder = new HtmlBuilder();
                String html = htmlBuilder.tapsToHtml(race, taps, null);
                HtmlPrint htmlPrint = new HtmlPrint(this);
                htmlPrint.doWebViewPrint(html);
            });
        }

        eventHandler = new EventHandler(this);
        raceTimer = theApp.getRaceTimer();
        // Archived or completed races read their taps from the timer tied to the current race
        // instead of the app's live timer.
        if(archived > 0 || race.completed())
            raceTimer = theApp.getRaceTimerForCurrentRace();
        taps = new java.util.ArrayList<>();

        // In split-time finish timing, or when split-time mass or manual-wave starts record starts
        // at any distance, the taps are held by the race itself. Otherwise they come from the race
        // timer, and the list stays empty if there is none.
        if ((!race.completed() && race.isAtFinishTimingMode()) ||
                (race.isSplitTime() && (race.isMassStart() || race.isManualWaveStart())
                        && race.recordAnyDistanceStart()))
            // Split-time finish timing mode / Record split-time start only. The taps are in the race.
            taps.addAll(race.getTaps());
        else if (raceTimer != null) {
            taps.addAll(raceTimer.getTaps());
        }

        // Each DNF, DNS or DSQ racer gets a tap stamped with the elapsed time since race start;
        // elsewhere, rows with sequence number 0 are treated as these placeholders.
        if (race.isSplitTime() && !race.timeLimited()) {
            // Add placeholder taps for racers marked DNF, DNS or DSQ.
            long timeNow = System.currentTimeMillis();
            long elapsedTime = timeNow - race.getStartTime();
            for(Racer racer : race.getRacers()) {
                if (racer.isDnfDnsDsq()) {
                    Tap tap = new Tap(0, race, elapsedTime, racer.getCurrentLap(),
                            true);
                    tap.setRacer(racer);
                    taps.add(tap);
                }
            }
        }
        // Finish timing mode starts in sequence order, so `sortColumn` is set to 1 to match the
        // sequence comparator's index, and the first sort tap moves on to the next order.
        if (!race.isAtFinishTimingMode()) {
            Collections.sort(taps, new TapTimeComparator());
        } else {
            Collections.sort(taps, new TapSequenceComparator());
            sortColumn = 1;
        }

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if(position == 0 || taps.isEmpty())
                // Header row or placeholder row.
                return;
            // The header occupies list position 0, so the tap index is one less.
            showRacerInfoAtPosition(position - 1);
        });

        // The header is added before the adapter is set, the order that older Android releases
        // require.
        listView.addHeaderView(getHeaderView(listView), null, false);
        listAdapter = new TapListAdapter();
        HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
        listView.setAdapter(wrapperAdapter);

        // The adapter reads these labels when rows are bound.
        start = r.getString(R.string.Start);
        finish = r.getString(R.string.Finish);
        lap = r.getString(R.string.Lap);
        unknownRacer = r.getString(R.string.unknown_racer);
    }

    /**
     * Builds a parallel comparator list and column-code array; the optional bib and name entries
     * shift the later indexes, so `idx` tracks the next free slot. The array has six slots, enough
     * for every comparator.
     */
    private void initSortColumns() {
        comparators = new ArrayList<>();
        sortColumnMap = new int[6];
        comparators.add(new TapTimeComparator());
        sortColumnMap[0] = 5;
        comparators.add(new TapSequenceComparator());
        sortColumnMap[1] = 9;
        int idx = 2;
        if(race.useBibs()) {
            comparators.add(new TapBibComparator());
            sortColumnMap[idx++] = 1;
        }
        if(race.useNames()) {
            comparators.add(new TapNameComparator());
            sortColumnMap[idx++] = 0;
        }
        comparators.add(new TapLapComparator());
        sortColumnMap[idx++] = 100;
        if(race.useBibs()) {
            comparators.add(new TapBibReverseComparator());
            sortColumnMap[idx] = 16;
        }
        sortColumn = 0;
    }

    /**
     * Opens `RacerInfo` only for taps with a racer or unknown taps. `Tag` carries the list index
     * so the result can find the same tap, and `R.id.rowimage` is the request code that
     * `onActivityResult` checks.
     */
    private void showRacerInfoAtPosition(int pos) {
        Tap tap = (Tap) taps.get(pos);
        Racer racer = tap.getRacer();
        if(racer != null || tap.isUnknown()) {
            HashMap<String, Object> hash = new HashMap<>();
            hash.put("Tag", (long)pos);
            hash.put("ListType", 3);
            hash.put("Position", 0);
            hash.put("TapSequence", tap.getSequenceNumber());
            hash.put("TapTime", tap.getTapTime());
            hash.put("BibTime", tap.getBibTime());
            hash.put("TapLapNumber", tap.getLapNumber());
            hash.put("RacerId", tap.getRacerId());
            hash.put("AddRacer", tap.isUnknown());
            // Completed races and finish timing mode only allow viewing; time editing is allowed
            // in split-time races for real taps, or for placeholders while the race is not
            // completed.
            hash.put("ViewOnly", race.completed() || race.isAtFinishTimingMode());
            hash.put("Tap", tap);
            hash.put("EditTime", race.isSplitTime() && (tap.getSequenceNumber() != 0 || !race.isCompleted()));
            // Unknown taps pass an empty list, since there is no racer yet.
            ArrayList<Racer> currentList = new ArrayList<>(1);
            if (!tap.isUnknown())
                currentList.add(tap.getRacer());
            theApp.setCurrentList(currentList);
            Intent intent = new Intent(this, RacerInfo.class);
            addExtrasFromHash(intent, hash);
            startActivityForResult(intent, R.id.rowimage);
        }
    }

    public void refreshResults() {
        listAdapter.dataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer is fetched again on each start, so the handler is registered with the app's
        // current timer, and it is removed in `onStop` so no refreshes arrive while the activity
        // is hidden.
        raceTimer = theApp.getRaceTimer();
        if(raceTimer != null)
            raceTimer.setMsgHandler(eventHandler);
        if(theApp.canResume())
            theApp.clearResumeStack();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(raceTimer != null)
            raceTimer.removeMsgHandler(eventHandler);
    }

    @Override
    public void onActivityResult(int whichResult, int currentActivity, Intent intent) {
        super.onActivityResult(whichResult, currentActivity, intent);
        if(currentActivity == RESULT_OK) {
            if (whichResult == CREATE_FILE ) {
                if (intent != null) {
                    // Clearing `path` and setting `uri` makes the completion callback write
                    // through the content resolver.
                    path = null;
                    uri = intent.getData();
                    showProgressDialog(getResources().getString(R.string.wait_savetaps));
                    AsyncTextBuilder asyncTextBuilder = new AsyncTextBuilder(this, false);
                    asyncTextBuilder.setTaps(taps);
                    asyncTextBuilder.execute(race);
                }
            } else if (whichResult == R.id.rowimage) {
                // The index refers to `taps` in the order it had when the editor opened.
                final long tid = intent.getLongExtra("Tag", 0L);
                Tap tap = taps.get((int)tid);
                // In finish timing mode on an incomplete race, editor results are ignored,
                // matching the view-only flag sent to the editor.
                if(race.completed() || !race.isAtFinishTimingMode()) {
                    if(tap.getSequenceNumber() == 0) {
                        // This was just a DNS so it can be removed if a racer was not selected.
                        if(!tap.getRacer().failed()) {
                            taps.remove((int)tid);
                            listAdapter.dataSetChanged();
                        }
                    } else {
                        final long newTapTime = intent.getLongExtra("TapTime", 0L);
                        long rid = intent.getLongExtra("RID", 0L);
                        Racer racer = race.findRacer(rid);
                        // An unknown tap is bound to the chosen racer here and in the timer
                        // through an assign event, so both views stay consistent.
                        if (rid > 0L && tap.isUnknown() && racer != null) {
                            tap.setRacer(racer);
                            racer.setPendingTap(tap);
                            // New tap event assigned to the selected racer.
                            final RaceEvent e = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
                            e.setContext(rid);
                            e.setOptions(RaceTimer.OPTION_ASSIGN_TAP);
                            e.setTap(tap);
                            raceTimer.addEvent(e);
                        }
                        if (newTapTime > 0L && newTapTime != tap.getTapTime()) {
                            // Time has to be applied using an Event to ensure it goes to the race timer thread.
                            RaceEvent e = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_TAP_TIME);
                            // A racer with a pending time during an active race has no tap to
                            // adjust yet, so a new saved tap at the entered time is sent as a tap
                            // event instead.
                            if(racer != null && racer.isTimePending() && race.isRaceActive()) {
                                // Racer was waiting for the first distance to be recorded. Add the time client-side
                                // since we can't apply it to the provisional tap yet.
                                e.setEventType(RaceEvent.EVENT_TYPE_TAP);
                                Tap newTap = race.createNonPersistedTap(newTapTime);
                                e.setTap(newTap);
                                e.getTap().save();
                            } else {
                                if (intent.getBooleanExtra("UpdateAllStartTaps", false)) {
                                    // Low time was entered for a racer who started. Adjust all
                                    // start times accordingly.
                                    e.setOptions(RaceTimer.OPTION_UPDATE_ALL_STARTTAPS);
                                }
                                e.setTap(tap);
                                e.setTime(newTapTime);
                            }
                            raceTimer.addEvent(e);
                            listAdapter.dataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /*
	 * Save taps to a uniquely named text file in the given folder.
	 */
    private void saveTaps(File folder) {
        String filename = race.getName().replace("\\", "");
        filename = filename.replace("/", "");
        int i = 1;
        filename += ".taps";
        path = new File(folder, filename);

        // Make sure we create a unique file.
        while (path.exists()) {
            String newfilename = filename.substring(0, filename.length() - 5);
            newfilename = String.format(Locale.getDefault(),"%s-%d.taps", newfilename, ++i);
            path = new File(folder, newfilename);
        }
        showProgressDialog(getResources().getString(R.string.wait_savetaps));
        AsyncTextBuilder asyncTextBuilder = new AsyncTextBuilder(this, false);
        asyncTextBuilder.setTaps(taps);
        asyncTextBuilder.execute(race);
    }

    @Override
    public void asyncTextBuilderCompleted(AsyncTextBuilder builder, String results) {
        // A non-null `uri` means the document picker was used; the text is written with the
        // platform default charset, and any failure is logged and shown.
        if(uri != null) {
            String error = null;

            if (results != null) {
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w")) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                        fileOutputStream.write(results.getBytes());
                    }
                } catch (Exception e) {
                    Log.d("TAPS", e.toString());
                    error = e.getLocalizedMessage();
                }
            }
            dismissProgressDialog();
            if (!TextUtils.isEmpty(error))
                showAlert(error, false);
            // `uri` is reset so that a later save through `saveTaps` goes to `path`.
            uri = null;
        } else {
            StringBuilder error = new StringBuilder();
            // `saveToFile` reports problems through `error`; if that stays empty after a failure,
            // the builder's own error is shown with a generic title.
            if (results != null && FileUtils.saveToFile(path, results, error)) {
                dismissProgressDialog();
                Resources r = getResources();
                String successString = r.getString(R.string.taps_saved_to_file);
                String savedFilePath = String.format(Locale.getDefault(), successString,
                        FileUtils.getExternalFilesRoot(this) + path.getName());
                showAlert(savedFilePath, true);
            } else {
                dismissProgressDialog();
                if (error.length() > 0)
                    showAlert(error.toString(), false);
                else
                    showAlert(getString(R.string.error_post_failed), builder.getError(), false);
            }
        }
    }

    /**
     * Blanks the bib and name headings when the race does not use them; without bibs, the optional
     * bib-time heading shows the name-time label instead.
     */
    public View getHeaderView(ViewGroup parent) {
        View header = getLayoutInflater().inflate(R.layout.taplist_header, parent, false);
        if(!race.useBibs()) {
            ((TextView)header.findViewById(R.id.bib)).setText("");
            TextView bibTime = header.findViewById(R.id.bibtime);
            if(bibTime != null)
                bibTime.setText(getString(R.string.Name_time));
        }
        if(!race.useNames())
            ((TextView)header.findViewById(R.id.name)).setText("");
        return header;
    }

}
