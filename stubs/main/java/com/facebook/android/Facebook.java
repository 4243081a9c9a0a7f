/*
 * Stand-in for the Facebook SDK 3's com.facebook.android.Facebook; sign-in is not rebuilt. The
 * login page opens for a result, and its answer (access_token, expires_in in seconds, and the id,
 * name, email and picture url of the account that signed in) sets the session and lets the
 * stand-in's Graph (AsyncFacebookRunner) know that account by its token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";

	// The Graph's accounts, by access token.
	static final Map<String, JSONObject> accounts = Collections.synchronizedMap(new HashMap<String, JSONObject>());

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private DialogListener authListener = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Ignores activityCode and always starts the login page for DEFAULT_AUTH_ACTIVITY_CODE, where
	 * the SDK uses the code given and, with FORCE_DIALOG_AUTH, shows its web dialog with no
	 * activity result.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		authListener = listener;
		Intent login = new Intent(LOGIN_ACTION);
		login.putExtra("client_id", appId);
		login.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(login, DEFAULT_AUTH_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || authListener == null) {
			return;
		}
		DialogListener listener = authListener;
		authListener = null;
		String error = data == null ? null : data.getStringExtra("error");
		String token = data == null ? null : data.getStringExtra("access_token");
		if (error != null && data.hasExtra("error_type")) {
			listener.onFacebookError(new FacebookError(error, data.getStringExtra("error_type"), -1));
		} else if (error != null) {
			listener.onError(new DialogError(error, -1, data.getStringExtra("failing_url")));
		} else if (resultCode == Activity.RESULT_OK && token != null) {
			String expiresIn = data.getStringExtra("expires_in");
			accessToken = token;
			accessExpires = expiresIn == null || "0".equals(expiresIn) ? 0
					: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
			try {
				JSONObject account = new JSONObject();
				account.put("id", data.getStringExtra("id"));
				account.put("name", data.getStringExtra("name"));
				account.put("email", data.getStringExtra("email"));
				account.put("picture", new JSONObject().put("data", new JSONObject().put("url", data.getStringExtra("picture"))));
				accounts.put(token, account);
			} catch (JSONException e) {
			}
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}
}
