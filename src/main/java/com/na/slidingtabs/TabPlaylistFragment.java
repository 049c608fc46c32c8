/*
 * Shows the playback service's current queue as a RecyclerView list, highlights the row whose
 * track the service is playing, and turns a tap into a jump to that queue position. onCreateView
 * builds the adapter over the tracks list and loads the queue through reloadTracks. It then
 * scrolls to the service's queue position and registers two receivers. Queue and meta broadcasts
 * reload or redraw the rows and scroll, while media-scan broadcasts post a handler message that
 * reloads the queue. onPause drops pending reload messages, and onDestroy unregisters both
 * receivers and clears the static host shared by every instance.
 */
package com.na.slidingtabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.MediaPlaybackActivity;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;
import app.utils.BitmapUtils;
import app.utils.GifImageView;

public class TabPlaylistFragment extends Fragment {
	/**
	 * Filled by PlaylistAdapter's constructor; each view holder reads regularTypeface when it is
	 * built, which is after the adapter exists because holders come from onCreateViewHolder.
	 */
	public Typeface regularTypeface;
	public Typeface boldItalicTypeface;
	public Typeface boldTypeface;
	public Typeface italicTypeface;
	/**
	 * Static so that the no-argument constructor, which the framework uses when it recreates the
	 * fragment, can still pick up a host. It holds the most recent host until a page is destroyed;
	 * onCreate takes the live one.
	 */
	private static Context hostContext;
	private View rootView;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private PlaylistAdapter adapter;
	/**
	 * Host typed as MediaPlaybackActivity: the receivers are registered and unregistered on it,
	 * and the meta branch calls its refreshNowPlaying.
	 */
	private MediaPlaybackActivity activity;

	/**
	 * MediaStore audio columns for a track's id, title, file path, album, artist and duration.
	 */
	private String[] projection = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DURATION,
	};

	/**
	 * Set to an empty array when reloadTracks fails.
	 */
	long[] playlistIds;
	private int tabIndex;
	/**
	 * Handed to the adapter at creation; reloadTracks replaces this reference with a new list and
	 * passes that list on through setTracks.
	 */
	private List<AudioInfor> tracks = new ArrayList<AudioInfor>();
	public TabPlaylistFragment() {
		// Casts whatever static host is set; when it is null, activity stays null until onCreate
		// assigns the live one.
		activity = (MediaPlaybackActivity) hostContext;
	}

	public TabPlaylistFragment(int ind, Context context) {
		tabIndex = ind;
		hostContext = context;
		activity = (MediaPlaybackActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The live host, also for a fragment the framework recreated with a stale or no hostContext.
		activity = (MediaPlaybackActivity) getActivity();
		hostContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.layout_tab_recycler_view, null);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.listview_downloaded);
		// The RecyclerView's own size does not depend on its contents, so changes to the list do
		// not trigger a new layout of the view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		
		// Scanner and unmount broadcasts carry a file: URI. A filter that declares a data scheme
		// matches only intents with that scheme, so addDataScheme("file") is what lets these
		// actions match at all.
		final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        activity.registerReceiver(mediaScanReceiver, filter);
        
		// The adapter starts with the same list object as the fragment; the row layout resource is
		// passed in so that onCreateViewHolder can inflate it.
		adapter = new PlaylistAdapter(tracks, activity, R.layout.track_list_item_music);
  	    recyclerView.setAdapter(adapter);
		// Loads the queue before scrolling, so the position asked for below has rows to scroll to.
		reloadTracks();
		// The service may not be bound yet; in that case the list is left at the top.
		if(PlaybackUtils.service !=null) {
			try {
				scrollToPosition(PlaybackUtils.service.getQueuePosition());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Meta changes redraw the rows and scroll to the queue position, while queue changes
		// reload the rows.
		IntentFilter f = new IntentFilter();
		f.addAction("com.app.studio.mp3player.metachanged");
		f.addAction("com.app.studio.mp3player.queuechanged");
		activity.registerReceiver(metaChangedReceiver, f);
		// Runs the meta branch once by hand, so the scroll position, the playing highlight and the
		// host's now-playing view reflect the current state without waiting for the first
		// broadcast.
		metaChangedReceiver.onReceive(activity, new Intent(
                "com.app.studio.mp3player.metachanged"));
		return rootView;
	}
	
	/**
	 * Guards calls made before onCreateView has found the list.
	 */
	private void scrollToPosition(int selectPosition) {
		if (recyclerView != null) {
			recyclerView.scrollToPosition(selectPosition);
		}
	}

	/**
	 * Inner (non-static) class so it can read the fragment's typefaces and its tracks field.
	 */
	public class PlaylistViewHolder extends
			RecyclerView.ViewHolder implements
			View.OnClickListener {
		public TextView titleView;
		public TextView artistView;
		public TextView durationView;
		public GifImageView playIndicatorGif;
		public ImageView iconView;
		public CharArrayBuffer artistBuffer;
		/**
		 * Reusable buffer for the artist text; onBindViewHolder replaces it with a larger array
		 * only when a name is longer than 200 characters.
		 */
		public char[] artistChars;
		
		public PlaylistViewHolder(final View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_name);
			artistView = (TextView) itemView.findViewById(R.id.track_artist);
			durationView = (TextView) itemView.findViewById(R.id.duration);
			playIndicatorGif = (GifImageView) itemView.findViewById(R.id.play_indicator_gif);
			iconView = (ImageView)
					itemView.findViewById(R.id.icon);
			iconView.setVisibility(View.VISIBLE);
			View divideView = itemView.findViewById(R.id.divide_child);
			if (divideView != null) {
				divideView.setVisibility(View.GONE);
			}
			artistBuffer = new CharArrayBuffer(100);
			artistChars = new char[200];
			titleView.setTypeface(regularTypeface);
			artistView.setTypeface(regularTypeface);
			durationView.setTypeface(regularTypeface);
			itemView.setTag(getLayoutPosition());
            itemView.setOnClickListener(this);
		}
		
		@Override
        public void onClick(View view) {
			if(PlaybackUtils.service != null && tracks != null) {
				try {
					PlaybackUtils.service.setQueuePosition(getLayoutPosition());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
	}

	/**
	 * Keeps its own reference to the track list; setTracks swaps that reference and redraws every
	 * row.
	 */
	private class PlaylistAdapter extends
            RecyclerView.Adapter<PlaylistViewHolder> {
		/**
		 * One builder is reused by every bind and cleared at its start, which avoids allocating a
		 * builder for each row.
		 */
		private final StringBuilder artistBuilder = new StringBuilder();
		private Activity activity = null;
		private List<AudioInfor> tracks = new ArrayList<AudioInfor>();
		private TextView emptyView;
		private LayoutInflater inflater;
		private int itemLayoutRes;
		private final String unknownArtist;
		private final String unknownAlbum;
		PlaylistAdapter(List<AudioInfor> tracks, Activity context, int itemLayoutRes) {
			this.tracks = tracks;
			activity = context;
			emptyView = (TextView)activity.findViewById(R.id.no_song_txt);
			unknownArtist = activity.getString(R.string.unknown_artist_name);
			unknownAlbum = activity.getString(R.string.unknown_album_name);
			inflater = LayoutInflater.from(activity);
			this.itemLayoutRes = itemLayoutRes;
			// Loads the four typefaces from the assets into the fragment's public fields.
			regularTypeface = Typeface.createFromAsset(activity.getAssets(), "UTM_Avo.ttf");
			boldItalicTypeface = Typeface.createFromAsset(activity.getAssets(), "UTM_AvoBold_Italic.ttf");
			boldTypeface = Typeface.createFromAsset(activity.getAssets(), "UTM_AvoBold.ttf");
			italicTypeface = Typeface.createFromAsset(activity.getAssets(), "UTM_AvoItalic.ttf");
		}
        
        @Override
        public int getItemCount() {
            // A null list shows as zero rows.
            return tracks != null ? tracks.size() : 0;
        }
        
        @Override
        public long getItemId(int position) {
        	return position;
        }
        @Override
        public PlaylistViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        	// Passing the parent with attachToRoot false gives the row the parent's layout params;
        	// the RecyclerView attaches the row itself.
        	final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
            return new PlaylistViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(final PlaylistViewHolder holder, final int position) {
        	// Everything below is inside one try. If any step throws, the catch at the end drops
        	// the exception and binding of this row stops at that step.
        	AudioInfor track = tracks.get(position);
        	try {
                // Uses the album art when it exists and a default icon when the bitmap is null.
                Bitmap albumBitmap = PlaybackUtils.getAlbumArt(track.getAlbumArt()).getAlbumBitmap();
                if(albumBitmap != null) {
                	Bitmap bitmap = BitmapUtils.createIconBitmap(albumBitmap);
    				
                	holder.iconView.setImageBitmap(bitmap);
                } else {
                	holder.iconView.setImageResource(R.drawable.ic_music_df);
                }
                String name = track.getAudioName();
                holder.titleView.setText(name);
                // Converts milliseconds to whole seconds by truncation: 59,999 ms gives 59. A
                // track under 1,000 ms gives 0 and shows an empty duration.
                final int secs = track.getAudioDuration() / 1000;
                if(secs == 0) {
                	holder.durationView.setText("");
                } else {
					holder.durationView.setText(PlaybackUtils.formatTime(activity, secs));
				}
                final StringBuilder builder = artistBuilder;
                // Empties the shared builder left over from the previous bind.
                builder.delete(0, builder.length());
                String artist = track.getAudioArtist();
                // A null artist, or MediaStore's unknown-artist marker, shows the localized
                // unknown-artist string instead.
                if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                	builder.append(unknownArtist);
                } else {
					builder.append(artist);
				}
                final int len = builder.length();
                // The buffer only grows. A 250-character artist replaces the 200-char array with a
                // 250-char one, which later rows then reuse.
                if (holder.artistChars.length < len) {
                	holder.artistChars = new char[len];
                }
                builder.getChars(0, len, holder.artistChars, 0);
                holder.artistView.setText(holder.artistChars, 0, len);
                // Stays -1 when no service is bound, so it is compared as the string "-1".
                long playingId = -1;
                if(PlaybackUtils.service != null) {
                	playingId = PlaybackUtils.service.getAudioId();
                }
				// The track's id is a string, so the playing id is turned into decimal text first:
				// track id "42" matches playing id 42.
				if(track.getAudioId().equals(String.valueOf(playingId))) {
					holder.playIndicatorGif.setVisibility(View.VISIBLE);
					try {
						if(PlaybackUtils.service.isPlaying()) {
							// The animated drawable is started in a posted runnable, so it starts
							// on a later pass of the UI thread's queue, after this bind has set it
							// on the view.
							holder.playIndicatorGif.setImageResource(R.drawable.music_anim);
							final Animatable animation = (Animatable) holder.playIndicatorGif.getDrawable();
							final ImageView indicator = holder.playIndicatorGif;
							holder.playIndicatorGif.post(new Runnable()
							{
					            @Override
					            public void run() {
					            	animation.start();
					            	indicator.invalidate();
					            }
					        });
						} else {
							// A static frame marks the current track while playback is paused.
							holder.playIndicatorGif.setImageResource(R.drawable.music4);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					holder.playIndicatorGif.setVisibility(View.GONE);
				}
        	}
			catch (Exception e) {
			}
        	
        }
        /**
         * Replaces the adapter's list and redraws every row.
         */
        public void setTracks(List<AudioInfor> tracks) {
        	this.tracks = tracks;
        	notifyDataSetChanged();
        }
        
}

	/**
	 * Redraws the rows from the current list without asking the service again.
	 */
	public void refresh() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Bound to the looper of the thread that constructs the fragment. Any message reloads the
	 * queue, but only once onCreateView has created the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(adapter != null) {
				reloadTracks();
			}
		}
	};

	@Override
	public void onPause() {
		// Passing null removes every pending message and callback, so scan-triggered reloads
		// queued before the pause are dropped. The receivers stay registered, so later broadcasts
		// can queue new ones.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	@Override
	public void onDestroy() {
		unregisterSafely(mediaScanReceiver);
		unregisterSafely(metaChangedReceiver);
		// Clears the static host so it no longer refers to this activity; a later no-argument
		// construction then starts with a null activity until onCreate.
		hostContext = null;
		super.onDestroy();
	}
	/**
	 * A safe unregister, in case the activity didn't register the receiver
	 */
	private void unregisterSafely(BroadcastReceiver receiver) {
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// we don't care
		}
	}
	private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.app.studio.mp3player.metachanged")) {
				// Scrolls to the queue position, redraws the rows so the playing highlight moves,
				// and then tells the host to refresh its now-playing display.
				if(PlaybackUtils.service != null) {
        			try {
        				scrollToPosition(PlaybackUtils.service.getQueuePosition());
        			} catch (RemoteException e) {
        				e.printStackTrace();
        			}
        		}
            	if(adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        		activity.refreshNowPlaying();
			} else if (action.equals("com.app.studio.mp3player.queuechanged")) {
				// A changed queue can change the rows themselves, so the list is fetched again
				// instead of only being redrawn.
				reloadTracks();
			}
		}
	};
	private BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 
	        // Both scanner start and scanner finish go to PlaybackUtils.handleMediaScan; an
	        // unmount only reaches the reload below.
	        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
	        		PlaybackUtils.handleMediaScan(activity);
	        		
	        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
	        	PlaybackUtils.handleMediaScan(activity);
	                             
	        }
	        // Every matched broadcast, unmount included, queues a reload through the handler
	        // rather than reloading inside the receiver.
	        handler.sendEmptyMessage(0);
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * If getQueueTracks or setTracks throws, the exception is swallowed and playlistIds is set to
	 * an empty array. When only setTracks fails, tracks already holds the new list.
	 */
	private void reloadTracks() {
		try {
			tracks = PlaybackUtils.getQueueTracks();
			adapter.setTracks(tracks);
		} catch (Exception e) {
			playlistIds = new long[] {};
		}
	}

}
