/*
 * Streams a Dropbox track in a full-screen player and keeps one MediaPlayer subclass in a static
 * field, so playback outlives the screen and other screens can drive it through openStreamFile,
 * pausePlayback and releasePlayer. onCreate reuses that player when it already holds the intent's
 * URI and otherwise prepares a new one. AudioPlayer.onPrepared then routes either to this screen's
 * onPrepared, which starts playback, requests audio focus and begins the ProgressUpdater loop, or
 * to the static onPlayerPrepared when another screen owns the player. Track advance on completion,
 * next and previous follows static repeat and shuffle modes, using a queue of unplayed tracks and
 * a history of played ones that are reset when the folder changes. A sleep timer pauses the shared
 * player, and a download thread saves the current file locally and reports back through DataStore
 * messages that DownloadHandler turns into UI updates.
 */
package na.app.studio.mp3player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.exception.DropboxException;
import com.na.dropbox.DataStore;
import com.na.dropbox.FileDropBox;
import com.na.dropbox.MainActivity;
import com.na.dropbox.MessageCodes;
import com.na.dropbox.StatusBroadcaster;
import com.na.slidingtabs.AddSongsActivity;
import com.na.slidingtabs.CustomViewPager;
import com.na.slidingtabs.TabPlaylistStreamFragment;
import com.na.slidingtabs.TabTransferFragment;

import app.utils.CustomDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import na.app.studio.mp3player.gallery.GalleryBackground;
import na.app.studio.mp3player.listener.BackgroundController;

import org.apache.log4j.Logger;

/**
 * Implements the player's completion, error and prepare callbacks plus the popup menu click;
 * AudioPlayer.attachActivity installs this screen as the player's error and completion listener,
 * and AudioPlayer.onPrepared forwards preparation here.
 */
public class AudioStreamPreview extends FragmentActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, OnMenuItemClickListener {

    private static Logger log = Logger.getLogger(AudioStreamPreview.class);

    /**
     * Set in onCreate and cleared in onDestroy, so static code such as sleepTimerTask can refresh
     * the controls of the live screen; it is null when no preview screen exists.
     */
    private static AudioStreamPreview instance;
    /**
     * Files of the current folder: reloaded from DataStore by onCreate and openStreamFile and from
     * the playlist page in onCompletion. It is the source for sequential next and for every
     * shuffle queue refill.
     */
    private static List<FileDropBox> playlist;
    /**
     * Parent path of the last opened track. When a new track's parent differs, compared without
     * case, the shuffle queue is refilled from the playlist; a null value, as on the first launch,
     * skips that reset.
     */
    private static String currentFolderPath;
    /**
     * Track shown before the current one; onCreate sets it to the opened file and playFile to the
     * file being left.
     */
    private static FileDropBox previousFile;
    /**
     * Static so the same player survives recreation of this screen and can be started, paused or
     * released from other screens through the static methods below.
     */
    private static AudioPlayer player;
    /**
     * Track length in milliseconds from getDuration; it becomes the seek bar maximum and feeds the
     * buffered-position and remaining-time math.
     */
    private static int duration;
    /**
     * Buffered point in milliseconds, -1 until the first buffering update; onCreate reapplies it
     * to the seek bar when it reuses an already prepared player.
     */
    private static int bufferedPosition = -1;
    /**
     * Playback intent shared with other screens: onPlayerPrepared starts a freshly prepared player
     * only while it is false, and ProgressUpdater uses it to tell a stalled stream from a
     * deliberate pause.
     */
    public static boolean isPaused = true;
    public static boolean streamingMode = false;

    // repeat: 0 = off, 1 = current track, 2 = all tracks
    private static int repeatMode = 0;
    // shuffle: 0 = off, 1 = normal, 2 = auto
    private static int shuffleMode = 0;

    /**
     * Reset to 0 by sleepTimerTask when the timer fires.
     */
    public static Long sleepTimerEnd = 0L;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first loaded the
     * class.
     */
    private static Handler sleepHandler = new Handler();

    /**
     * Pauses only if something is playing. Otherwise firing just resets the end time to 0.
     */
    private static Runnable sleepTimerTask = new Runnable() {

        @Override
        public void run() {
            // Cleared before the playing check, so the reset happens whether or not there was
            // anything to pause.
            sleepTimerEnd = 0L;
            if (player != null && player.isPlaying()) {
                player.pause();
                isPaused = true;

                try {
                    // Any exception from the notifier or from updateControls is swallowed, leaving
                    // the pause itself in place.
                    StatusBroadcaster sb = DataStore.getInstance(null).getNotifier();
                    if (sb != null) {
                        sb.notifyEnd();
                    }

                    // Null when no preview screen is alive, in which case only the shared player
                    // is paused and no controls are refreshed.
                    if (instance != null) {
                        instance.updateControls();
                    }
                } catch (Exception e) {
                    // not important
                }
            }
        }
    };

    /**
     * Completion handler that openStreamFile installs when a track is started from another screen.
     * It advances through DataStore's current file using the same repeat and shuffle rules as
     * onCompletion, but opens tracks with openStreamFile, and it does nothing further without a
     * connected network.
     */
    public static MediaPlayer.OnCompletionListener completionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The cast holds because openStreamFile sets this listener only on AudioPlayer
            // instances.
            AudioPlayer player = (AudioPlayer) mp;

            // The finished track comes from DataStore rather than from a screen field, since no
            // preview screen may exist when this runs.
            FileDropBox file = DataStore.getInstance(player.getActivity()).getCurrentFile();

            try {
                file.setPlaying(false);

                StatusBroadcaster sb = DataStore.getInstance(player.getActivity()).getNotifier();
                if (sb != null) {
                    sb.notifyEnd();
                }
            } catch (Exception e) {
                // not important
            }

            // With no connected network nothing is opened, so playback stops after this track.
            ConnectivityManager cm = (ConnectivityManager) player.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {

                // no repeat and no shuffle-> play consecutive tracks
                if (repeatMode == 0 && shuffleMode == 0) {
                    // At the last index nothing opens. A file missing from the list gives -1,
                    // which opens index 0 when the list is not empty; with an empty list -1 equals
                    // size - 1 and nothing opens.
                    int idx = playlist.indexOf(file);
                    if (idx != playlist.size() - 1) {
                        // open next
                        FileDropBox nextFile = playlist.get(idx + 1);
                        DataStore.getInstance(player.getActivity()).setCurrentFile(nextFile);
                        openStreamFile(player.getActivity(), nextFile);
                    }
                }

                // shuffle in proper folder only
                else if (repeatMode == 0 && shuffleMode == 1) {

                    // remove shuffle item
                    shuffleQueue.remove(file);
                    // The queue loses one track per completion and the history gains it, so the
                    // previous button can walk back; once the queue is empty this branch opens
                    // nothing.
                    shuffleHistory.add(file);

                    if (shuffleQueue.size() > 0) {
                        //
                        // pick random next one
                        //
                        Random random = new Random();
                        // nextInt(max + 1) returns 0 to max, so any queue entry can be picked.
                        int max = shuffleQueue.size() - 1;
                        // max is 0 when one entry remains, and the else branch takes index 0
                        // directly. Example: a queue of 3 gives max 2 and nextInt(3), so index 0,
                        // 1 or 2.
                        if (max > 0) {
                            int nextPosition = random.nextInt(max + 1);
                            FileDropBox nextFile = shuffleQueue.get(nextPosition);
                            DataStore.getInstance(player.getActivity()).setCurrentFile(nextFile);
                            openStreamFile(player.getActivity(), nextFile);
                        } else {
                            // only one option
                            FileDropBox nextFile = shuffleQueue.get(0);
                            DataStore.getInstance(player.getActivity()).setCurrentFile(nextFile);
                            openStreamFile(player.getActivity(), nextFile);
                        }
                    }
                }

                // repeat current
                else if (repeatMode == 1) {
                    // Starting the completed player again replays the same track from the
                    // beginning without preparing a new one.
                    file.setPlaying(true);
                    isPaused = false;
                    AudioStreamPreview.player.start();
                }

                else if (repeatMode == 2 && shuffleMode == 0) {
                    // Wraps from the last index to the first. Example: with 5 files, finishing
                    // index 4 opens index 0 and finishing index 2 opens index 3; a one-file list
                    // is handled by the restart below.
                    int idx = playlist.indexOf(file);

                    if (idx != -1 && playlist != null && playlist.size() > 1) {
                        FileDropBox nextFile;

                        // there is next on folder
                        if (idx < playlist.size() - 1) {
                            nextFile = playlist.get(idx + 1);
                        }
                        // play first one
                        else {
                            nextFile = playlist.get(0);
                        }

                        DataStore.getInstance(player.getActivity()).setCurrentFile(nextFile);
                        openStreamFile(player.getActivity(), nextFile);
                    }

                    // single item: repeat it
                    if (playlist != null && playlist.size() == 1) {
                        file.setPlaying(true);
                        isPaused = false;
                        AudioStreamPreview.player.start();
                    }
                }

                else if (repeatMode == 2 && shuffleMode == 1) {
                    // Picks from the whole playlist rather than the queue, so the track that just
                    // ended can be chosen again; the history only grows in this mode.
                    shuffleHistory.add(file);

                    // pick random next one
                    Random random = new Random();
                    int max = playlist.size() - 1;
                    if (max > 0) {
                        int nextPosition = random.nextInt(max + 1);
                        FileDropBox nextFile = playlist.get(nextPosition);
                        DataStore.getInstance(player.getActivity()).setCurrentFile(nextFile);
                        openStreamFile(player.getActivity(), nextFile);
                    } else {
                        // only one option
                        FileDropBox nextFile = playlist.get(0);
                        DataStore.getInstance(player.getActivity()).setCurrentFile(nextFile);
                        openStreamFile(player.getActivity(), nextFile);
                    }
                }
            }
        }
    };

    /**
     * Tracks not yet played in shuffle mode. It is refilled from the playlist when shuffle is
     * switched on, when the folder changes, when the queue runs dry on next, and when
     * resumePlayback replays a finished track.
     */
    private static List<FileDropBox> shuffleQueue = new ArrayList<FileDropBox>();
    /**
     * Tracks played in shuffle order; the previous button replays its last entry after removing
     * the current track.
     */
    private static List<FileDropBox> shuffleHistory = new ArrayList<FileDropBox>();
    /**
     * Display width in pixels minus one, read from system resources in onCreate.
     */
    private int screenWidth;
    /**
     * Starts at 0 and becomes 1 on the first selection of page 1, so that first selection skips
     * the transfer animation and later returns to page 1 run it.
     */
    private int lastDotPosition = 0;
    private View swipeBackground;
    private ImageView firstDotView;
    private ImageView secondDotView;
    /**
     * True while the user drags the seek bar, so ProgressUpdater leaves the thumb and time alone
     * until the finger lifts.
     */
    private boolean userSeeking = false;
    private TextView trackNameView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Runs the ProgressUpdater loop; updateControls clears its queue when playback is not running,
     * and releaseResources empties it and sets it to null.
     */
    private Handler handler;
    private ProgressBar loadingProgress;
    private ImageButton prevButton, playPauseButton, nextButton, shuffleButton, repeatButton;
    private ImageButton downloadButton;
    private ProgressBar downloadProgress;
    /**
     * URI being played: taken from the intent in onCreate and replaced by playFile when the track
     * changes.
     */
    private Uri mediaUri;
    /**
     * Toggled by tapping the current time; when true the time view shows remaining rather than
     * elapsed seconds.
     */
    private boolean showRemaining;
    /**
     * Same object as this, set in onCreate; the listeners and inner classes use it as their
     * context.
     */
    private Context context;
    private FileDropBox currentFile;
    /**
     * Registered with DataStore in onCreate and removed in onDestroy, so download results reach
     * this screen only while it exists.
     */
    private DownloadHandler downloadHandler;
    /**
     * Bound in onStart and released in onStop.
     */
    private PlaybackUtils.ServiceBinding serviceBinding;
    private AudioManager audioManager;
    /**
     * Set only when a transient focus loss pauses a playing track, so a later focus gain resumes
     * only what the loss interrupted.
     */
    private boolean resumeAfterFocusLoss;
    private ImageButton backgroundButton, setTimeButton, menuButton;
    private BackgroundController backgroundController;
    /**
     * Created once and reused, so quick repeated mode changes replace the shown text instead of
     * queuing a new toast each time.
     */
    private Toast toast;
    /**
     * Set when onCreate restarts an already prepared player; getItem consumes it to switch on the
     * playlist animation for the newly created playlist page.
     */
    private boolean autoStartPending = false;
    private MenuItem downloadMenuItem;

    private void showToast(int stringId) {
        // A blank toast is created on first use and only its text changes afterwards.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        toast.setText(stringId);
        toast.show();
    }

    /**
     * Cycles shuffle from 0 to 1, and from 1 or 2 back to 0. Turning it on refills the queue from
     * the playlist but keeps the history, and lifts repeat-current to repeat-all, since
     * repeat-current replays one track and would never reach the shuffle logic.
     */
    private OnClickListener shuffleClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (shuffleMode == 0) {
                shuffleMode = 1;

                shuffleQueue.clear();
                shuffleQueue.addAll(playlist);

                if (repeatMode == 1) {
                    repeatMode = 2;
                    updateRepeatIcon();
                }

                showToast(R.string.shuffle_on_notif);
            } else if (shuffleMode == 1 || shuffleMode == 2) {
                shuffleMode = 0;
                showToast(R.string.shuffle_off_notif);
            } else {
                // Don't know what the heck happened.
                Log.e("MediaPlaybackStreamActivity", "Invalid shuffle mode: " + shuffleMode);
            }

            updateShuffleIcon();
        }
    };

    /**
     * Cycles repeat off (0) to all (2) to current (1) and back to off. Entering repeat-current
     * clears the shuffle history and turns shuffle off, the counterpart of the rule in
     * shuffleClickListener, so these two modes are not both active from these buttons.
     */
    private OnClickListener repeatClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (repeatMode == 0) {
                repeatMode = 2;
                showToast(R.string.repeat_all_notif);
            } else if (repeatMode == 2) {
                shuffleHistory.clear();
                repeatMode = 1;

                if (shuffleMode != 0) {
                    shuffleMode = 0;
                    updateShuffleIcon();
                }

                showToast(R.string.repeat_current_notif);
            } else {
                repeatMode = 0;
                showToast(R.string.repeat_off_notif);
            }

            updateRepeatIcon();
        }
    };

    /**
     * Both callbacks are empty; the connection only gives bindToService in onStart something to
     * bind with.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Handles focus changes for the focus requested in setupPlayer and resumePlayback, then
     * refreshes the play and pause controls.
     */
    private OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (player == null) {
                // we might still receive audio callbacks
                // but the player is gone
                audioManager.abandonAudioFocus(this);
                return;
            }

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume playback
                    if (resumeAfterFocusLoss) {
                        resumeAfterFocusLoss = false;
                        resumePlayback();
                    }
                    break;

                // A permanent loss clears resumeAfterFocusLoss, so a later focus gain does not
                // restart playback on its own.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: stop playback
                    isPaused = true;
                    resumeAfterFocusLoss = false;
                    player.pause();
                    break;

                // A duck request is treated like a full transient loss: playback pauses rather
                // than lowering its volume, and only if it was playing.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (player.isPlaying()) {
                        isPaused = true;
                        resumeAfterFocusLoss = true;
                        player.pause();
                    }
                    break;
            }

            // update control to "play" state
            updateControls();
        }
    };

    /**
     * Reads the track from the intent or from saved state, reuses the static player when its
     * source URI matches, otherwise builds and prepares a new one, then wires views, pager,
     * download handling and the background. It finishes early on a missing intent, an unknown file
     * path or a null URI.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must run before setContentView below for the title bar to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Published before any early return, so static callbacks can reach this screen while it
        // starts; onDestroy clears it again.
        instance = this;

        mediaUri = intent.getData();
        // Same key that onSaveInstanceState and playFile write, so a recreated screen finds the
        // track that was playing.
        String filePath = intent.getExtras().getString("DROPBOX_FILE_PATH");

        // current folder files
        playlist = DataStore.getInstance(this).getCurrentFolderFiles();

        if (filePath != null) {
            // A path the store no longer knows makes checkFileAndUpdateButton finish the screen.
            currentFile = DataStore.getInstance(this).getFileFromPath(filePath);
            // A path the store no longer has closes the screen.
            if (currentFile == null) {
                checkFileAndUpdateButton();
                return;
            }

            // Leaving a folder refills the queue with the new folder's files and clears the
            // history.
            if (currentFolderPath != null && !currentFolderPath.equalsIgnoreCase(currentFile.getmParentFilePath())) {
                shuffleQueue.clear();
                shuffleQueue.addAll(playlist);
                shuffleHistory.clear();
            }

            currentFolderPath = currentFile.getmParentFilePath();

            // The opened file counts as both previous and current until the track changes.
            previousFile = currentFile;
        } else if (icicle != null) {
            // activity restart
            filePath = icicle.getString("DROPBOX_FILE_PATH");
            // Restored path from onSaveInstanceState, used when the intent carries no path.
            currentFile = DataStore.getInstance(this).getFileFromPath(filePath);
            if (currentFile == null) {
                checkFileAndUpdateButton();
                return;
            }

            if (currentFolderPath != null && !currentFolderPath.equalsIgnoreCase(currentFile.getmParentFilePath())) {
                shuffleQueue.clear();
                shuffleQueue.addAll(playlist);
                shuffleHistory.clear();
            }

            currentFolderPath = currentFile.getmParentFilePath();

            previousFile = currentFile;
        }

        log.info("filePath: " + filePath + ", mFile: " + currentFile);
        log.info("mUri: " + mediaUri);

        // Also catches a recreated screen whose intent lost its data; playFile keeps the intent's
        // data set to the current track.
        if (mediaUri == null) {
            finish();
            return;
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.stream_audio_player);

        context = this;

        downloadButton = (ImageButton) findViewById(R.id.btn_menu_download);
        downloadProgress = (ProgressBar) findViewById(R.id.progress_download);
        downloadProgress.setVisibility(View.GONE);

        // Starts a download only when no local copy exists, none is running and the spinner is
        // hidden, so repeated taps start a single download thread.
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFile.checkFileLocal() == null && !currentFile.isDownLoading()) {
                    if (downloadProgress.getVisibility() != View.VISIBLE) {
                        downloadProgress.setVisibility(View.VISIBLE);

                        downloadFile();
                    }
                }
            }
        });

        backgroundButton = (ImageButton) findViewById(R.id.btn_change_background);
        setTimeButton = (ImageButton) findViewById(R.id.btn_set_time);
        menuButton = (ImageButton) findViewById(R.id.btn_menu);

        bindButtons();

        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels - 1;

        swipeBackground = findViewById(R.id.view_bg_swip);
        firstDotView = (ImageView) findViewById(R.id.img_dot1);
        secondDotView = (ImageView) findViewById(R.id.img_dot2);

        viewPager = (CustomViewPager) findViewById(R.id.pager);

        Animation swipBackgroundAnim = AnimationUtils.loadAnimation(context, R.anim.swip_playing_anim_default);
        swipeBackground.startAnimation(swipBackgroundAnim);

        final Animation transferAnim = AnimationUtils.loadAnimation(context, R.anim.swip_playing_anim_transfer);
        final Animation notTransferAnim = AnimationUtils.loadAnimation(context, R.anim.swip_playing_anim_not_transfer);
        // Swaps which dot is highlighted and runs a background animation when the page changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int p) {
                log.info("position: " + p);
                // Page 1 holds the transfer page and page 0 the playlist, per TabPagerAdapter.
                if (p == 1) {
                    secondDotView.setImageResource(R.drawable.dot_click);
                    firstDotView.setImageResource(R.drawable.dot);

                    if (lastDotPosition != 0) {
                        swipeBackground.startAnimation(transferAnim);
                    }

                    lastDotPosition = 1;

                } else {
                    secondDotView.setImageResource(R.drawable.dot);
                    firstDotView.setImageResource(R.drawable.dot_click);

                    // Any page other than 1 runs the other animation without checking
                    // lastDotPosition.
                    swipeBackground.startAnimation(notTransferAnim);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log.info("state: " + state);

            }
        });

        // The adapter's getItem stores the playlist page in playlistFragment, which next, previous
        // and onCompletion rely on.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Opens on the transfer page rather than the playlist page.
        viewPager.setCurrentItem(1);

        nextButton = (ImageButton) findViewById(R.id.next);
        prevButton = (ImageButton) findViewById(R.id.prev);

        // In shuffle mode, next moves the current track from the queue to the history and picks a
        // random queued track; an empty queue is refilled and next falls back to the playlist
        // page's sequential playNext. Without shuffle, next is that playNext.
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (shuffleMode == 1) {
                    // Example: queue [A, B, C] while A plays leaves [B, C] after removal and
                    // history [A]; one of B or C is then chosen.
                    shuffleQueue.remove(currentFile);

                    shuffleHistory.add(currentFile);

                    if (shuffleQueue.size() > 0) {
                        Random random = new Random();

                        int max = shuffleQueue.size() - 1;
                        if (max > 0) {
                            int nextPosition = random.nextInt(max + 1);
                            playFile(shuffleQueue.get(nextPosition));
                        } else {
                            playFile(shuffleQueue.get(0));
                        }
                    } else {
                        // queue is empty, copy playlist into queue and play from there
                        shuffleQueue.clear();
                        // Refill before delegating, so the next shuffle pass starts with the whole
                        // folder and an empty history.
                        shuffleQueue.addAll(playlist);
                        shuffleHistory.clear();

                        if (playlistFragment != null) {
                            playlistFragment.playNext();
                        }
                    }
                }
                else if (repeatMode == 2 && shuffleMode == 1) {
                    shuffleHistory.add(currentFile);

                    Random random = new Random();

                    int max = playlist.size() - 1;
                    if (max > 0) {
                        int nextPosition = random.nextInt(max + 1);
                        FileDropBox nextFile = playlist.get(nextPosition);
                        playFile(nextFile);
                    } else {
                        // only one option
                        FileDropBox nextFile = playlist.get(0);
                        playFile(nextFile);
                    }
                }

                // default next
                else if (playlistFragment != null) {
                    playlistFragment.playNext();
                }
            }
        });
        // In shuffle mode, previous puts the current track back in the queue if missing, drops it
        // from the history and replays the last history entry. Example: history [A, B] while C
        // plays replays B; pressing again from B replays A. An empty history refills the queue and
        // falls back to playPrevious.
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shuffleMode == 1) {
                    int shuffleQueueItemIndex = shuffleQueue.indexOf(currentFile);
                    if (shuffleQueueItemIndex < 0) {
                        shuffleQueue.add(currentFile);
                    }

                    shuffleHistory.remove(currentFile);

                    // have shuffle history?
                    if (shuffleHistory.size() > 0) {
                        playFile(shuffleHistory.get(shuffleHistory.size() - 1));
                    } else {
                        // queue is empty, copy playlist into queue and play from there
                        shuffleQueue.clear();
                        shuffleQueue.addAll(playlist);
                        shuffleHistory.clear();

                        if (playlistFragment != null) {
                            playlistFragment.playPrevious();
                        }
                    }
                }

                else if (repeatMode == 2 && shuffleMode == 1) {
                    shuffleHistory.remove(currentFile);

                    if (shuffleHistory.size() > 0) {
                        playFile(shuffleHistory.get(shuffleHistory.size() - 1));
                    } else {
                        shuffleHistory.clear();
                        Random random = new Random();

                        int max = playlist.size() - 1;
                        if (max > 0) {
                            int nextPosition = random.nextInt(max + 1);
                            FileDropBox nextFile = playlist.get(nextPosition);
                            playFile(nextFile);
                        } else {
                            // only one option
                            FileDropBox nextFile = playlist.get(0);
                            playFile(nextFile);
                        }
                    }
                }

                // default previous
                else if (playlistFragment != null) {
                    playlistFragment.playPrevious();
                }
            }
        });

        shuffleButton = (ImageButton) findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(shuffleClickListener);
        repeatButton = (ImageButton) findViewById(R.id.repeat);
        repeatButton.setOnClickListener(repeatClickListener);
        // Modes are static, so icons reflect the state carried over from an earlier screen.
        updateShuffleIcon();
        updateRepeatIcon();

        loadingProgress = (ProgressBar) findViewById(R.id.progress_load);
        playPauseButton = (ImageButton) findViewById(R.id.pause);
        // The spinner stays until onPrepared or the reuse path in this method hides it.
        loadingProgress.setVisibility(View.VISIBLE);

        trackNameView = (TextView) findViewById(R.id.trackname);

        updateTitle();
        currentTimeView = (TextView) findViewById(R.id.currenttime);
        currentTimeView.setText("--:--");
        // Applies the toggle at once instead of waiting for the next ProgressUpdater tick.
        // Example: at 75 s of a 200 s track, elapsed shows 75 s and remaining shows 125 s.
        currentTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemaining = !showRemaining;

                long pos = player.getCurrentPosition() / 1000;
                long remaining = pos;

                if (showRemaining) {
                    long duration = AudioStreamPreview.duration / 1000;
                    remaining = duration - pos;
                }

                currentTimeView.setText(PlaybackUtils.formatTime(context, remaining));
            }
        });

        totalTimeView = (TextView) findViewById(R.id.totaltime);
        seekBar = (SeekBar) findViewById(android.R.id.progress);
        // Placeholder maximum until setupPlayer sets it to the track length in milliseconds.
        seekBar.setMax(100);

        handler = new Handler();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Marks the intent to play, which onPlayerPrepared checks before it starts a prepared
        // player.
        isPaused = false;

        if (player == null) {
            player = new AudioPlayer();
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    Log.d("AudioPreview", "onBufferingUpdate: " + percent);

                    // Converts the buffered percentage to milliseconds to match the seek bar
                    // scale. Example: duration 200000 at 45 percent gives 90000.
                    bufferedPosition = duration * percent / 100;

                    if (seekBar != null) {
                        seekBar.setSecondaryProgress(bufferedPosition);
                    }
                }
            });
            // attachActivity must precede setSourceAndPrepare: it routes error, completion and
            // preparation to this screen, and a null context argument makes preparation use the
            // attached activity.
            player.attachActivity(this);
            try {
                player.setSourceAndPrepare(null, mediaUri);
            } catch (Exception e) {
                log.info("Failed to open file: " + e);
                Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();

                finish();
                return;
            }

        } else {
            // A player left by an earlier screen is reused only if it holds this URI; a different
            // or missing source means it is released and replaced.
            Uri oldSource = player.getSourceUri();
            if (oldSource == null || !oldSource.toString().equals(mediaUri.toString())) {

                player.release();
                player = null;

                player = new AudioPlayer();
                player.attachActivity(this);
                try {
                    player.setSourceAndPrepare(null, mediaUri);
                } catch (Exception e) {
                    log.info("Failed to open file: " + e);
                    Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();

                    finish();
                    return;
                }
            } else if (player != null && player.isReady() && !player.isPlaying()) {
                loadingProgress.setVisibility(View.GONE);

                // Refills the queue when the folder changed; this path leaves the history as it
                // is.
                if (currentFolderPath != null && !currentFolderPath.equalsIgnoreCase(currentFile.getmParentFilePath())) {
                    shuffleQueue.clear();
                    shuffleQueue.addAll(playlist);

                }

                player.start();

                if (bufferedPosition > -1) {
                    seekBar.setSecondaryProgress(bufferedPosition);
                }

                autoStartPending = true;
            }

            // Reattaching points callbacks at this screen rather than at the one that created the
            // player.
            player.attachActivity(this);
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    log.info("onBufferingUpdate: " + percent);

                    bufferedPosition = duration * percent / 100;

                    if (seekBar != null) {
                        seekBar.setSecondaryProgress(bufferedPosition);
                    }
                }
            });

            // A reused player that is already prepared gets no further onPrepared, so its controls
            // are set up here.
            if (player.isReady()) {
                setupPlayer();
            }
        }
        if (player.isReady()) {
            updateTitle();
        }

        // Download results posted through DataStore update the spinner and the list via this
        // handler.
        downloadHandler = new DownloadHandler();
        DataStore.getInstance(context).addHandler(downloadHandler);

        backgroundController = new BackgroundController(this);
        backgroundController.updateBackground();

        // Also finishes the screen when currentFile is null.
        checkFileAndUpdateButton();
        Log.d("inside AudioPreview", "OK");
    }

    /**
     * repeatMode 1 shows the repeat-one icon, 2 the active icon and any other value the off icon;
     * exceptions from the button are swallowed.
     */
    private void updateRepeatIcon() {

        try {
            switch (repeatMode) {
                case 1:
                    repeatButton.setImageResource(R.drawable.repeat1);
                    break;
                case 2:
                    repeatButton.setImageResource(R.drawable.repeat_click);
                    break;
                default:
                    repeatButton.setImageResource(R.drawable.repeat_white);
                    break;
            }
        } catch (Exception e) {
            // not important
        }
    }

    /**
     * Modes 1 and 2 both show the active icon and 0 the off icon.
     */
    private void updateShuffleIcon() {
        try {
            switch (shuffleMode) {
                case 0:
                    shuffleButton.setImageResource(R.drawable.shuffle_white);
                    break;
                case 2:
                    shuffleButton.setImageResource(R.drawable.shuffle_click);
                    break;
                default:
                    shuffleButton.setImageResource(R.drawable.shuffle_click);
                    break;
            }
        } catch (Exception e) {
            // not important
        }
    }

    /**
     * Wires the background gallery, sleep-timer dialog and overflow popup buttons found in
     * onCreate.
     */
    private void bindButtons() {
        backgroundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, GalleryBackground.class);
                startActivity(i);
            }
        });

        setTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSetTimeDialog();
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
    }

    /**
     * Removes a pending timer task but leaves sleepTimerEnd unchanged.
     */
    public static void cancelSleepTimer() {
        sleepHandler.removeCallbacks(sleepTimerTask);
    }

    public static void startSleepTimer(int minute) {
        sleepHandler.removeCallbacks(sleepTimerTask);
        // Any earlier timer is removed first, so only the latest one fires. The delay is int
        // milliseconds: 30 minutes gives 1,800,000, and values above 35,791 minutes exceed the int
        // range.
        sleepHandler.postDelayed(sleepTimerTask, minute * 60 * 1000);
    }

    public void showSetTimeDialog() {
        CustomDialog dialog = new CustomDialog(this, "SHOW_DIALOG_SETTIME");
        // Static flag on the dialog class, set before the dialog is shown.
        CustomDialog.setUsePreview(true);

        dialog.show();
    }

    private List<String> playlistNames;

    /**
     * Builds the playback popup from its menu resource: the new-playlist entry gets id 4, and each
     * saved playlist gets id 3 with its name in the intent extra "playlist", which onMenuItemClick
     * reads back.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_playback, popup.getMenu());
        // remove unnecessary menu items
        popup.getMenu().removeItem(R.id.party_shuffle);
        popup.getMenu().removeItem(R.id.ringtone_menu_short);

        MenuItem item = popup.getMenu().findItem(R.id.add_to_playlist);
        // Names are read from the database each time the popup opens, so newly created playlists
        // appear at once.
        playlistNames = DataStore.getInstance(context).getDatabase().getPlaylistNames(false);

        if (item != null) {
            SubMenu sub = item.getSubMenu();
            // Cleared so the sub-menu is rebuilt rather than appended to.
            sub.clear();

            sub.add(1, 4, Menu.NONE, R.string.new_playlist);
            if (playlistNames != null && playlistNames.size() > 0) {
                for (String playlistName : playlistNames) {
                    Intent intent = new Intent();
                    intent.putExtra("playlist", playlistName);
                    sub.add(1, 3, Menu.NONE, playlistName).setIntent(intent);
                }
            }
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Static way to start a track from other screens. It returns false after starting a prepared,
     * idle player that already holds this file's URI; otherwise it releases any player, builds and
     * prepares a new one with completionListener and returns true, even when preparation failed.
     */
    public static boolean openStreamFile(Activity context, FileDropBox file) {
        isPaused = false;

        // Reloads the folder list, so completionListener advances through the folder the track
        // belongs to.
        playlist = DataStore.getInstance(context).getCurrentFolderFiles();

        if (currentFolderPath != null && !currentFolderPath.equalsIgnoreCase(file.getmParentFilePath())) {
            shuffleQueue.clear();
            shuffleQueue.addAll(playlist);
            shuffleHistory.clear();
        }

        currentFolderPath = file.getmParentFilePath();

        if (player != null) {
            Uri source = player.getSourceUri();

            if (source != null) {
                try {
                    // Comparing URI strings decides whether the existing player already has this
                    // track; exceptions here fall through to building a new player.
                    if (source.toString().equals(file.getUri().toString())) {
                        // make sure we have proper track
                        player.attachActivity(context);
                        // Set after attachActivity, which installs the activity itself as
                        // completion listener, so this static listener takes over.
                        player.setOnCompletionListener(completionListener);

                        if (player.isReady() && !player.isPlaying()) {
                            player.start();
                            log.info("openStreamFile start");
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // not important
                }
            }
        }
        log.info("openStreamFile new");

        if (player != null) {
            player.release();
            player = null;
        }

        player = new AudioPlayer();

        player.attachActivity(context);
        player.setOnCompletionListener(completionListener);
        // This listener only records bufferedPosition; with no screen there is no seek bar to
        // update.
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                log.info("onBufferingUpdate: " + percent);

                bufferedPosition = duration * percent / 100;

            }
        });

        try {
            // The passed context is used for setDataSource, and preparation finishes later in
            // AudioPlayer.onPrepared.
            player.setSourceAndPrepare(context, file.getUri());
        } catch (Exception e) {
            log.info("Failed to open file: " + e.toString());

            // A failed prepare is reported only by this toast; the method still returns true.
            Toast.makeText(context, R.string.playback_failed, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /**
     * Called by AudioPlayer.onPrepared when the player's activity is not a preview screen. It does
     * nothing when the static player was released meanwhile, and starts playback only when
     * isPaused is false.
     */
    public static void onPlayerPrepared(MediaPlayer mp) {
        if (player != null) {
            duration = player.getDuration();
            player = (AudioPlayer) mp;

            if (!isPaused) {
                player.start();
            }

            log.info("onPreparedUpdatePlayer start");
        }
    }

    /**
     * Sets isPaused even when nothing is playing, so a player still preparing is not started by
     * onPlayerPrepared.
     */
    public static void pausePlayback() {
        isPaused = true;

        if (player != null && player.isPlaying()) {
            player.pause();
            log.info("pauseStreamFile pause");
        }
    }

    /**
     * Sets isPaused and drops the shared player; later calls see null and only set the flag.
     */
    public static void releasePlayer() {
        isPaused = true;

        if (player != null) {
            player.release();
            player = null;
            log.info("onReleaseMedia");
        }
    }

    /**
     * Switches to the given file, or resumes it if it is already the current one
     */
    public void playFile(FileDropBox file) {
        // Tracks are compared by Dropbox path, so two objects for the same path count as the same
        // track.
        if (file != null) {
            if (!file.getmFilePath().equals(currentFile.getmFilePath())) {
                // The playing flags and DataStore's current file move before the player swap, so
                // the list shows the new track at once.
                currentFile.setPlaying(false);
                previousFile = currentFile;
                currentFile = file;
                currentFile.setPlaying(true);
                DataStore.getInstance(context).setCurrentFile(currentFile);

                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);

                // The cloud icon reflects whether the new track already has a local copy.
                if (currentFile.checkFileLocal() == null) {
                    downloadButton.setImageResource(R.drawable.btn_cloud_stream_seclector);
                } else {
                    downloadButton.setImageResource(R.drawable.cloud_playstream);
                }

                if (currentFile.isDownLoading()) {
                    downloadProgress.setVisibility(View.VISIBLE);
                } else {
                    downloadProgress.setVisibility(View.GONE);
                }

                loadingProgress.setVisibility(View.VISIBLE);
                currentTimeView.setText("--:--");
                totalTimeView.setText("00:00");

                // The new URI drives both the intent update below and the new player's data
                // source.
                mediaUri = currentFile.getUri();
                // onCreate reads the track from the intent, also when the screen is recreated.
                getIntent().setData(mediaUri).putExtra("DROPBOX_FILE_PATH", currentFile.getmFilePath());
                updateTitle();
                isPaused = false;

                log.info("onTabListStreamClickChangeSongs new");

                if (player != null) {
                    player.release();
                    player = null;
                }

                // Runs while player is null, which shows the play icon and clears pending progress
                // updates until the new player prepares.
                updateControls();
                playlistFragment.setAnimationEnabled(false);

                player = new AudioPlayer();
                player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        Log.d("AudioPreview", "onBufferingUpdate: " + percent);

                        bufferedPosition = duration * percent / 100;

                        if (seekBar != null) {
                            seekBar.setSecondaryProgress(bufferedPosition);
                        }
                    }
                });
                player.attachActivity(this);
                try {
                    // Uses the URI just taken from the new file; a failure here finishes the
                    // screen.
                    player.setSourceAndPrepare(null, mediaUri);
                } catch (Exception e) {
                    log.info("Failed to open file: " + e);
                    Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();

                    finish();
                    return;
                }

                // Redraws the list so the playing marker follows the new track.
                if (playlistFragment != null) {
                    playlistFragment.notifyAdapter();
                }
            } else {
                // Same track: it is started only when prepared; one still preparing starts later
                // from onPrepared.
                file.setPlaying(true);
                isPaused = false;

                if (player != null && player.isReady()) {
                    player.start();
                }
            }
        }
    }

    /**
     * Hands the current player over. The shared reference keeps it too, so the recreated screen
     * reuses it and this screen's onDestroy still gives up its audio focus.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return player;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Paired with the unbind in onStop, so the binding lasts only while the screen is visible.
        super.onStart();
        serviceBinding = PlaybackUtils.bindToService(this, serviceConnection);
    }

    @Override
    protected void onStop() {
        PlaybackUtils.unbindFromService(serviceBinding);
        super.onStop();
    }

    /**
     * Clears the dialog's timer flag, marks a prepared but idle track as not playing, drops
     * instance, then releases the handler and audio focus. A playing player keeps running, because
     * the static player is not released here.
     */
    @Override
    public void onDestroy() {
        CustomDialog.timerRunning = false;

        if (player != null && player.isReady()) {
            if (!player.isPlaying()) {
                try {
                    // Failures while marking the track or notifying are swallowed.
                    currentFile.setPlaying(false);

                    StatusBroadcaster sb = DataStore.getInstance(null).getNotifier();
                    if (sb != null) {
                        sb.notifyEnd();
                    }
                } catch (Exception e) {
                    // not important
                }
            }
        }

        instance = null;

        try {
            // Cleanup failures are swallowed, so super.onDestroy still runs.
            releaseResources();

            DataStore.getInstance(context).removeHandler(downloadHandler);
            backgroundController.unregister();
        } catch (Exception e) {
            // not important
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outcicle) {
        // Stored under the intent's key, which onCreate reads when the intent carries no path.
        outcicle.putString("DROPBOX_FILE_PATH", currentFile.getmFilePath());
        super.onSaveInstanceState(outcicle);
    }

    /**
     * Stops the progress loop and drops the handler, then abandons audio focus when a player
     * exists; the player itself is not released, so it can keep playing for other screens.
     */
    private void releaseResources() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (player != null) {
            // release audio focus
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Reached through AudioPlayer.onPrepared. A finishing screen only starts the player when
     * isPaused is false; otherwise the spinner is hidden, playback starts unconditionally and
     * setupPlayer wires the controls.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (isFinishing()) {
            //
            // activity is finishing while waiting for this callback
            //

            player = (AudioPlayer) mp;

            if (!isPaused) {
                player.start();
            }
        } else {
            // normal use case
            player = (AudioPlayer) mp;

            loadingProgress.setVisibility(View.GONE);
            updateTitle();
            // Cleared here because preparation on this screen means the user expects the track to
            // play.
            isPaused = false;
            player.start();

            // prepare controls

            setupPlayer();
        }
    }

    /**
     * Needs a prepared player and a live handler; onCreate calls it for a reused player and
     * onPrepared for a new one. Example: duration 215000 sets the seek bar maximum to 215000 and
     * the total time from 215 seconds; a duration of 0 keeps the placeholder maximum.
     */
    private void setupPlayer() {
        duration = player.getDuration();
        if (duration != 0) {
            seekBar.setMax(duration);
            seekBar.setVisibility(View.VISIBLE);
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        long pos = duration / 1000;
        totalTimeView.setText(PlaybackUtils.formatTime(context, pos));

        // request audio focus
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // First tick after 200 ms; later ticks reschedule themselves every second from
        // ProgressUpdater.
        handler.postDelayed(new ProgressUpdater(), 200);

        // Shows the pause icon and turns on the list animation if playback already started.
        updateControls();
    }

    /**
     * Resumes playback after requesting audio focus
     */
    private void resumePlayback() {
        // request audio focus
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Focus is requested before playback starts, so the focus listener can pause it again on a
        // loss.
        isPaused = false;

        // start with clean slate after endmost song finishes
        if (currentFile != null && !currentFile.isPlaying()) {
            // A track whose completion cleared its playing flag is being replayed, so shuffle
            // starts over with the whole folder.
            currentFile.setPlaying(true);
            if (playlistFragment != null) {
                playlistFragment.notifyAdapter();
            }

            shuffleQueue.clear();
            shuffleQueue.addAll(playlist);
            shuffleHistory.clear();
        }

        player.start();

        // Restarts the progress loop that updateControls stopped on pause.
        handler.postDelayed(new ProgressUpdater(), 200);
    }

    public void updateTitle() {
        // The text size is set on each title update.
        trackNameView.setText(currentFile.getmFileName());
        trackNameView.setTextSize(30);
    }

    /**
     * controls: play or pause
     */
    public void updateControls() {
        // Shows pause while playing and play otherwise; when not playing, the spinner shows only
        // before preparation and the handler queue is cleared, which ends the ProgressUpdater loop
        // until setupPlayer, resumePlayback or repeat-current posts a new one. The playing state
        // also switches the list animation.
        try {
            boolean playing = false;

            if (playPauseButton != null && player != null) {

                if (player.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.pause_white);
                    playing = true;
                } else {
                    if (player.isReady()) {
                        loadingProgress.setVisibility(View.GONE);
                    } else {
                        loadingProgress.setVisibility(View.VISIBLE);
                    }

                    playPauseButton.setBackgroundResource(R.drawable.play_white);
                    handler.removeCallbacksAndMessages(null);
                }

            } else {
                // When playPauseButton is null this call throws and the catch ends the update.
                playPauseButton.setBackgroundResource(R.drawable.play_white);
                handler.removeCallbacksAndMessages(null);
            }

            if (playlistFragment != null) {
                playlistFragment.setAnimationEnabled(playing);
            }

        } catch (Exception e) {
            // not important
        }
    }

    /**
     * Releases the shared player, marks the track stopped and closes the screen. Returning true
     * tells MediaPlayer the error was handled, so the completion listener is not called as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();

        try {
            currentFile.setPlaying(false);

            StatusBroadcaster sb = DataStore.getInstance(null).getNotifier();
            if (sb != null) {
                sb.notifyEnd();
            }

            updateControls();
        } catch (Exception e) {
            // not important
        }

        Toast.makeText(this, R.string.mes_stream_fail, Toast.LENGTH_SHORT).show();

        // close the activity, there is nothing more we can do
        finish();
        return true;
    }

    /**
     * Per-screen counterpart of completionListener, using the playlist page's files and playFile.
     * Without a repeat mode, the end of the list or of the shuffle queue leaves the seek bar full
     * and the play icon shown; without a network nothing advances.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {

            // Set first so ProgressUpdater does not read the stopped clock as a stall.
            isPaused = true;

            try {
                currentFile.setPlaying(false);

                StatusBroadcaster sb = DataStore.getInstance(null).getNotifier();
                if (sb != null) {
                    sb.notifyEnd();
                }

                seekBar.setProgress(duration);

            } catch (Exception e) {
                // not important
            }

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // The list comes from the playlist page, so the order matches what is shown.
                playlist = playlistFragment.getFiles();

                // no repeat and no shuffle-> play consecutive tracks
                if (repeatMode == 0 && shuffleMode == 0) {
                    // Example: with 5 files, finishing index 4 stops and index 2 plays index 3; a
                    // file missing from the list gives -1 and plays index 0.
                    int idx = playlist.indexOf(currentFile);
                    if (idx == playlist.size() - 1) {
                        seekBar.setProgress(duration);
                        updateControls();
                    } else {
                        // open next one
                        playFile(playlist.get(idx + 1));
                    }
                }

                // shuffle in proper folder only
                else if (repeatMode == 0 && shuffleMode == 1) {

                    // remove shuffle item
                    shuffleQueue.remove(currentFile);
                    shuffleHistory.add(currentFile);

                    if (shuffleQueue.size() > 0) {
                        //
                        // pick random next one
                        //
                        Random random = new Random();

                        int max = shuffleQueue.size() - 1;
                        if (max > 0) {

                            int nextPosition = random.nextInt(max + 1);
                            playFile(shuffleQueue.get(nextPosition));
                        } else {
                            // only one option
                            playFile(shuffleQueue.get(0));
                        }
                    } else {
                        // An empty queue means every track of the folder has been played once, so
                        // playback stops here.
                        seekBar.setProgress(duration);
                        updateControls();
                    }
                }

                // repeat current
                else if (repeatMode == 1) {
                    currentFile.setPlaying(true);
                    isPaused = false;
                    // Starting a completed player replays the track from the start; the progress
                    // loop is posted again.
                    player.start();
                    handler.postDelayed(new ProgressUpdater(), 200);

                    if (playlistFragment != null) {
                        playlistFragment.notifyAdapter();
                    }
                }

                // repeat all
                else if (repeatMode == 2 && shuffleMode == 0) {
                    if (playlistFragment != null) {
                        // Repeat-all without shuffle is left to the playlist page's playNext.
                        playlistFragment.playNext();
                    }
                }

                else if (repeatMode == 2 && shuffleMode == 1) {
                    // Picks from the whole playlist, as in completionListener, so the same track
                    // can repeat.
                    shuffleHistory.add(currentFile);

                    Random random = new Random();

                    int max = playlist.size() - 1;
                    if (max > 0) {
                        int nextPosition = random.nextInt(max + 1);
                        playFile(playlist.get(nextPosition));
                    } else {
                        // only one option
                        playFile(playlist.get(0));
                    }
                }
            } else {
                // With no network the screen only refreshes its controls and does not advance.
                updateControls();
            }
        } catch (Exception e) {
            //not important
        }
    }

    /**
     * Restarts shuffle: the queue receives the whole playlist and the history is emptied.
     */
    public void resetShuffleQueue() {
        shuffleQueue.clear();
        shuffleQueue.addAll(playlist);
        shuffleHistory.clear();
    }

    /**
     * Ignored until the player has prepared; pausing sets isPaused so ProgressUpdater does not
     * show its stall spinner, and resuming goes through resumePlayback to request focus first.
     */
    public void playPauseClicked(View v) {
        if (player == null || !player.isReady())
            return;

        if (player.isPlaying()) {
            isPaused = true;
            player.pause();
        } else {
            resumePlayback();
        }
        updateControls();
    }

    /**
     * MediaPlayer that records its source URI and whether it has prepared, and listens to its own
     * preparation so it can forward it to the right screen.
     */
    private static class AudioPlayer extends MediaPlayer implements OnPreparedListener {

        Activity activity;
        Uri sourceUri;

        /**
         * Set once in onPrepared and not cleared in this class; a player is replaced rather than
         * prepared again.
         */
        boolean prepared = false;

        /**
         * Installs the activity itself as error and completion listener by trying casts to
         * AudioStreamPreview, then MainActivity, then AddSongsActivity. A ClassCastException moves
         * on to the next cast, and one from the last cast propagates to the caller.
         */
        public void attachActivity(Activity activity) {

            try {
                this.activity = activity;
                setOnErrorListener((AudioStreamPreview) this.activity);
                setOnCompletionListener((AudioStreamPreview) this.activity);
            } catch (Exception e) {
                try {
                    setOnErrorListener((MainActivity) this.activity);
                    setOnCompletionListener((MainActivity) this.activity);
                } catch (Exception e1) {

                    setOnErrorListener((AddSongsActivity) this.activity);
                    setOnCompletionListener((AddSongsActivity) this.activity);
                }

            }

            // Set last, so preparation reaches this object whichever cast succeeded.
            setOnPreparedListener(this);
        }

        /**
         * Set source and prepare player
         */
        public void setSourceAndPrepare(Activity activity, Uri song) throws IllegalArgumentException, SecurityException,
                IllegalStateException, IOException {

            // A null argument falls back to the attached activity, so attachActivity must have run
            // first.
            if (activity != null) {
                setDataSource(activity, song);
            } else {
                setDataSource(this.activity, song);
            }

            // Recorded after setDataSource succeeds, so a failed source leaves the previous value
            // for getSourceUri.
            this.sourceUri = song;
            // Returns at once; onPrepared below runs when preparation completes.
            prepareAsync();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;

            // instanceof is false for null, so a player with no activity goes to the static
            // handler.
            if (this.activity != null && this.activity instanceof AudioStreamPreview) {
                ((AudioStreamPreview) this.activity).onPrepared(mp);
            } else {
                AudioStreamPreview.onPlayerPrepared(mp);
            }
        }

        boolean isReady() {
            return prepared;
        }

        public Uri getSourceUri() {
            return sourceUri;
        }

        public Activity getActivity() {
            return activity;
        }
    }

    /**
     * Handles DataStore messages for this screen. A refresh message hides the download spinner and
     * may reload the list; a failure message hides the spinner and shows an error dialog, but only
     * if the spinner was visible.
     */
    private class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageCodes.getInstance().adapterRefresh) {

                Bundle data = msg.getData();
                String downloadedFilePath = data.getString("PATH");
                FileDropBox f = DataStore.getInstance(context).getFileFromPath(downloadedFilePath);

                // A refresh for another file in the same folder reloads the list; one for the
                // current file only resets the button.
                if (f != null && !currentFile.getmFilePath().equals(downloadedFilePath)) {
                    if (f.getmParentFilePath().equals(currentFile.getmParentFilePath())) {
                        // reload files list
                        playlistFragment.reloadFiles();
                    }
                }

                // Only a visible spinner means this screen is showing a running download, so other
                // refreshes leave the button alone.
                if (downloadProgress.getVisibility() == ProgressBar.VISIBLE) {
                    downloadProgress.setVisibility(View.GONE);
                    downloadButton.setImageResource(R.drawable.cloud_playstream);
                }

                return;
            }

            else if (msg.what == MessageCodes.getInstance().downloadFailed) {
                if (downloadProgress.getVisibility() == ProgressBar.VISIBLE) {
                    downloadProgress.setVisibility(View.GONE);
                    downloadButton.setImageResource(R.drawable.btn_cloud_stream_seclector);

                    String errorMessage = "";
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    // The message separates a lost connection from other download failures.
                    if (info != null && info.isConnected()) {
                        errorMessage = getResources().getString(R.string.download_file_error);
                    } else {
                        errorMessage = getResources().getString(R.string.err_network);
                    }

                    CustomDialog dialog = new CustomDialog(context, null);
                    dialog.setDialogTitle("Error!");
                    dialog.setDialogMessage(errorMessage);

                    dialog.show();
                }

                return;
            }
        }
    }

    /**
     * Each run updates the time and seek bar, then clears the handler queue and posts a fresh copy
     * one second later, so one update stays pending.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {

            // Skips the display update while the user drags, before the duration is known (0) or
            // with no player, but still reschedules.
            if (player != null && !userSeeking && duration != 0) {
                long pos = player.getCurrentPosition() / 1000;
                long remaining = pos;

                if (showRemaining) {
                    long durationSeconds = duration / 1000;
                    remaining = durationSeconds - pos;
                }

                String currentTime = currentTimeView.getText().toString();
                String newTime = PlaybackUtils.formatTime(context, remaining);

                // Identical text on two ticks while isPaused is false is taken as a stalled stream
                // and shows the spinner; a changed time hides it.
                if (currentTime.equals(newTime) && !isPaused) {
                    loadingProgress.setVisibility(View.VISIBLE);
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }

                currentTimeView.setText(newTime);
                // Position is in milliseconds, matching the seek bar maximum set in setupPlayer.
                seekBar.setProgress(player.getCurrentPosition());
            }

            // repeat this delayed task
            handler.removeCallbacksAndMessages(null);
            // Clearing first keeps a single pending update even when setupPlayer or resumePlayback
            // posted another.
            handler.postDelayed(new ProgressUpdater(), 1000);
        }
    }

    /**
     * Seeks while the user drags; programmatic progress changes are ignored because fromUser is
     * false.
     */
    private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userSeeking = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && player != null) {
                // Before preparation the thumb snaps back to 0 rather than seeking.
                if (!player.isReady()) {
                    AudioStreamPreview.this.seekBar.setProgress(0);
                    return;
                }
                // progress is in milliseconds because the seek bar maximum is the duration.
                player.seekTo(progress);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;
        }
    };

    /**
     * Set by getItem for a new playlist page and by onAttachFragment for a restored one.
     */
    private TabPlaylistStreamFragment playlistFragment;
    private TabPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;

    /**
     * With no current file it asks the notifier to refresh and finishes; otherwise it sets the
     * cloud icon by whether a local copy exists and shows the spinner while a download runs.
     */
    private void checkFileAndUpdateButton() {
        if (currentFile == null) {
            StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
            sb.notifyRefresh();

            finish();

            return;
        }

        if (currentFile.checkFileLocal() == null) {
            downloadButton.setImageResource(R.drawable.btn_cloud_stream_seclector);
        } else {
            downloadButton.setImageResource(R.drawable.cloud_playstream);
        }

        if (currentFile.isDownLoading()) {
            downloadProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a single download item with id 1616, which onPrepareOptionsMenu and
     * onOptionsItemSelected look up; a null current file finishes the screen instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (currentFile == null) {
            StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
            sb.notifyRefresh();

            finish();

            return false;
        }

        if (currentFile.checkFileLocal() == null) {
            downloadMenuItem = menu.add(0, 1616, 0, R.string.download_menu_txt).setIcon(R.drawable.btn_cloud_stream_seclector);
        } else {
            // Icon shows whether a local copy already exists.
            downloadMenuItem = menu.add(0, 1616, 0, R.string.download_menu_txt).setIcon(R.drawable.cloud_stream);
        }

        if (currentFile.isDownLoading()) {

            // A running download shows a progress bar in place of the icon.
            downloadMenuItem.setActionView(new ProgressBar(this));
        }

        // setShowAsAction exists from API 11, so older devices keep the item in the menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        // Returning false when the item is missing keeps the menu from being shown.
        MenuItem item = menu.findItem(1616);
        if (item != null) {
            item.setVisible(true);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle;
        switch (item.getItemId()) {
            case 1616:
                if (currentFile.checkFileLocal() == null && !currentFile.isDownLoading()) {
                    // The progress bar stands in for the icon while the download thread runs.
                    downloadMenuItem.setActionView(new ProgressBar(this));

                    downloadFile();
                    handle = true;
                    break;
                }
                // already local or downloading: default handling
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    /**
     * Downloads the current file from Dropbox on a new thread to a local path derived from its
     * name. The path sits on DataStore's pending-delete list for the whole run, and the file's
     * downloading flag and notifier report progress and failure back to the screens.
     */
    private void downloadFile() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                BufferedOutputStream outputStream = null;

                // file path on device
                FileDropBox selectedFile = currentFile;
                // Captured at start, so a track change during the download does not change which
                // file is saved.
                String fileName = FileDropBox.convertFilePathDropToLocal(selectedFile.getmFileName());
                File downloadFile = new File(fileName);

                try {
                    if (!downloadFile.exists()) {
                        downloadFile.createNewFile();
                    }

                    // Added before writing and removed at the end, covering the window in which
                    // the file is incomplete.
                    DataStore.getInstance(context).addPendingDelete(fileName);

                    // Set before the transfer, so the buttons and menu refuse a second download of
                    // this file.
                    selectedFile.setDownLoading(true);

                    outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
                    // Blocks this thread until the whole file is written to the stream.
                    DataStore.getInstance(context).getDropboxApi()
                            .getFile(selectedFile.getmFilePath(), null, outputStream, null);

                    // scan downloaded file on sdcard
                    try {
                        Uri uriDownload = Uri.fromFile(downloadFile);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriDownload);

                        // Asks the media scanner to index the new file so other players can find
                        // it.
                        sendBroadcast(intent);

                        // The downloading flag is cleared only after the scan broadcast and this
                        // pause. The file-updated message then clears this screen's download
                        // spinner (DownloadHandler) and redraws the Dropbox list.
                        Thread.sleep(500);
                        selectedFile.setDownLoading(false);
                        try {
                            StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
                            sb.notifyFileUpdated(selectedFile.getmFilePath());
                        } catch (Exception e1) {
                            // ignore notification failures
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (DropboxException e) {
                    // delete incomplete file
                    downloadFile.delete();

                    selectedFile.setDownLoading(false);

                    StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
                    sb.notifyErrorOccurred(e.toString());

                } catch (FileNotFoundException e1) {
                    // This failure keeps the created file, unlike the Dropbox and generic
                    // failures, which delete it.
                    selectedFile.setDownLoading(false);

                    StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
                    sb.notifyErrorOccurred(e1.toString());

                } catch (Exception e1) {
                    // delete incomplete file
                    downloadFile.delete();

                    selectedFile.setDownLoading(false);

                    StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
                    sb.notifyErrorOccurred(e1.toString());
                }

                finally {
                    if (outputStream != null) {
                        try {
                            // A close failure also clears the flag and reports the error.
                            outputStream.close();
                        } catch (IOException e) {
                            selectedFile.setDownLoading(false);

                            StatusBroadcaster sb = DataStore.getInstance(context).getNotifier();
                            sb.notifyErrorOccurred(e.toString());
                        }
                    }
                }

                // Reached after every outcome, since all exceptions above are caught.
                DataStore.getInstance(context).removePendingDelete(fileName);
            }
        });

        t.start();
    }

    /**
     * Back and media stop release progress updates and focus and close the screen without stopping
     * the shared player. Play/pause, play and pause act on the player; next, previous, rewind and
     * fast-forward are consumed without action, and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            // stops playback and releases activity
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                releaseResources();
                finish();
                break;
            }
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // Same toggle as playPauseClicked, but without its readiness check.
                if (player.isPlaying()) {
                    isPaused = true;
                    player.pause();
                } else {
                    resumePlayback();
                }

                updateControls();

                break;
            }
            // consumed without action
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                break;

            // play media
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                // Goes through resumePlayback so focus is requested before starting.
                resumePlayback();
                updateControls();
                break;
            }
            // pauses playback only
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pause only acts when something plays; otherwise it just refreshes controls.
                if (player.isPlaying()) {
                    isPaused = true;
                    player.pause();
                }
                updateControls();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Id 3 marks an existing playlist from showPopup; its name travels in the item's
                // intent extra.
                case 3:
                    String pn = item.getIntent().getExtras().getString("playlist");
                    DataStore.getInstance(context).getDatabase().addCloudFile(pn, currentFile.getmFilePath());
                    // Quantity 1 selects the singular form and fills in the count.
                    String msg = this.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, 1, 1);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                    return true;
                case 4:
                    // Id 4 is the new-playlist entry; the current file's path is passed along.
                    PlaybackUtils.createPlaylist((Activity) context, currentFile.getmFilePath(), false);

                    return true;
                // unimportant menu items
                case R.id.ringtone_menu_short:
                    return true;
                case R.id.effectspanel:
                    try {
                        Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                        // The session id lets the system effects panel act on this player's audio;
                        // a device without such a panel lands in the catch and shows a toast.
                        i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
                        startActivityForResult(i, 13);
                    } catch (Exception e) {
                        String toastMessage = getResources().getString(R.string.mes_device_not_support);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
                    }

                    return true;
            }
        } catch (Exception e) {
            // not important
        }
        // Unhandled ids and any exception from the cases above fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also takes the playlist page that the fragment manager restores after recreation, for which
     * the adapter's getItem does not run.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof TabPlaylistStreamFragment) {
            playlistFragment = (TabPlaylistStreamFragment) fragment;
        }
    }

    /**
     * getItem runs only when the fragment manager has no fragment for that position; a restored
     * playlist page reaches playlistFragment through onAttachFragment.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Two pages: index 0 is the playlist and index 1 the transfer page; getCount follows the
         * array length.
         */
        private final String[] tabTitles = { "TabPlayList", "TabTranfer" };

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // The new playlist page is stored, so next, previous and completion can reach it.
                playlistFragment = new TabPlaylistStreamFragment(position, context);
                if (autoStartPending) {
                    // auto start now
                    playlistFragment.setAnimationEnabled(true);
                    autoStartPending = false;
                }

                return playlistFragment;
            } else {
                return new TabTransferFragment(position, context);
            }

        }
    }
}
