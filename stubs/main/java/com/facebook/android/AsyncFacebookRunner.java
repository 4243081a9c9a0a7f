/*
 * Stand-in for the Facebook SDK 3's AsyncFacebookRunner; the Graph is not rebuilt. It answers off
 * the calling thread, as the SDK does: "me" gives the requested fields of the account that signed
 * in with the token (see Facebook), and a missing or unknown token gets an "error" object.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Never reaches onIOException or the other error callbacks; every answer, errors included,
	 * comes through onComplete.
	 */
	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		final String token = facebook.getAccessToken();
		new Thread(new Runnable() {
			public void run() {
				listener.onComplete(graph(graphPath, token, parameters.getString("fields", "id")), null);
			}
		}, "AsyncFacebookRunner").start();
	}

	public void logout(Context context, final RequestListener listener) {
		final String token = facebook.getAccessToken();
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		new Thread(new Runnable() {
			public void run() {
				if (token != null) {
					Facebook.accounts.remove(token);
				}
				listener.onComplete("true", null);
			}
		}, "AsyncFacebookRunner").start();
	}

	private static String graph(String graphPath, String token, String fields) {
		JSONObject account = token == null ? null : Facebook.accounts.get(token);
		JSONObject answer = new JSONObject();
		try {
			// Every path but "me" gets the invalid-token error here, where the Graph serves other
			// paths too.
			if (!"me".equals(graphPath) || account == null) {
				answer.put("error", new JSONObject().put("message", "Invalid OAuth access token.")
						.put("type", "OAuthException").put("code", 190));
			} else {
				// "picture.type(square)" asks for the picture field.
				for (String field : fields.split(",")) {
					String name = field.trim().split("[.(]")[0];
					answer.putOpt(name, account.opt(name));
				}
			}
		} catch (JSONException e) {
		}
		return answer.toString();
	}
}
