/*
 * Robolectric tests for the launcher's local library tabs (songs, albums, artists, playlists),
 * played through MediaPlaybackService. setUp lets Harness prepare the library and service, then
 * builds MainMusicActivity and idles so the tabs have loaded; the library starts with four songs,
 * as songsTabListsEverySong checks. The helpers reach what a user would touch: page picks a tab's
 * fragment, songRow lays out the songs list so its rows exist, gridTile builds an album or artist
 * tile, and menu builds a row's context menu. Each test then checks what shows, what plays, and
 * what the media store and broadcast list hold.
 */
package com.na.android.slidingtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.Harness;
import na.app.studio.mp3player.MediaPlaybackService;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LocalSongsTest {
	/**
	 * Tests that recreate the launcher reassign this field, and every helper reads through it.
	 */
	private MainMusicActivity activity;
	private MediaPlaybackService service;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		service = Harness.service;
		activity = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		Harness.idle();
	}

	private Fragment page(int index) {
		// Tests rely on the fragment manager's order: 0 songs, 1 albums, 2 artists, 3 the
		// playlists tab.
		return activity.getSupportFragmentManager().getFragments().get(index);
	}

	private View songRow(int position) {
		RecyclerView list = (RecyclerView) page(0).getView().findViewById(R.id.listview_downloaded);
		// RecyclerView creates view holders only during layout. A fixed 480x800 measure and layout
		// makes rows exist, so findViewHolderForAdapterPosition does not return null for the rows
		// that fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Builds the context menu of a row as a long-press does, and picks the item as a tap does. */
	private MenuItem menu(Fragment tab, View view, AdapterView.AdapterContextMenuInfo info, int itemId, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		tab.onCreateContextMenu(menu, view, info);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.hasSubMenu()) {
				for (int j = 0; j < item.getSubMenu().size(); j++) {
					MenuItem sub = item.getSubMenu().getItem(j);
					// With a null title, any submenu item with the id matches; otherwise the title
					// must match too. The loop keeps going, so the last match wins.
					if (sub.getItemId() == itemId && (title == null || title.equals(sub.getTitle().toString()))) {
						found = sub;
					}
				}
			} else if (item.getItemId() == itemId) {
				found = item;
			}
		}
		return found;
	}

	private void select(MenuItem item) {
		// The selection is sent through the activity, as the framework does for a context menu, so
		// the item reaches whichever fragment handles its id.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		Harness.idle();
	}

	private View gridTile(int tab, int position) {
		GridView grid = (GridView) page(tab).getView().findViewById(R.id.sub_list);
		// Calling getView directly with no convertView yields a fresh tile without laying out the
		// GridView.
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void songsTabListsEverySong() {
		View row = songRow(0);
		assertEquals("Evening Song", text(row, R.id.track_name));
		assertEquals("Anna Bell", text(row, R.id.track_artist));
		assertEquals("3:21", text(row, R.id.duration));
		// trackList is static and shared by the tabs, so it reflects the whole library.
		assertEquals(4, MainMusicActivity.trackList.size());
		assertEquals("River Road", text(songRow(3), R.id.track_name));
	}

	@Test
	public void songWithoutArtistShowsUnknownArtist() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, "Zither");
		values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
		values.put(MediaStore.Audio.Media.ALBUM, "Road Trips");
		values.put(MediaStore.Audio.Media.DATA, "/sdcard/zither.mp3");
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		activity.refreshLibrary();
		// An artist stored as MediaStore.UNKNOWN_STRING shows the localized unknown-artist text; a
		// row with no duration shows empty text.
		assertEquals(activity.getString(R.string.unknown_artist_name), text(songRow(4), R.id.track_artist));
		assertEquals("", text(songRow(4), R.id.duration));
	}

	@Test
	public void tappingASongPlaysItWhateverTheQueueHeld() throws Exception {
		songRow(2).performClick();
		Harness.idle();
		assertEquals("Night Train", service.getTrackName());
		assertTrue(service.isPlaying());
		// Only the playing row shows the play indicator.
		assertEquals(View.VISIBLE, songRow(2).findViewById(R.id.play_indicator_gif).getVisibility());
		assertEquals(View.GONE, songRow(0).findViewById(R.id.play_indicator_gif).getVisibility());

		// an album's songs become the queue; a tapped song still plays that song
		List<AudioInfor> album = PlaybackUtils.getAlbums().get(1).getListAudioChild();
		// The one-song album at index 1 becomes the whole queue, so River Road plays; tapping row
		// 1 afterwards still plays that row's song.
		PlaybackUtils.playAll(activity, album, 0);
		Harness.idle();
		assertEquals("River Road", service.getTrackName());
		songRow(1).performClick();
		Harness.idle();
		assertEquals("Morning Light", service.getTrackName());

		// long-press, Play does the same
		select(menu(page(0), songRow(0), null, 5, null));
		assertEquals("Evening Song", service.getTrackName());
		assertTrue(service.isPlaying());
	}

	@Test
	public void albumsTabOpensAnAlbumsSongs() throws Exception {
		View tile = gridTile(1, 0);
		assertEquals("First Light", text(tile, R.id.line1));
		assertEquals("3 songs", text(tile, R.id.line2));
		// First Light holds three songs and the other album one, so the label is singular for a
		// count of 1.
		assertEquals("1 song", text(gridTile(1, 1), R.id.line2));

		GridView grid = (GridView) page(1).getView().findViewById(R.id.sub_list);
		grid.performItemClick(tile, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric only records the started intent, so the test builds ListTrackActivity from
		// that intent itself.
		ListTrackActivity list = Robolectric.buildActivity(ListTrackActivity.class, intent).setup().get();
		Harness.idle();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.track_list);
		assertEquals(3, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Harness.idle();
		assertEquals("Morning Light", service.getTrackName());
		// The tapped song plays, and all three of the album's songs become the queue.
		assertEquals(3, service.getQueue().length);
	}

	@Test
	public void artistsTabOpensAnArtistsSongs() throws Exception {
		assertEquals("Carl Dunn", text(gridTile(2, 1), R.id.line1));
		assertEquals("1 song", text(gridTile(2, 1), R.id.line2));
		GridView grid = (GridView) page(2).getView().findViewById(R.id.sub_list);
		grid.performItemClick(gridTile(2, 1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The same ListTrackActivity is used for artists; this extra makes it list an artist's
		// songs.
		assertTrue(intent.getBooleanExtra("IS_ARTIST", false));
		ListTrackActivity list = Robolectric.buildActivity(ListTrackActivity.class, intent).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.track_list);
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Harness.idle();
		assertEquals("River Road", service.getTrackName());
	}

	private AdapterView.AdapterContextMenuInfo tileInfo(int tab, int position) {
		// The position is passed as both the position and the id of the menu info.
		return new AdapterView.AdapterContextMenuInfo(gridTile(tab, position), position, position);
	}

	@Test
	public void albumMenuPlaysDeletesAndSearches() throws Exception {
		activity.findViewById(R.id.tab_albums).performClick();
		Harness.idle();
		select(menu(page(1), null, tileInfo(1, 0), 22, null));
		assertEquals("Evening Song", service.getTrackName());
		assertTrue(service.isPlaying());

		// refused while one of its songs plays
		select(menu(page(1), null, tileInfo(1, 0), 26, null));
		assertEquals(activity.getString(R.string.mes_song_playing),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
		// The refusal deletes nothing, so all four rows remain.
		assertEquals(4, count());

		// the other album: asks, then deletes its file and row, and the tabs follow
		String path = PlaybackUtils.getAlbums().get(1).getListAudioChild().get(0).getAudioPath();
		select(menu(page(1), null, tileInfo(1, 1), 26, null));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_message).performClick();
		Harness.idle();
		assertEquals(3, count());
		assertFalse(new File(path).exists());
		assertEquals(3, MainMusicActivity.trackList.size());
		// Only one album tile remains, which shows that the albums tab reloaded after the delete.
		assertEquals(1, ((GridView) page(1).getView().findViewById(R.id.sub_list)).getAdapter().getCount());

		select(menu(page(1), null, tileInfo(1, 0), 19, null));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The search is wrapped in a chooser; the actual search intent travels as EXTRA_INTENT.
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
		assertEquals("First Light", search.getStringExtra(android.app.SearchManager.QUERY));
	}

	@Test
	public void artistMenuSearchIsTheArtistTabsOwn() {
		activity.findViewById(R.id.tab_artists).performClick();
		Harness.idle();
		select(menu(page(2), null, tileInfo(2, 1), 19, null));
		Intent search = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Carl Dunn", search.getStringExtra(android.app.SearchManager.QUERY));
	}

	private int count() {
		// This counts rows straight from the content resolver, independent of the cached
		// trackList.
		Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void songMenuSetsRingtoneDeletesAndSearches() throws Exception {
		AudioInfor song = MainMusicActivity.trackList.get(3);
		select(menu(page(0), songRow(3), null, 2, null));
		// The ringtone is the song's content URI: the external audio URI, a slash, then the audio
		// id.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + song.getAudioId(),
				Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

		songRow(3).performClick();
		Harness.idle();
		select(menu(page(0), songRow(3), null, 10, null));
		// Row 3 is now playing, so deleting it is refused.
		assertEquals(activity.getString(R.string.mes_song_playing),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());

		select(menu(page(0), songRow(0), null, 10, null));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_message).performClick();
		Harness.idle();
		assertEquals(3, count());
		// After row 0 is deleted, the next song moves up to row 0.
		assertEquals("Morning Light", text(songRow(0), R.id.track_name));

		select(menu(page(0), songRow(0), null, 18, null));
		Intent search = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// A song's search query is the artist followed by the title.
		assertEquals("Anna Bell Morning Light", search.getStringExtra(android.app.SearchManager.QUERY));
	}

	@Test
	public void serviceControlsAndBroadcasts() throws Exception {
		// The queue is all four songs in trackList order. next goes from 0 to 1 (Morning Light).
		// prev twice goes from 1 to 0 and then wraps to 3 (River Road).
		PlaybackUtils.playAll(activity, MainMusicActivity.trackList, 0);
		Harness.idle();
		service.next();
		assertEquals("Morning Light", service.getTrackName());
		service.prev();
		service.prev();
		assertEquals("River Road", service.getTrackName());
		service.setQueuePosition(1);
		assertEquals(1, service.getQueuePosition());
		service.pause();
		assertFalse(service.isPlaying());
		Harness.idle();
		// A paused song keeps the indicator on its row.
		assertEquals(View.VISIBLE, songRow(1).findViewById(R.id.play_indicator_gif).getVisibility());
		service.play();
		assertTrue(service.isPlaying());
		service.stop();
		assertFalse(service.isPlaying());
		// Opening by path switches the current song to Night Train, index 2, and the indicator
		// moves to that row.
		service.openFile(MainMusicActivity.trackList.get(2).getAudioPath());
		service.play();
		Harness.idle();
		assertEquals("Night Train", service.getTrackName());
		assertEquals(View.VISIBLE, songRow(2).findViewById(R.id.play_indicator_gif).getVisibility());
		assertEquals(View.GONE, songRow(1).findViewById(R.id.play_indicator_gif).getVisibility());
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		assertNotNull(find(sent, MediaPlaybackService.META_CHANGED));
		assertNotNull(find(sent, MediaPlaybackService.PLAYSTATE_CHANGED));
		assertNotNull(find(sent, MediaPlaybackService.QUEUE_CHANGED));
		// An action that was never sent gives null, which checks find itself.
		assertNull(find(sent, "none"));
	}

	private static Context dialogActivity() {
		// Dialog wraps its context in a ContextThemeWrapper, so the base context is the activity
		// the dialog was opened on.
		return ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext();
	}

	@Test
	public void recreatedTabsShowTheirListsOnTheNewActivity() {
		ActivityController<MainMusicActivity> controller = Robolectric.buildActivity(MainMusicActivity.class).setup();
		// recreate destroys the activity and restores its fragments on a new instance; the tabs
		// must then use the new activity, not the old one.
		controller.recreate();
		Harness.idle();
		activity = controller.get();
		assertEquals("Carl Dunn", text(gridTile(2, 1), R.id.line1));
		// each tab's dialogs open on the new activity
		select(menu(page(0), songRow(0), null, 4, null));
		assertSame(activity, dialogActivity());
		activity.findViewById(R.id.tab_artists).performClick();
		Harness.idle();
		select(menu(page(2), null, tileInfo(2, 1), 25, null));
		assertSame(activity, dialogActivity());
		page(3).getView().findViewById(R.id.layout_create_playlist).performClick();
		assertSame(activity, dialogActivity());
		// the launcher's refresh reaches the restored tabs: a deleted song's artist leaves its tab
		select(menu(page(0), songRow(3), null, 10, null));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_message).performClick();
		Harness.idle();
		// Deleting River Road removes Carl Dunn's only song, so the artists tab drops to one tile.
		assertEquals(1, ((GridView) page(2).getView().findViewById(R.id.sub_list)).getAdapter().getCount());
	}

	@Test
	public void deleteWorksWhileTheServiceIsNotConnected() {
		// With no service, PlaybackUtils has nothing to ask about the playing song, and the delete
		// must still go through.
		PlaybackUtils.service = null;
		select(menu(page(0), songRow(0), null, 10, null));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_message).performClick();
		Harness.idle();
		assertEquals(3, count());
		activity.findViewById(R.id.tab_albums).performClick();
		Harness.idle();
		select(menu(page(1), null, tileInfo(1, 1), 26, null));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_message).performClick();
		Harness.idle();
		// The album at tile 1 holds one song, so the count drops from 3 to 2.
		assertEquals(2, count());
	}

	/** The media store with art for the album with id 1 alone. */
	public static class ArtProvider extends MediaStoreProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Only album id 1 has art; any other id throws FileNotFoundException, as the content
			// resolver reports for missing art.
			if (!uri.getLastPathSegment().equals("1")) throw new FileNotFoundException();
			try {
				// The art is a file written to the cache directory and opened read-only.
				return ParcelFileDescriptor.open(Harness.writeFile(new File(getContext().getCacheDir(), "art.png"), 64), ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				throw new FileNotFoundException();
			}
		}
	}

	@Test
	public void recycledAlbumTileShowsItsOwnAlbumsArt() throws Exception {
		// Registering under the "media" authority routes the media store, including album art
		// requests, to ArtProvider.
		Robolectric.setupContentProvider(ArtProvider.class, "media");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, "Zither");
		values.put(MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
		values.put(MediaStore.Audio.Media.DATA, "/sdcard/zither.mp3");
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		activity.refreshLibrary();
		Harness.idle();
		GridView grid = (GridView) page(1).getView().findViewById(R.id.sub_list);
		// First Light's art is still loading when its tile is reused for the unknown album
		View tile = grid.getAdapter().getView(2, grid.getAdapter().getView(0, null, grid), grid);
		// This polls for about a second (50 rounds of 20 ms), idling the main looper each time, so
		// background art loading can finish and post its result.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			Harness.idle();
		}
		ImageView icon = (ImageView) tile.findViewById(R.id.icon);
		// assertSame needs the very same drawable object, so the reused tile must carry what the
		// adapter gives position 2's album, not First Light's art.
		assertSame(((ImageView) gridTile(1, 2).findViewById(R.id.icon)).getBackground(), icon.getBackground());
	}

	private Intent find(List<Intent> intents, String action) {
		for (Intent intent : intents) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
