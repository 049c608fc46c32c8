/*
 * Shows the music library's albums or artists as a grid, with one fragment class serving both
 * modes through the isArtist flag. onCreateView picks the column count and default cover size from
 * the screen width, then builds the inner adapter, which takes its list from PlaybackUtils and
 * fills each cell with a name and a song count; album cells also load artwork on a background
 * thread. Tapping a cell opens ListTrackActivity for that item. Long-pressing builds a context
 * menu whose item IDs depend on the mode, and onContextItemSelected then plays, adds to a
 * playlist, searches or deletes the tracks of the item that the menu builder stored in
 * selectedItem.
 */
package com.na.android.slidingtabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.app.SearchManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.na.dropbox.DataStore;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import app.utils.CustomDialog;
import na.app.studio.mp3player.AlbumOrArtistInfor;
import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;

public class TabAlbumsAritistFragment extends Fragment implements OnCreateContextMenuListener {
	/**
	 * Static, so it is shared by every instance: the no-argument constructor reads it, and each
	 * onCreate overwrites it with its own host activity, so the last fragment created wins.
	 */
	private static Context context;
	private View rootView;
	/**
	 * Set only by onCreateContextMenu, and read later by onContextItemSelected, searchMedia and
	 * the delete dialog's callback, so those must run after a menu was built.
	 */
	private AlbumOrArtistInfor selectedItem;
	private MainMusicActivity activity;
	private GridView gridView;
	private AlbumOrArtistAdapter adapter;
	private Bitmap albumDefaultBitmap, artistDefaultBitmap;
	private int sectionType;
	private boolean isArtist;

	/**
	 * The context must be a MainMusicActivity, or the cast throws ClassCastException. isArtist is
	 * also kept in the arguments, which the framework hands to a recreated fragment.
	 */
	public TabAlbumsAritistFragment(int type, Context mContext, boolean isArtist) {
		this.sectionType = type;
		TabAlbumsAritistFragment.context = mContext;
		activity = (MainMusicActivity) mContext;
		this.isArtist = isArtist;
		Bundle args = new Bundle();
		args.putBoolean("IS_ARTIST", isArtist);
		setArguments(args);
	}

	/**
	 * Used when the framework recreates the fragment. onCreate then takes the live host activity
	 * and reads isArtist back from the arguments; sectionType keeps its default of 0.
	 */
	public TabAlbumsAritistFragment() {
		activity = (MainMusicActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the activity again from the framework, since the one cached by a constructor may
		// belong to an activity that was recreated in the meantime.
		activity = (MainMusicActivity) getActivity();
		context = activity;
		if (getArguments() != null)
			isArtist = getArguments().getBoolean("IS_ARTIST");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_album, null);
		gridView = (GridView) rootView.findViewById(R.id.sub_list);
		
		// Both defaults are decoded here, before the adapter is built at the end of this method,
		// because the adapter's constructor wraps these fields in drawables.
		artistDefaultBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_artist_df);
		albumDefaultBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_album_df);
		
		//set width and height of
		//artistDefaultBitmap, albumDefaultBitmap
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		
		// Each size is the width, less 10 pixels per column, divided by the column count. For
		// example, a width of 1080 falls in the 800 band: 3 columns of (1080 - 30) / 3 = 350
		// pixels. Below 800 pixels the column count is left as the layout sets it, and the size is
		// based on 2 columns, e.g. 720 gives 350.
		if(screenWidth >= 1600) {
			gridView.setNumColumns(5);
			int newSize = (screenWidth - 50)/5;
			artistDefaultBitmap = Bitmap.createScaledBitmap(artistDefaultBitmap, newSize, newSize, true);
			albumDefaultBitmap = Bitmap.createScaledBitmap(albumDefaultBitmap, newSize, newSize, true);
		}else if(screenWidth >= 1200) {
			gridView.setNumColumns(4);
			int newSize = (screenWidth - 40)/4;
			artistDefaultBitmap = Bitmap.createScaledBitmap(artistDefaultBitmap, newSize, newSize, true);
			albumDefaultBitmap = Bitmap.createScaledBitmap(albumDefaultBitmap, newSize, newSize, true);
		}else if(screenWidth >= 800) {
			gridView.setNumColumns(3);
			int newSize = (screenWidth - 30)/3;
			artistDefaultBitmap = Bitmap.createScaledBitmap(artistDefaultBitmap, newSize, newSize, true);
			albumDefaultBitmap = Bitmap.createScaledBitmap(albumDefaultBitmap, newSize, newSize, true);
		}else {
			int newSize = (screenWidth - 20)/2;
			artistDefaultBitmap = Bitmap.createScaledBitmap(artistDefaultBitmap, newSize, newSize, true);
			albumDefaultBitmap = Bitmap.createScaledBitmap(albumDefaultBitmap, newSize, newSize, true);
		}
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The track list receives the mode, the display name and the item's ID, the ID
				// being sent under KEY_NAME.
				Intent mIntent = new Intent(Intent.ACTION_PICK);
				mIntent.setClass(context, ListTrackActivity.class);
				mIntent.putExtra("IS_ARTIST", isArtist);
				AlbumOrArtistInfor infor = (AlbumOrArtistInfor) adapter.getItem(arg2);
				mIntent.putExtra("NAME", infor.getName());
				mIntent.putExtra("KEY_NAME", infor.getID());
				TabAlbumsAritistFragment.this.startActivity(mIntent);
			}
		});
		
		adapter = new AlbumOrArtistAdapter(context, isArtist);
		gridView.setAdapter(adapter);
		// Registering the fragment makes long presses on cells reach onCreateContextMenu below.
		gridView.setOnCreateContextMenuListener(this);
		return rootView;
	}

	/**
	 * Needs onCreateView to have run first, since the adapter only exists from then on.
	 */
	public void refresh() {
		adapter.refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Artist mode uses IDs 23 (play), 29 (submenu), 25 (new playlist), 21 (existing playlist)
		// and 27 (delete); album mode uses 22, 28, 24, 20 and 26. Search is 19 in both modes,
		// which is why onContextItemSelected checks visibility first.
		if (isArtist) {
			menu.add(Menu.NONE, 23, Menu.NONE, R.string.play_selection);
			SubMenu sub = menu.addSubMenu(Menu.NONE, 29, Menu.NONE, R.string.add_to_playlist);
			List<String> list = DataStore.getInstance(context).getDatabase().getPlaylistNames(false);
			sub.clear();
			sub.add(1, 25, Menu.NONE, R.string.new_playlist);
			if (list != null && list.size() > 0) {
				for (String s : list) {
					Intent intent = new Intent();
					intent.putExtra("playlist", s);
					// Every existing playlist shares ID 21, so the playlist's name travels in the
					// attached Intent's "playlist" extra, which the handler reads back.
					sub.add(1, 21, Menu.NONE, s).setIntent(intent);
				}
			}
			menu.add(Menu.NONE, 27, Menu.NONE, R.string.delete_item);

			// For a grid, menuInfo is an AdapterContextMenuInfo, whose position is the
			// long-pressed cell.
			AdapterContextMenuInfo mi = (AdapterContextMenuInfo) menuInfo;
			gridView.smoothScrollToPosition(mi.position);

			selectedItem = (AlbumOrArtistInfor) adapter.getItem(mi.position);
			String selectedItemName = selectedItem.getName();
			// True when the name is null or equals either of the localized unknown names; search
			// is then not offered, since there is no real name to query.
			boolean unknown = (selectedItemName != null) && !selectedItemName.equals(getString(R.string.unknown_album_name))
					&& !selectedItemName.equals(getString(R.string.unknown_artist_name)) ? false : true;
			ViewGroup header = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.testlayout, null);
			TextView text = (TextView) header.findViewById(R.id.header);
			text.setText(selectedItemName);
			menu.setHeaderView(header);

			if (!unknown)
				menu.add(Menu.NONE, 19, Menu.NONE, R.string.search_title);
		} else {
			menu.add(Menu.NONE, 22, Menu.NONE, R.string.play_selection);
			SubMenu sub = menu.addSubMenu(Menu.NONE, 28, Menu.NONE, R.string.add_to_playlist);
			// Album mode repeats the artist branch, using the album set of IDs.
			List<String> list = DataStore.getInstance(context).getDatabase().getPlaylistNames(false);
			sub.clear();
			sub.add(1, 24, Menu.NONE, R.string.new_playlist);
			if (list != null && list.size() > 0) {
				for (String s : list) {
					Intent intent = new Intent();
					intent.putExtra("playlist", s);
					sub.add(1, 20, Menu.NONE, s).setIntent(intent);
				}
			}
			menu.add(Menu.NONE, 26, Menu.NONE, R.string.delete_item);

			AdapterContextMenuInfo mi = (AdapterContextMenuInfo) menuInfo;
			gridView.smoothScrollToPosition(mi.position);

			selectedItem = (AlbumOrArtistInfor) adapter.getItem(mi.position);
			String selectedItemName = selectedItem.getName();
			boolean unknown = (selectedItemName != null) && !selectedItemName.equals(getString(R.string.unknown_album_name))
					&& !selectedItemName.equals(getString(R.string.unknown_artist_name)) ? false : true;
			ViewGroup header = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.testlayout, null);
			final TextView text = (TextView) header.findViewById(R.id.header);
			text.setText(selectedItemName);
			menu.setHeaderView(header);

			if (!unknown)
				menu.add(Menu.NONE, 19, Menu.NONE, R.string.search_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both tabs use ID 19, so only the tab on screen, whose menu this is, handles it.
		if (!getUserVisibleHint())
			return false;
		final int itemId = item.getItemId();
		if (isArtist) {
			switch (itemId) {

			case 19:
				searchMedia();
				return true;
			case 21:
				// The playlist name comes from the Intent that the menu builder attached to this
				// item.
				String playListName = item.getIntent().getExtras().getString("playlist");
				List<AudioInfor> audios = selectedItem.getListAudioChild();
				for (AudioInfor info : audios) {
					String path = info.getAudioPath();
					String audioId = info.getAudioId();
					DataStore.getInstance(activity).getDatabase().addPlaylistAudio(playListName, path, audioId);
				}
				// The track count is used both to choose the plural form and as the format
				// argument, so 3 tracks gives the plural message with 3 filled in.
				final String playListMes = activity.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist,
						audios.size(), audios.size());
				Toast.makeText(activity, playListMes, Toast.LENGTH_SHORT).show();
				activity.refreshPlaylists();
				return true;
			case 23:
				List<AudioInfor> songs = selectedItem.getListAudioChild();
				// Playback starts at index 0 of the item's tracks, and only if PlaybackUtils
				// accepts the list.
				if (!PlaybackUtils.isInvalidList(songs))
					PlaybackUtils.playAll(context, songs, 0);
				return true;
			case 25:
				PlaybackUtils.addToNewPlaylist(activity, selectedItem.getListAudioChild(), true);
				return true;
			case 27:
				try {
					// check song is playing in list
					long audioId = PlaybackUtils.service != null ? PlaybackUtils.service.getAudioId() : -1L;
					boolean isPlaying = false;
					List<AudioInfor> info = selectedItem.getListAudioChild();
					for (AudioInfor audio : info) {
						// Each track's string ID is parsed to compare with the service's current
						// ID; with no service bound the current ID is -1.
						long songId = Long.parseLong(audio.getAudioId());

						if (audioId == songId) {
							isPlaying = true;
							break;
						}
					}

					if (isPlaying) {
						CustomDialog dl = new CustomDialog(context, null);
						dl.setDialogTitle("Error!");
						dl.setDialogMessage(context.getResources().getString(R.string.mes_song_playing));
						dl.setPositiveAction(null, true, null);
						dl.show();
						// Deleting is refused while one of the item's tracks is playing, and false
						// is returned, so the selection is not reported as consumed.
						return false;
					}
				} catch (RemoteException e) {
					// If asking the service fails, the error is only logged and the delete prompt
					// below is still shown.
					e.printStackTrace();
				}

				String artistName = selectedItem.getName();
				// The prompt wording depends on whether the primary external storage is removable.
				String desc = Environment.isExternalStorageRemovable() ? getString(R.string.delete_song_desc, artistName)
						: getString(R.string.delete_song_desc_nosdcard, artistName);

				final CustomDialog dialog = new CustomDialog(context, "SHOW_DIALOG_DELETING");
				dialog.setDialogMessage(desc);
				dialog.setPositiveAction(null, true, new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// selectedItem is read when the button is clicked, not when the dialog is
						// built, so the tracks deleted are those of the item selected at that
						// moment.
						if (PlaybackUtils.deleteTracks(context, selectedItem.getListAudioChild())) {
							activity.refreshLibrary();
						}
						dialog.dismiss();
					}
				});
				dialog.show();

				return true;
			default:
				break;
			}
		} else {
			switch (itemId) {

			// Album mode mirrors the artist branch above, with IDs 20, 22, 24 and 26 in place of
			// 21, 23, 25 and 27.
			case 19:
				searchMedia();
				return true;
			case 20:
				String playListName = item.getIntent().getExtras().getString("playlist");
				List<AudioInfor> audios = selectedItem.getListAudioChild();
				for (AudioInfor info : audios) {
					String path = info.getAudioPath();
					String audioId = info.getAudioId();
					DataStore.getInstance(activity).getDatabase().addPlaylistAudio(playListName, path, audioId);
				}
				final String playListMes = activity.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist,
						audios.size(), audios.size());
				Toast.makeText(activity, playListMes, Toast.LENGTH_SHORT).show();
				activity.refreshPlaylists();
				return true;
			case 22:
				List<AudioInfor> songs = selectedItem.getListAudioChild();
				if (!PlaybackUtils.isInvalidList(songs))
					PlaybackUtils.playAll(context, songs, 0);
				return true;
			case 24:
				PlaybackUtils.addToNewPlaylist(activity, selectedItem.getListAudioChild(), true);
				return true;
			case 26:
				try {
					// check song is playing in list
					long audioId = PlaybackUtils.service != null ? PlaybackUtils.service.getAudioId() : -1L;
					boolean isPlaying = false;
					List<AudioInfor> info = selectedItem.getListAudioChild();
					for (AudioInfor audio : info) {
						long songId = Long.parseLong(audio.getAudioId());

						if (audioId == songId) {
							isPlaying = true;
							break;
						}
					}

					if (isPlaying) {
						CustomDialog dl = new CustomDialog(context, null);
						dl.setDialogTitle("Error!");
						dl.setDialogMessage(context.getResources().getString(R.string.mes_song_playing));
						dl.setPositiveAction(null, true, null);
						dl.show();
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				String artistName = selectedItem.getName();
				String desc = Environment.isExternalStorageRemovable() ? getString(R.string.delete_song_desc, artistName)
						: getString(R.string.delete_song_desc_nosdcard, artistName);

				final CustomDialog dialog = new CustomDialog(context, "SHOW_DIALOG_DELETING");
				dialog.setDialogMessage(desc);
				dialog.setPositiveAction(null, true, new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (PlaybackUtils.deleteTracks(context, selectedItem.getListAudioChild())) {
							activity.refreshLibrary();
						}
						dialog.dismiss();
					}
				});
				dialog.show();

				return true;
			default:
				break;
			}
		}
		// IDs this fragment did not add fall through to the default handling.
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens a chooser for a media search. The item name is sent both as the artist or album extra
	 * and as the generic search query.
	 */
	private void searchMedia() {
		Intent i = new Intent();
		i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		// NEW_TASK lets the search activity start outside this activity's task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String query = selectedItem.getName();
		if (isArtist) {
			i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, query);
			i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
		} else {
			i.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, query);
			i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
		}
		String titleName = getString(R.string.mediasearch, query);
		i.putExtra(SearchManager.QUERY, query);
		// The chooser is titled with the mediasearch string formatted with the item name.
		startActivity(Intent.createChooser(i, titleName));
	}

	/**
	 * Holds a list of albums or artists taken from PlaybackUtils, chosen by isArtistMode; refresh
	 * swaps in a new list. It reads the fragment's default bitmaps and the activity's typeface.
	 */
	private class AlbumOrArtistAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private boolean isArtistMode;
		private final Drawable appIcon;
		private final BitmapDrawable albumDefaultDrawable, artistDefaultDrawable;
		private final Resources resources;
		private final String albumSongSeparator, unknownAlbumName, unknownArtistName;
		private final Drawable playingIcon;
		private List<AlbumOrArtistInfor> items;

		public AlbumOrArtistAdapter(Context context, boolean isArtistMode) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.isArtistMode = isArtistMode;
			
			Resources resources = this.context.getResources();
			playingIcon = resources.getDrawable(R.drawable.indicator_ic_mp_playing_list);
			appIcon = resources.getDrawable(R.drawable.ic_launcher);
			albumDefaultDrawable = new BitmapDrawable(context.getResources(), albumDefaultBitmap);
			artistDefaultDrawable = new BitmapDrawable(artistDefaultBitmap);
			albumDefaultDrawable.setFilterBitmap(false);
			albumDefaultDrawable.setDither(false);
			this.resources = context.getResources();
			albumSongSeparator = context.getString(R.string.albumsongseparator);
			unknownAlbumName = context.getString(R.string.unknown_album_name);
			unknownArtistName = context.getString(R.string.unknown_artist_name);
			
			
			if(!isArtistMode) {
				// The list is fetched once here; if it is null, getCount reports 0 and the grid
				// stays empty.
				items = PlaybackUtils.getAlbums();
			}else {
				items = PlaybackUtils.getArtists();
			}
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Positions come from the grid, so they stay within the range reported by getCount.
			return items.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row ID, so IDs are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int arg0, View view, ViewGroup arg2) {
			ViewHolder holder = null;
			// A new cell is inflated only when the grid has none to recycle; its child views are
			// found once and cached in a ViewHolder tag.
			if (view == null) {
				view = inflater.inflate(R.layout.album_list_item, null);
				holder = new ViewHolder();
				holder.line1 = (TextView) view.findViewById(R.id.line1);
				holder.line2 = (TextView) view.findViewById(R.id.line2);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.line1.setTypeface(activity.typeface);
				holder.line2.setTypeface(activity.typeface);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			AlbumOrArtistInfor infor = items.get(arg0);
			// Any exception while binding is swallowed, and the cell is returned filled as far as
			// binding got.
			try {
				if(!isArtistMode) {
					String name = infor.getName();
					// A null name or MediaStore's unknown marker is shown as the localized unknown
					// album name, and then no artwork is loaded.
					boolean unknown = name == null || name.equals(MediaStore.UNKNOWN_STRING);
					if (unknown)
						name = unknownAlbumName;
					holder.line1.setText(name);
					StringBuilder builder = new StringBuilder();
					int numsong = infor.getListAudioChild().size();
					StringBuilder songbuilder = new StringBuilder();
					Formatter songformatter = new Formatter(songbuilder, Locale.getDefault());
					Resources r = activity.getResources();
					// One song uses the fixed onesong text; any other count, 0 included, uses the
					// Nsongs plural, e.g. 12 formats the chosen pattern with 12.
					if (numsong == 1) {
						builder.append(activity.getString(R.string.onesong));
					} else {
						String songs = r.getQuantityText(R.plurals.Nsongs, numsong).toString();
						songbuilder.setLength(0);
						songformatter.format(songs, numsong);
						builder.append(songbuilder);
					}

					holder.line2.setText(builder.toString());
					
					final ImageView icon = holder.icon;
					final String id = infor.getID();
					// A recycled row may still show another album's art: the default shows until
					// this album's own art arrives, and the tag names the album the row is for.
					icon.setTag(id);
					icon.setBackgroundDrawable(albumDefaultDrawable);
					
					// load the album artwork off the UI thread
					if (!unknown && id != null && id.length() != 0) {
						// Each bind of a known album starts its own thread, so fast scrolling
						// starts one thread per cell shown.
						new Thread(new Runnable() {
							@Override
							public void run() {
								long albumId = Long.parseLong(id);
								// The album's default drawable is passed to the artwork lookup as
								// its fallback.
								final Drawable drawable = PlaybackUtils.getArtwork(activity, albumId, albumDefaultDrawable, null);
							

								// Views are updated only on the UI thread, and only while the row
								// is still for this album. The artwork is set as the background,
								// with the padding cleared.
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Applies the artwork only if the cell's tag still holds
										// this album's ID, since a recycled cell may already show
										// another album.
										if (id.equals(icon.getTag())) {
											icon.setBackgroundDrawable(drawable);
											icon.setPadding(0, 0, 0, 0);
										}
									}
								});
								
							}
						}).start();
						
						
					}
				}else {
					String name = infor.getName();
					boolean unknown = name == null || name.equals(MediaStore.UNKNOWN_STRING);
					if (unknown)
						name = unknownArtistName;
					holder.line1.setText(name);
					StringBuilder builder = new StringBuilder();
					int numsong = infor.getListAudioChild().size();
					StringBuilder songbuilder = new StringBuilder();
					Formatter songformatter = new Formatter(songbuilder, Locale.getDefault());
					Resources r = activity.getResources();
					if (numsong == 1) {
						builder.append(activity.getString(R.string.onesong));
					} else {
						String songs = r.getQuantityText(R.plurals.Nsongs, numsong).toString();
						songbuilder.setLength(0);
						songformatter.format(songs, numsong);
						builder.append(songbuilder);
					}

					holder.line2.setText(builder.toString());
					ImageView icon = holder.icon;
					// Artist cells always show the default artist picture, set as the image rather
					// than the background, and nothing is loaded in the background.
					icon.setImageDrawable(artistDefaultDrawable);
				}
			} catch (Exception e) {
			}
			return view;
		}
		
		public void refresh() {
			// Fetches the list again in the adapter's mode and tells the grid to rebind its
			// visible cells.
			if(!isArtistMode) {
				items = PlaybackUtils.getAlbums();
			}else {
				items = PlaybackUtils.getArtists();
			}
			
			notifyDataSetChanged();
		}

		/**
		 * Caches the two text lines and the icon of one cell, stored as that cell's tag.
		 */
		private class ViewHolder {
			TextView line1, line2;
			ImageView icon;
		}

	}

}
