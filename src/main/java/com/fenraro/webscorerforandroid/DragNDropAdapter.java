/*
 * Abstract list adapter that takes on DragNDropListView's drop and remove listener roles, leaving
 * both index-based callbacks to subclasses.
 */
package com.fenraro.webscorerforandroid;

public abstract class DragNDropAdapter extends ListViewAdapter implements DragNDropListView.DropListener,
		DragNDropListView.RemoveListener {

	@Override
	public abstract void onDrop(int from, int to);

	@Override
	public abstract void onRemove(int which);
}
