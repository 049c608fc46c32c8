/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's access token.
 * Only what this app's callers use.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
