/*
 * One group of songs for the album and artist lists, keyed by an id and shown by a name.
 */
package na.app.studio.mp3player;

import java.util.ArrayList;
import java.util.List;

/**
 * An album or an artist with the songs that belong to it.
 */
public class AlbumOrArtistInfor {
	private String id;
	private String name;
	/**
	 * The list is handed out as it is, and the grouping code fills it by adding to what
	 * getListAudioChild returns.
	 */
	private List<AudioInfor> listAudioChild = new ArrayList<AudioInfor>();

	public AlbumOrArtistInfor(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}

	public List<AudioInfor> getListAudioChild() {
		return listAudioChild;
	}
}
