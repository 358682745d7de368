/*
 * Builds one child view per adapter item into a vertical LinearLayout inside this ScrollView, and
 * rebuilds them when the adapter reports a change. Touches never reach the item views.
 * onTouchEvent turns a short, still press into a y position in the item strip, and itemTapped maps
 * that to an adapter index for every listener. setViewAdapter moves the data observer from the old
 * adapter to the new one.
 */
package com.cybetia.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical strip of the adapter's item views. It takes every touch itself: a drag scrolls the
 * strip, a tap calls the clicking listeners with the index of the tapped item.
 */
public class WheelView extends ScrollView {
	private WheelViewAdapter viewAdapter;
	private LinearLayout itemsLayout;
	/** Adapter index of each child of itemsLayout (items the adapter returns as null are skipped). */
	private List<Integer> itemIndexes = new ArrayList<Integer>();
	private List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private float downX;
	private float downY;
	private int touchSlop;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildItems();
		}

		@Override
		public void onInvalidated() {
			buildItems();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(itemsLayout);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (this.viewAdapter != null) {
			this.viewAdapter.registerDataSetObserver(dataObserver);
		}
		buildItems();
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private void buildItems() {
		itemsLayout.removeAllViews();
		itemIndexes.clear();
		if (viewAdapter == null) {
			return;
		}
		for (int i = 0; i < viewAdapter.getItemsCount(); i++) {
			View view = viewAdapter.getItem(i, null, itemsLayout);
			if (view != null) {
				itemsLayout.addView(view);
				itemIndexes.add(i);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch goes to onTouchEvent, so item views never get clicks of their own.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// An up within touchSlop of the down point on both axes counts as a tap. The event
			// still goes on to ScrollView, so drags scroll.
			if (Math.abs(ev.getX() - downX) <= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
				// Converts the view-relative y into a position inside itemsLayout. For example, a
				// tap at y 30 with the strip scrolled by 200 and itemsLayout at top 0 gives 230,
				// which falls in the third child when each item is 100 high.
				itemTapped((int) ev.getY() + getScrollY() - itemsLayout.getTop());
			}
		}
		return super.onTouchEvent(ev);
	}

	private void itemTapped(int y) {
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			View child = itemsLayout.getChildAt(i);
			if (y >= child.getTop() && y < child.getBottom()) {
				// The child position is mapped back to the adapter index, which is larger when the
				// adapter returned null for an earlier item.
				int index = itemIndexes.get(i);
				for (OnWheelClickedListener listener : clickingListeners) {
					listener.onItemClicked(this, index);
				}
				return;
			}
		}
	}
}
