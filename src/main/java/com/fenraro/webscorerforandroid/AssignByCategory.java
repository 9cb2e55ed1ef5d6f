/*
 * Lets the user give consecutive bib numbers or start intervals to the racers of one category, one
 * distance, or both, in an order they can sort or drag. onCreate builds the racer list and a fresh
 * AssignmentMap that holds the race's current assignments. Choosing a first value, from
 * BibSelector or from a time picker, reserves a contiguous range in that map and locks dragging.
 * Done writes first + i to each racer in list order and returns First, Last and Reset. Cancel,
 * once a positive first is set, hands the range back and re-reserves the racers' existing values.
 * assignType 0 means bibs and 1 means intervals.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/*   Screen to batch assign bibs or start times to the racers of one category and/or distance
 *   Input Intent Extras: AssignType, AssignBy, Category, CID, DID
 *   Actions: collect racers then loop through, assigning bibs or intervals as we go
 */
public class AssignByCategory extends BaseActivity implements SelectionView.SelectionViewListener,
														TimePickerDialog.TimePickerDialogListener {

	/**
	 * 0 assigns bibs and 1 assigns start intervals; it comes from the AssignType extra and is
	 * tested throughout.
	 */
	private int assignType;
	/**
	 * 2 picks the category title and any other value the distance title; only the navbar title
	 * depends on it.
	 */
	private int assignBy;			// Category or Distance
	private SelectionView selectFirst;
	/**
	 * Racers in display and assignment order: the racer at index i gets first + i. The list
	 * survives recreation through theApp, so drags and sorts are kept.
	 */
	private ArrayList<Racer> racers; 
	private long distanceId;
	private long categoryId;
	private String category;
	private Race race;
	private TextView titleLabel;
	private TextView categoryName;
	/**
	 * First bib, or first interval row, of the reserved range; -1 means nothing is chosen yet. For
	 * intervals it already counts racersPerInterval rows per start interval, so time = first *
	 * startInterval / racersPerInterval.
	 */
	private int first;
	private boolean keepOrder;		// restored from saved state?
	/**
	 * List index of the row being dragged, with the header excluded, or -1; getView greys that row
	 * so recycled views keep the highlight.
	 */
	private int itemDragged;
	private AssignByListAdapter listAdapter;
	private DragNDropListView listView;
	/**
	 * Set when the user resets assignments and cleared by a successful auto-assign; returned to
	 * the caller as the Reset extra.
	 */
	private boolean reset;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.assignbycategory);
		Intent intent = getIntent();

		assignType = intent.getIntExtra("AssignType", 0);
		assignBy = intent.getIntExtra("AssignBy", 2);
		category = intent.getStringExtra("Category");
		categoryId = intent.getLongExtra("CID", 0);
		distanceId = intent.getLongExtra("DID", 0);

		// retrieve saved state
		if(savedInstanceState != null){
			racers = (ArrayList<Racer>) theApp.findObject("RacerList");
			// Reusing the parked list keeps a user's reorder across recreation; keepOrder tells
			// initRacerList not to rebuild it.
			keepOrder = (racers != null);
			if(racers != null) theApp.releaseObject("RacerList");
		}

		// first is not restored, so after recreation the user picks it again, and the map built in
		// initRacerList has no range reserved.
		first = -1;
		itemDragged = -1;
		reset = false;
		race = theApp.getCurrentRace(true);
		// Without a current race there is nothing to assign, so the screen closes as cancelled
		// before any view is set up.
		if(race == null) { setResult(RESULT_CANCELED); finish(); return; }

		initRacerList();
		initSortColumns(false, true, true);

		final Resources resources = getResources();
		navBar.createLeftCancelButton();
		navBar.createRightDoneButton();

		if(assignBy == 2) navBar.setTitle(resources.getString(R.string.assign_by_category));
		else navBar.setTitle(resources.getString(R.string.assign_by_distance));
		
		// Writes the assignments, then reports the covered range: with first 101 and 5 racers the
		// caller gets First 101 and Last 105. If no first was chosen, the auto-assign methods
		// change nothing and First goes back as -1.
		setRightButtonOnClickListener((v) -> {		// done: assign and return the range
				if(assignType == 0) autoAssignBibs();
				else autoAssignIntervals();
				Intent data = new Intent(Intent.ACTION_PICK);
				data.putExtra("Category", category);
				data.putExtra("First", first);
				data.putExtra("Last", first + racers.size() - 1);
				data.putExtra("Reset", reset);
				setResult(RESULT_OK, data);
				finish();
				return true; }
		);

		setLeftButtonOnClickListener((v) -> { 		// cancel
				// Undoes a range reserved through the selector: the range is dropped, then each
				// racer's stored bib or interval is reserved again so the map matches the saved
				// data.
				if(first > 0) { 
					// release anything reserved in the amap 
					race.getAmap().relaseRange(first, racers.size());
					if(assignType == 0) reserveBibs();
					else reserveIntervals();
				}
				setResult(RESULT_CANCELED); finish(); return false; }
		);

		// add toolbar items

		addToolbarHelp();
		
		// Moves to the next sort column and resorts racers in place; the status line names the new
		// sort and the race's racer count.
		addToolbarButton("sortlist", getString(R.string.sort_list), (v) -> { nextSortColumn(); sort(racers);
				listAdapter.dataSetChanged();
				Resources resources1 = getResources();
				Race race = theApp.getCurrentRace();
				String label = resources1.getString(R.string.sort_order_racers);
				String sortStr = RaceUtils.sortColumnToString(sortColumns[sortColumn], resources1);
				setStatusText(String.format(Locale.getDefault(), label, sortStr, race.getRacers().size())); }
		);
		
		addToolbarButton(
			(assignType == 0 ? "resetbibs" : "resettimes"),
			getString(assignType == 0 ? R.string.reset_bibs : R.string.reset_times),
			(v) ->  {		// action
					showResetDialog(); }
		);
		

		setStatusText(resources.getString(R.string.racers_prefix) + String.format(" %d", racers.size()));

		titleLabel = (TextView) findViewById(R.id.assign_title);
		categoryName = (TextView) findViewById(R.id.assign_category);
		selectFirst = ((SelectionView) findViewById(R.id.select_first));
		selectFirst.setListener(this);

		listView = (DragNDropListView) findViewById(R.id.list);
		// The header takes ListView position 0, so each adapter index is one less than its
		// position; the drag listener and onDrop subtract 1 for this.
		final View header = getHeaderView(listView);
		listView.addHeaderView(header, null, false);
		listAdapter = new AssignByListAdapter();
		HeaderViewListAdapter headerAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);
		listView.setAdapter(headerAdapter);
		listView.setDropListener(listAdapter);
		listView.setRemoveListener(listAdapter);
		listView.setDragListener(new DragNDropListView.DragListener() {

			private int defaultBackgroundColor;
			@Override public void onStartDrag(View view, int position) {
				if(view == null) return;
				itemDragged = position - 1;
				// Remembers the row's colour so onStopDrag can restore it; an alpha of 153 out of
				// 255 shows the dragged row at 60%.
				defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
				view.setBackgroundColor(AssignByCategory.this.getResources().getColor(R.color.gray));
				view.getBackground().setAlpha(153);
				ImageView imageView = (ImageView) view.findViewById(R.id.rowimage);
				if(imageView != null) imageView.setVisibility(View.INVISIBLE);
			}

			@Override public void onDrag(int x, int y, ListView listView) { }

			@Override public void onStopDrag(View view) {
				itemDragged = -1;
				if(view == null) return;
				view.setBackgroundColor(defaultBackgroundColor);
				view.getBackground().setAlpha(255);
				ImageView imageView = (ImageView) view.findViewById(R.id.rowimage);
				if(imageView != null) imageView.setVisibility(View.VISIBLE);
			}

			@Override public boolean canDrag(int position) { return position > 0;	// cannot drag the header
			}});
	}

	@Override
	public void onStart(){

		super.onStart();
		if(assignType == 1) {
			titleLabel.setText(R.string.assign_starttimes_for);
			selectFirst.setTitle(getResources().getString(R.string.first_time));
		}

		categoryName.setText(category);
		final Resources resources = getResources();
		if(first == -1) {
			if(assignType == 1)
				selectFirst.setSelection(resources.getString(R.string.select_first_starttime));
			else selectFirst.setSelection(resources.getString(R.string.select_first_bib));
		} else {
			// initialize the selectFirst according to first (retrieved new or from saved instance)
			if(assignType == 1) {
				// For intervals first is a row count; dividing by racersPerInterval (at least 1)
				// turns it back into a start interval. Example: first 6, a 30 s interval and 2 per
				// interval give 90 s.
				selectFirst.setSelection(RaceUtils.formatTimeShort((long) first * race.getStartInterval() / Math.max(race.getRacersPerInterval(), 1)));}
			else selectFirst.setSelection(String.format("%d", first));
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the list of racers to retain their order
		theApp.retainObject("RacerList", racers);
	}

	private void initRacerList(){

		// A new map for each screen, filled from every racer in the race and not just this group,
		// so values held by other racers count as taken.
		race.setAmap(new AssignmentMap());
		// The list is rebuilt unless a non-empty one came back from saved state.
		if(!keepOrder || racers == null || racers.isEmpty()){
			racers = new ArrayList<>();
			// With both ids set, only racers in that distance and category are taken; with only
			// categoryId, the whole category; otherwise distanceId alone selects them.
			if(categoryId != 0 && distanceId != 0){
				Distance distance = race.getDistance(distanceId);
				Category category = race.getCategory(categoryId);
				racers.addAll(race.getDistanceCategoryRacers(distance, category, false));
			} else if(categoryId != 0){
				Category category = race.getCategory(categoryId);
				racers.addAll(category.getRacers(false));
			} else {
				Distance distance = race.getDistance(distanceId);
				racers.addAll(distance.getRacers(false));
			}
		}

		if(assignType == 0) race.getAmap().initWithBibs(race.getRacers());
		else race.getAmap().initWithIntervals(race.getRacers());
	}

	private View getHeaderView(final ViewGroup container){

		final View header = getLayoutInflater().inflate(R.layout.autoassign_header, container, false);
		// The time column header is blanked while the column itself stays in the layout.
		if(!race.isIntervalOrPursuit()){	// only show the time for interval or pursuit start types
			TextView view = header.findViewById(R.id.time);
			view.setText("");
		}
	return header;}

	private void showResetDialog() {

		Resources resources = getResources();
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String prefix = assignType == 0 ? 
				resources.getString(R.string.reset_bibs_for) :
				resources.getString(R.string.reset_starttimes_for);
		adb.setMessage(String.format(prefix, category));
		adb.setPositiveButton(resources.getString(R.string.Yes), (dialogInterface, i) -> {
				resetAssignments();
				dialogInterface.dismiss(); }
		);
		adb.setNegativeButton(resources.getString(R.string.No), (dialogInterface, i) ->
				dialogInterface.dismiss());
		AlertDialog dialog = adb.create();
		dialog.show();
	}

	/**
	 * Clears this group's assignments. With a chosen range only its map reservation is dropped;
	 * without one, each racer's stored bib (set to 0) or interval (set to -1) is released and
	 * saved. Afterwards the list can be dragged again and first returns to -1.
	 */
	private void resetAssignments(){
		// Set even for an empty list, so the caller still sees that a reset was asked for.
		reset = true;
		if(racers.size() == 0) return;
		if(assignType == 0){
			if(first > 0) { 
				// release range starting at first
				race.getAmap().relaseRange(first, racers.size());
			} else {
				// release the list (doesn't create contiguous sequence like range)
				for(Racer racer : racers) {
					race.getAmap().release(racer.getIntBib());
					racer.setBib(0);
					racer.save(false);
				}
			}
			selectFirst.setSelection(getString(R.string.select_first_bib));
		} else {	// start time assign
			// Interval 0 is a valid first start, hence >= 0 here where bibs need > 0.
			if(first >= 0) {
				race.getAmap().relaseRange(first, racers.size());
			} else {
				for(Racer racer : racers) {
					race.getAmap().release(racer.getInterval());
					racer.setInterval(-1);
					racer.save(false);
				}
			}
			selectFirst.setSelection(getString(R.string.select_first_starttime));
		}
		listView.setDragEnabled(true);
		listAdapter.dataSetChanged();
		first = -1;
	}

	public void svOnSelectionClicked(SelectionView sv, TextView tv){
		final Resources resources = getResources();
		// The time picker is offered only for interval assignment when race.anyInterval() is
		// false; every other case goes to BibSelector, whose Selection comes back in
		// onActivityResult.
		if(assignType == 1 && !race.anyInterval()){
			int nf = Math.max(first, 0);
			TimePickerDialog picker = TimePickerDialog.newInstance(resources.getString(R.string.first_start_time),
							(long) nf * race.getStartInterval(), true, false);
			picker.setListener(this);
			showDialog(picker, "timepicker");
		} else {
			Intent intent = new Intent(this, BibSelector.class);

			HashMap<String, Object> extras = new HashMap<>();
			extras.put("Name", category);
			extras.put("AssignType", assignType);
			addExtrasFromHash(intent, extras);
			startActivityForResult(intent, R.id.select_first);
		}
	}

	@Override public void onDialogPositiveClick(TimePickerDialog dialog){
		// Integer division snaps the time down to a whole start interval: 0:02:15 with a 30 s
		// interval gives 135 / 30 = 4, shown as 2:00. Multiplying by racersPerInterval then gives
		// the row index that first holds, such as 4 * 2 = 8.
		int seconds = (dialog.getSelectedHours() * 3600) + 
				(dialog.getSelectedMinutes() * 60) +
				(dialog.getSelectedSeconds());
		first = seconds / race.getStartInterval();
		selectFirst.setSelection(RaceUtils.formatTimeShort((long) first * race.getStartInterval()));
		first *= Math.max(race.getRacersPerInterval(), 1);
		// A chosen first fixes the order, so dragging is turned off and rows are redrawn with
		// their preview values.
		listView.setDragEnabled(false);
		listAdapter.dataSetChanged();
	}
	@Override public void onDialogNegativeClick(TimePickerDialog dialog){ }

	/**
	 * Handles the BibSelector result without checking requestCode. A missing Selection, or the
	 * same value as first, changes nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			int selected = data.getIntExtra("Selection", -1);
			if(selected >= 0 && selected != first){
				// The old reservation is a range when first was chosen; otherwise the racers' own
				// stored values are in the map, and those are released before the new range
				// replaces them.
				if(first >= 0) { 
					// release anything reserved in the amap
					race.getAmap().relaseRange(first, racers.size());
				} else {
					// release the list (doesn't create contiguous sequence like range)
					if(assignType == 0) releaseBibs();
					else releaseIntervals();
				}
				// Reserves selected through selected + n - 1 for the racers in list order,
				// matching what the auto-assign will write.
				race.getAmap().reserveRange(selected, racers);
				first = selected;
				if(assignType == 0)
					selectFirst.setSelection(String.format("%d", selected));
				else {
					int  reserved = Math.max(race.getRacersPerInterval(), 1);
					// selected is a row index, so it is divided by racersPerInterval (at least 1)
					// before being scaled to seconds.
					selectFirst.setSelection(RaceUtils.formatTimeShort((long) selected * race.getStartInterval() / reserved));
				}
				listView.setDragEnabled(false);
				listAdapter.dataSetChanged();
			}
		}
	}

	private void autoAssignBibs(){
		// in theory this is called with some range of bibs reserved in amap
		if(first <= 0) return;
		race.resetDNSRacers(true, false);
		int i = 0;
		for( Racer racer : racers) {
			// Relay teams also get the value as their shared bib. setBib then runs for every racer
			// and i advances only there, so racer k gets first + k.
			if(racer instanceof RelayTeam){
				((RelayTeam) racer).setSharedBib(first + i);
			} else racer.setBib(first + i);
			racer.setBib(first + i++);
			racer.save(false);
		}
		reset = false;
	}

	private void autoAssignIntervals(){
		// in theory this is called with some range of intervals reserved in amap
		if(first < 0) return;
		race.resetDNSRacers(false, true);
		int i = 0;
		for( Racer racer : racers) {
			racer.setInterval(first + i++);
			racer.save(false);
		}
		reset = false;
	}

	/**
	 * Puts each racer's existing positive bib back into the map after a range has been released on
	 * cancel.
	 */
	private void reserveBibs(){
		for(Racer racer : racers){
			if(racer.getIntBib() > 0) race.getAmap().reserve(racer.getIntBib(), racer);
		}}
	/**
	 * The same for intervals, where 0 is a real interval and -1 means none.
	 */
	private void reserveIntervals(){
		for(Racer racer : racers){
			if(racer.getInterval() >= 0) race.getAmap().reserve(racer.getInterval(), racer);
		}}
	/**
	 * Removes the racers' current bibs from the map so a new range can take their place.
	 */
	private void releaseBibs(){
		for(Racer racer : racers){
			if(racer.getIntBib() > 0) race.getAmap().release(racer.getIntBib());
		}}
	private void releaseIntervals(){
		for(Racer racer : racers){
			if(racer.getInterval() >= 0) race.getAmap().release(racer.getInterval());
		}}

	/**
	 * Feeds racers to the drag-and-drop list; indices here exclude the header row.
	 */
	public class AssignByListAdapter extends DragNDropAdapter {

		private int defaultBackgroundColor;

		@Override public int getCount() { return racers.size(); }
		@Override public Object getItem(int index) { return racers.get(index); }
		@Override public long getItemId(int index) { return index; }

		@Override public void onRemove(int index){ }

		@Override public View getView(int index, View view, ViewGroup container){

			Holder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.autoassign_row, container, false);
				holder = new Holder();
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.bibView = (TextView) view.findViewById(R.id.bib);
				holder.timeView = (TextView) view.findViewById(R.id.time);
				holder.reorderView = (ImageView) view.findViewById(R.id.rowimage);
				// Taken from a newly inflated row so recycled rows can be restored after a drag
				// highlight.
				defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
				view.setTag(holder);
			} else {
				view.setBackgroundColor(defaultBackgroundColor);
				view.getBackground().setAlpha(255);
				holder = (Holder) view.getTag();
				// Recycled rows start with an empty time, since the time is set only for interval
				// or pursuit races.
				holder.timeView.setText("");
			}
			if(itemDragged == index) {
				view.setBackgroundColor(getResources().getColor(R.color.gray));
				view.getBackground().setAlpha(153);
			}
			Racer r = racers.get(index);
			holder.nameView.setText(r.getName());
			holder.reorderView.setVisibility(listView.isDragEnabled() ? View.VISIBLE : View.INVISIBLE);
			// Bib column: when assigning bibs with a chosen first, the preview value first +
			// index; otherwise the racer's stored bib, shown only when it is positive and the race
			// uses bibs.
			if(assignType == 1 || first <= 0) {
				if(r.getIntBib() > 0 && race.useBibs()) holder.bibView.setText(
										String.format(Locale.getDefault(), "%d", r.getIntBib()));
				else holder.bibView.setText("");
			} else holder.bibView.setText(String.format(Locale.getDefault(), "%d", (first + index)));
			if(race.isIntervalOrPursuit()){
				holder.timeView = (TextView) view.findViewById(R.id.time);
				// Time column preview: the row first + index divided by racersPerInterval, times
				// startInterval. With first 8, 2 per interval and 30 s, indices 0 and 1 show 2:00
				// and index 2 shows 2:30.
				if(assignType == 0 || first < 0) {
					if(r.getInterval() >= 0) holder.timeView.setText(RaceUtils.formatTimeMedium(r.getIntervalSeconds()));
					else holder.timeView.setText("--:--");
				} else {
					int reserved = Math.max(race.getRacersPerInterval(), 1);
					holder.timeView.setText(RaceUtils.formatTimeMedium( (long) ((first + index) / reserved) * race.getStartInterval()));
				}
			}
		return view;}

		@Override public void onDrop(int from, int drop){
			
			// from and drop are ListView positions, with the header at 0. Moves past the list end
			// are ignored, and a drop on or above the header lands as the first racer. Moving
			// position 3 to 1 puts racers[2] at index 0.
			if(from == drop || from < 1 || from > racers.size() || drop > racers.size()) return;
			if(drop < 1) drop = 1;
			Racer t = racers.get(from - 1);
			racers.remove(from - 1);
			racers.add(drop - 1, t);
			notifyDataSetChanged();
		}

		private class Holder {
			public TextView nameView;
			public TextView bibView;
			public TextView timeView;
			public ImageView reorderView;
		}
	}
}
