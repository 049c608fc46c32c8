/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's Android session.
 * Sign-in is a plain stand-in: startAuthentication grants at once, with no screen and no
 * network. Only what this app's callers use.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private final AppKeyPair appKeyPair;
	private AccessTokenPair accessTokenPair;
	private boolean authStarted;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType) {
		this(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType,
			AccessTokenPair accessTokenPair) {
		if (appKeyPair == null || accessType == null)
			throw new IllegalArgumentException("appKeyPair and accessType must not be null");
		this.appKeyPair = appKeyPair;
		this.accessTokenPair = accessTokenPair;
	}

	/** Sign-in: granted at once. */
	public void startAuthentication(Context context) {
		// The Dropbox SDK opens a sign-in screen here that the user must approve; this stub opens
		// nothing and only sets the flag, so a() is true at once.
		authStarted = true;
	}

	/** Whether authentication succeeded: a token was given, or sign-in was started. */
	public boolean a() {
		return accessTokenPair != null || authStarted;
	}

	/** Finishes authentication, making a token if there is none yet. */
	public void b() {
		if (!a())
			throw new IllegalStateException("authentication was not started");
		if (accessTokenPair == null)
			accessTokenPair = new AccessTokenPair("standin-key-" + appKeyPair.key,
					UUID.randomUUID().toString());
		authStarted = false;
	}

	/** The access token, or null when not linked. */
	public AccessTokenPair e() {
		return accessTokenPair;
	}

	/** Unlinks: drops the token. */
	public void c() {
		accessTokenPair = null;
		authStarted = false;
	}
}
