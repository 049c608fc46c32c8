/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's error type.
 * Only what this app's callers use.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
