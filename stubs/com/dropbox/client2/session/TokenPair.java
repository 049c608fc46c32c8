/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's key/secret pair.
 * Only what this app's callers use.
 */
package com.dropbox.client2.session;

public abstract class TokenPair {
	public final String key;
	public final String secret;

	protected TokenPair(String key, String secret) {
		// There is no null check here, unlike the Dropbox SDK's TokenPair, which rejects a null
		// key or secret.
		this.key = key;
		this.secret = secret;
	}
}
