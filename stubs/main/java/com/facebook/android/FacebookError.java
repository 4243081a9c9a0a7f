/* Stand-in for the Facebook SDK 3's FacebookError: an error that the service names. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private final String errorType;
	private final int errorCode;

	/**
	 * Only the three-argument constructor; the SDK's class also takes a message alone.
	 */
	public FacebookError(String message, String errorType, int errorCode) {
		super(message);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
