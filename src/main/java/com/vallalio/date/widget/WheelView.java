/*
 * Vertical LinearLayout that shows three rows around its adapter's current item: the middle one at
 * full alpha, its neighbours faded, and blank rows past either end. Every change of the current
 * item goes through setCurrentItem, which clamps the index, rebuilds the children and tells the
 * changing listeners. The adapter's data observer reuses it to reclamp after the item list
 * changes. Touch handling turns drags into whole-row steps and a tap without a drag into selecting
 * the tapped row, and tells scroll listeners when a drag starts and ends.
 */
package com.vallalio.date.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.vallalio.date.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing the current item of its adapter between its neighbours. Dragging
 * steps the current item one row per item height; a tap on a row selects it.
 */
public class WheelView extends LinearLayout {

	/**
	 * Odd, so there is a middle row with VISIBLE_ITEMS / 2 rows on each side.
	 */
	private static final int VISIBLE_ITEMS = 3;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private float lastY;
	private boolean scrolling;
	private final int touchSlop;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

	/**
	 * Reclamps first, which rebuilds only when the index moves, then always rebuilds so that new
	 * texts show even when the index stayed the same.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			setCurrentItem(currentItem);
			rebuild();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Removing the old adapter's observer stops that adapter's later changes from reaching this
	 * wheel; calling onChanged directly builds the rows at once.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		adapter.registerDataSetObserver(dataObserver);
		dataObserver.onChanged();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Clamps the index to the adapter's items and tells the changing listeners when it moved.
	 */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		// With count 0 the clamp yields 0, but the count check returns before anything changes; an
		// index equal to the current one sends no event.
		index = Math.max(0, Math.min(index, count - 1));
		if (index == currentItem || count == 0) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		// Rebuilding before notifying means listeners that read or move this wheel see the new
		// rows.
		rebuild();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		// With current item 0, the rows are indices -1, 0 and 1, and the first is drawn as an
		// empty item.
		for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
			View item = i >= 0 && i < viewAdapter.getItemsCount()
					? viewAdapter.getItem(i, null, this) : viewAdapter.getEmptyItem(null, this);
			item.setAlpha(i == currentItem ? 1f : 0.4f);
			addView(item);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - lastY;
				if (!scrolling && Math.abs(dy) > touchSlop) {
					scrolling = true;
					for (OnWheelScrollListener listener : scrollingListeners) {
						listener.onScrollingStarted(this);
					}
				}
				// Row height comes from the first child and is at least 1, so the division below
				// is defined before layout.
				int itemHeight = getChildCount() > 0 ? Math.max(1, getChildAt(0).getHeight()) : 1;
				if (scrolling && Math.abs(dy) >= itemHeight) {
					// The cast truncates toward zero, so a downward drag of 2.5 rows selects the
					// item two earlier. lastY advances only by the distance used, keeping the
					// leftover half row for the next move.
					int steps = (int) (dy / itemHeight);
					setCurrentItem(currentItem - steps);
					lastY += steps * itemHeight;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (scrolling) {
					scrolling = false;
					for (OnWheelScrollListener listener : scrollingListeners) {
						listener.onScrollingFinished(this);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap picks its row by dividing its y by a third of the view's height, and
					// min keeps a tap on the bottom edge in the last row. For example, on a
					// 300-pixel view, y 250 is row 2, which is the current index plus 1.
					int row = (int) (event.getY() / Math.max(1, getHeight() / (float) VISIBLE_ITEMS));
					int index = currentItem - VISIBLE_ITEMS / 2 + Math.min(row, VISIBLE_ITEMS - 1);
					// Taps on blank rows past either end are ignored; click listeners are told
					// before the current item changes.
					if (index >= 0 && index < viewAdapter.getItemsCount()) {
						for (OnWheelClickedListener listener : clickingListeners) {
							listener.onItemClicked(this, index);
						}
						setCurrentItem(index);
					}
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
