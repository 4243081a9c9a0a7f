/*
 * Runs Facebook login for one activity and caches the result in the activity's private
 * preferences. facebookLogin loads any cached token and expiry into the Facebook object, then
 * either opens the authorize dialog (beginFacebookAuth) or, with a valid session, goes straight to
 * a "me" request (getFacebookUID). A successful request stores the profile fields, passes them to
 * onUserValuesRetrieved, then reports onSuccess. Each failure clears the cached keys and reports
 * onFail or onCancel with a reason. The host activity must forward onActivityResult so the
 * authorize dialog can finish.
 */
package com.zalmelix.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.widget.WebDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Authenticator {
	/**
	 * In this class, onFail's msg is one of "guest", "auth", "network" or "data".
	 */
	public interface AuthenticatorListener {
		void onCancel(int network);
		void onFail(int network, String msg);
		void onSuccess(int network);
		void onUserValuesRetrieved(JSONObject values);
	}
	
	public static final int NETWORK_ANONYMOUS = 0;
	public static final int NETWORK_FACEBOOK = 1;
	
	private static final String FB_NAME = "name";
	private static final String FB_PICTURE = "picture";
	private static final String FB_EMAIL = "email";
	private static final String FB_TOKEN = "access_token";
	private static final String FB_EXPIRE = "access_expires";
	private static final String SOCIAL_NETWORK = "access_sns";

	private static final String TAG = Authenticator.class.getSimpleName();
	
	/**
	 * Empty means beginFacebookAuth falls back to email and user_birthday.
	 */
	private String [] _authPerms = new String [] { };
	private ProgressDialog _loadingDialog;
	private Activity _activity;
	private Facebook _facebook;
	private AsyncFacebookRunner _runner;
	private AuthenticatorListener _listener;
	private WebDialog dialog = null;

	/**
	 * The first progress dialog is never shown; facebookLogin replaces it with a shown one only on
	 * the cached-session path.
	 */
	public Authenticator (Activity activity, String facebookApiKey, AuthenticatorListener listener) {
		_facebook = new Facebook(facebookApiKey);
		_runner = new AsyncFacebookRunner(_facebook);
		_activity = activity;
		_listener = listener;
		_loadingDialog = new ProgressDialog(activity);
	}
	
	/**
	 * Checks in order: 3 if the current session is valid, else 2 if a stored expiry is nonzero,
	 * else 1 if a token is stored, else 0. It reads stored values without loading them into the
	 * session, so a stored expiry alone gives 2.
	 */
	public int checkfacebookToken() {
		int flag = 0;
		SharedPreferences preference = _activity.getPreferences(Context.MODE_PRIVATE);
		String access_token = preference.getString(FB_TOKEN, null);
		long access_expires = preference.getLong(FB_EXPIRE, 0);

		if (_facebook.isSessionValid())
			flag = 3; // already valid
		else if ( access_expires != 0)
			flag = 2;
		else if ( access_token != null)
			flag = 1;
		return flag;
	}
	
	/**
	 * Loads the cached token and expiry into the session first, so validity reflects the stored
	 * values. Each put has its own try, so one failing field does not stop the others. For
	 * example, an empty stored picture fails to parse as JSON and is skipped.
	 */
	public void loginStatus(JSONObject userResult){
		SharedPreferences preference = _activity.getPreferences(Context.MODE_PRIVATE);
		String access_token = preference.getString(FB_TOKEN, null);
		long access_expires = preference.getLong(FB_EXPIRE, 0);

		if(access_token != null) {
			_facebook.setAccessToken(access_token);
			Log.d("access token", "if null");
		}
		if(access_expires != 0) {
			_facebook.setAccessExpires(access_expires);
			Log.d("expires", "is null");
		}

		if (_facebook.isSessionValid())
		{
			try{userResult.put(FB_NAME, preference.getString(FB_NAME, ""));}catch(Exception e){}
			try{userResult.put(FB_EMAIL, preference.getString(FB_EMAIL, ""));}catch(Exception e){}
			try{userResult.put(FB_TOKEN, preference.getString(FB_TOKEN, ""));}catch(Exception e){}
			try{userResult.put(FB_EXPIRE, preference.getLong(FB_EXPIRE, 0));}catch(Exception e){}
			try{userResult.put(FB_PICTURE, new JSONObject(preference.getString(FB_PICTURE, "")));}catch(Exception e){}
		}
	}

	public void setPerm(String[] perm){
		this._authPerms = perm;
	}

	/**
	 * userValues names the profile fields to request; null or empty falls back to "name" alone.
	 */
	public void facebookLogin(final String [] userValues) {
		final Handler handle = new Handler();
		SharedPreferences preference = _activity.getPreferences(Context.MODE_PRIVATE);
		String access_token = preference.getString(FB_TOKEN, null);
		long access_expires = preference.getLong(FB_EXPIRE, 0);

		if(access_token != null) {
			_facebook.setAccessToken(access_token);
			Log.d("access token", "if null");
		}
		if(access_expires != 0) {
			_facebook.setAccessExpires(access_expires);
			Log.d("expires", "is null");
		}

		if (!_facebook.isSessionValid())
		{
			beginFacebookAuth(handle, userValues);
			Log.d("facebook session", "not valid");
		}
		else {
			// allowRetry is true here, so if the cached token gets an error response,
			// authentication restarts through the dialog.
			_loadingDialog = ProgressDialog.show(_activity, "", "Loading...", true, false);
			getFacebookUID(access_token, access_expires, true, handle, userValues);
			Log.d("facebook session", "valid");
		}
	}

	public void anonymousLogin () {
		// A guest login is reported through onFail with "guest", not through onSuccess.
		_listener.onFail(NETWORK_ANONYMOUS, "guest");
	}
	
	private void beginFacebookAuth (final Handler handler, final String [] userValues) {
        // Runs on the looper of the thread that created the Handler in facebookLogin.
        handler.post(new Runnable() {
            @Override
            public void run() {
            	if ( _authPerms.length == 0 )
            		_authPerms = new String [] {"email", "user_birthday"};
            	_facebook.authorize(_activity, _authPerms, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
        			@Override
        			public void onComplete(Bundle values) {
        				// allowRetry is false after a fresh authorization, so an error response
        				// fails instead of reopening the dialog again.
        				getFacebookUID(_facebook.getAccessToken(), _facebook.getAccessExpires(), false, handler, userValues);
        			}
        			@Override
        			public void onFacebookError(FacebookError e) {
        				Log.d(TAG, "Facebook error: " + e.getMessage() + " [ " + e.getErrorType() + " ] " + e.getErrorCode());
        				// Every failure path clears the cached keys before notifying, so the next
        				// facebookLogin starts without a token.
        				logout_ex();
        				_listener.onFail(NETWORK_FACEBOOK, "auth");
        				_loadingDialog.dismiss();
        			}
        			@Override
        			public void onError(DialogError e) {
        				logout_ex();
        				_listener.onFail(NETWORK_FACEBOOK,"network");
        				_loadingDialog.dismiss();
        			}
        			@Override public void onCancel() {
        				logout_ex();
        				_listener.onCancel(NETWORK_FACEBOOK);
        				_loadingDialog.dismiss();
        			}
        		});
            }
        });
	}
	
	/**
	 * Folds the runner's four exception callbacks and onComplete into one onCompleted. Each
	 * exception maps to (false, null).
	 */
	private abstract class FacebookListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			e.printStackTrace();
			onCompleted(false, null);
			
		}
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			e.printStackTrace();
			onCompleted(false,null);
		}
		@Override
		public void onIOException(IOException e, Object state) {
			e.printStackTrace();
			onCompleted(false,null);
			
		}
		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			e.printStackTrace();
			onCompleted(false,null);
			
		}
		public void onComplete(String response, Object state) {
			onCompleted(true, response);
		}

		public abstract void onCompleted(boolean success, String response);
	}
	
	private void getFacebookUID(final String auth_token, final long expires, final boolean allowRetry, final Handler handle, final String [] userValues) {
		Bundle params = new Bundle();

		StringBuilder strBuilder = new StringBuilder();
		// Joins the field names with ", ", e.g. {"name","email"} becomes "name, email".
		if (userValues != null && userValues.length != 0) {
			strBuilder.append(userValues[0]);
			for (int i = 1; i < userValues.length; ++i)
				strBuilder.append(", ").append(userValues[i]);
		} else {
			strBuilder.append(FB_NAME);
		}

		params.putString("fields", strBuilder.toString());
		_runner.request("me", params, new FacebookListener() {
			@Override
			public void onCompleted(boolean success, String response) {
					if (success)
					{
						 try {
							 JSONObject res = new JSONObject(response);

							 // An "error" key in a successful HTTP body still counts as failure.
							 if (res.has("error"))
							 {
								Log.d(TAG, "Facebook has an error");
								if ( allowRetry )
								{
									Log.d(TAG, "Retrying facebook");
									beginFacebookAuth(handle, userValues);
								}
								else
								{
									if(_listener != null)
										_listener.onFail(NETWORK_FACEBOOK, "data");
									_loadingDialog.dismiss();
								}
							 }
							 else
							 {
								// Listeners read the expiry under "access_expire", while
								// preferences store it under "access_expires".
								res.putOpt("access_token", _facebook.getAccessToken());
								res.putOpt("access_expire", _facebook.getAccessExpires());

								 SharedPreferences preference = _activity.getPreferences(Context.MODE_PRIVATE);
								 SharedPreferences.Editor editor = preference.edit();
								 // getString throws if "id" is missing, jumping to the catch
								 // before any preference is written.
								 String access_sns = res.getString("id");
								 editor.putString(FB_TOKEN, _facebook.getAccessToken());
								 editor.putLong(FB_EXPIRE, _facebook.getAccessExpires());
								 editor.putString(FB_NAME, res.optString(FB_NAME));
								 editor.putString(FB_PICTURE, res.optString(FB_PICTURE));
								 editor.putString(FB_EMAIL, res.optString(FB_EMAIL));
								 // commit writes synchronously, so the cached values are in place
								 // before the listener runs.
								 editor.commit();

								 if(_listener != null) {
									 // Listeners get the profile before onSuccess, which
									 // authFbWithZynga sends next.
									 _listener.onUserValuesRetrieved(res);
								 }

								 authFbWithZynga(access_sns, auth_token, expires);
							}

						 } catch (JSONException e) {
							 e.printStackTrace();
							 if(_listener != null)
								 _listener.onFail(NETWORK_FACEBOOK, "data");
							 _loadingDialog.dismiss();
							 // Unlike the authorize failures, these paths use logout, which also
							 // closes a fresh Session and clears its token information.
							 logout();
							 Log.d(TAG, "JSON response failed: " + response);
						 }
				} else {
					if(_listener != null)
						_listener.onFail(NETWORK_FACEBOOK, "auth");
					_loadingDialog.dismiss();
					logout();
					Log.d(TAG, "Facebook call failed");
				}
			}
		});
	}

	/**
	 * Shows an "apprequests" dialog with a fixed message; the completion result is not acted on,
	 * and the field is only cleared.
	 */
	public void invite()
	{
		Bundle params = new Bundle();
		params.putString("message","Hey, Can you enjoy with me?");
		String action = "apprequests";
		dialog = (new WebDialog.Builder(_activity, _facebook.getAppId(), action, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if(error == null || error instanceof FacebookOperationCanceledException) {
						} else {
						}
						dialog = null;
					}
				}).build();

		// The fullscreen flag is set on the dialog's window before show.
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}

	private void authFbWithZynga(final String accessSns, final String auth_token, final long expires) 
	{
		// Ends the successful path: notifies success, then dismisses the loading dialog.
		if (_listener != null)
			_listener.onSuccess(NETWORK_FACEBOOK);

		_loadingDialog.dismiss();
	}

	public void logout()
	{
		SharedPreferences preference = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.remove(FB_NAME);
		editor.remove(FB_PICTURE);
		editor.remove(FB_EMAIL);
		editor.remove(FB_TOKEN);
		editor.remove(FB_EXPIRE);

		editor.commit();

		Session session = new Session(_activity.getApplicationContext());
		Session.setActiveSession(session);
		session.closeAndClearTokenInformation();
	}

	/**
	 * Clears the same five keys as logout, then asks the runner to log out asynchronously;
	 * failures are only logged.
	 */
	public void logout_ex() {
		SharedPreferences preference = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.remove(FB_NAME);
		editor.remove(FB_PICTURE);
		editor.remove(FB_EMAIL);
		editor.remove(FB_TOKEN);
		editor.remove(FB_EXPIRE);

		editor.commit();

		_runner.logout(_activity, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Log.e(TAG, "Failed to logout", e);
			}
			@Override
			public void onFileNotFoundException(FileNotFoundException e,
												Object state) {
				Log.e(TAG, "Failed to logout", e);				}
			@Override
			public void onIOException(IOException e,
									  Object state) {
				Log.e(TAG, "Failed to logout", e);			}
			@Override
			public void onMalformedURLException(MalformedURLException e,
												Object state) {
				Log.e(TAG, "Failed to logout", e);									}
			@Override
			public void onComplete(String response, Object state) { }
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The host activity must call this from its own onActivityResult; otherwise the authorize
		// dialog's listener is never called.
		_facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
