/*
 * SKHelper hands this to its setup and purchase listeners; the code and message never change after
 * construction, and isSuccess tests only the code.
 */
package com.zalmelix.billing;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success) or one of
 * SKHelper's own negative codes, with a message.
 */
public class SKResult {
	private int _response;
	private String _message;

	public SKResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return this._response;
	}

	public String getMessage() {
		return this._message;
	}

	public boolean isSuccess() {
		return _response == SKHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
