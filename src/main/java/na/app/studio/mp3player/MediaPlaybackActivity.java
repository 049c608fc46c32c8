/*
 * Binds to the playback service while visible and shows its state, redrawing everything through
 * refreshNowPlaying. That method runs on start, on connect and disconnect, after each control
 * click and on every PLAYSTATE_CHANGED broadcast. It then hands over to refreshTime, which reposts
 * itself through the handler once a second while a song plays and the screen is shown. The seek
 * bar maps its 0 to 1000 steps onto the song's length in both directions. The shared flags
 * fromTouch and shown keep the ticks from fighting the user's drag and from running after onStop.
 */
package na.app.studio.mp3player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.na.slidingtabs.TabPlaylistFragment;

import app.utils.CustomDialog;

/**
 * The now-playing screen of the playback service: the current song, its times and a seek bar, the
 * controls, the sleep timer, and the service's queue below. Started with a local file's Uri as its
 * data, it plays that file.
 */
public class MediaPlaybackActivity extends FragmentActivity {
	/**
	 * The only message the handler acts on; refreshNowPlaying removes pending ones before
	 * refreshTime posts, so at most one tick waits at a time.
	 */
	private static final int REFRESH = 1;
	// the seek bar's steps over a song
	private static final int SEEK_STEPS = 1000;

	/**
	 * Set in onServiceConnected and cleared on disconnect and in onStop. Clicks, ticks and seeks
	 * check it for null because they can come before the binding connects.
	 */
	private MediaPlaybackService playbackService;
	/**
	 * The binding token from onStart; it is null if the bind failed, and unbindFromService accepts
	 * null.
	 */
	private PlaybackUtils.ServiceBinding serviceToken;
	private TextView trackNameView;
	private TextView artistNameView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView noSongView;
	private SeekBar seekBar;
	private ImageButton playPauseButton;
	private ImageButton timerButton;
	private String unknownArtistName;
	// while the finger is on the seek bar the ticks leave it alone
	private boolean fromTouch = false;
	// ticks run only while the screen is shown
	private boolean shown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_media_playback);
		unknownArtistName = getString(R.string.unknown_artist_name);
		trackNameView = (TextView) findViewById(R.id.trackname);
		artistNameView = (TextView) findViewById(R.id.artistname);
		currentTimeView = (TextView) findViewById(R.id.currenttime);
		totalTimeView = (TextView) findViewById(R.id.totaltime);
		noSongView = (TextView) findViewById(R.id.no_song_txt);
		seekBar = (SeekBar) findViewById(R.id.progress);
		seekBar.setMax(SEEK_STEPS);
		seekBar.setOnSeekBarChangeListener(seekListener);

		playPauseButton = (ImageButton) findViewById(R.id.pause);
		playPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackService == null) {
					return;
				}
				try {
					if (playbackService.isPlaying()) {
						playbackService.pause();
					} else {
						playbackService.play();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Redrawing right after the call also restarts or stops the one-second ticks to
				// match the new play state.
				refreshNowPlaying();
			}
		});
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackService == null) {
					return;
				}
				try {
					playbackService.next();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The service has loaded another song, so title, artist and times are redrawn.
				refreshNowPlaying();
			}
		});
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackService == null) {
					return;
				}
				try {
					playbackService.prev();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				refreshNowPlaying();
			}
		});

		timerButton = (ImageButton) findViewById(R.id.btn_set_time);
		timerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog sets the service's timer (not the stream player's) and switches this
				// button's image when the timer is set or cancelled.
				CustomDialog.setUsePreview(false);
				CustomDialog.setTimerButton(timerButton);
				new CustomDialog(MediaPlaybackActivity.this, "SHOW_DIALOG_SETTIME").show();
			}
		});

		// The queue page; it calls refreshNowPlaying when the song changes.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.queue_container, new TabPlaylistFragment(1, this)).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		shown = true;
		// Binding is redone on each start, because onStop unbinds.
		serviceToken = PlaybackUtils.bindToService(this, serviceConnection);
		// A pause from elsewhere (the sleep timer) changes the play button and stops the ticks.
		registerReceiver(playStateReceiver, new IntentFilter(MediaPlaybackService.PLAYSTATE_CHANGED));
		// Runs before the connection arrives, since onStop cleared playbackService, so it first
		// shows the no-song state until onServiceConnected redraws.
		refreshNowPlaying();
	}

	@Override
	protected void onStop() {
		shown = false;
		// Pending ticks are dropped before unbinding, so none runs after the screen is hidden.
		handler.removeMessages(REFRESH);
		// Registered in onStart, so each start and stop pair registers and unregisters exactly
		// once.
		unregisterReceiver(playStateReceiver);
		PlaybackUtils.unbindFromService(serviceToken);
		// Cleared here as well, because PlaybackUtils does not pass the disconnect of its own
		// unbind on to this connection.
		playbackService = null;
		super.onStop();
	}

	/**
	 * Shows the current song's title, artist, times, the play button and the timer button. With no
	 * service or no song loaded the song views are emptied and no_song_txt is shown.
	 */
	public void refreshNowPlaying() {
		// The icon shows an enabled timer while the timer's end time is still in the future; 0
		// means off, so the plain icon shows.
		timerButton.setImageResource(PlaybackUtils.sleepTimerEnd > System.currentTimeMillis()
				? R.drawable.ic_timer_enable : R.drawable.ic_timer);
		handler.removeMessages(REFRESH);
		try {
			// The service clears its path when nothing could be loaded, so a null path means no
			// song.
			if (playbackService == null || playbackService.getPath() == null) {
				noSongView.setVisibility(View.VISIBLE);
				trackNameView.setText("");
				artistNameView.setText("");
				currentTimeView.setText("");
				totalTimeView.setText("");
				seekBar.setProgress(0);
				playPauseButton.setImageResource(R.drawable.play);
				return;
			}
			noSongView.setVisibility(View.GONE);
			trackNameView.setText(playbackService.getTrackName());
			String artist = playbackService.getArtistName();
			// The media store marks missing artists with UNKNOWN_STRING, which is shown as the
			// app's own label.
			artistNameView.setText(artist == null || artist.equals(MediaStore.UNKNOWN_STRING) ? unknownArtistName : artist);
			// The duration is in milliseconds: 185000 becomes 185 seconds, shown as 3:05.
			totalTimeView.setText(PlaybackUtils.formatTime(this, playbackService.duration() / 1000));
			playPauseButton.setImageResource(playbackService.isPlaying() ? R.drawable.pause : R.drawable.play);
			refreshTime();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the elapsed time and moves the seek bar; while playing, it runs again in a second.
	 */
	private void refreshTime() throws RemoteException {
		long position = playbackService.position();
		long duration = playbackService.duration();
		currentTimeView.setText(PlaybackUtils.formatTime(this, position / 1000));
		// While the finger is on the bar the thumb follows the finger, not the song.
		if (!fromTouch) {
			// A 90000 ms position in a 180000 ms song gives 1000 * 90000 / 180000 = 500, the
			// middle. A zero duration shows 0 rather than dividing by zero.
			seekBar.setProgress(duration > 0 ? (int) (SEEK_STEPS * position / duration) : 0);
		}
		// The tick chain ends when the screen is hidden or playback pauses; a later
		// refreshNowPlaying starts it again.
		if (shown && playbackService.isPlaying()) {
			handler.sendEmptyMessageDelayed(REFRESH, 1000);
		}
	}

	/**
	 * Created while the activity is constructed, so it runs messages on the main thread, where the
	 * views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A tick that comes after the service has gone does nothing and does not repost, which
			// ends the chain.
			if (msg.what == REFRESH && playbackService != null) {
				try {
					refreshTime();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			fromTouch = true;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only the user's moves seek; the ticks set the bar too.
			if (!fromUser || playbackService == null) {
				return;
			}
			try {
				// Seeks on every user move: progress 250 of a 180000 ms song gives 180000 * 250 /
				// 1000 = 45000 ms, shown as 0:45.
				long position = playbackService.duration() * progress / SEEK_STEPS;
				playbackService.seek(position);
				currentTimeView.setText(PlaybackUtils.formatTime(MediaPlaybackActivity.this, position / 1000));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			fromTouch = false;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			// Null for a binder that is not the service's local Stub; the redraw below then shows
			// the no-song state.
			playbackService = MediaPlaybackService.Stub.asInterface(obj);
			Uri uri = getIntent().getData();
			if (uri != null) {
				// Opened on a local file (a downloaded Dropbox song): it replaces what plays. The
				// data is dropped after, so a later connection doesn't open it again.
				try {
					// Stop, open and play replace the current song. refreshQueue then tells the
					// queue views, since openFile itself sends only META_CHANGED.
					playbackService.stop();
					playbackService.openFile(uri.getPath());
					playbackService.play();
					PlaybackUtils.refreshQueue();
				} catch (Exception ex) {
					// Any failure is only logged; the data is still dropped below, so the same
					// file is not tried again on the next connection.
					Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
				}
				getIntent().setData(null);
			}
			refreshNowPlaying();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service is gone, so the screen falls back to the no-song state.
			playbackService = null;
			refreshNowPlaying();
		}
	};

	private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any PLAYSTATE_CHANGED counts, whether the service sent it or
			// PlaybackUtils.updatePlaybackState did.
			refreshNowPlaying();
		}
	};
}
