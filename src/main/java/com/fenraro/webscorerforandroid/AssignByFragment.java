/*
 * Lets the user choose how bib numbers (assignType 0) or start times (assignType 1) are handed out
 * to a race's racers: randomly, in start-list order, per category or per distance. A single shared
 * list, raceObjects, holds Racers in the first two modes and Category, Distance or NameObject
 * entries in the last two, and both list adapters read from it. The radio groups drive
 * assignByChanged, which refills that list and switches which list view is shown. The first bib or
 * start slot comes from a picker dialog, and per-group ranges come back from the AssignByCategory
 * activity. Results are reported to the host activity through OnAssignByListener.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The host activity must implement OnAssignByListener, or onAttach throws a ClassCastException.
 */
public class AssignByFragment extends Fragment implements DecimalPicker.DecimalPickerListener, TimePickerDialog.TimePickerDialogListener {
	private FenraroApplication theApp;
	private Race race;
	/**
	 * Survives configuration changes by being parked in the application object in
	 * onSaveInstanceState and picked up again in onCreateView.
	 */
	private ArrayList<RaceObject> raceObjects;
	/**
	 * Maps a row's display name to its range text, such as "101 - 105"; a null value means no
	 * range, and the row then shows "-".
	 */
	private HashMap<String, String> range;
	protected AssignListAdapter listAdapter;
	protected AssignListAdapter dclistAdapter;
	private DragNDropListView listView;
	private ListView dclistView;
	private SegmentedRadioGroup groupA, groupB;
	private StackedSegmentedRadioGroup stackedGroup;
	private TextView assignTitle;
	private TextView firstTitle;
	private LinearLayout selectLayout;
	private TextView distcat;
	private TextView selectFirst;
	private OnAssignByListener listener;
	private int assignType;		// 0 = bibs, 1 = startTime
	private int assignBy;		// 0 = randomly, 1 = start list, 2 = by category, 3 = by distance
	/**
	 * For bibs this is the first bib number; for start times it is a racer slot index, so dividing
	 * it by racers per interval gives the interval; -1 means not chosen yet.
	 */
	private int first;
	/**
	 * When true, the racer list restored after recreation is not reloaded when the start-list or
	 * random mode is applied on start.
	 */
	private boolean keepOrder = false;
	/**
	 * List index of the row being dragged, without the header row, or -1 when no drag is in
	 * progress.
	 */
	private int itemDragged;
	/**
	 * Sort type passed to the activity's sort when racers are reloaded; -1 keeps the race's own
	 * order.
	 */
	private int sortOrder;
	
	public interface OnAssignByListener {
		void onAssigned(AssignByFragment assignByFragment);
	}

	/**
	 * Racers are returned only in the random and start-list modes, where raceObjects holds Racers;
	 * the other modes get a new empty list.
	 */
	public ArrayList<Racer> getRacers() {
		if (assignBy == 1 || assignBy == 0)
			return (ArrayList<Racer>)(ArrayList)raceObjects;
		else
			return new ArrayList<Racer>();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnAssignByListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnAssignByListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		theApp = FenraroApplication.getInstance();
		View view;
		race = theApp.getCurrentRace();
		Resources resources = getResources();
		// Each new view starts over: no first value, no drag, no sort, and start-list mode.
		first = -1;
		itemDragged = -1;
		sortOrder = -1;
		assignBy = 1;
		if (savedInstanceState != null) {
			keepOrder = savedInstanceState.getBoolean("KeepOrder", false);
			raceObjects = (ArrayList<RaceObject>) theApp.findObject("RaceObjects");
			// keepOrder depends only on whether a retained list of racers was found, overriding
			// the saved flag. The retained entry is released once it has been taken.
			keepOrder = (raceObjects != null && (raceObjects.isEmpty() || raceObjects.get(0) instanceof Racer));
			if (raceObjects != null)
				theApp.releaseObject("RaceObjects");
		}
		if (raceObjects == null)
			raceObjects = new ArrayList<RaceObject>();
		range = new HashMap<String, String>();
		// Races with a single distance and a single category get the layout without the
		// distance/category list.
		if (!race.multiDistance() && !race.multiCategory()) {
			view = inflater.inflate(R.layout.assignby_options, container, false);
		} else {
			view = inflater.inflate(R.layout.multiassignby_options, container, false);
		}
		
		assignTitle = (TextView) view.findViewById(R.id.assignby_title);
		firstTitle = (TextView) view.findViewById(R.id.selectlabel);
		// assignType must be set before the view is built, because the titles are chosen here.
		if (assignType == 1) {
			assignTitle.setText(resources.getString(R.string.assign_starttimes));
			firstTitle.setText(resources.getString(R.string.first_starttime));
		}
		
		groupA = (SegmentedRadioGroup) view.findViewById(R.id.radiogrp_assignbya);
		if (!race.multiDistance() && !race.multiCategory()) {
			// For single distance/category races, single segmented group will do
			for (int i = 0; i < groupA.getChildCount(); i++) {
				((RadioButton)groupA.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						assignByChanged((RadioButton) v, false);
					}
				});
			}
		} else {
			groupB = (SegmentedRadioGroup) view.findViewById(R.id.radiogrp_assignbyb);
			stackedGroup = new StackedSegmentedRadioGroup(groupA, groupB);
			stackedGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					assignByChanged((RadioButton)v, false);
				}
			});
			// In the second group, child 0 is the category option and child 1 the distance option,
			// and each is enabled only when the race has more than one of that kind.
			if (!race.multiCategory())
				groupB.getChildAt(0).setEnabled(false);
			if (!race.multiDistance())
				groupB.getChildAt(1).setEnabled(false);
		}
		
		selectLayout = (LinearLayout) view.findViewById(R.id.selectfirst);
		selectFirst = (TextView) view.findViewById(R.id.firstitem);
		selectFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click can arrive after the fragment is detached, when getResources and
				// getActivity are no longer usable.
				if (!isAdded())
					return;
				Resources res = getResources();
				TimePickerDialog tpd;
				DecimalPicker dp;
				BaseActivity myActivity = (BaseActivity) getActivity();
				if (assignType == 0) {
					dp = DecimalPicker.newInstance(res.getString(R.string.select_first_bib_title), 0, true, false, true, false);
					dp.setRequestCode(0);
					dp.setListener(AssignByFragment.this);
					myActivity.showDialog(dp, "decimalpicker");
				} else {
					// The picker opens at the time of the current first slot. For example, first
					// 42, a 30 s interval and 2 racers per interval give 42*30/2 = 630 s; with
					// nothing chosen it opens at 0.
					int firstIndex = Math.max(first, 0);
					long firstTime = ((long)firstIndex * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
					tpd = TimePickerDialog.newInstance(res.getString(R.string.first_start_time), firstTime, true, false);
					tpd.setListener(AssignByFragment.this);
					myActivity.showDialog(tpd, "timepicker");
				}
			}
		});

		listView = (DragNDropListView) view.findViewById(R.id.list);
		View headerView = getHeaderView(listView);
		// The header occupies list position 0, so the drag and drop positions below are offset by
		// one from raceObjects indices.
		listView.addHeaderView(headerView, null, false);

		listAdapter = new AssignListAdapter();
		HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);
		listView.setAdapter(wrapperAdapter);
		listView.setDropListener(listAdapter);
		listView.setRemoveListener(listAdapter);
		listView.setDragListener(new DragNDropListView.DragListener() {
			private int defaultBackgroundColor;
			@Override
			public boolean canDrag(int position) {
				// Position 0 is the header, which cannot be dragged.
				return position > 0 ? true : false;
			}
			
			@Override
			public void onStartDrag(View view, int position) {
				if (view == null)
					return;
				itemDragged = position - 1;
				defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
				view.setBackgroundColor(getResources().getColor(R.color.gray));
				view.getBackground().setAlpha(153);
				ImageView reorderView = (ImageView) view.findViewById(R.id.rowimage);
				if (reorderView != null)
					reorderView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onStopDrag(View view) {
				// Cleared before the null check so a stale index never keeps a row highlighted.
				itemDragged = -1;
				if (view == null)
					return;
				view.setBackgroundColor(defaultBackgroundColor);
				view.getBackground().setAlpha(255);
				ImageView reorderView = (ImageView) view.findViewById(R.id.rowimage);
				if (reorderView != null)
					reorderView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onDrag(int x, int y, ListView listView) {
				
			}
		});
		
		if (race.multiDistance() || race.multiCategory()) {
			dclistView = (ListView) view.findViewById(R.id.dclist);
			View dcHeaderView = getDCHeaderView(dclistView);
			dclistView.addHeaderView(dcHeaderView, null, false);
			dclistAdapter = new AssignListAdapter();
			HeaderViewListAdapter dcWrapperAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), dclistAdapter);
			dclistView.setAdapter(dcWrapperAdapter);
			dclistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the header; other positions are offset by one into
					// raceObjects.
					if (position == 0)
						return;
					Intent assignIntent = new Intent(getActivity(), AssignByCategory.class);
					HashMap<String, Object> extras = new HashMap<String, Object>();
					RaceObject raceObj = raceObjects.get(position - 1);
					extras.put("AssignType", assignType);
					extras.put("AssignBy", assignBy);
					extras.put("Category", raceObj.getName());
					// For a NameObject, component 0 is the distance id and component 1 the
					// category id, in the order they are added in assignByChanged. A plain
					// Distance or Category sends 0 for the other id.
					if (raceObj instanceof NameObject) { 	// Can be used for both distance and category
						NameObject nameObject = (NameObject) raceObj;
						extras.put("DID", nameObject.getComponentId(0));
						extras.put("CID", nameObject.getComponentId(1));
					} else if (raceObj instanceof Distance) {
						extras.put("DID", raceObj.getId());
						extras.put("CID", 0L);
					} else if (raceObj instanceof Category) {
						extras.put("CID", raceObj.getId());
						extras.put("DID", 0L);
					}
					BaseActivity.addExtrasFromHash(assignIntent, extras);
					// The result comes back in onActivityResult with the chosen range for this
					// row's name.
					startActivityForResult(assignIntent, R.id.dclist);
				}
			});
		}
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reapplies the stored mode with bOnStart true, so keepOrder is not cleared when the view
		// is restored.
		if (!race.multiDistance() && !race.multiCategory()) {
			RadioButton b = (RadioButton) groupA.getChildAt(assignBy);
			groupA.check(b.getId());
			assignByChanged(b, true);
		} else {
			stackedGroup.setSelected(assignBy, true);
			// In the stacked layout the change handler is run with the button at index 1.
			RadioButton b = (RadioButton) stackedGroup.buttonFromIndex(1);
			assignByChanged(b, true);
		}
		
		if (first == -1) {
			if (assignType == 1)
				selectFirst.setText(R.string.select_first_starttime);
			else
				selectFirst.setText(R.string.select_first_bib);
		} else {
			if (assignType == 1)
				selectFirst.setText(RaceUtils.formatTimeMedium(((long)first * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1)));
			else
				selectFirst.setText(String.format(Locale.getDefault(), "%d", first));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		theApp.retainObject("RaceObjects", raceObjects);
	}
	
	/**
	 * Clears every group range and the chosen first value, and allows dragging again after a first
	 * bib has locked the order.
	 */
	public void allReset() {
		range.clear();
		if (listAdapter != null) {
			listView.setDragEnabled(true);
			listAdapter.dataSetChanged();
		}
		if (dclistAdapter != null)
			dclistAdapter.dataSetChanged();
		first = -1;
		if (assignType == 1)
			selectFirst.setText(R.string.select_first_starttime);
		else
			selectFirst.setText(R.string.select_first_bib);
	}
	
	/**
	 * Sorting applies only in start-list mode; in any other mode it returns false and leaves the
	 * list alone. Emptying the list makes the change handler reload the racers, which then applies
	 * sortOrder.
	 */
	public boolean sort(int sortType) {
		if (assignBy != 1)
			return false;
		sortOrder = sortType;
		raceObjects.clear();
		listAdapter.dataSetChanged();
		if (!race.multiDistance() && !race.multiCategory()) {
			RadioButton b = (RadioButton) groupA.getChildAt(assignBy);
			assignByChanged(b, true);
		} else {
			stackedGroup.generateOnClickEvent(assignBy);
		}
		return true;
	}
	
	/**
	 * Replaces the list contents with all of the race's racers, sorted by the activity when a sort
	 * order has been chosen.
	 */
	private void addAllRacerObjects() {
		BaseActivity myActivity = (BaseActivity) getActivity();
		raceObjects.clear();
		ArrayList<Racer> racers = race.getRacers(false);
		if (sortOrder != -1)
			myActivity.sort(racers, sortOrder);
		raceObjects.addAll(racers);
		listAdapter.dataSetChanged();			
	}
	
	/**
	 * Reads assignBy before overwriting it, so each branch can tell which mode was active before.
	 * After a user click (bOnStart false) keepOrder is dropped, so later mode switches may reload
	 * the list.
	 */
	private void assignByChanged(RadioButton b, boolean bOnStart) {
		int id = b.getId();
		boolean checked = b.isChecked();
		switch (id) {
			case R.id.radio_randomly:
				if (checked) {
					selectLayout.setVisibility(View.VISIBLE);
					if (dclistView != null)
						dclistView.setVisibility(View.GONE);
					// Racers are reloaded unless a restored order is being kept or the previous
					// mode was start list, whose order is kept on purpose; an empty list is always
					// reloaded. The && binds before the ||.
					if (!keepOrder && assignBy != 1 || raceObjects.isEmpty())
						addAllRacerObjects();
					listView.setVisibility(View.GONE);

					
					assignBy = 0;
				}
				break;
			case R.id.radio_startlist:
				if (checked) {
					selectLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					if (dclistView != null)
						dclistView.setVisibility(View.GONE);
					// The same test as the random case, with the roles swapped, so switching from
					// random keeps the current order.
					if (!keepOrder && assignBy != 0 || raceObjects.isEmpty())
						addAllRacerObjects();
					assignBy = 1;
				}
				break;
			case R.id.radio_bycategory:
				if (checked) {
					selectLayout.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					dclistView.setVisibility(View.VISIBLE);
					if (race.multiDistance() && race.multiCategory())
						distcat.setText(R.string.distance_category);
					else
						distcat.setText(R.string.wt_category);
					assignBy = 2;
					raceObjects.clear();
					
					// With a single distance, only categories that have racers are listed, sorted
					// by name, and each gets a range from its own bib or interval range.
					if (!race.multiDistance()) {
						ArrayList<Category> categories = race.getCategories();
						Iterator<Category> it = categories.iterator();
						while(it.hasNext()) {
							Category category = it.next();
							if (category.getRacers().isEmpty())
								it.remove();
						}
						Collections.sort(categories, new CategoryNameComparator());
						raceObjects.addAll(categories);
						for (RaceObject rcat: raceObjects)
							initRange(rcat);
					} else {
						// With several distances, each category of each distance that has racers
						// becomes a NameObject named "distance-category". Its range key is the
						// same string, which is what getView looks up.
						for (Distance distance: race.raceDistances()) {
							if (distance.getRacers().isEmpty())
								continue;
							for (Category category: distance.getCategories()) {
								NameObject category2 = new NameObject(distance.getName() + "-" + category.getName(), NameObject.NAME_TYPE_WAVE);
								category2.addComponentId(distance.getId());
								category2.addComponentId(category.getId());
								raceObjects.add(category2);
								initRange(distance, category);
							}
						}
					}
					dclistAdapter.dataSetChanged();
				}
				break;
			case R.id.radio_bydistance:
				if (checked) {
					selectLayout.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					dclistView.setVisibility(View.VISIBLE);
					distcat.setText(R.string.wt_distance);
					assignBy = 3;
					raceObjects.clear();
					// Distances without racers are removed before sorting by name and adding the
					// rest to the list.
					ArrayList<Distance> distances = race.raceDistances();
					Iterator<Distance> it = distances.iterator();
					while(it.hasNext()) {
						Distance distance = it.next();
						if (distance.getRacers().isEmpty())
							it.remove();
					}
					for (Distance distance: distances) {
						initRange(distance);
					}
					Collections.sort(distances, new DistanceNameComparator());
					raceObjects.addAll(distances);
					dclistAdapter.dataSetChanged();
				}
				break;
		}
		if (!bOnStart)
			keepOrder = false;
	}
	
	/**
	 * The range covers one number per racer, counted from the class's starting value. For example,
	 * bib start 101 with 5 racers gives "101 - 105". For times, interval start 4, 3 racers, a 30 s
	 * interval and 2 per interval give 60 s to 90 s. When there is no start the key maps to null.
	 */
	private void initRange(RaceObject rcat1) {
		RaceClass rcat = (RaceClass)rcat1; 
		String rangeValue = null;
		if (assignType == 0) {
			int start = rcat.getBibRange();
			if (start > 0)
				rangeValue = String.format(Locale.getDefault(), "%d - %d", start, start + rcat.racers.size() - 1);
		} else {
			int start = rcat.getIntervalRange();
			if (start >= 0) {
				int startTime = (start * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
				int endTime = ((start + rcat.racers.size() - 1) * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
				rangeValue = String.format("%s - %s", RaceUtils.formatTimeMedium(startTime), RaceUtils.formatTimeMedium(endTime));
			}
		}
		range.put(rcat.getName(), rangeValue);
	}
	
	/**
	 * A range is recorded only when this group's racers, in list order, hold consecutive bibs or
	 * intervals. For example, bibs 10, 11, 13 stop at i = 2 and store nothing. A single racer with
	 * bib 0, or with a negative interval, is also skipped. Empty groups leave no entry.
	 */
	private void initRange(Distance distance, Category category) {
 		ArrayList<Racer> racers = race.getDistanceCategoryRacers(distance, category, false);
 		if (racers.size() == 0)
 			return;
 		String rangeValue;
		if (assignType == 0) {
			int start = racers.get(0).getIntBib();
			int i;
			for (i = 1; i < racers.size(); i++) {
				if (racers.get(i).getIntBib() != start + i)
					break;
			}
			// && binds before ||: either a gap in the numbers, or one racer with no starting
			// value.
			if (i < racers.size() || start == 0 && racers.size() <= 1)
				return;
			rangeValue = String.format(Locale.getDefault(), "%d - %d", start, start + racers.size() - 1);
		} else {
			int start = racers.get(0).getInterval();
			int i;
			for (i = 1; i < racers.size(); i++) {
				if (racers.get(i).getInterval() != start + i)
					break;
			}
			if (i < racers.size() || start < 0 && racers.size() <= 1)
				return;
			int startTime = (start * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
			int endTime = ((start + racers.size() - 1) * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
			rangeValue = String.format("%s - %s", RaceUtils.formatTimeMedium(startTime), RaceUtils.formatTimeMedium(endTime));
		}
		// Key matches the name given to the NameObject built for this pair.
		range.put(distance.getName() + "-" + category.getName(), rangeValue);
	}

	private View getHeaderView(ViewGroup parent) {
		View view;
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.autoassign_header, parent, false);
		// Races that are not interval or pursuit races show no start times, so the time column
		// header is blanked.
		if (!race.isIntervalOrPursuit()) {
			TextView timeView = (TextView) view.findViewById(R.id.time);
			timeView.setText("");
		}
		return view;
	}
	
	private View getDCHeaderView(ViewGroup parent) {
		View view;
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.autoassign_dcheader, parent, false);
		// distcat is kept so assignByChanged can label the column by category, distance or both.
		distcat = (TextView) view.findViewById(R.id.distcat);
		if (assignType == 1) {
			TextView rangeView = (TextView) view.findViewById(R.id.range);
			rangeView.setText(R.string.first_last);
		}
		return view;
	}
	
    /**
     * Row views come in two shapes: group rows fill nameView and rangeView, racer rows fill time,
     * bib, name and reorder. Which fields are set shows the layout a recycled view came from.
     */
    private class Holder {
    	public TextView timeView;
    	public TextView bibView;
    	public TextView nameView;
    	private TextView rangeView;
    	private ImageView reorderView;
    }

	/**
	 * Used for both the racer list and the group list, and both read the same raceObjects, so a
	 * row's layout follows the current assignBy, not the list it belongs to.
	 */
	public class AssignListAdapter extends DragNDropAdapter {
		private int defaultBackgroundColor;
		
		@Override
		public int getCount() {
			return raceObjects.size();
		}

		@Override
		public Object getItem(int position) {
			return raceObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
			View rowView;
			RaceObject raceObj = (RaceObject) getItem(position);

			if (assignBy != 1 && assignBy != 0) {
				Holder holder;
				// A recycled view is reused only if it was inflated as a group row; a racer row
				// has no rangeView and is inflated again.
				if (view == null || ((Holder) view.getTag()).rangeView == null) {
					rowView = inflater.inflate(R.layout.autoassign_dcrow, parent, false);
					holder = new Holder();
					holder.nameView = (TextView) rowView.findViewById(R.id.name);
					holder.rangeView = (TextView) rowView.findViewById(R.id.range);
					rowView.setTag(holder);
				}
				else {
					rowView = view;
					holder = (Holder) rowView.getTag();
					holder.nameView.setText("");
				}
				if (assignBy == 3) {
					if (raceObj instanceof Distance) {
						Distance distance = (Distance) raceObj;
						holder.nameView.setText(distance.getName());
					}
				} else {
					if (raceObj instanceof Category) {
						Category rCategory = (Category) raceObj;
						holder.nameView.setText(rCategory.getName());
					}
					else if (raceObj instanceof NameObject) {
						NameObject nameObject = (NameObject) raceObj;
						holder.nameView.setText(nameObject.getName());
					}
				}
				String rangeValue = range.get(raceObj.getName());
				if (rangeValue != null)
					holder.rangeView.setText(rangeValue);
				else
					holder.rangeView.setText("-");
				return rowView;
			}
			
			Holder holder;
			// A recycled view can carry the grey, translucent drag background or have been hidden,
			// so both are reset before reuse.
			if (view == null || ((Holder) view.getTag()).timeView == null) {
				rowView = inflater.inflate(R.layout.autoassign_row, parent, false);
				holder = new Holder();
				holder.timeView = (TextView) rowView.findViewById(R.id.time);
				holder.bibView = (TextView) rowView.findViewById(R.id.bib);
				holder.nameView = (TextView) rowView.findViewById(R.id.name);
				holder.reorderView = (ImageView) rowView.findViewById(R.id.rowimage);
				defaultBackgroundColor = rowView.getDrawingCacheBackgroundColor();
				rowView.setTag(holder);
			} else {
				rowView = view;
				rowView.setVisibility(View.VISIBLE);
				rowView.setBackgroundColor(defaultBackgroundColor);
				rowView.getBackground().setAlpha(255);
				holder = (Holder) rowView.getTag();
			}
			// A non-Racer entry, left from a group mode, is drawn as a blank row.
			if (!(raceObj instanceof Racer)) {
				holder.timeView.setText("");
				holder.bibView.setText("");
				holder.nameView.setText("");
				return rowView;
			}
			// position here excludes the header, matching itemDragged.
			if (itemDragged == position) {
				rowView.setBackgroundColor(getResources().getColor(R.color.gray));
				rowView.getBackground().setAlpha(153);
			}
			Racer racer = (Racer) raceObj;
			if (!race.isIntervalOrPursuit()) {
			    holder.timeView.setText("");			
			} else {
				// Without a chosen first start, or when assigning bibs, the racer's own interval
				// is shown. Otherwise it shows the time this row would receive, for example first
				// 42, position 3 and 2 per interval give 45/2 = 22 intervals, times 30 = 660 s.
				if (assignType == 0 || first < 0) {
					if (racer.getInterval() < 0)
						holder.timeView.setText("--:--");
					else
						holder.timeView.setText(RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
				} else
					holder.timeView.setText(RaceUtils.formatTimeMedium((long)((first + position) / Math.max(race.getRacersPerInterval(), 1)) * race.getStartInterval()));
			}
			// When assigning bibs with a chosen first bib, rows are numbered consecutively from it
			// in list order. Otherwise the racer's existing positive bib is shown if the race uses
			// bibs.
			if (assignType == 1 || first <= 0) {
				if (racer.getIntBib() <= 0 || !race.useBibs())
					holder.bibView.setText("");
				else
					holder.bibView.setText(String.format(Locale.getDefault(), "%d", racer.getIntBib()));
			} else {
					holder.bibView.setText(String.format(Locale.getDefault(), "%d", first + position));
			}
			holder.nameView.setText(racer.getName());
			holder.reorderView.setVisibility(listView.isDragEnabled()? View.VISIBLE : View.INVISIBLE);
			return rowView;
		}
		
		@Override
		public void onDrop(int from, int to) {
			if (from == to)
				return;
			if (from < 1 || from > raceObjects.size() || to > raceObjects.size())
				return;
			if (to < 1)
				to = 1;

			RaceObject item = raceObjects.get(from - 1);

			raceObjects.remove(from - 1);

			raceObjects.add(to - 1, item);
			notifyDataSetChanged();
		}

		@Override
		public void onRemove(int which) {		
		}
	}
	
	@Override
	public boolean onDialogPositiveClick(DecimalPicker decimalPicker) {
		// Picking 0 clears the first bib. Any pick also locks the list against dragging until
		// allReset, so the numbered order cannot change.
		int pickVal = (int)decimalPicker.getSelectedValue();
		first = pickVal;
		if (pickVal == 0) {
			first = -1;
			selectFirst.setText(R.string.select_first_bib);
		} else
			selectFirst.setText(String.format(Locale.getDefault(), "%d", pickVal));
		listView.setDragEnabled(false);
        listAdapter.dataSetChanged();
		return true;
	}

	@Override
	public void onDialogNegativeClick(DecimalPicker decimalPicker) {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// This local shadows the field; the field is set from it further down.
			int first = data.getIntExtra("First", -1);
			int last = data.getIntExtra("Last", -1);
			// A non-negative First means a range was assigned to the group. Otherwise a Reset flag
			// removes that group's range.
			if (first >= 0) {
				String rangeValue;
				if (assignType == 1) {
					int firstTime = (first * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
					int lastTime = (last * race.getStartInterval()) / Math.max(race.getRacersPerInterval(), 1);
					rangeValue = String.format("%s - %s", RaceUtils.formatTimeMedium(firstTime), RaceUtils.formatTimeMedium(lastTime));
				} else
					rangeValue = String.format(Locale.getDefault(), "%d - %d", first, last);
				range.put(data.getStringExtra("Category"), rangeValue);
			} else {
				boolean bReset = data.getBooleanExtra("Reset", false);
				if (bReset)
					range.remove(data.getStringExtra("Category"));
			}
			this.first = first;
			listener.onAssigned(this);
			dclistAdapter.dataSetChanged();
		}
	}

	@Override
	public void onDialogPositiveClick(TimePickerDialog timePickerDialog) {
		// The picked time is rounded down to whole intervals, then scaled to a slot index. For
		// example, 630 s with a 30 s interval gives interval 21, shown as 630 s; with 2 per
		// interval first becomes 42.
		first = timePickerDialog.getSelectedHours()*3600 + 
				timePickerDialog.getSelectedMinutes()*60 + timePickerDialog.getSelectedSeconds();
		first = first / race.getStartInterval();
		selectFirst.setText(RaceUtils.formatTimeMedium(((long)first * race.getStartInterval())));
		first *= Math.max(race.getRacersPerInterval(), 1);
		listAdapter.dataSetChanged();
	}
	
	@Override
	public void onDialogNegativeClick(TimePickerDialog timePickerDialog) {}
	
	public int getAssignType() {
		return assignType;
	}
	
	public void setAssignType(int assignType) {
		this.assignType = assignType;
	}
	
	public int getAssignBy() {
		return assignBy;
	}
	
	/**
	 * Takes effect only when the next view is built if set before onCreateView; onCreateView
	 * itself resets it to start-list mode.
	 */
	public void setAssignBy(int assignBy) {
		this.assignBy = assignBy;
	}
	
	public int getFirst() {
		return first;
	}	
	
}
