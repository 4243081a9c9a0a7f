/*
 * Stand-in for the native engine ("mom" with FMOD's "fmodex" and "fmodevent"), which is not
 * rebuilt: a Robolectric shadow of MOMLib, so no native library loads. It keeps what set stores
 * and answers get, records every retriveQuery reply and every touch and life-cycle call, and hands
 * requestSyncPost to the game-server stand-in. It draws nothing.
 */
package com.zalmelix.mom;

import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MOMLib.class)
public class ShadowMOMLib {
	/** Each reply as {"msg": query name, "reply": its JSON}. */
	public static final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Touches as "touch TYPE SERIAL PID COUNT X Y", and the life-cycle calls by name. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

	@Implementation
	protected static int retriveQuery(String type, String param) {
		try {
			replies.add(new JSONObject().put("msg", type).put("reply", new JSONObject(param)));
		} catch (JSONException e) {
			throw new IllegalArgumentException("reply is not JSON: " + param, e);
		}
		return 0;
	}

	@Implementation
	protected static int set(String type, String params) {
		values.put(type, params);
		return 0;
	}

	@Implementation
	protected static String get(String param) {
		return values.get(param);
	}

	@Implementation
	protected static String requestSyncPost(String url, String postData) {
		return GameServer.post(url, postData);
	}

	@Implementation
	protected static void touch(int type, int serial, int pid, int count, float x, float y) {
		calls.add("touch " + type + " " + serial + " " + pid + " " + count + " " + x + " " + y);
	}

	@Implementation
	protected static void init(Surface s, int brand, int version, int lang, int ext) {
		calls.add("init");
	}

	@Implementation
	protected static void resume() {
		calls.add("resume");
	}

	@Implementation
	protected static void pause() {
		calls.add("pause");
	}

	@Implementation
	protected static void surfaceCreated(Surface s) {
		calls.add("surfaceCreated");
	}

	@Implementation
	protected static void surfaceDestroyed() {
		calls.add("surfaceDestroyed");
	}

	static void reset() {
		replies.clear();
		calls.clear();
		values.clear();
	}
}
