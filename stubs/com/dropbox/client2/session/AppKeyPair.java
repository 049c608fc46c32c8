/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's app key and secret.
 * Only what this app's callers use.
 */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
