/*
 * Lets the user pick a Dropbox song for a playlist and preview songs while browsing. onCreate
 * registers a handler with the shared DataStore and either shows the stored tree or first sends
 * the user to the Dropbox login screen. An empty tree is listed from the root by a
 * DropboxLoadTask, and the handler fills the list when that root listing's message arrives. The
 * preview's completion and error callbacks, and the back and destroy paths, keep the current
 * file's playing flag and the rows in step with the player.
 */
package com.na.slidingtabs;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.na.dropbox.DataStore;
import com.na.dropbox.DropboxLoadTask;
import com.na.dropbox.FileDropBox;
import com.na.dropbox.MainActivity;
import com.na.dropbox.MessageCodes;

import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.R;

import org.apache.log4j.Logger;

/**
 * Picks a Dropbox song for a playlist. The Dropbox tree is shown through TreeAdapter, which opens
 * folders, previews songs and returns a tapped song's path as the AudioCloudPath result. When not
 * logged in, the Dropbox screen is asked to log in first.
 */
public class AddSongsActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private static Logger log = Logger.getLogger(AddSongsActivity.class);

	/**
	 * Request code for the login screen, checked in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 1;
	/**
	 * Both the load task and the handler's ParentPath check use this exact string.
	 */
	private static final String ROOT_PATH = "/";

	private ListView listView;
	private ProgressBar progressBar;
	private TreeAdapter treeAdapter;

	private DataStore dataStore;
	private MessageHandler handler;
	/**
	 * The message codes the handler compares msg.what with.
	 */
	private MessageCodes messages = MessageCodes.getInstance();
	// set while the root listing started here is running
	private boolean loadingRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_songs);

		listView = (ListView) findViewById(R.id.list_add_songs);
		progressBar = (ProgressBar) findViewById(R.id.progress_add_songs);
		progressBar.setVisibility(View.GONE);

		dataStore = DataStore.getInstance(this);
		handler = new MessageHandler();
		// Registered so listing and playback messages reach this screen, and removed again in
		// onDestroy.
		dataStore.addHandler(handler);

		// A null API means no login yet, so the tree cannot be listed until the login screen
		// returns OK.
		if (dataStore.getDropboxApi() == null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("LOGIN", true);
			startActivityForResult(intent, REQUEST_LOGIN);
		} else {
			showTree();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				showTree();
			} else {
				// Without a login there is nothing to pick, so the screen closes.
				finish();
			}
		}
	}

	/**
	 * Shows the root of the tree. An empty tree is listed from Dropbox first, and the listing
	 * message shows it.
	 */
	private void showTree() {
		TreeElement root = dataStore.getTree();
		// An empty root means the tree has not been listed yet.
		if (root.getChildList().isEmpty()) {
			log.info("showTree load root");
			loadingRoot = true;
			progressBar.setVisibility(View.VISIBLE);
			// The load task gets ROOT_PATH, and the handler matches the ParentPath of its result
			// against that same path.
			DropboxLoadTask task = new DropboxLoadTask(dataStore.getDropboxApi(), ROOT_PATH, this);
			task.execute();
		} else {
			treeAdapter = new TreeAdapter(this, root.getChildList(), null, null);
			listView.setAdapter(treeAdapter);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (treeAdapter != null) {
			// Lets the adapter clear its playing state when a preview ends.
			treeAdapter.stopPlaying();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioStreamPreview.releasePlayer();

		FileDropBox file = dataStore.getCurrentFile();
		if (file != null) {
			// The current file is cleared and its flag reset, so no row keeps showing a song that
			// failed.
			dataStore.setCurrentFile(null);
			file.setPlaying(false);
		}
		if (treeAdapter != null) {
			treeAdapter.notifyDataSetChanged();
		}

		Toast.makeText(this, R.string.mes_stream_fail, Toast.LENGTH_SHORT).show();
		// handled, so the player does not also call onCompletion
		return true;
	}

	@Override
	public void onBackPressed() {
		// Playback is paused before the screen closes on back.
		AudioStreamPreview.pausePlayback();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler is removed first, so later DataStore messages no longer reach a destroyed
		// screen.
		dataStore.removeHandler(handler);

		// the preview ends with this screen
		AudioStreamPreview.pausePlayback();
		FileDropBox file = dataStore.getCurrentFile();
		if (file != null) {
			// The file stays current, but it is no longer marked as playing.
			file.setPlaying(false);
		}
	}

	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == messages.folderListed) {
				// only the root listing started by showTree fills the list
				String parentPath = msg.getData().getString("ParentPath");
				// The loadingRoot check ignores listings of other folders, and a root listing that
				// this screen did not start.
				if (loadingRoot && ROOT_PATH.equals(parentPath)) {
					loadingRoot = false;
					progressBar.setVisibility(View.GONE);
					TreeElement root = dataStore.getTree();
					treeAdapter = new TreeAdapter(AddSongsActivity.this, root.getChildList(), null, null);
					listView.setAdapter(treeAdapter);
				}
			} else if (what == messages.listFailed) {
				String parentPath = msg.getData().getString("ParentPath");
				// A failed root listing hides the progress and shows an error, but leaves the list
				// empty.
				if (loadingRoot && ROOT_PATH.equals(parentPath)) {
					loadingRoot = false;
					progressBar.setVisibility(View.GONE);
					Toast.makeText(AddSongsActivity.this, R.string.list_file_error, Toast.LENGTH_SHORT).show();
				}
			} else if (what == messages.playbackCompleted) {
				// the preview's completion listener has cleared the playing flag
				if (treeAdapter != null) {
					// Redraws the rows so the finished song loses its playing mark.
					treeAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
