/*
 * Immutable record of one song, built from one media store row in the column order of
 * PlaybackUtils' track query.
 */
package na.app.studio.mp3player;

/**
 * One song of the media store: its id (as text), title, file path, artist, album, duration in
 * milliseconds and the key of its album art (the album id).
 */
public class AudioInfor {
	/**
	 * Held as text. playAll parses it back to a long for the service's queue, and tracksById
	 * matches it against the query's id strings.
	 */
	private String audioId;
	private String audioName;
	private String audioPath;
	private String audioArtist;
	private String audioAlbum;
	/**
	 * Read with getInt from the DURATION column.
	 */
	private int audioDuration;
	/**
	 * Holds the album id as text; getAlbumArt parses it to load the art, and album grouping uses
	 * it as the group id.
	 */
	private String albumArt;

	public AudioInfor(String audioId, String audioName, String audioPath, String audioArtist,
			String audioAlbum, int audioDuration, String albumArt) {
		this.audioId = audioId;
		this.audioName = audioName;
		this.audioPath = audioPath;
		this.audioArtist = audioArtist;
		this.audioAlbum = audioAlbum;
		this.audioDuration = audioDuration;
		this.albumArt = albumArt;
	}

	public String getAudioId() {
		return audioId;
	}

	public String getAudioName() {
		return audioName;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public String getAudioArtist() {
		return audioArtist;
	}

	public String getAudioAlbum() {
		return audioAlbum;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public String getAlbumArt() {
		return albumArt;
	}
}
