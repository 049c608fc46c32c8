/*
 * Declares the two constructors, one for code and one for layout inflation; all paging behaviour
 * comes unchanged from ViewPager.
 */
package com.na.slidingtabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The stream player's pager (R.id.pager in stream_audio_player): page 0 lists the folder's songs,
 * page 1 is the player's own page. It pages like a plain ViewPager.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	/**
	 * Inflation from XML uses this constructor.
	 */
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
