/*
 * Runs the launcher: it loads every media-store song into the static trackList and shows four tab
 * fragments in a ViewPager, with tab labels that follow the pager. It stays bound to the playback
 * service and subscribed to its broadcasts from onCreate to onDestroy. updateServiceBound then
 * sets the static serviceBound flag whenever the library or the queue may have changed. The tabs
 * read the public font and trackList. The refresh methods redraw whichever tabs currently have
 * views; onAttachFragment keeps the tab fields pointing at the fragments the manager restores
 * after recreation.
 */
package com.na.android.slidingtabs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.na.dropbox.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.utils.AppOpenCounter;
import app.utils.RateItDialogFragment;
import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.MediaPlaybackActivity;
import na.app.studio.mp3player.MediaPlaybackService;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.SettingActivity;

/**
 * The launcher: a pager of four tabs (songs, albums, artists, playlists) over the media store's
 * songs, with buttons to Dropbox, the now-playing screen and the settings.
 */
public class MainMusicActivity extends FragmentActivity {

	// All songs of the media store. Only ever changed in place: the songs tab's adapter holds this
	// same list object.
	public static List<AudioInfor> trackList = new ArrayList<AudioInfor>();
	// True only while the service is bound and its queue is exactly trackList's ids in order, so a trackList index is a queue position.
	public static boolean serviceBound = false;
	/**
	 * Public because the tab fragments read it. It is set before they are created.
	 */
	public Typeface typeface;

	private ViewPager pager;
	private TextView[] tabViews;
	private TabSongsFragment songsTab;
	/**
	 * The albums tab and the artists tab share one class, and the IS_ARTIST flag tells them apart.
	 */
	private TabAlbumsAritistFragment albumsTab;
	private TabAlbumsAritistFragment artistsTab;
	private TabPlaylistFragment playlistsTab;
	/**
	 * Null until the connection arrives and after a disconnect or onDestroy. updateServiceBound
	 * reads it.
	 */
	private MediaPlaybackService playbackService;
	private PlaybackUtils.ServiceBinding serviceToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_music);
		// The tabs read this font when they build their views.
		typeface = Typeface.createFromAsset(getAssets(), "UTM_Avo.ttf");

		trackList.clear();
		// Cleared and refilled in place, so that every holder of this list object sees the new
		// songs.
		trackList.addAll(PlaybackUtils.queryAllTracks(this));

		// A launch is counted once per start, not again when the activity is recreated.
		if (savedInstanceState == null) {
			AppOpenCounter.incrementOpenCount(this);
			RateItDialogFragment.showIfNeeded(this, getFragmentManager());
		}

		// A recreated launcher already holds the tabs that the fragment manager restored.
		if (songsTab == null) songsTab = new TabSongsFragment(0, this);
		if (albumsTab == null) albumsTab = new TabAlbumsAritistFragment(1, this, false);
		if (artistsTab == null) artistsTab = new TabAlbumsAritistFragment(2, this, true);
		if (playlistsTab == null) playlistsTab = new TabPlaylistFragment(3, this);
		// The order here sets each page's index and must match tabViews and the indices passed to
		// the constructors.
		final Fragment[] pages = { songsTab, albumsTab, artistsTab, playlistsTab };

		pager = (ViewPager) findViewById(R.id.main_pager);
		// Every page stays built, because the refresh methods reach all tabs, not only the shown one.
		pager.setOffscreenPageLimit(pages.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// After recreation the manager restores its own fragments and may not call
				// getItem, which is why onAttachFragment exists.
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});

		// The labels are in page order, so label i selects page i.
		tabViews = new TextView[] { (TextView) findViewById(R.id.tab_songs), (TextView) findViewById(R.id.tab_albums),
				(TextView) findViewById(R.id.tab_artists), (TextView) findViewById(R.id.tab_playlists) };
		for (int i = 0; i < tabViews.length; i++) {
			final int page = i;
			tabViews[i].setTypeface(typeface);
			tabViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}
		// Keeps the highlighted label in step when the user swipes instead of tapping a label.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// A recreated pager may not start on page 0, so the highlight follows its current item.
		selectTab(pager.getCurrentItem());

		Button dropboxButton = (Button) findViewById(R.id.btn_open_dropbox);
		dropboxButton.setTypeface(typeface);
		dropboxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainMusicActivity.this, MainActivity.class));
			}
		});
		Button nowPlayingButton = (Button) findViewById(R.id.btn_now_playing);
		nowPlayingButton.setTypeface(typeface);
		nowPlayingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainMusicActivity.this, MediaPlaybackActivity.class));
			}
		});
		Button settingsButton = (Button) findViewById(R.id.btn_settings);
		settingsButton.setTypeface(typeface);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainMusicActivity.this, SettingActivity.class));
			}
		});

		// Bound and listening for the whole life of the launcher, so the queue check stays right
		// while another screen (an album's list, the now-playing screen) changes the queue.
		serviceToken = PlaybackUtils.bindToService(this, serviceConnection);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MediaPlaybackService.META_CHANGED);
		filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		// QUEUE_CHANGED is needed only here, because a new queue can change serviceBound.
		filter.addAction(MediaPlaybackService.QUEUE_CHANGED);
		registerReceiver(playbackReceiver, filter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from another screen: a playlist's songs may have been removed there.
		refreshPlaylists();
	}

	@Override
	protected void onDestroy() {
		// The static serviceBound outlives this activity, so it is reset here, together with the
		// binding it describes.
		unregisterReceiver(playbackReceiver);
		PlaybackUtils.unbindFromService(serviceToken);
		playbackService = null;
		serviceBound = false;
		super.onDestroy();
	}

	/**
	 * Takes the tabs that the fragment manager restores (in super.onCreate) when the launcher is
	 * recreated: the pager does not ask getItem for them, so the refresh methods reach them here.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof TabSongsFragment) {
			songsTab = (TabSongsFragment) fragment;
		} else if (fragment instanceof TabPlaylistFragment) {
			playlistsTab = (TabPlaylistFragment) fragment;
		} else if (fragment instanceof TabAlbumsAritistFragment) {
			// getArguments is read without a null check, so each of these tabs must carry
			// arguments with IS_ARTIST.
			if (fragment.getArguments().getBoolean("IS_ARTIST")) {
				artistsTab = (TabAlbumsAritistFragment) fragment;
			} else {
				albumsTab = (TabAlbumsAritistFragment) fragment;
			}
		}
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabViews.length; i++) {
			// Exactly one label is selected, the one at position.
			tabViews[i].setSelected(i == position);
		}
	}

	/**
	 * Rereads the playlists tab from the database.
	 */
	public void refreshPlaylists() {
		// getView is null while the tab has no view, and the refresh is then skipped.
		if (playlistsTab.getView() != null) {
			playlistsTab.reloadPlaylists();
		}
	}

	/**
	 * Reloads all songs into trackList (the same list object) and redraws the songs, albums and
	 * artists tabs from it.
	 */
	public void refreshLibrary() {
		trackList.clear();
		trackList.addAll(PlaybackUtils.queryAllTracks(this));
		// Must run after the reload, because the queue is compared with the new list.
		updateServiceBound();
		if (songsTab.getView() != null) {
			songsTab.refresh();
		}
		if (albumsTab.getView() != null) {
			albumsTab.refresh();
		}
		if (artistsTab.getView() != null) {
			artistsTab.refresh();
		}
	}

	/**
	 * Redraws the song, album and artist tabs, then the playlists.
	 */
	public void refreshAll() {
		refreshLibrary();
		refreshPlaylists();
	}

	/**
	 * Compares the service's queue with trackList's ids, in order.
	 */
	private void updateServiceBound() {
		boolean sameQueue = false;
		if (playbackService != null) {
			try {
				long[] queue = playbackService.getQueue();
				// A length mismatch ends the check before the loop: a queue of 3 ids against 4
				// songs gives false.
				sameQueue = queue.length == trackList.size();
				for (int i = 0; sameQueue && i < queue.length; i++) {
					// The loop stops at the first mismatch. The queue {5, 9} against song ids "5",
					// "9" stays true; {9, 5} fails at index 0.
					sameQueue = String.valueOf(queue[i]).equals(trackList.get(i).getAudioId());
				}
			} catch (RemoteException e) {
				// A failed remote call leaves the result false.
				e.printStackTrace();
			}
		}
		// Written even when no service is connected, so the flag never keeps a stale true.
		serviceBound = sameQueue;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			playbackService = MediaPlaybackService.Stub.asInterface(obj);
			// The queue check runs first, so the songs tab redraws with the new flag and playing
			// state.
			updateServiceBound();
			if (songsTab.getView() != null) {
				songsTab.refresh();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			playbackService = null;
			// Without a service no index can be a queue position.
			serviceBound = false;
		}
	};

	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A new queue, or one file opened by path, may no longer be the song list.
			if (MediaPlaybackService.QUEUE_CHANGED.equals(action) || MediaPlaybackService.META_CHANGED.equals(action)) {
				// PLAYSTATE_CHANGED alone leaves the queue as it is, so only these two actions
				// recheck it.
				updateServiceBound();
			}
			// Rebinding the rows moves the playing indicator.
			if (songsTab.getView() != null) {
				songsTab.refresh();
			}
		}
	};
}
