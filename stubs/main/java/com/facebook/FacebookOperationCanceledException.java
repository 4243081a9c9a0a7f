/* Stand-in for the Facebook SDK 3's FacebookOperationCanceledException: a dialog the user closed. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	/**
	 * Only the message constructor, of the SDK class's several.
	 */
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
