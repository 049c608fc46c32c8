/*
 * Stand-in for a device part that cannot be had here: the phone's media store (authority
 * "media"), for runs and tests only. It is not in the manifest; the run or test registers it
 * (with Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).
 * It keeps one SQLite table of audio rows, serves the audio media URI and its item form, and
 * read-only album and artist groupings. It holds no album art.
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
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private static final String AUTHORITY = "media";
	private static final String DATABASE_NAME = "mediastore-standin.db";

	private static final String TABLE = "audio";
	private static final String ALBUMS_TABLE = "(SELECT album_id AS _id, album, MAX(artist) AS artist,"
			+ " COUNT(*) AS numsongs FROM audio GROUP BY album_id)";
	private static final String ARTISTS_TABLE = "(SELECT artist_id AS _id, artist,"
			+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
			+ " FROM audio GROUP BY artist_id)";

	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final int ALBUMS = 3;
	private static final int ARTISTS = 4;
	private static final int ALBUM_ART = 5;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
		MATCHER.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ID);
		MATCHER.addURI(AUTHORITY, "external/audio/albums", ALBUMS);
		MATCHER.addURI(AUTHORITY, "external/audio/artists", ARTISTS);
		MATCHER.addURI(AUTHORITY, "external/audio/albumart/#", ALBUM_ART);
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
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor;
		switch (MATCHER.match(uri)) {
		case AUDIO:
			cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case AUDIO_ID:
			cursor = db.query(TABLE, projection, itemSelection(selection),
					itemArgs(uri, selectionArgs), null, null, sortOrder);
			break;
		case ALBUMS:
			cursor = groupedQuery(db, ALBUMS_TABLE, projection, selection, selectionArgs, sortOrder);
			break;
		case ARTISTS:
			cursor = groupedQuery(db, ARTISTS_TABLE, projection, selection, selectionArgs, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case AUDIO:
			return "vnd.android.cursor.dir/audio";
		case AUDIO_ID:
			return "vnd.android.cursor.item/audio";
		case ALBUMS:
			return "vnd.android.cursor.dir/albums";
		case ARTISTS:
			return "vnd.android.cursor.dir/artists";
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != AUDIO)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		if (!row.containsKey("date_added"))
			row.put("date_added", System.currentTimeMillis() / 1000);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			fillGroupIds(db, row);
			long id = db.insertOrThrow(TABLE, null, row);
			db.setTransactionSuccessful();
			Uri item = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(item, null);
			return item;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		switch (MATCHER.match(uri)) {
		case AUDIO:
			count = db.delete(TABLE, selection, selectionArgs);
			break;
		case AUDIO_ID:
			count = db.delete(TABLE, itemSelection(selection), itemArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from " + uri);
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match != AUDIO && match != AUDIO_ID)
			throw new IllegalArgumentException("Cannot update " + uri);
		ContentValues row = new ContentValues(values);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			// A changed album or artist name moves the row to that name's id.
			if (row.containsKey("album") || row.containsKey("artist"))
				fillGroupIds(db, row);
			if (match == AUDIO)
				count = db.update(TABLE, row, selection, selectionArgs);
			else
				count = db.update(TABLE, row, itemSelection(selection), itemArgs(uri, selectionArgs));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) == ALBUM_ART)
			throw new FileNotFoundException("No album art for " + uri);
		throw new FileNotFoundException("No file for " + uri);
	}

	private static Cursor groupedQuery(SQLiteDatabase db, String table, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static String itemSelection(String selection) {
		if (selection == null || selection.isEmpty())
			return "_id = ?";
		return "_id = ? AND (" + selection + ")";
	}

	private static String[] itemArgs(Uri uri, String[] selectionArgs) {
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[1 + extra];
		args[0] = Long.toString(ContentUris.parseId(uri));
		for (int i = 0; i < extra; i++)
			args[1 + i] = selectionArgs[i];
		return args;
	}

	/** Puts album_id and artist_id into row when it names no id of its own. */
	private static void fillGroupIds(SQLiteDatabase db, ContentValues row) {
		if (!row.containsKey("album_id"))
			row.put("album_id", groupId(db, "album", "album_id", row.getAsString("album")));
		if (!row.containsKey("artist_id"))
			row.put("artist_id", groupId(db, "artist", "artist_id", row.getAsString("artist")));
	}

	/** The id of an existing row with this name, else one more than the largest id. */
	private static long groupId(SQLiteDatabase db, String nameColumn, String idColumn, String name) {
		String where = name == null ? nameColumn + " IS NULL" : nameColumn + " = ?";
		String[] args = name == null ? null : new String[] { name };
		Cursor cursor = db.query(TABLE, new String[] { idColumn }, where + " AND " + idColumn
				+ " IS NOT NULL", args, null, null, null, "1");
		try {
			if (cursor.moveToFirst())
				return cursor.getLong(0);
		} finally {
			cursor.close();
		}
		return DatabaseUtils.longForQuery(db,
				"SELECT COALESCE(MAX(" + idColumn + "), 0) + 1 FROM " + TABLE, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT, "
					+ "_data TEXT, "
					+ "album TEXT, "
					+ "album_id INTEGER, "
					+ "artist TEXT, "
					+ "artist_id INTEGER, "
					+ "duration INTEGER, "
					+ "is_music INTEGER DEFAULT 1, "
					+ "mime_type TEXT, "
					+ "date_added INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
