/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's session type.
 * Only what this app's callers use.
 */
package com.dropbox.client2.session;

public interface Session {
	/** Which part of the account the app may reach. */
	enum AccessType {
		/**
		 * Only DROPBOX is defined here; the Dropbox SDK also has APP_FOLDER.
		 */
		DROPBOX
	}
}
