/*
 * Carries out the engine's social requests through the Authenticator class and replies through
 * MOMExtInterface.retriveQuery. Each login, status or invite call builds a fresh Authenticator
 * with getAuthenticator, whose listener remembers that request's message and serial. The call then
 * stores it in _authenticator, so logout, token checks and activity results go to the most recent
 * one. init must supply the Activity before any request, since both Authenticator and WebDialog
 * are built with _activity.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.WebDialog;
import com.zalmelix.manage.Authenticator;

import org.json.JSONException;
import org.json.JSONObject;

public class MOMSNS
{
	/***************************************************************/
	/*****                    Private Variables             ******/
	private final String TAG = "com.zalmelix.mom";
	
	public Authenticator getAuthenticator(final String retriveMsg, final String serial) {
		return new Authenticator(_activity, MOMVar.FACEBOOK_APP_ID, new Authenticator.AuthenticatorListener() {
		// Per-listener state: user values gathered in onUserValuesRetrieved stay in _result, so
		// the later success, cancel or fail reply carries them plus its own flags.
		private JSONObject _result = null;
		private String _serial = serial;
		@Override
		public void onUserValuesRetrieved(JSONObject root) {
			_result = new JSONObject();
			String name = root.optString("name", "");
			try {
				_result.put("uid", root.opt("id"));
				_result.put("sid", root.opt("id"));
				_result.put("name", root.opt("name"));
				_result.put("email", root.opt("email"));
				_result.put("access_token", root.opt("access_token"));
				_result.put("access_expire", root.opt("access_expire"));
				try {
					// A missing picture.data.url path is skipped silently instead of aborting the
					// other fields.
					_result.put("picture", root.getJSONObject("picture").getJSONObject("data").optString("url"));
				} catch (Exception e) {}
				Log.d(TAG, "user: " + name);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		@Override
		public void onSuccess(int network) {
			if (_result == null) {
				_result = new JSONObject();
			}
			try {
				_result.put("type", "fb");
				_result.put("_serial", _serial);
				_result.put("result", true);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
			MOMExtInterface.getInstance().retriveQuery(retriveMsg, _result);
		}
		@Override
		public void onCancel(int network) {
			if (_result == null) {
				_result = new JSONObject();
			}
			try {
				_result.put("result", false);
				_result.put("_serial", _serial);
				_result.put("cancel", true);
			} catch (JSONException e) {}
			MOMExtInterface.getInstance().retriveQuery(retriveMsg, _result);
		}
		@Override
		public void onFail(int network, String errorDesc) {
			if (_result == null) {
				_result = new JSONObject();
			}
			try {
				_result.put("result", false);
				_result.put("error_desc", errorDesc);
				_result.put("_serial", _serial);
			} catch (JSONException e) {}
			MOMExtInterface.getInstance().retriveQuery(retriveMsg, _result);
		}} );
	}
	
	public void request(String requestType, String title, String message) {
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("message", message);
		params.putString("action_type", requestType);
		// Shows the request dialog only; no reply is sent to the engine.
		new WebDialog.Builder(_activity, MOMVar.FACEBOOK_APP_ID, "apprequests", params).build().show();
	}
	
	private Authenticator _authenticator = null;
	public int loginStatus(String retriveMsg, String serial) {
		_authenticator = getAuthenticator(retriveMsg, serial);
		JSONObject root = new JSONObject();
		// The reply below is built from whatever root holds when this call returns.
		_authenticator.loginStatus(root);
		
		JSONObject result = new JSONObject();
		try {
			result.put("_serial", serial);
			result.put("result", true);
			// _serial and result are set first, so a missing name skips email but the reply still
			// goes out with result true.
			result.put("name", root.getString("name"));
			result.put("email", root.getString("email"));
		} catch (JSONException e) {
		}
		try {
			String imageUrl = root.getJSONObject("picture").getJSONObject("data").optString("url");
			result.put("picture", imageUrl);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
		return 1;
	}
	public int facebookInvite(String retriveMsg, String serial) {
		_authenticator = getAuthenticator(retriveMsg, serial);
		_authenticator.invite();
		return 1;
	}
	public int facebookLogin(String retriveMsg, String serial, String[] perms) {
		_authenticator = getAuthenticator(retriveMsg, serial);
		// Permissions are set before facebookLogin; the string array names the user fields
		// requested.
		_authenticator.setPerm(perms);
		_authenticator.facebookLogin(new String[] { "id", "name", "picture.type(square)", "email" });
		return 1;
		
	}
	public int guestLogin(String retriveMsg, String serial) {
		_authenticator = getAuthenticator(retriveMsg, serial);
		_authenticator.anonymousLogin();
		return 1;
	}
	
	private Activity _activity = null;
	
	public void logout(String retriveMsg, String serial) {
		JSONObject result = new JSONObject();
		try {
			result.put("_serial", serial);
			// result is only added when an Authenticator exists, so a logout before any login
			// replies with just _serial.
			if (_authenticator != null) {
				_authenticator.logout();
				result.put("result", true);
			}
		} catch (Exception e) {
		}
		MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
	}
	
	public int checkFacebookToken() {
		if (_authenticator != null) {
			// Returns 0 when no Authenticator has been created yet.
			return _authenticator.checkfacebookToken();
		}
		return 0;
	}
	
	public void sendGCMToken(String strToken) {
		JSONObject result = new JSONObject();
		try {
			result.put("token", strToken);
		} catch (Exception e) {
		}
		// Sent without a serial, under a fixed message name.
		MOMExtInterface.getInstance().retriveQuery("notification.device_token", result);
	}
	
	/***************************************************************/
	/*****                       Define Singleton           ******/
	private static MOMSNS s_self = null;
	public static MOMSNS getInstance() {
		if (s_self == null) {
			s_self = new MOMSNS();
		}
		return s_self;
	}
	
	public void init(Activity activity) {
		_activity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the most recent Authenticator receives activity results.
		if (_authenticator != null) {
			_authenticator.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void inbox() {
		Log.d(TAG, "Inbox Clicked");
	}

}
