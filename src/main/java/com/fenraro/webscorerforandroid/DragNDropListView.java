/*
 * Turns touches on a ListView into a drag that moves or removes a row. onInterceptTouchEvent
 * starts a drag through startDrag on a down event. While dragBitmap is set, onTouchEvent sends
 * moves to drag and the end of the gesture to stopDrag, and dispatchDraw paints the bitmap over
 * the rows. startPosition, dragOffset, dragY and dragBitmap are the shared drag state, and a
 * non-null dragBitmap is what marks a drag in progress.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging. A drag starts on a row's reorder handle (the view
 * with id rowimage, or the whole row when it has none) if dragging is enabled and the drag
 * listener allows that position. While dragging, a picture of the row follows the finger and the
 * list scrolls near its top and bottom edges. Releasing over the list drops the row there;
 * releasing beside the list removes it. Positions are list positions, headers included.
 */
public class DragNDropListView extends ListView {

	public interface DragListener {
		boolean canDrag(int position);
		void onStartDrag(View itemView, int position);
		void onDrag(int x, int y, ListView listView);
		void onStopDrag(View itemView);
	}

	public interface DropListener {
		void onDrop(int from, int to);
	}

	public interface RemoveListener {
		void onRemove(int which);
	}

	private boolean dragEnabled = true;
	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;

	/**
	 * The list position the drag began at, or INVALID_POSITION when no drag is running; stopDrag
	 * reads it to tell the drop and remove listeners which row was dragged.
	 */
	private int startPosition = INVALID_POSITION;
	/**
	 * Picture of the dragged row; it is set only from startDrag to stopDrag, which frees it with
	 * recycle.
	 */
	private Bitmap dragBitmap;
	/**
	 * Gap from the row's top to the finger at the start, so the picture keeps its grip point:
	 * touching 30 px below the row top means that with the finger at y=200 the bitmap is drawn at
	 * 170.
	 */
	private int dragOffset;
	private int dragY;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A touch going down on a handle is taken from the rows, so the whole gesture becomes a
		// drag instead of a scroll or a click.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a drag the list behaves as usual; during a drag every event is consumed, so the
		// rows neither scroll nor get clicks.
		if (dragBitmap == null)
			return super.onTouchEvent(ev);

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				drag(x, y);
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(x, y, true);
				break;
			// Only a lift drops or removes the row; a cancel ends the drag, and stopDrag then
			// skips both listeners.
			case MotionEvent.ACTION_CANCEL:
				stopDrag(x, y, false);
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows so it floats above them; x is fixed at 0, so the picture only moves
		// up and down.
		if (dragBitmap != null)
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, null);
	}

	private boolean startDrag(int x, int y) {
		if (!dragEnabled)
			return false;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return false;
		if (dragListener != null && !dragListener.canDrag(position))
			return false;
		// pointToPosition gives a list position; subtracting the first visible position turns it
		// into the child index.
		View item = getChildAt(position - getFirstVisiblePosition());
		// A row of zero size cannot give a bitmap, and a touch beside the handle leaves the
		// gesture to the list.
		if (item == null || item.getWidth() <= 0 || item.getHeight() <= 0 || !onHandle(item, x))
			return false;

		startPosition = position;
		dragOffset = y - item.getTop();
		dragY = y;
		// The listener marks the row first, so the picture shows the row as being dragged.
		if (dragListener != null)
			dragListener.onStartDrag(item, position);
		// A new bitmap per drag, sized to the row and drawn from it after onStartDrag has had the
		// chance to change its look.
		dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(dragBitmap));

		// Keeps a scrolling parent from taking the gesture back mid drag.
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	/**
	 * A row with a visible, sized handle is dragged only by that handle's columns; any other row
	 * by its whole width.
	 */
	private boolean onHandle(View item, int x) {
		View handle = item.findViewById(R.id.rowimage);
		if (handle == null || handle == item || handle.getVisibility() != View.VISIBLE || handle.getWidth() == 0)
			return true;
		// Adds offsets up the view tree from the handle to the row to get the handle's left edge
		// in list coordinates; e.g. row at 0, a container at 10 and the handle at 5 within it give
		// 15, so x from 15 up to 15 plus the handle width counts.
		int left = item.getLeft();
		for (View v = handle; v != item && v != null; v = (View) v.getParent())
			left += v.getLeft();
		return x >= left && x < left + handle.getWidth();
	}

	private void drag(int x, int y) {
		dragY = y;
		// Near the top or bottom sixth the list scrolls, a quarter row per move, so rows off
		// screen can be reached.
		int band = getHeight() / 6;
		int step = Math.max(dragBitmap.getHeight() / 4, 1);
		if (y < band && canScrollList(-1))
			scrollListBy(-step);
		else if (y > getHeight() - band && canScrollList(1))
			scrollListBy(step);
		if (dragListener != null)
			dragListener.onDrag(x, y, this);
		invalidate();
	}

	private void stopDrag(int x, int y, boolean drop) {
		int from = startPosition;
		// State is reset before any listener runs, so from the next event onTouchEvent hands
		// touches back to the list.
		startPosition = INVALID_POSITION;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		// The dragged row may have scrolled out of sight; the listener then gets null.
		if (dragListener != null)
			dragListener.onStopDrag(getChildAt(from - getFirstVisiblePosition()));
		invalidate();

		if (!drop || from == INVALID_POSITION)
			return;
		// x is in list coordinates, so a lift below 0 or at the width or beyond is outside the
		// list and counts as removal.
		if (x < 0 || x >= getWidth()) {
			if (removeListener != null)
				removeListener.onRemove(from);
			return;
		}
		if (dropListener != null)
			dropListener.onDrop(from, dropPosition(y));
	}

	/**
	 * The row under y; above the first row the first visible position, below the last row the
	 * last visible position.
	 */
	private int dropPosition(int y) {
		// Uses the list's horizontal middle, so only the finger's height picks the row.
		int to = pointToPosition(getWidth() / 2, y);
		if (to != INVALID_POSITION)
			return to;
		View first = getChildAt(0);
		if (first != null && y < first.getTop())
			return getFirstVisiblePosition();
		return getLastVisiblePosition();
	}
}
