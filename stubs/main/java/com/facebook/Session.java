/*
 * Stand-in for the Facebook SDK 3's Session (sign-in is not rebuilt): the active session, whose
 * token cache lives in the app's preferences.
 */
package com.facebook;

import android.content.Context;

public class Session {
	private static Session activeSession = null;
	private final Context context;

	public Session(Context context) {
		this.context = context;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Only clears the token cache; the SDK's call also closes the session and notifies its
	 * callbacks.
	 */
	public void closeAndClearTokenInformation() {
		context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY",
				Context.MODE_PRIVATE).edit().clear().commit();
	}
}
