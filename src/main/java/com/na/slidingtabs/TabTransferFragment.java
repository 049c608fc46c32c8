/*
 * Supplies an empty, see-through page for the stream player's pager, so the activity's own views
 * show through it.
 */
package com.na.slidingtabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import na.app.studio.mp3player.R;

/**
 * Second page of the stream player's pager, the one it opens on. Its layout is see-through, so
 * the player's background (R.id.ln_bg) and the current song's name (R.id.trackname) of
 * stream_audio_player show through it; both belong to the activity layout because the activity
 * looks them up in onCreate, before the pager has made its pages.
 */
public class TabTransferFragment extends Fragment {
	/**
	 * This page's position in the pager.
	 */
	private int tabIndex;

	/**
	 * Used by the fragment manager when it recreates the page.
	 */
	public TabTransferFragment() {
		// A page rebuilt this way gets no index, so tabIndex stays 0.
		super();
	}

	/**
	 * The context is not used; only the index is kept.
	 */
	public TabTransferFragment(int ind, Context context) {
		tabIndex = ind;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pager attaches the page itself, so attachToRoot is false.
		return inflater.inflate(R.layout.layout_tab_transfer, container, false);
	}
}
