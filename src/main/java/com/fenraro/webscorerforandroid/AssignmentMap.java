/*
 * Records which racer holds each bib number or start interval, so assignment screens can test,
 * reserve and release values. Bib maps and ordinary interval maps keep one key per value in map.
 * For a pursuit start, each interval instead holds a pack of racers in pmap, and the methods
 * convert between intervals and display rows, where a pack of n takes n + 1 rows: its members plus
 * one slot for appending. setRace must be called before initWithBibs, initWithIntervals, reset or
 * isReserved, since these read the race's start type.
 */
package com.fenraro.webscorerforandroid;

import android.util.SparseArray;

import java.util.ArrayList;

public class AssignmentMap {

	public static final int MAP_TYPE_UNKNOWN = 0;
	public static final int MAP_TYPE_BIBS = 1;
	public static final int MAP_TYPE_INTERVALS = 2;

	private final SparseArray<Racer> map;
	private final SparseArray<ArrayList<Racer>> pmap;		// maps intervals to racers in that interval
	/**
	 * Number of keys per slot for isSlotFull; defaults to 1.
	 */
	private int slotSize;
	private boolean pursuit;		// cache the start type for mapping intervals to rows for pursuit start
	private Race race;
	private int mapType;

	public AssignmentMap(){

		slotSize = 1;
		mapType = MAP_TYPE_UNKNOWN;
		map = new SparseArray<>();
		pmap = new SparseArray<>();
	}

	/**
	 * Keys each bib in 1..MAX_BIBNUMBER to its racer. A relay team owns its own bib and each
	 * distinct member bib, so a member's number counts as taken by the team.
	 */
	public void initWithBibs(ArrayList<Racer> racers) {

		mapType = MAP_TYPE_BIBS;
		pursuit = race.isPursuitStart();
		int racerBib;
		for(Racer racer : racers) {
			if(!(racer instanceof RelayTeam)) {
				if(racer.getIntBib() > 0 && racer.getIntBib() <= Race.MAX_BIBNUMBER)
					map.put(racer.getIntBib(), racer);
			} else {
				racerBib = racer.getIntBib();
				if(racerBib > 0 && racerBib <= Race.MAX_BIBNUMBER) map.put(racerBib, racer);
				for(Racer member : ((RelayTeam) racer).getMembers()) {
					if(member.getIntBib() != 0 && member.getIntBib() <= Race.MAX_BIBNUMBER 
													&& member.getIntBib() != racerBib)
						map.put(member.getIntBib(), racer);
				}
			}
		}}

	/**
	 * Goes through reserve, so in pursuit mode racers sharing an interval join its pack in list
	 * order.
	 */
	public void initWithIntervals(ArrayList<Racer> racers){

		mapType = MAP_TYPE_INTERVALS;
		pursuit = race.isPursuitStart();
		for(Racer racer : racers) {
			if(racer.getInterval() >= 0) {
				reserve(racer.getInterval(), racer);
			}
		}}

	public void reset(){

		map.clear();
		pmap.clear();
		pursuit = race.isPursuitStart();
	}
	
	/**
	 * In pursuit mode the argument is a row. With packs {0:[a,b], 2:[c]}, rows 0 and 1 are
	 * reserved; row 2 maps to interval 0, but 2 - 0 is not below 2, so it is the free append slot.
	 */
	public boolean isReserved(int bibOrInterval){

		if(mapType == MAP_TYPE_INTERVALS && race.isPursuitStart()){
			int interval = pursuitRowToInterval(bibOrInterval);
			// determine if it's a valid place in the pursuit interval
			ArrayList<Racer> pursuitPack = pmap.get(interval);
			if(pursuitPack == null) return false;
			int itemsBefore = pursuitIntervalToRow(interval);
			return (bibOrInterval - itemsBefore) < pursuitPack.size();
		} else return map.get(bibOrInterval) != null;
	}
	public Racer getOwner(int bibOrRow) {

		if(mapType == MAP_TYPE_INTERVALS && pursuit) {
			return getPursuitOwner(bibOrRow);
		} else return map.get(bibOrRow);
	}

	/**
	 * Walks packs in key order, subtracting each pack's size until the row falls within the
	 * current key; row - key then indexes the pack. With the packs above, row 4 becomes 2 after
	 * pack 0, and 2 - 2 = 0 returns c.
	 */
	public Racer getPursuitOwner(int index) {

		int key = 0;
		ArrayList<Racer> list = null;

		int i;
		for(i = 0; i < pmap.size(); i++) {
			key = pmap.keyAt(i);
			list = pmap.valueAt(i);
			if(index - list.size() <= key) break;
			else index -= list.size();
		}
		if(i == pmap.size()) return null;
		int listIndex = index - key;
		if(list != null && listIndex >= 0 && listIndex < list.size()) return list.get(listIndex);
		else return null;
	}

	public int rowToInterval(int row){

		return mapType == MAP_TYPE_INTERVALS && pursuit ? pursuitRowToInterval(row) : row;
	}

	/**
	 * Rows before a pack's key map to themselves, rows inside a pack or on its append slot map to
	 * its key, and later rows lose the pack's size before being tested against the next key. Row 3
	 * above gives interval 1.
	 */
	public int pursuitRowToInterval(int row) {

		int key;
		ArrayList<Racer> list;
		for(int i = 0; i < pmap.size(); i++) {
			key = pmap.keyAt(i);
			if(key >= row) return row;		// insert at a specific interval or in position 0
			list = pmap.valueAt(i);
			if(row - list.size() <= key) return key;		// put it in the next interval
			else row -= list.size();
		}
		return row;
	}

	/**
	 * The inverse: the interval plus the sizes of all packs with smaller keys, so interval 2 above
	 * starts at row 4.
	 */
	public int pursuitIntervalToRow(int interval) {

		if(interval < 0) return interval;	// unassigned, copy 
		int key, prevRow = interval;
		ArrayList<Racer> list;

		for(int i = 0; i < pmap.size(); i++) {
			key = pmap.keyAt(i);
			if(key >= interval) return prevRow;		// insert at prevRow
			list = pmap.valueAt(i);
			prevRow += list.size();
		}
		return prevRow;
	}
	
	/**
	 * Gives the racer's place in the interval's pack, the pack size when absent (the index it
	 * would get if appended), and 0 when the interval has no pack.
	 */
	public int racerIndex(int interval, Racer racer) {

		ArrayList<Racer> pack = pmap.get(interval);
		if(pack != null) {
			for(int i = 0; i < pack.size(); i++) {
				if(pack.get(i) == racer) return i;
			}
			return pack.size(); 		// racer isn't part of pack
		} else return 0; 
	}

	public void reserve(int bibOrInterval, Racer racer){

		if(mapType == MAP_TYPE_INTERVALS && pursuit){
			ArrayList<Racer> pursuitPack = pmap.get(bibOrInterval);
			if(pursuitPack == null) {
				pursuitPack = new ArrayList<>();
				pmap.put(bibOrInterval, pursuitPack);
			}
			pursuitPack.add(racer);			// append
		} else 
			map.put(bibOrInterval, racer);
	}
	
	/**
	 * Writes the flat map whatever the map type, keys first through first + n - 1 in list order.
	 */
	public void reserveRange(int first, ArrayList<Racer> racers){

		for(int i = 0; i < racers.size(); i++)
			map.put(first + i, racers.get(i));
	}
	
	public void release(int bibOrInterval){
	
		if(bibOrInterval < 0) return;	// not legal anyway
		// In pursuit mode this drops the whole pack; the racer overload removes a single member.
		if(mapType == MAP_TYPE_INTERVALS && pursuit) {
			pmap.remove(bibOrInterval);
		} else map.remove(bibOrInterval);
	}

	public void release(int bibOrInterval, Racer racer){

		if(bibOrInterval < 0) return;	// not legal anyway
		if(mapType == MAP_TYPE_INTERVALS && pursuit){
			ArrayList<Racer> pack = pmap.get(bibOrInterval);
			if(pack != null) {
				pack.remove(racer);
				// Empty packs are removed so they stop taking rows in the conversions.
				if(pack.size() == 0) pmap.remove(bibOrInterval);
			}
		} else map.remove(bibOrInterval);
	}

	public void relaseRange(int first, int length){
	
		for(int i = first; i < first + length; i++)
			map.remove(i);
	}
	
	/**
	 * Slot index covers slotSize keys starting at slotSize * index and is full only when each has
	 * an owner; slotSize 2 and index 3 check keys 6 and 7.
	 */
	public boolean isSlotFull(int index){
	
		if(mapType == MAP_TYPE_INTERVALS && pursuit) return false; // slots don't matter here
		int offset = slotSize * index;
		Racer owner;
		for(int i = 0; i < slotSize; i++){
			owner = map.get(offset + i);
			if(owner == null) return false;
		}
		return true;
	}

	public void setRace(Race race){

		this.race = race;
	}
	
	public int getSlotSize() { return slotSize; }
	public void setSlotSize(int slotSize) { this.slotSize = slotSize; }
	public boolean isBibMap() { return mapType == MAP_TYPE_BIBS; }
	public int getMapType() { return mapType; }
	public void setMapType(int mapType) { this.mapType = mapType; }
}
