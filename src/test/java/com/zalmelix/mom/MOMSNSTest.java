/*
 * Tests the sign-in and social queries: a Facebook login through the login page and the fields of
 * its reply, cancel and the named failures, and a stored token the graph refuses. It also covers
 * guest login, the token-state codes of checkFacebookToken, the requests dialog for invite and
 * request, and passing a device token to the engine.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MOMSNSTest {
	/**
	 * The login page's answer for a good sign-in; its fields come back in the login reply and in
	 * status.
	 */
	private static final String ADA = "{\"access_token\":\"tok-ada\",\"expires_in\":3600,\"id\":\"1001\","
			+ "\"name\":\"Ada\",\"email\":\"ada@example.com\",\"picture\":\"http://graph.example/1001.png\"}";

	@Before
	public void setUp() throws Exception {
		MOMStart.launch();
	}

	private static String loginPage() {
		// Reads the newest screen started for a result without removing it, so MOMStart.answer can
		// still answer it.
		return shadowOf(MOMActivity.mSelf).peekNextStartedActivityForResult().intent.getAction();
	}

	@Test
	public void facebookSignInIsReportedAndKeptUntilLogout() throws Exception {
		// login replies only after the page answers, so the immediate reply is null; _serial 3 is
		// echoed in the reply that follows.
		assertNull(MOMStart.query("login", "{\"_serial\":\"3\",\"network\":\"facebook\",\"perm\":[\"email\"]}"));
		assertEquals("com.facebook.LOGIN", loginPage());
		MOMStart.answer(Activity.RESULT_OK, new JSONObject(ADA));
		JSONObject login = MOMStart.lastReply("login");
		assertTrue(login.getBoolean("result"));
		assertEquals("fb", login.getString("type"));
		assertEquals("3", login.getString("_serial"));
		assertEquals("1001", login.getString("uid"));
		assertEquals("Ada", login.getString("name"));
		assertEquals("ada@example.com", login.getString("email"));
		assertEquals("http://graph.example/1001.png", login.getString("picture"));
		assertEquals("tok-ada", login.getString("access_token"));

		JSONObject status = MOMStart.query("status", "{\"_serial\":\"4\"}");
		assertEquals("Ada", status.getString("name"));
		assertEquals("http://graph.example/1001.png", status.getString("picture"));
		// 3 follows a completed login; the last test shows 0 with nothing stored, 1 with only a
		// token and 2 once an expiry of 1 is stored.
		assertEquals(3, MOMSNS.getInstance().checkFacebookToken());

		assertTrue(MOMStart.query("logout", "{}").getBoolean("result"));
		status = MOMStart.query("status", "{}");
		assertTrue(status.getBoolean("result"));
		// Logout clears the stored profile: status still succeeds but has no name.
		assertFalse(status.has("name"));
	}

	@Test
	public void cancelledSignInGivesCancel() throws Exception {
		MOMStart.query("login", "{\"network\":\"facebook\"}");
		MOMStart.answer(Activity.RESULT_CANCELED, new JSONObject());
		JSONObject login = MOMStart.lastReply("login");
		assertTrue(login.getBoolean("cancel"));
		assertFalse(login.getBoolean("result"));
	}

	private static String failedLogin(String pageAnswer) throws Exception {
		MOMStart.query("login", "{\"network\":\"facebook\"}");
		MOMStart.answer(Activity.RESULT_OK, new JSONObject(pageAnswer));
		assertFalse(MOMStart.lastReply("login").getBoolean("result"));
		return MOMStart.lastReply("login").getString("error_desc");
	}

	@Test
	public void signInFailuresAreNamed() throws Exception {
		// An OAuth error gives auth, another error gives network, and a token without an id gives
		// data.
		assertEquals("auth", failedLogin("{\"error\":\"denied\",\"error_type\":\"OAuthException\"}"));
		assertEquals("network", failedLogin("{\"error\":\"page did not load\"}"));
		assertEquals("data", failedLogin("{\"access_token\":\"tok-noid\",\"expires_in\":3600}"));
	}

	@Test
	public void storedLoginThatTheGraphRefusesOpensTheLoginPageOnce() throws Exception {
		// A stored token the graph refuses is not reported as a login; the login page opens once
		// and its answer completes the login.
		MOMActivity.mSelf.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "stale").commit();
		assertNull(MOMStart.query("login", "{\"network\":\"facebook\"}"));
		assertEquals("com.facebook.LOGIN", loginPage());
		MOMStart.answer(Activity.RESULT_OK, new JSONObject(ADA));
		assertEquals("Ada", MOMStart.lastReply("login").getString("name"));
	}

	@Test
	public void guestLoginFailsAndTokenStateFollowsWhatIsStored() throws Exception {
		// Guest login fails at once with error_desc guest.
		JSONObject guest = MOMStart.query("login", "{\"network\":\"guest\"}");
		assertFalse(guest.getBoolean("result"));
		assertEquals("guest", guest.getString("error_desc"));
		assertEquals(0, MOMSNS.getInstance().checkFacebookToken());
		MOMActivity.mSelf.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "tok").commit();
		assertEquals(1, MOMSNS.getInstance().checkFacebookToken());
		MOMActivity.mSelf.getPreferences(Context.MODE_PRIVATE).edit().putLong("access_expires", 1L).commit();
		assertEquals(2, MOMSNS.getInstance().checkFacebookToken());
	}

	private static String shownText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Both invite and request open a dialog titled apprequests whose message lists the
		// parameters.
		assertEquals("apprequests", shadowOf(dialog).getTitle());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void inviteAndRequestOpenTheRequestsDialog() throws Exception {
		MOMStart.query("invite", "{}");
		assertTrue(shownText().contains("message: Hey"));
		// The dialog keeps the game's full-screen flag.
		assertTrue((ShadowDialog.getLatestDialog().getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		MOMStart.query("request", "{\"type\":\"send\",\"title\":\"Gift\",\"message\":\"Take these gems\"}");
		// Parameters are listed one per line, sorted by name, with the request's type shown as
		// action_type.
		assertEquals("action_type: send\nmessage: Take these gems\ntitle: Gift", shownText());
	}

	@Test
	public void deviceTokenReachesTheEngine() throws Exception {
		MOMSNS.getInstance().sendGCMToken("device-42");
		// sendGCMToken posts a notification.device_token reply carrying the token.
		assertEquals("device-42", MOMStart.lastReply("notification.device_token").getString("token"));
	}
}
