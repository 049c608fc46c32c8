/*
 * Lists every track of MainMusicActivity.trackList in a RecyclerView and plays from the tapped
 * row, either by moving the bound service's queue or by starting playAll. A long press builds a
 * context menu (play, add to playlist, ringtone, delete, media search). onCreateContextMenu
 * records selectedPosition and selectedSong, which onContextItemSelected and startMediaSearch then
 * act on. The adapter holds the static track list itself, so refresh only notifies it. The adapter
 * constructor stores fonts in fragment fields that each view holder reads when it is created.
 */
package com.na.android.slidingtabs;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.na.dropbox.DataStore;

import java.util.ArrayList;
import java.util.List;

import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.PlaybackUtils;
import app.utils.BitmapUtils;
import app.utils.CustomDialog;
import app.utils.GifImageView;

public class TabSongsFragment extends Fragment implements OnCreateContextMenuListener{

	private View rootView;
	private RecyclerView recyclerView;
	private TrackAdapter adapter;
	private int tabPosition;
	/**
	 * Static, so shared by every instance and overwritten by each two-arg construction and by
	 * onCreate.
	 */
	private static Context appContext;
	private MainMusicActivity activity;
	private AudioInfor selectedSong;
	private int selectedPosition;
	private RecyclerView.LayoutManager layoutManager;
	//Custom fonts
	public Typeface typefaceRegular;
	public Typeface typefaceBoldItalic;
	public Typeface typefaceBold;
	public Typeface typefaceItalic;
	/**
	 * View holders attach this listener in their constructor, so it has to be set before the
	 * adapter creates any holder.
	 */
	public OnCreateContextMenuListener contextMenuListener;

	public TabSongsFragment(int tab, Context context) {
		this.tabPosition = tab;
		appContext = context;
		// The cast throws ClassCastException when the context is not a MainMusicActivity.
		activity = (MainMusicActivity) appContext; 
	}
	/**
	 * Used when the framework recreates the fragment. The activity first comes from the static
	 * context stored by the last two-arg construction, which may be stale or null; onCreate then
	 * takes the live host.
	 */
	public TabSongsFragment(){
		activity = (MainMusicActivity) appContext;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the activity taken in the constructor with the live host.
		activity = (MainMusicActivity) getActivity();
		appContext = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_tab_recycler_view, null);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.listview_downloaded);
		recyclerView .setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView .setLayoutManager(layoutManager);
		
		// Assigned before the adapter is built, because the holders read it when they are created.
		contextMenuListener = this;
		// Passes the static list itself, so changes made to trackList elsewhere show after
		// refresh.
		adapter = new TrackAdapter(MainMusicActivity.trackList, activity, R.layout.track_list_item_music);
		recyclerView.setAdapter(adapter);
		
		return rootView;
	}
	
	/**
	 * Works only after onCreateView, because adapter is null before it.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		// Reads the position tag set in onBindViewHolder.
		selectedPosition = (Integer) v.getTag();
		ViewGroup item = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.testlayout, null);
		TextView tv = (TextView) item.findViewById(R.id.header);
		tv.setText(MainMusicActivity.trackList.get(selectedPosition).getAudioName());
		menu.setHeaderView(item);
		menu.add(0, 5, 0, R.string.play_selection);
		
		// Submenu items use group 1: id 4 starts a new playlist, and every existing playlist gets
		// id 3 with its name in a "playlist" extra, which case 3 reads back to tell them apart.
		SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
		List<String> playlists = DataStore.getInstance(appContext).getDatabase().getPlaylistNames(false);
		
		sub.clear();
		sub.add(1, 4, 0, R.string.new_playlist);
		// A null or empty result leaves only the new-playlist entry.
		if(playlists != null && playlists.size() > 0){
			for (String string : playlists) {
				Intent intent = new Intent();
				intent.putExtra("playlist", string);
				sub.add(1, 3, 0, string).setIntent(intent);
			}
		}
		
		menu.add(0, 2, 0, R.string.ringtone_menu);
		menu.add(0, 10, 0, R.string.delete_item);
		
		recyclerView.scrollToPosition(selectedPosition);
		// Cases 2, 3, 4, 10 and 18 and startMediaSearch all use this song, so they depend on this
		// menu having been built.
		selectedSong = MainMusicActivity.trackList.get(selectedPosition);
		menu.add(0, 18, 0, R.string.search_title);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case 5:
			//play selected song
			int positionSong = selectedPosition;
			// With the service bound, only its queue position moves; otherwise playAll starts the
			// whole trackList at this position. Exceptions are printed and not rethrown.
			if(MainMusicActivity.serviceBound){
				try {
					PlaybackUtils.service.setQueuePosition(positionSong);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				PlaybackUtils.playAll(activity, MainMusicActivity.trackList,positionSong);
			}
			handled = true;
			break;
		case 2:
			// The audio id is stored as a string and parsed to a long for setRingtone.
			long audioId = Long.parseLong(selectedSong.getAudioId());
			PlaybackUtils.setRingtone(activity, audioId);
			handled = true;
			break;
			
		case 3:
			//Add song to selecting playlist
			String playlistName = item.getIntent().getExtras().getString("playlist");
			DataStore.getInstance(appContext).getDatabase().addPlaylistAudio(playlistName, selectedSong.getAudioPath(), selectedSong.getAudioId());
			final Resources resources = getResources();
			// The quantity 1 both picks the plural form and fills its format argument.
			String mes = resources.getQuantityString(R.plurals.NNNtrackstoplaylist, 1, 1);
			Toast.makeText(appContext,mes, Toast.LENGTH_SHORT).show();
			
			// Refreshes the playlist tab so its song counts include the added track.
			activity.refreshPlaylists();
			
			handled = true;
			break;
			
		case 4:
			List<AudioInfor> trackForPlaylist = new ArrayList<AudioInfor>();
			trackForPlaylist.add(selectedSong);
			// Wraps the one song in a list for the new-playlist flow.
			PlaybackUtils.addToNewPlaylist(activity, trackForPlaylist, true);
			handled = true;
			break;
			
		case 10:
			// A song that is currently playing can't be deleted
			long id = Long.parseLong(selectedSong.getAudioId());
			try{
				if(PlaybackUtils.service != null && PlaybackUtils.service.getAudioId() == id){
					final CustomDialog error = new CustomDialog(appContext, null);
					error.setDialogTitle("Error!");
					error.setDialogMessage(appContext.getResources().getString(R.string.mes_song_playing));
					error.setPositiveAction(null, true, null);
					error.show();
					
					break;
				}
			}catch (RemoteException e){
				e.printStackTrace();
			}
			
			
			String message;
			String name = selectedSong.getAudioName();
			// The wording depends on whether external storage is removable.
			if (Environment.isExternalStorageRemovable()) {
			    message = getString(R.string.delete_song_desc,name);
			} else {
			    message = getString(R.string.delete_song_desc_nosdcard, name);
			}
			final CustomDialog dialog = new CustomDialog(appContext, "SHOW_DIALOG_DELETING");
			dialog.setDialogMessage(message);
			dialog.setPositiveAction(null, true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<AudioInfor> toDelete = new ArrayList<AudioInfor>();
					toDelete.add(selectedSong);
					
					// refreshAll runs only when deleteTracks reports success; the adapter is
					// notified either way.
					boolean del = PlaybackUtils.deleteTracks(activity, toDelete);
					if(del) activity.refreshAll();
					
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			dialog.show();
			
			handled = true;
			break;
		case 18:
			startMediaSearch();
			handled = true;
			break;
			
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	/**
	 * Builds a media-search intent for the selected song. With artist "A" and title "B" the query
	 * is "A B" and the artist extra is set; with the unknown artist string the query is just "B".
	 * The album extra is added only for a known album.
	 */
	private void startMediaSearch() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		
		String title = selectedSong.getAudioName();
		String query = title;
		if (MediaStore.UNKNOWN_STRING.equals(selectedSong.getAudioArtist())) {
			query = selectedSong.getAudioName();
		} else {
			query = selectedSong.getAudioArtist() + " "
				+ selectedSong.getAudioName();
			intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, selectedSong.getAudioArtist());
		}
		if (!MediaStore.UNKNOWN_STRING.equals(selectedSong.getAudioAlbum())) {
			intent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, selectedSong.getAudioAlbum());
		}
		intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
		String chooserTitle = getString(R.string.mediasearch, title);
		intent.putExtra(SearchManager.QUERY, query);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}
	
	/**
	 * Adapter that binds the track list to the recycler view.
	 */
	private class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {
		/**
		 * Refers to the list passed in, not a copy.
		 */
		private List<AudioInfor> tracks = new ArrayList<AudioInfor>();
		private LayoutInflater inflater;
		private Activity activity = null;
		/**
		 * Reused on every bind and cleared before each use, so it holds one artist line at a time.
		 */
		private final StringBuilder summaryBuilder = new StringBuilder();
		private final String unknownArtistName;
		private final String unknownAlbumName;
		private int layoutResId;
		
		
		TrackAdapter(List<AudioInfor> tracks, Activity activity, int layout){
			super();
			this.tracks = tracks;
			this.activity = activity;
			unknownArtistName = activity.getString(R.string.unknown_artist_name);
			unknownAlbumName = activity.getString(R.string.unknown_album_name);
			inflater = LayoutInflater.from(this.activity);
			layoutResId = layout;
			
			//Font text
			typefaceRegular = Typeface.createFromAsset(this.activity.getAssets(),"UTM_Avo.ttf");
	        typefaceBoldItalic = Typeface.createFromAsset(this.activity.getAssets(),"UTM_AvoBold_Italic.ttf");
	        typefaceBold = Typeface.createFromAsset(this.activity.getAssets(),"UTM_AvoBold.ttf");
	        typefaceItalic = Typeface.createFromAsset(this.activity.getAssets(),"UTM_AvoItalic.ttf");
	    }

		@Override
		public int getItemCount() {
			return tracks != null ? tracks.size() : 0;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public void onBindViewHolder(TrackViewHolder holder, int position) {
			// Tags the row with its position for onCreateContextMenu.
			holder.getItemView().setTag(position);
			AudioInfor infor = tracks.get(position);
			try {
				// Uses the default icon when no album bitmap is returned; an exception anywhere
				// here is caught below.
				Bitmap albumBitmap = PlaybackUtils.getAlbumArt(infor.getAlbumArt()).getAlbumBitmap();
				if (albumBitmap != null) {
					Bitmap bitmap = BitmapUtils.createIconBitmap(albumBitmap);
					holder.iconView.setImageBitmap(bitmap);
				} else {
					holder.iconView.setImageResource(R.drawable.ic_music_df);
				}
				String audioName = infor.getAudioName();
				holder.trackNameView.setText(audioName);
				// Duration is in milliseconds, so 185000 gives 185 s; anything under 1000 gives 0
				// and an empty duration.
				int seconds = infor.getAudioDuration() / 1000;
				if (seconds == 0) {
					holder.durationView.setText("");
				} else {
					holder.durationView.setText(PlaybackUtils.formatTime(activity, seconds));
				}
				StringBuilder builder = summaryBuilder;
				builder.delete(0, builder.length());
				String audioArtist = infor.getAudioArtist();
				// A null artist or MediaStore.UNKNOWN_STRING shows the localized unknown-artist
				// name.
				if (audioArtist != null && !audioArtist.equals(MediaStore.UNKNOWN_STRING)) {
					builder.append(audioArtist);
				} else {
					builder.append(unknownArtistName);
				}
				int length = builder.length();
				// The buffer grows only when the artist text is longer; it starts at 200
				// characters in the holder.
				if (holder.artistChars.length < length) {
					holder.artistChars = new char[length];
				}
				builder.getChars(0, length, holder.artistChars, 0);
				holder.artistView.setText(holder.artistChars, 0, length);
				// -1 stands for no service; the match is done on strings against the track's id.
				long currentId = PlaybackUtils.service != null ? PlaybackUtils.service.getAudioId() : -1L;
				if (infor.getAudioId().equals(String.valueOf(currentId))) {
					holder.playIndicatorView.setVisibility(View.VISIBLE);
					try {
						// The animated drawable is started in a posted runnable, which runs on the
						// UI thread after this bind returns.
						if (PlaybackUtils.service.isPlaying()) {
							holder.playIndicatorView.setImageResource(R.drawable.music_anim);
							final Animatable animation = (Animatable) holder.playIndicatorView.getDrawable();
							final ImageView indicator = holder.playIndicatorView;
							holder.playIndicatorView.post(new Runnable() {
								@Override
								public void run() {
									animation.start();
									indicator.invalidate();
								}
							});
						} else {
							holder.playIndicatorView.setImageResource(R.drawable.music4);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					// Hidden on every other row because recycled holders may still show the
					// indicator.
					holder.playIndicatorView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Binding errors leave the row as it is
			}
		}
		
		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Inflating with the parent but not attaching gives the row the RecyclerView's layout
			// params.
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
			return new TrackViewHolder(v);
		}
	}
	
	// View holder for a track row
	public class TrackViewHolder extends RecyclerView.ViewHolder implements OnClickListener{
		public View itemView;
		public TextView trackNameView;
		public TextView artistView;
		public TextView durationView;
		public GifImageView playIndicatorView;
		public ImageView iconView;
		public CharArrayBuffer artistBuffer;
		public char[] artistChars;
		
		public View getItemView(){
			return itemView;
		}
		
		public TrackViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			trackNameView = (TextView) itemView.findViewById(R.id.track_name);
			artistView = (TextView) itemView.findViewById(R.id.track_artist);
			durationView = (TextView) itemView.findViewById(R.id.duration);
			playIndicatorView = (GifImageView) itemView.findViewById(R.id.play_indicator_gif);
			iconView = (ImageView) itemView.findViewById(R.id.icon);
			// The icon is forced visible and the divider, when the layout has one, is hidden.
			iconView.setVisibility(View.VISIBLE);
			
			View div = itemView.findViewById(R.id.divide_child);
			if(div != null)
				div.setVisibility(View.GONE);
			artistBuffer = new CharArrayBuffer(100);
			artistChars = new char[200];
				
			// typefaceRegular is set by the TrackAdapter constructor, which runs before the
			// adapter creates any holder.
			trackNameView.setTypeface(typefaceRegular);
			artistView.setTypeface(typefaceRegular);
			durationView.setTypeface(typefaceRegular);
			
			itemView .setOnClickListener(this);
			// Uses the fragment's listener, which onCreateView sets before the adapter exists.
			itemView .setOnCreateContextMenuListener(contextMenuListener);
			
			
		}

		@Override
		public void onClick(View v) {
			// Uses the row's current layout position, so it stays correct after items move.
			int pos = getLayoutPosition();
			
			// Same choice as the play menu item: move the bound service's queue, or start playAll
			// with the full list.
			if(MainMusicActivity.serviceBound){
				try {
					PlaybackUtils.service.setQueuePosition(pos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				PlaybackUtils.playAll(activity, MainMusicActivity.trackList, pos);
			}
		}
		
	}

}
