/*
 * Holds the ordered items that SwipeMenuView shows behind one row.
 */
package com.na.swipe.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row. The index of an item in this list is the index that a menu click
 * reports.
 */
public class SwipeMenu {
	private Context context;
	/**
	 * getMenuItems returns this list itself, so whatever a caller changes in it changes the menu.
	 */
	private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
