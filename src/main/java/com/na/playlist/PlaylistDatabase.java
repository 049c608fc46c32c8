package com.na.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stores playlist names, playlist entries, cloud files and song playing times in an SQLite database
public class PlaylistDatabase extends SQLiteOpenHelper {

    // Database name for storing playlist fields 
	private static final String PLAYLIST_DATABASE_NAME = "SoundCloudManage";
	/**
	 * The composite key makes a repeated playlist and path pair fail to insert. addCloudFile
	 * checks first and returns -1 for it.
	 */
	private final String cloudPlaylistTable = "CREATE TABLE cloundPlaylist(playListID TEXT NOT NULL,filePath TEXT NOT NULL,PRIMARY KEY (playListID,filePath))";
	private final String songTimeTable = "CREATE TABLE songPLayingTime(songID TEXT NOT NULL PRIMARY KEY,songTime TEXT NOT NULL)";
	private final String playlistNameTable = "CREATE TABLE Playlist_Name(PlayListName TEXT NOT NULL PRIMARY KEY)";
	/**
	 * This table has no primary key, so duplicate titles within a playlist are kept out only by
	 * the check in addPlaylistAudio.
	 */
	private final String playlistTable = "CREATE TABLE Playlist(PlayListName TEXT NOT NULL,AudioName TEXT NOT NULL,AudioId TEXT NOT NULL)";
	private Context context;

	public PlaylistDatabase(Context context) {
		super(context, PLAYLIST_DATABASE_NAME, null, 1);
		this.context = context;
	}

	// Creating Table
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(cloudPlaylistTable);
		db.execSQL(songTimeTable);
		db.execSQL(playlistNameTable);
		db.execSQL(playlistTable);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cloundPlaylist");
		db.execSQL("DROP TABLE IF EXISTS songPLayingTime");
		db.execSQL("DROP TABLE IF EXISTS Playlist_Name");
		db.execSQL("DROP TABLE IF EXISTS Playlist");
		onCreate(db);
	}
	
	private boolean initialized = false;
	/**
	 * Every public method takes this one lock, so reads and writes on the shared helper run one
	 * at a time.
	 */
	private Object lock = new Object();

	
	public int addCloudFile(String playlistName, String filePath) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery("Select * from cloundPlaylist Where playListID = ? AND filePath = ?", new String[] { playlistName, filePath });
	
			if (c != null && c.moveToFirst()) {
				c.close();
				// Returns -1 for an existing pair. db.insert also returns -1 when an insert fails,
				// so callers cannot tell the two apart.
				return -1;
			}
	
			if (c != null)
				c.close();		
	
			ContentValues values = new ContentValues();
			values.put("playListID", playlistName);
			values.put("filePath", filePath);
	
			int id = (int) db.insert("cloundPlaylist", null, values);
	
			// The database is closed after each write; the next getWritableDatabase or
			// getReadableDatabase call reopens it.
			db.close();
			return id;
		}
	}
	
	private int saveSongTime(String audioId, String time) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery("Select * from songPLayingTime Where songID = ?", new String[] { audioId });
	
			if (c != null && c.moveToFirst()) {
				c.close();
				return -1;
			}
	
			if (c != null)
				c.close();		
	
			ContentValues values = new ContentValues();
			values.put("songID", audioId);
			values.put("songTime", time);
	
			int id = (int) db.insert("songPLayingTime", null, values);
	
			db.close();
			return id;
		}
	}

	// Inserting Playlist Entry Details
	public int addPlaylistAudio(String playlistName, String entryTitle, String entryId) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery("Select * from Playlist Where PlayListName = ? AND AudioName = ?", new String[] { playlistName, entryTitle });

			if (c != null && c.moveToFirst()) {
				// Same title with a different id replaces the stored entry. The same title with
				// the same id, or a null id, is a duplicate and returns -1 without inserting.
				if(c.getString(2) != null && !c.getString(2).equalsIgnoreCase(entryId)){
					removePlaylistAudio(playlistName, entryTitle, c.getString(2));
					// removePlaylistAudio closes the database, so a fresh handle is needed before
					// the insert. The nested lock is the same object, so re-entering it does not
					// block.
					db = this.getWritableDatabase();
				}else{
					c.close();
					db.close();
					return -1;
				}
				c.close();	
			}
			else if (c != null)
				c.close();		

			// A title of "-1" marks the row that creates a playlist. Only that call registers the
			// name in Playlist_Name, and the marker row is still stored in Playlist, which is why
			// getPlaylistNames subtracts one from its count.
			if(entryTitle.equals("-1")){
				ContentValues nameValues = new ContentValues();
				nameValues.put("PlayListName", playlistName);
				db.insert("Playlist_Name", null, nameValues);
			}
			
			ContentValues values = new ContentValues();		
			values.put("PlayListName", playlistName);
			values.put("AudioName", entryTitle);
			values.put("AudioId", entryId);

			// Inserting Row
			int id = (int) db.insert("Playlist", null, values);

			db.close();
			return id;
		}
	}

	// Checking whether a playlist name exists
	public boolean playlistExists(String playlistName) {

		synchronized (lock) {
			boolean playlistExists = false;

			String query = "Select * from Playlist_Name Where PlayListName = ?";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query,new String[] { playlistName });
			int count=cursor.getCount();

			if(count>0)
				playlistExists = true;

			if (cursor != null)
				cursor.close();

			return playlistExists;
		}
	}
	
	public List<String> getCloudFilePaths(String playlistName) {

		synchronized (lock) {
			// Stays null when no rows match, so callers get null rather than an empty list.
			List<String> filePaths = null;
	
			// Select All Query
			String selectQuery = "SELECT  * FROM cloundPlaylist Where playListID = ?";
	
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(selectQuery,new String[] { playlistName });
	
				// looping through all rows and adding to list
				if (cursor.moveToFirst()) {
					do {
						String filePath = cursor.getString(1);
						if (filePaths == null) {
							filePaths = new ArrayList<String>();
						}
						filePaths.add(filePath);
					} while (cursor.moveToNext());
					cursor.close();
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// return cloud file paths of specified playlist
			return filePaths;
		}
	}
	
	public String getSongTime(String audioId) {
		synchronized (lock) {
			String time = null;
	
			// Select All Query
			String selectQuery = "SELECT  * FROM songPLayingTime Where songID = ?";
	
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(selectQuery,new String[] { audioId });
	
				// looping through all rows, keeping the last stored time
				if (cursor.moveToFirst()) {
					do {
						// songID is the primary key, so at most one row matches and the loop runs
						// once.
						time = cursor.getString(1);
					} while (cursor.moveToNext());
					cursor.close();
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// return saved playing time of specified song
			return time;
		}
	}


	// Getting Playlist Entries
	public List<String> getPlaylistEntries(String playlistName) {

		synchronized (lock) {
			List<String> entries = null;
	
			// Select All Query
			String selectQuery = "Select * from Playlist Where PlayListName = ?";
	
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(selectQuery,new String[] { playlistName });
	
				// looping through all rows and adding to list
				if (cursor.moveToFirst()) {
					do {
	
						String title = cursor.getString(1);
						String id = cursor.getString(2);
	
						if (entries == null) {
							entries = new ArrayList<String>();
						}
						// Each entry is "title;id", and the "-1" marker row is included.
						entries.add(title + ";" + id);
					} while (cursor.moveToNext());
					cursor.close();
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
	
			// return playlist entry names and ids of specified playlist
			return entries;
		}
	}

	// Getting of Playlist names
	public List<String> getPlaylistNames(boolean showSongsCount) {

		synchronized (lock) {			
			// Stays null when no playlist names are stored.
			List<String> playlistNames = null;
	
			// Select All Query
			String selectQuery = "Select * from Playlist_Name";
	
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(selectQuery, new String[] {});
	
				// Looping through all rows and adding to list
				if (cursor.moveToFirst()) {
					do {
						String name = cursor.getString(0);
						String suffix = "";
						if (showSongsCount) {
							
							// The "-1" marker row of the playlist is not counted
							Cursor c = db.rawQuery("Select * from Playlist Where PlayListName = ?", new String[] { name });
							// A playlist with its marker row and three songs gives 4 - 1 = 3,
							// listed as "name:3".
							int count = c.getCount()-1;
							c.close();
							suffix = ":"+count;
						}
						if (playlistNames == null) {
							playlistNames = new ArrayList<String>();
						}
						if (playlistNames.indexOf(name) < 0) {
							playlistNames.add(name + suffix);
						}
					} while (cursor.moveToNext());
	
					cursor.close();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	
			// Sorting playlist names
			if (playlistNames != null) {
				// Sorting happens after the count suffix is added, so the suffix takes part in the
				// comparison.
				Collections.sort(playlistNames);
			}

			// Return playlist names
			return playlistNames;
		}
	}
	
	// Deleting Playlist
	public int deletePlaylist(String name) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
	
			// The count covers the Playlist rows only, including the marker row. The Playlist_Name
			// and Dropbox-song delete results are discarded.
			int result = db.delete("Playlist", "PlayListName = ?", new String[] { name });
			
			db.delete("Playlist_Name", "PlayListName = ?", new String[] { name });
			// Else a new playlist of the same name (the suggested name is reused) would list them.
			db.delete("cloundPlaylist", "playListID = ?", new String[] { name });
	
			db.close();
	
			return result;
		}
	}

	// Delete a cloud file from a playlist
	public int removeCloudFile(String playlistName, String path) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();		
	
			int result = db.delete("cloundPlaylist", "playListID = ? and filePath = ?",
					new String[] { playlistName, path });
	
			db.close();
			return result;
		}
	}

	// Delete a particular entry
	public int removePlaylistAudio(String playlistName, String entryTitle,
			String entryId) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			
			// Delete particular playlist entry
			int result = db.delete("Playlist", "PlayListName = ? AND AudioName = ? AND AudioId = ?",
					new String[] { playlistName, entryTitle, entryId });
	
			db.close();
			return result;
		}
	}
	
	public int updateSongTime(String audioId, String value) {
		synchronized (lock) {
			// saveSongTime inserts only when the song has no row yet and returns -1 otherwise. The
			// update that follows then writes the value in both cases, so the result is the number
			// of rows updated.
			saveSongTime(audioId, value);
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("songTime", value);
	
			int result = db.update("songPLayingTime", values,"songID = ?", new String[] { audioId });
	
			db.close();
			return result;
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
