/*
 * Stand-in for the phone's media scanner (a device part), for runs and tests only: the run
 * registers it for ACTION_MEDIA_SCANNER_SCAN_FILE with the "file" scheme. A file that exists gets
 * a row in the media store stand-in (titled by its name) unless it has one; a file that is gone
 * loses its row.
 */
package na.app.studio.mp3player.standin;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

public class MediaScannerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null || intent.getData().getPath() == null) {
			return;
		}
		File file = new File(intent.getData().getPath());
		String path = file.getAbsolutePath();
		ContentResolver resolver = context.getContentResolver();
		String selection = MediaStore.Audio.Media.DATA + " = ?";
		String[] args = new String[] { path };
		if (!file.exists()) {
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, args);
			return;
		}
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, selection, args, null);
		boolean known = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		if (known) {
			return;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, path);
		// The platform's media scanner fills title, artist, album and duration from the file's
		// tags; this stub takes the title from the file name, sets artist and album to
		// MediaStore.UNKNOWN_STRING and leaves duration unset.
		values.put(MediaStore.Audio.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
		values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
		values.put(MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
		resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
