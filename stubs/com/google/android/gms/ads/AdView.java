/*
 * Stand-in for outside code that cannot be had here: the ad service's banner view. It loads
 * no ads and shows nothing (it stays GONE with no size). Only what this app's callers use.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
		// Unlike the Google Mobile Ads AdView, a ViewGroup that shows a banner once an ad loads,
		// this View stays hidden and measures 0 by 0.
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
