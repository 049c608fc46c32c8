/*
 * Turns a plain ListAdapter into a swipe-menu list. getView wraps each content view in a
 * SwipeMenuLayout, builds that row's menu through createMenu, and closes a recycled row's menu
 * before reuse. Counts, items, ids, view types, enabled state and data observers all pass straight
 * through to the wrapped adapter. Subclasses supply the menu contents and handle the item clicks.
 */
package com.na.swipe.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a ListAdapter so that each row is a SwipeMenuLayout around the wrapped adapter's view.
 * Every other call goes to the wrapped adapter. Subclasses fill the menus and take the clicks.
 */
public abstract class SwipeMenuAdapter implements WrapperListAdapter {
	private ListAdapter adapter;
	private Context context;

	public SwipeMenuAdapter(Context context, ListAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	/**
	 * Fills the menu of a new row view.
	 */
	public abstract void createMenu(SwipeMenu menu);

	/**
	 * A click on the menu item at index of an open row menu.
	 */
	public abstract void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuLayout layout = null;
		if (convertView instanceof SwipeMenuLayout) {
			layout = (SwipeMenuLayout) convertView;
			// A recycled row may still have its menu open from another position.
			layout.closeMenu();
			// a wrapped adapter that does not reuse the content gets a new row
			View contentView = adapter.getView(position, layout.getContentView(), parent);
			// The row is reused only when the wrapped adapter returned the same content view; any
			// other view gets a new layout and a new menu.
			if (contentView != layout.getContentView()) {
				layout = createLayout(position, contentView);
			}
		} else {
			layout = createLayout(position, adapter.getView(position, null, parent));
		}
		// The position is updated on every bind, so that a menu click reports the row shown now.
		layout.setPosition(position);
		// rows the list cannot click do not swipe either
		layout.setSwipeEnabled(adapter.isEnabled(position));
		return layout;
	}

	private SwipeMenuLayout createLayout(int position, View contentView) {
		SwipeMenu menu = new SwipeMenu(context);
		// createMenu runs once per new layout, not on each bind, so a menu never changes with
		// position.
		createMenu(menu);
		return new SwipeMenuLayout(contentView, new SwipeMenuView(menu, this));
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		// View types come from the wrapped adapter, although every row here is a SwipeMenuLayout;
		// the content-view check above handles a mismatch.
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the list
		// directly.
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
}
