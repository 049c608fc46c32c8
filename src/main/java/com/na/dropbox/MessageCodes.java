package com.na.dropbox;

public class MessageCodes {
	public boolean ready = false;
	
	/**** message codes ****/
	private int nextCode = 0;
	
	/**
	 * Values follow declaration order, so reordering renumbers them.
	 */
	public final int noOp = nextCode++;
	/**
	 * Post-increment gives noOp 0, fileSelected 1, downloadStarted 2, and so on up to
	 * playbackCompleted 9.
	 */
	public final int fileSelected = nextCode++;
	public final int downloadStarted = nextCode++;
	public final int adapterRefresh = nextCode++;
	public final int downloadFailed = nextCode++;
	public final int folderListed = nextCode++;
	public final int listFailed = nextCode++;
	public final int dataReload = nextCode++;
	public final int playStateChanged = nextCode++;
	public final int playbackCompleted = nextCode++;

	public final int finished = nextCode++;
	public final int cancelled = nextCode++;
	/**** end message codes ****/

	/**** methods to get an instance ****/
	private static final MessageCodes instance = new MessageCodes();

	public static MessageCodes getInstance() {
		return instance;
	}
}
