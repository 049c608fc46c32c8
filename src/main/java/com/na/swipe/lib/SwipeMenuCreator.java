/*
 * Callback through which the app fills each row's swipe menu with its items.
 */
package com.na.swipe.lib;

/**
 * Fills the menu of a row. It is called once for every new row view, with an empty menu of that
 * row's view type.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
