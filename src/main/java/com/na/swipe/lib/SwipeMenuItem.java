/*
 * Plain holder for one menu button's text, background and width; SwipeMenuView reads it once, when
 * it builds the buttons.
 */
package com.na.swipe.lib;

import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a title on a background, width in pixels.
 */
public class SwipeMenuItem {
	private String title;
	private Drawable background;
	private int width;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Used as the button's layout width in pixels, so an item left at the default 0 gets a button
	 * with no width.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
}
