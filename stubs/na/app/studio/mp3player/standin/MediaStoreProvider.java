/*
 * Stand-in for a device part that cannot be had here: the phone's media store (authority
 * "media"), for runs and tests only. It is not in the manifest; the run or test registers it
 * (with Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).
 * It keeps one SQLite table of audio rows and serves the audio media URI: query, insert and
 * delete. It holds no album art.
 */
package na.app.studio.mp3player.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private static final String AUTHORITY = "media";
	private static final String DATABASE_NAME = "mediastore-standin.db";

	private static final String TABLE = "audio";

	private static final int AUDIO = 1;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (MATCHER.match(uri) != AUDIO)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == AUDIO ? "vnd.android.cursor.dir/audio" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != AUDIO)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (!row.containsKey("album_id"))
				row.put("album_id", albumId(db, row.getAsString("album")));
			long id = db.insertOrThrow(TABLE, null, row);
			db.setTransactionSuccessful();
			return ContentUris.withAppendedId(uri, id);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != AUDIO)
			throw new IllegalArgumentException("Cannot delete from " + uri);
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The platform's media store accepts updates to audio rows, but this stub throws on every
		// update.
		throw new UnsupportedOperationException("Cannot update " + uri);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		throw new FileNotFoundException("No file for " + uri);
	}

	/** The album_id of an existing row with this album name, else one more than the largest. */
	private static long albumId(SQLiteDatabase db, String album) {
		String where = album == null ? "album IS NULL" : "album = ?";
		String[] args = album == null ? null : new String[] { album };
		Cursor cursor = db.query(TABLE, new String[] { "album_id" }, where + " AND album_id IS NOT NULL",
				args, null, null, null, "1");
		try {
			if (cursor.moveToFirst())
				return cursor.getLong(0);
		} finally {
			cursor.close();
		}
		return DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(album_id), 0) + 1 FROM " + TABLE, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// This table has far fewer columns than the platform's audio table, so a projection,
			// selection or sort order that names another audio column fails in SQLite here.
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT, "
					+ "_data TEXT, "
					+ "album TEXT, "
					+ "album_id INTEGER, "
					+ "artist TEXT, "
					+ "duration INTEGER, "
					+ "is_music INTEGER DEFAULT 1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
