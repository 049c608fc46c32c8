/*
 * Builds one horizontal button per menu item, in the order of getMenuItems, and acts as the single
 * click listener for all of them. A click is matched to its item by the button's child index and
 * passed to the adapter, but only while the owning SwipeMenuLayout reports open.
 */
package com.na.swipe.lib;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of menu buttons laid out behind a row's content. A click on a button reaches the adapter
 * only while the menu is fully open.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {
	private SwipeMenu menu;
	private SwipeMenuAdapter adapter;
	private SwipeMenuLayout layout;

	public SwipeMenuView(SwipeMenu menu, SwipeMenuAdapter adapter) {
		super(menu.getContext());
		this.menu = menu;
		this.adapter = adapter;
		setOrientation(HORIZONTAL);
		for (SwipeMenuItem item : menu.getMenuItems()) {
			addItem(item);
		}
	}

	private void addItem(SwipeMenuItem item) {
		TextView button = new TextView(getContext());
		// Each button is as wide as its item and as tall as the row, which makes the menu's
		// measured width the sum of its item widths.
		button.setLayoutParams(new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
		button.setGravity(Gravity.CENTER);
		button.setBackground(item.getBackground());
		button.setText(item.getTitle());
		button.setOnClickListener(this);
		addView(button);
	}

	@Override
	public void onClick(View v) {
		if (layout != null && layout.isOpen()) {
			// Only the buttons are added as children, so indexOfChild gives the clicked item's
			// index in the menu's item list.
			adapter.onItemClick(this, menu, indexOfChild(v));
		}
	}

	/**
	 * The adapter position of the row this menu belongs to.
	 */
	public int getPosition() {
		return layout.getPosition();
	}

	void setLayout(SwipeMenuLayout layout) {
		this.layout = layout;
	}
}
