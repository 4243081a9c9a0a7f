/* Stand-in for the Facebook SDK 3's FacebookException (sign-in is not rebuilt). */
package com.facebook;

public class FacebookException extends RuntimeException {
	/**
	 * Only the message constructor, of the SDK class's several.
	 */
	public FacebookException(String message) {
		super(message);
	}
}
