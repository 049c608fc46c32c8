/*
 * Lets a user sign in to Dropbox, browse folders and start streaming previews or downloads of
 * files while staying in step with a separate playback service. onCreate builds the Dropbox
 * session, reusing token strings saved by an earlier login, binds to the player service and
 * registers a playback broadcast receiver. Each onResume before login runs finishAuthentication,
 * which either completes the login and starts a DropboxLoadTask for the current folder, or
 * launches the auth flow. Load and download tasks and the list adapter report back through
 * MessageHandler, which DataStore holds, using codes from the shared MessageCodes instance.
 * DataStore also holds the shared browsing state: current path, folder depth ("mode"), running
 * load task and currently playing file.
 */
package com.na.dropbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.util.List;

import app.utils.CrashHandler;
import app.utils.CustomDialog;
import app.utils.LogSetup;
import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.MediaPlaybackService;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;

import org.apache.log4j.Logger;

public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, View.OnClickListener {

	private static Logger log = Logger.getLogger(MainActivity.class);

	/**
	 * Passed to both session constructors, so a restored session and a fresh one get the same
	 * access type.
	 */
	final static private Session.AccessType accessType = Session.AccessType.DROPBOX;

	/**
	 * Read from the "LOGIN" extra; when true the activity acts as a login screen for its caller,
	 * returning RESULT_OK after login or RESULT_CANCELED on back instead of browsing.
	 */
	private boolean loginRequested;

	/**
	 * Stays null until setLoggedIn(true) fetches the DataStore singleton, which is why onDestroy
	 * and onBackPressed test it.
	 */
	private DataStore fileManager;
	private DropboxAPI<AndroidAuthSession> dropboxApi;

	/**
	 * Gates every MessageHandler message and the refresh and logout actions.
	 */
	private boolean loggedIn;
	/**
	 * Separates the first pass of finishAuthentication, which starts the auth flow, from a later
	 * pass that finds the flow finished without a linked session and closes the activity.
	 */
	private boolean loginPending;

	/**
	 * True when the activity was recreated from saved state; finishAuthentication then shows a
	 * cached listing without forcing a reload.
	 */
	private boolean restored;
	/**
	 * True only between onResume and onPause; error dialogs are suppressed while the activity is
	 * not in the foreground.
	 */
	private boolean resumed;

	private Context context;

	private TextView titleView;
	private ImageButton backButton, playerButton, refreshButton, signOutButton;

	private RelativeLayout loginLayout;
	private ImageButton loginButton;

	private RelativeLayout logoutLayout;
	private ImageButton logoutButton;

	private RelativeLayout loginSuccessLayout;

	private ProgressBar progressBar;

	private ListView fileList;
	private DropboxFileAdapter adapter;

	/**
	 * Created and registered with DataStore in setLoggedIn, and removed from it in onDestroy.
	 */
	private MessageHandler handler;

	/**
	 * Filled in asynchronously by serviceConnection, so adapters built earlier get null here and
	 * receive the service later through setPlayback.
	 */
	private MediaPlaybackService playerService = null;
	private PlaybackUtils.ServiceBinding playerBinding;

	/**
	 * One shared instance, so the codes compared in MessageHandler match the ones the senders use.
	 */
	private MessageCodes messages = MessageCodes.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		log.info("onCreate");
		if (savedInstanceState != null)
			restored = true;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_activity_main);

		context = this;

		// getExtras() returns null when the intent has no extras; the resulting exception is
		// swallowed and loginRequested stays false.
		try {
			loginRequested = getIntent().getExtras().getBoolean("LOGIN");
		} catch (Exception e) {
		}

		// Installed for every thread that has no handler of its own, not only the UI thread.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		new LogSetup(this).checkExternalStorage();

		titleView = (TextView) findViewById(R.id.bar_title);

		backButton = (ImageButton) findViewById(R.id.btn_bar_back);
		playerButton = (ImageButton) findViewById(R.id.btn_bar_player);
		refreshButton = (ImageButton) findViewById(R.id.btn_bar_refresh);
		signOutButton = (ImageButton) findViewById(R.id.btn_bar_signout);

		backButton.setOnClickListener(this);
		signOutButton.setOnClickListener(this);
		playerButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);

		loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		loginLayout.setVisibility(View.VISIBLE);

		loginButton = (ImageButton) findViewById(R.id.loginBtn);
		loginButton.setOnClickListener(this);

		logoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);
		logoutLayout.setVisibility(View.GONE);

		logoutButton = (ImageButton) findViewById(R.id.logoutBtn);
		logoutButton.setOnClickListener(this);

		loginSuccessLayout = (RelativeLayout) findViewById(R.id.login_success_layout);
		loginSuccessLayout.setVisibility(View.GONE);

		progressBar = (ProgressBar) findViewById(R.id.progress_load);

		fileList = (ListView) findViewById(R.id.listView_File);
		fileList.setStackFromBottom(false);

		// Setup dropboxApi
		AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
		AndroidAuthSession session;

		SharedPreferences prefs = getSharedPreferences("dropbox_prefs",
				MODE_PRIVATE);
		// These keys hold the token key and secret that finishAuthentication writes after a login;
		// only when both exist is the session built with a stored token.
		String key = prefs.getString("YOUR_APP_KEY", null);
		String secret = prefs.getString("YOUR_APP_SECRET", null);

		if (key != null && secret != null) {
			AccessTokenPair token = new AccessTokenPair(key, secret);
			session = new AndroidAuthSession(appKeys, accessType, token);
		} else {
			session = new AndroidAuthSession(appKeys, accessType);
		}

		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

		// Binding finishes later; playerService stays null until onServiceConnected runs.
		playerBinding = PlaybackUtils.bindToService(this, serviceConnection);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.app.studio.mp3player.playstatechanged");
		filter.addAction("com.app.studio.mp3player.metachanged");

		// Unregistered in onDestroy; both actions only make the adapter resync its playback state.
		registerReceiver(playbackReceiver, new IntentFilter(filter));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		log.info("onResume");
		resumed = true;
		super.onResume();

		// Lets the list pick up playback changes made while another screen was showing.
		if (adapter != null)
			adapter.onReturnFromPlayer();

		// Runs on every resume until login succeeds, including the resume that follows the auth
		// flow started by startAuthentication, which is how its result is picked up.
		if (!loggedIn)
			finishAuthentication();
	}

	@Override
	protected void onPause() {
		log.info("onPause");
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// fileManager is null when the user never logged in, so there is no current file or
		// handler to clear.
		if (fileManager != null) {
			fileManager.removeHandler(handler);

			FileDropBox file = fileManager.getCurrentFile();
			// Stops the preview and clears the current file so no entry stays marked as playing
			// after the activity is gone.
			if (file != null) {
				file.setPlaying(false);
				AudioStreamPreview.pausePlayback();
				fileManager.setCurrentFile(null);
			}
		}

		unregisterReceiver(playbackReceiver);

		// Pairs with bindToService in onCreate.
		if (playerBinding != null) {
			PlaybackUtils.unbindFromService(playerBinding);
		}
		log.info("Jorin test onDestroy");
	}

	/**
	 * Does nothing to the UI while the session test fails except start or abandon the auth flow;
	 * once it passes, it saves the session's tokens, marks the user logged in, then either hands
	 * the result back to a login-only caller or restores the folder view and starts a listing
	 * task.
	 */
	private void finishAuthentication() {
		AndroidAuthSession session = dropboxApi.a();

		if (session.a()) {
			try {
				session.b();
				TokenPair tokens = session.e();

				// Persist the access tokens.
				SharedPreferences accountPrefs = getSharedPreferences(
						"dropbox_prefs", MODE_PRIVATE);
				SharedPreferences.Editor edit = accountPrefs.edit();
				edit.putString("YOUR_APP_KEY", tokens.key);
				edit.putString("YOUR_APP_SECRET", tokens.secret);

				// commit writes synchronously, so the next onCreate reads these token strings back
				// under the same keys.
				edit.commit();

				// Must run before fileManager is used below, since setLoggedIn is what assigns it
				// and registers the handler.
				setLoggedIn(true);

				if (loginRequested) {
					Intent result = getIntent();
					setResult(RESULT_OK, result);
					finish();
				} else {
					String filePath = fileManager.getCurrentPath();
					if (filePath != null) {
						// Title is the last path segment: "/Music/Rock" splits to ["", "Music",
						// "Rock"], giving "Rock"; "/" splits to an empty array, giving "Dropbox".
						// A null path keeps the title set by setLoggedIn.
						String[] dirs = filePath.split("/");
						if (dirs.length == 0) {
							titleView.setText("Dropbox");
						} else {
							titleView.setText(dirs[dirs.length - 1]);
							backButton.setVisibility(View.VISIBLE);
						}
					}

					DropboxLoadTask task = fileManager.getLoadTask();
					// A running listing is cancelled first so two tasks do not both feed results
					// for the page; any exception from cancel is ignored.
					if (task != null && !task.isCancelled()) {
						try {
							task.cancel(true);
						} catch (Exception e) {
						}
					}

					// After recreation the cached children are shown and the network is only hit
					// when the cache is empty; on a fresh start the cache is shown and a reload is
					// always started.
					if (restored) {
						progressBar.setVisibility(View.GONE);
						List<FileDropBox> files = fileManager.getChildFiles(false,
								filePath);

						if (files.size() > 0) {
							if (adapter == null) {
								adapter = new DropboxFileAdapter(files, context, handler,
										playerService);
								fileList.setAdapter(adapter);
							} else {
								adapter.setFiles(files);
							}
						} else {
							progressBar.setVisibility(View.VISIBLE);

							task = new DropboxLoadTask(dropboxApi, filePath, context);
							task.execute();
							fileManager.setLoadTask(task);
						}
					} else {
						// Gets the files from DataStore
						List<FileDropBox> files = fileManager.getChildFiles(false,
								filePath);

						if (files.size() > 0) {
							if (adapter == null) {
								adapter = new DropboxFileAdapter(files, context, handler,
										playerService);
								fileList.setAdapter(adapter);
							} else {
								adapter.setFiles(files);
							}
						}

						task = new DropboxLoadTask(dropboxApi, filePath, context);
						task.execute();
						fileManager.setLoadTask(task);
					}
				}

			} catch (IllegalStateException e) {
				CustomDialog dialog = new CustomDialog(context, null);
				dialog.setDialogTitle("Error!");
				dialog.setDialogMessage("Error during Dropbox authentication");
				dialog.show();
			}

		} else {
			// Authentication did not succeed after it was started, finish.
			if (loginPending) {
				// loginPending means the auth flow was already started and the session still fails
				// the check, so the user cancelled or the flow failed: DataStore loses its API and
				// the activity closes.
				if (fileManager != null) {
					fileManager.setDropboxApi(null);
				}
				finish();
			} else {
				// Start auth process if not tried yet this session
				loginPending = true;
				dropboxApi.a().startAuthentication(
						this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Marks the login as pending so a failed flow closes the activity on the next resume
		// instead of starting again.
		if (id == R.id.loginBtn) {
			loginPending = true;
			dropboxApi.a().startAuthentication(
					this);
		} else if (id == R.id.btn_bar_signout) {
			if (loggedIn) {
				logoutLayout.setVisibility(View.VISIBLE);
				loginSuccessLayout.setVisibility(View.GONE);
				logoutButton.setClickable(true);
			}
		} else if (id == R.id.logoutBtn) {
			if (loggedIn) {
				// Logout order: stop playback, clear the current file, end the Dropbox session,
				// hand DataStore this API object, empty the list, then close.
				PlaybackUtils.updatePlaybackState(context, true, false);

				FileDropBox file = fileManager.getCurrentFile();
				if (file != null) {
					file.setPlaying(false);
					AudioStreamPreview.pausePlayback();
					fileManager.setCurrentFile(null);
				}

				dropboxApi.a().c();
				fileManager.setDropboxApi(dropboxApi);

				if (adapter != null)
					adapter.setFiles(null);

				finish();
			}
		} else if (id == R.id.btn_bar_refresh && loggedIn) {
			DropboxLoadTask task = fileManager.getLoadTask();

			if (task != null && !task.isCancelled()) {
				try {
					task.cancel(true);
				} catch (Exception e) {
				}
			}

			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// A reload is only started with an active connection; otherwise an error dialog is
			// shown, and only while resumed.
			if (networkInfo != null && networkInfo.isConnected()) {
				progressBar.setVisibility(View.VISIBLE);

				String filePath = fileManager.getCurrentPath();
				task = new DropboxLoadTask(dropboxApi, filePath, context);
				task.execute();
				fileManager.setLoadTask(task);
			} else {
				String errMessage = getResources().getString(R.string.err_network);
				CustomDialog dialog = new CustomDialog(context,
						null);
				dialog.setDialogTitle("Error!");
				dialog.setDialogMessage(errMessage);
				if (resumed)
					dialog.show();
			}
		} else if (id == R.id.btn_bar_player) {
			// Calls the superclass directly, bypassing this class's onBackPressed and its folder
			// navigation, so the activity closes from any depth.
			super.onBackPressed();

		} else if (id == R.id.btn_bar_back) {
			int mode = fileManager.getMode();
			// Goes up one folder using the depth stored in DataStore.
			navigateToLevel(mode);
		}
	}

	/**
	 * Updates the login state and the layouts that depend on it.
	 */
	private void setLoggedIn(boolean userLoggedIn) {
		// Set first so MessageHandler starts accepting messages as soon as the handler is
		// registered below.
		loggedIn = userLoggedIn;

		if (userLoggedIn) {

			PlaybackUtils.updatePlaybackState(context, false, true);

			log.info("userLoggedIn: " + userLoggedIn);

			// DataStore is a singleton shared with the load and download tasks; the handler
			// registered here is how their results reach this activity.
			fileManager = DataStore.getInstance(this);
			titleView.setText("Dropbox");

			handler = new MessageHandler();
			fileManager.addHandler(handler);
			fileManager.setDropboxApi(dropboxApi);

			loginLayout.setVisibility(View.GONE);
			loginSuccessLayout.setVisibility(View.VISIBLE);
			// The list is emptied and the spinner shown until a folderListed message arrives.
			progressBar.setVisibility(View.VISIBLE);

			if (adapter != null)
				adapter.setFiles(null);

		} else {
			logoutLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// No DataStore or no API means not logged in or logged out; a login-only caller then gets
		// RESULT_CANCELED.
		if (fileManager == null || fileManager.getDropboxApi() == null) {
			if (loginRequested) {
				Intent result = getIntent();
				setResult(RESULT_CANCELED, result);
				finish();
			} else
				super.onBackPressed();
		} else {
			int mode = fileManager.getMode();

			// mode 0 is the root folder
			if (mode == 0
					&& logoutLayout.getVisibility() != View.VISIBLE) {
				super.onBackPressed();
			} else if (logoutLayout.getVisibility() == View.VISIBLE) {
				loginSuccessLayout.setVisibility(View.VISIBLE);
				logoutLayout.setVisibility(View.GONE);
			} else if (loginButton.isClickable()) {
				navigateToLevel(mode);
			}
		}
	}

	/**
	 * Moves to the parent folder using only cached children from DataStore; unlike opening a
	 * folder, no load task is started.
	 */
	private void navigateToLevel(int mode) {
		progressBar.setVisibility(View.GONE);

		// Decrements the parameter only: mode 2 gives parentMode 1, and DataStore gets the new
		// value through setModeAndPath.
		int parentMode = --mode;
		String filePath = fileManager.getCurrentPath();
		String parentPath = fileManager.getParentPathFromChildPath(filePath);

		// A parent path of "/Music/" splits to ["", "Music"], titling "Music", and the trailing
		// slash is stripped to "/Music"; "/" splits to nothing, titles "Dropbox" and is left as
		// is.
		String[] dirs = parentPath.split("/");
		if (dirs.length == 0) {
			titleView.setText("Dropbox");
		} else {
			titleView.setText(dirs[dirs.length - 1]);
			if (parentPath.charAt(parentPath.length() - 1) == '/') {
				parentPath = parentPath.substring(0, parentPath.length() - 1);
			}
		}

		fileManager.setModeAndPath(parentMode, parentPath);

		List<FileDropBox> files = fileManager.getChildFiles(false,
				parentPath);
		if (adapter == null) {
			adapter = new DropboxFileAdapter(files, context, handler, playerService);
			fileList.setAdapter(adapter);
		} else {
			adapter.setFiles(files);
		}

		// At depth zero there is no parent, so the back arrow is hidden.
		if (parentMode == 0)
			backButton.setVisibility(View.GONE);

	}

	/**
	 * Releases the preview player and clears the playing file; returning true tells MediaPlayer
	 * the error is handled, so onCompletion is not also called.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioStreamPreview.releasePlayer();

		FileDropBox file = fileManager.getCurrentFile();
		if (file != null) {
			fileManager.setCurrentFile(null);
			file.setPlaying(false);
			adapter.notifyDataSetChanged();
		}

		Toast.makeText(this, R.string.mes_stream_fail, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (adapter != null)
			adapter.refresh();
	}

	/**
	 * Created in setLoggedIn on the UI thread, so messages are handled there; every message is
	 * dropped while loggedIn is false.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (loggedIn) {
				int what = msg.what;
				// Only a listing for the folder currently shown updates the list; a late result
				// for a folder the user has since left is ignored.
				if (what == messages.folderListed) {
					String parentPath = msg.getData().getString("ParentPath");
					String currentPath = fileManager.getCurrentPath();
					List<FileDropBox> files = fileManager.getChildFiles(true,
							parentPath);

					if (parentPath.equals(currentPath)) {

						log.info("Jorin test files.size: " + files.size());
						log.info("Jorin test mAdapter: " + adapter);

						progressBar.setVisibility(View.GONE);
						if (adapter == null) {
							adapter = new DropboxFileAdapter(files, context,
									handler, playerService);
							fileList.setAdapter(adapter);
						} else {
							adapter.setFiles(files);
						}
					}
				} else if (what == messages.listFailed) {
					// Failures are reported only in the foreground and only for the current
					// folder; the text depends on whether a connection is active.
					if (resumed) {
						String parentPath = msg.getData().getString("ParentPath");
						String filePath = fileManager.getCurrentPath();
						if (parentPath.equals(filePath)) {
							String errMessage;

							ConnectivityManager connMgr = (ConnectivityManager) context
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

							if (networkInfo != null && networkInfo.isConnected()) {
								errMessage = getResources().getString(
										R.string.list_file_error);
							} else {
								errMessage = getResources().getString(
										R.string.err_network);
							}

							progressBar.setVisibility(View.GONE);
							CustomDialog dialog = new CustomDialog(
									context, null);
							dialog.setDialogTitle("Error!");
							dialog.setDialogMessage(errMessage);
							dialog.show();
						}
					}
				} else if (what == messages.fileSelected) {
					String filePath = msg.getData().getString(
							"DROPBOX_FILE_PATH");
					FileDropBox mfile = fileManager.getFileFromPath(filePath);

					log.info("list file mfile: " + mfile);

					DropboxLoadTask task = fileManager.getLoadTask();
					
					if (task != null && !task.isCancelled()) {
						try {
							task.cancel(true);
						} catch (Exception e) {
						}
					}
					
					if (mfile != null) {
						progressBar.setVisibility(View.VISIBLE);
						if (adapter != null)
							adapter.setFiles(null);
						titleView.setText(mfile.getmFileName());
						backButton.setVisibility(View.VISIBLE);

						filePath = mfile.getmFilePath();

						int mode = mfile.getmFileID() + 1;
						fileManager.setModeAndPath(mode, filePath);

						List<FileDropBox> files = fileManager.getChildFiles(false,
								filePath);
						if (files.size() > 0) {
							if (adapter == null) {
								adapter = new DropboxFileAdapter(files, context,
										handler, playerService);
								fileList.setAdapter(adapter);
							} else {
								adapter.setFiles(files);
							}
						}

						// The cached children are shown first, and this task refreshes them from
						// Dropbox.
						task = new DropboxLoadTask(dropboxApi, filePath, context);
						task.execute();
						fileManager.setLoadTask(task);
					} else {

						ConnectivityManager connMgr = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

						if (networkInfo != null && networkInfo.isConnected()) {
							adapter.setFiles(null);
							progressBar.setVisibility(View.VISIBLE);

							filePath = fileManager.getCurrentPath();

							task = new DropboxLoadTask(dropboxApi, filePath,
									context);
							task.execute();
							fileManager.setLoadTask(task);

							log.info("list file data lose load again currentFolderPath: "
									+ filePath);
						} else {
							String errMessage = getResources().getString(
									R.string.err_network);
							CustomDialog dialog = new CustomDialog(context, null);
							dialog.setDialogTitle("Error!");
							dialog.setDialogMessage(errMessage);
							if (resumed)
								dialog.show();
						}
					}
				} else if (what == messages.downloadStarted) {
					String filePath = msg.getData().getString(
							"DROPBOX_FILE_PATH");
					FileDropBox mfile = fileManager.getFileFromPath(filePath);

					if (mfile != null) {
						mfile.setDownLoading(true);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						FileDownloadTask downTask = new FileDownloadTask(context, mfile);
						downTask.execute();
					} else {
						DropboxLoadTask task = fileManager.getLoadTask();
						
						if (task != null && !task.isCancelled()) {
							try {
								task.cancel(true);
							} catch (Exception e) {
							}
						}
						
						ConnectivityManager connMgr = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

						if (networkInfo != null && networkInfo.isConnected()) {
							adapter.setFiles(null);
							progressBar.setVisibility(View.VISIBLE);

							filePath = fileManager.getCurrentPath();

							task = new DropboxLoadTask(dropboxApi, filePath,
									context);
							task.execute();
							fileManager.setLoadTask(task);

							log.info("download data lose load again currentFolderPath: "
									+ filePath);
						} else {
							String errMessage = getResources().getString(
									R.string.err_network);
							CustomDialog dialog = new CustomDialog(context, null);
							dialog.setDialogTitle("Error!");
							dialog.setDialogMessage(errMessage);
							if (resumed)
								dialog.show();
						}
					}
				} else if (what == messages.adapterRefresh) {
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if (what == messages.downloadFailed) {
					if (resumed) {
						if (adapter != null)
							adapter.notifyDataSetChanged();
						String errMessage;

						ConnectivityManager connMgr = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

						if (networkInfo != null && networkInfo.isConnected()) {
							errMessage = getResources().getString(
									R.string.download_file_error);
						} else {
							errMessage = getResources().getString(
									R.string.err_network);
						}

						CustomDialog dialog = new CustomDialog(
								context, null);
						dialog.setDialogTitle("Error!");
						dialog.setDialogMessage(errMessage);
						dialog.show();
					}
				} else if (what == messages.dataReload) {
					DropboxLoadTask task = fileManager.getLoadTask();

					if (task != null && !task.isCancelled()) {
						try {
							task.cancel(true);
						} catch (Exception e) {
						}
					}
					
					ConnectivityManager connMgr = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

					if (networkInfo != null && networkInfo.isConnected()) {
						adapter.setFiles(null);
						progressBar.setVisibility(View.VISIBLE);

						String filePath = fileManager.getCurrentPath();

						task = new DropboxLoadTask(dropboxApi, filePath, context);
						task.execute();
						fileManager.setLoadTask(task);

						log.info("data lose load again currentFolderPath: "
								+ filePath);
					} else {
						String errMessage = getResources().getString(
								R.string.err_network);
						CustomDialog dialog = new CustomDialog(
								context, null);
						dialog.setDialogTitle("Error!");
						dialog.setDialogMessage(errMessage);
						if (resumed)
							dialog.show();
					}
				} else if (what == messages.playStateChanged) {
					if (adapter != null)
						adapter.syncPlaybackState();
				} else if (what == messages.playbackCompleted) {
					if (adapter != null)
						adapter.refresh();
				}
			}
		}
	}

	/**
	 * Hands the service to an adapter that already exists; adapters created later receive
	 * playerService in their constructor.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			
			playerService = MediaPlaybackService.Stub.asInterface(service);
			
			if (adapter != null)
				adapter.setPlayback(playerService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			playerService = null;
		}
	};

	/**
	 * Both actions lead to the same resync of the adapter's playback state.
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.app.studio.mp3player.metachanged")) {
				if (adapter != null)
					adapter.syncPlaybackState();
			} else if (action
					.equals("com.app.studio.mp3player.playstatechanged")) {
				if (adapter != null)
					adapter.syncPlaybackState();
			}
		}
	};

}
