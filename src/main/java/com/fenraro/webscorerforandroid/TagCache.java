/*
 * Keeps the latest scan time for up to size keys in a circular array, with hashTable mapping each
 * key to its slot. Public methods lock syncObject; the underscore methods do not, so their callers
 * must hold the lock from getLock().
 */
package com.fenraro.webscorerforandroid;

import java.util.HashMap;

public class TagCache {
	
	private static class Tag {
		public final String key;
		public final long time;
		
		public Tag(String key, long time) {
			this.key = key;
			this.time = time;
		}
	}
	
	private final Object syncObject = new Object();
	private final int size;
	private final HashMap<String, Integer> hashTable = new HashMap<>();
	private Tag[] tags;
	private int next;
	public final int id;
	
	public Object getLock() {
		return syncObject;
	}
	
	public TagCache(int tagCacheSize) {
		tags = new Tag[tagCacheSize];
		size = tagCacheSize;
		next = 0;
		this.id = (int)(Math.random() * 1000);
	}
	
	public Long get(String key) {
		synchronized (syncObject) {
			return _get(key);
		}
	}
	
	public void put(String key, Long value) {
		synchronized (syncObject) {
			this._put(key, value);
		}
	}
	
	/**
	 * A key that is put again has its old slot cleared, then the slot at next is overwritten and
	 * the key held there is evicted. For example, with size 3 the fourth distinct put lands in
	 * slot 0 and drops the first key.
	 */
	public void _put(String key, Long value) {
		Integer index = hashTable.get(key);
		if (index != null) {
			hashTable.remove(key);
			tags[index] = null;
		}
		Tag tag = tags[next];
		if (tag != null) {
			hashTable.remove(tag.key);
			tags[next] = null;
		}
		hashTable.put(key, next);
		tags[next] = new Tag(key, value);
		next = (next + 1) % size;
	}
	
	private Long _get(String key) {
		Integer index = hashTable.get(key);
		return (index != null && tags[index] != null) ? tags[index].time : null;
	}
	
	public void remove(String key) {
		synchronized (syncObject) {
			Integer index = hashTable.get(key);
			if (index != null) {
				hashTable.remove(key);
				tags[index] = null;
			}
		}
	}
	
	public boolean validate(String key, long now, long minTimeBetweenScans, boolean add) {
		synchronized (syncObject) {
			return this._validate(key, now, minTimeBetweenScans, add);
		}
	}
	
	/**
	 * Returns false when the key was stored less than minTimeBetweenScans ago: stored at 1000, now
	 * 1500 and min 2000 gives false. Otherwise the check passes and, if add is set, records now.
	 */
	public boolean _validate(String key, long now, long minTimeBetweenScans, boolean add) {
		Long p1 = _get(key);
		if (p1 != null && now - p1 < minTimeBetweenScans) {
			return false;
		}
		if (add) {
			_put(key, now);
		}
		return true;
	}
	
	public void clear() {
		synchronized (syncObject) {
			hashTable.clear();
			tags = new Tag[size];
			next = 0;
		}
	}
}
