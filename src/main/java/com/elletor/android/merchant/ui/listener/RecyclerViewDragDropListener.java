/*
 * Provides drag-and-drop reordering for a RecyclerView: a subclass supplies a floating hover view
 * for a row, and this listener moves it with the finger and asks the subclass to swap neighbouring
 * rows as it crosses them. Nothing in this class calls the public startDrag; it sets the dragging
 * flag and places the hover view. Until then the touch callbacks only record the down position.
 * While dragging, move offsets the hover view by the finger's travel, then checks for swaps and
 * edge auto-scroll. up reports the final position, and reset removes the hover view and clears all
 * state back to -1 or false.
 */
package com.elletor.android.merchant.ui.listener;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerViewDragDropListener extends RecyclerView.SimpleOnItemTouchListener {

	private RecyclerView recyclerView;
	/**
	 * Finger Y from the last ACTION_DOWN, in RecyclerView coordinates; move measures the drag
	 * distance from it, and it is -1 when idle.
	 */
	private int downY;
	/**
	 * Hover view's top when the drag began, as computed by getViewLocation; the finger offset is
	 * added to this.
	 */
	private int startY;
	private View hoverView;
	private ViewGroup hoverViewParent;
	/**
	 * Adapter position the dragged item currently occupies; it follows each swap so that
	 * neighbours are looked up around the new slot.
	 */
	private int hoverViewCurrentPos;
	private boolean dragging;
	private int displayHeight;

	protected abstract void onStart(int position);

	protected abstract void onShouldSwap(RecyclerView recyclerView, int from, int to);

	protected abstract void onDrop(int position);

	protected abstract View getHoverViewForChild(View child);

	public RecyclerViewDragDropListener(RecyclerView recyclerView, ViewGroup hoverViewParent) {
		this.recyclerView = recyclerView;
		this.hoverViewParent = hoverViewParent;
		DisplayMetrics metrics = recyclerView.getResources().getDisplayMetrics();
		displayHeight = metrics.heightPixels;

		// hoverView is still null here, so this only sets the flag and positions to their idle
		// values.
		reset();
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
		boolean intercept = false;
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Never intercepts a down; it only stores Y so that a drag started later can
				// measure its offset.
				intercept = down(e);
				break;
			case MotionEvent.ACTION_UP:
				intercept = up();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are taken over only during a drag, so ordinary scrolling and clicks still
				// reach the RecyclerView.
				if (dragging) {
					intercept = move(e);
				}
				break;
		}
		return intercept;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
		if (dragging) {
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					up();
					break;
				case MotionEvent.ACTION_MOVE:
					move(e);
					break;
			}
		}
	}

	/**
	 * The subclass must return a separate view; a null or the row itself throws. The hover view is
	 * positioned over the row and added on top of the hover parent.
	 */
	public void startDrag(View child) {
		dragging = true;
		hoverView = getHoverViewForChild(child);
		if (hoverView == null) {
			throw new IllegalArgumentException("Hover view is null");
		}
		if (hoverView == child) {
			throw new IllegalArgumentException("Hover view == child view. Hover view must be its own view");
		}
		hoverViewCurrentPos = recyclerView.getChildPosition(child);
		onStart(hoverViewCurrentPos);
		int[] loc = getViewLocation(child);
		hoverView.setX(loc[0]);
		hoverView.setY(loc[1]);
		startY = loc[1];
		hoverViewParent.addView(hoverView);
		hoverView.bringToFront();
	}

	private boolean down(MotionEvent e) {
		downY = (int) e.getY();

		return false;
	}

	private boolean move(MotionEvent e) {
		// Reads Y of the pointer at index 0, so a second finger does not steer the drag.
		int pointerIndex = e.findPointerIndex(e.getPointerId(0));
		int curY = (int) e.getY(pointerIndex);
		// Example: down at 200, finger now at 260, so offsetY is 60 and a hover view that started
		// at 300 moves to 360.
		int offsetY = curY - downY;
		hoverView.setY(startY + offsetY);
		recyclerView.invalidate();

		switchViewsIfNeeded();
		scrollIfNeeded();

		return true;
	}

	/**
	 * Only the immediate neighbours are checked, so each move event swaps at most one step.
	 */
	private void switchViewsIfNeeded() {
		int fromPos = hoverViewCurrentPos;
		int topPos = fromPos - 1;
		int bottomPos = fromPos + 1;

		View topView = getViewByPosition(topPos);
		View bottomView = getViewByPosition(bottomPos);
		int hvTop = (int) hoverView.getY();

		// Example: dragging position 5, row 4 top at 180; the hover top at 170 triggers
		// onShouldSwap(5, 4) and the current position becomes 4.
		if (topView != null && hvTop < topView.getTop()) {
			onShouldSwap(recyclerView, fromPos, topPos);
			hoverViewCurrentPos = topPos;
		} else if (bottomView != null && bottomView.getTop() > -1 && hvTop > bottomView.getTop()) {
			onShouldSwap(recyclerView, fromPos, bottomPos);
			hoverViewCurrentPos = bottomPos;
		}
	}

	private View getViewByPosition(int pos) {
		// Returns null when no holder is bound for the position, such as -1 or a row off screen,
		// which suppresses the swap in that direction.
		RecyclerView.ViewHolder vh = recyclerView.findViewHolderForPosition(pos);
		return vh == null ? null : vh.itemView;
	}

	private boolean up() {
		// An up without a drag reports nothing; returning false lets the gesture continue
		// normally.
		if (dragging) {
			onDrop(hoverViewCurrentPos);
		}
		reset();
		return false;
	}

	private void reset() {

		// if there's a drag view, remove it
		if (hoverView != null) {
			// Removal goes through the view's actual parent.
			ViewGroup parent = (ViewGroup) hoverView.getParent();
			parent.removeView(hoverView);
			hoverView = null;
		}

		// reset state
		dragging = false;
		startY = -1;
		hoverViewCurrentPos = -1;
		downY = -1;
	}

	private boolean scrollIfNeeded() {
		boolean scrolled = false;
		if (hoverView != null) {
			int recyclerViewHeight = recyclerView.getHeight();
			int hoverViewTop = (int) hoverView.getY();
			int hoverViewHeight = hoverView.getHeight();
			// Scroll step is 2% of the RecyclerView height per move event, for example 20 px for a
			// 1000 px list.
			int scrollBy = (int) (recyclerViewHeight * 0.02);
			if (hoverViewTop < recyclerView.getTop()) {
				scrolled = true;
				recyclerView.scrollBy(0, -scrollBy);
			} else if (hoverViewTop + hoverViewHeight >= recyclerViewHeight) {
				scrolled = true;
				recyclerView.stopScroll();
				recyclerView.scrollBy(0, scrollBy);
			}
		}
		return scrolled;
	}

	private int[] getViewLocation(View child) {

		// screen space not covered by the recycler view, taken as lying above it
		int offset = displayHeight - recyclerView.getMeasuredHeight();

		int[] loc = new int[2];
		child.getLocationOnScreen(loc);
		loc[1] -= offset;

		return loc;
	}

	public boolean isDragging() {
		return dragging;
	}
}
