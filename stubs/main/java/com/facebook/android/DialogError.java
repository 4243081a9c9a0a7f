/* Stand-in for the Facebook SDK 3's DialogError: the login page failed to load. */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message, int errorCode, String failingUrl) {
		// Folds code and url into the message; the SDK keeps the message alone, with getErrorCode
		// and getFailingUrl.
		super(message + " (" + errorCode + ") " + failingUrl);
	}
}
