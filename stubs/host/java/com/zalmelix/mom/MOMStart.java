/*
 * The start: launches MOMActivity on its host, Robolectric, with the engine shadow and the Play
 * billing stand-in wired, then plays the file that -Dinput names, line by line, as the engine and
 * the user send them:
 *   QUERY {json}          the engine's MOMLib.externalQuery(QUERY, json)
 *   set KEY VALUE         MOMLib.set(KEY, VALUE), a value that the engine keeps
 *   result CODE {extras}  the user answers the screen last opened for a result (-1 OK, 0 cancel)
 *   call METHOD [ARG]     the engine calls MOMSNS.METHOD (checkFacebookToken, sendGCMToken TOKEN)
 *   alarm                 the expansion downloader's alarm reaches ApkXAlarmReceiver
 * After each line it prints the replies that reached MOMLib.retriveQuery, the screens that opened
 * and the services started. Run: mvn -q test -Dtest=MOMStart -Dinput=FILE (tests launch the game
 * the same way).
 */
package com.zalmelix.mom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmelix.expansion.downloader.ApkXAlarmReceiver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MOMStart {
	/** Starts the game as the host does: activity life cycle, then the first surface. */
	public static ActivityController<MOMActivity> launch() throws Exception {
		ShadowMOMLib.reset();
		GameServer.accepting = true;
		PlayBillingService.install(RuntimeEnvironment.getApplication());
		ActivityController<MOMActivity> controller = Robolectric.buildActivity(MOMActivity.class).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view(controller.get())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		settle();
		return controller;
	}

	public static MOMView view(MOMActivity activity) {
		return (MOMView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Runs what is posted to the main thread and waits for the Facebook requests under way. */
	public static void settle() throws InterruptedException {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if ("AsyncFacebookRunner".equals(thread.getName())) {
					thread.join();
					busy = true;
				}
			}
		}
	}

	/** Sends a query as the engine does and gives the last reply under its name, or null. */
	public static JSONObject query(String method, String params) throws Exception {
		MOMLib.externalQuery(method, params);
		settle();
		return lastReply(method);
	}

	public static JSONObject lastReply(String msg) throws JSONException {
		for (int i = ShadowMOMLib.replies.size() - 1; i >= 0; i--) {
			if (msg.equals(ShadowMOMLib.replies.get(i).getString("msg"))) {
				return ShadowMOMLib.replies.get(i).getJSONObject("reply");
			}
		}
		return null;
	}

	/** The user answers the screen last opened for a result; Play's purchase page answers for itself. */
	public static void answer(int resultCode, JSONObject extras) throws Exception {
		ShadowActivity activity = shadowOf(MOMActivity.mSelf);
		// Newest first; plain starts come with request code -1.
		ShadowActivity.IntentForResult page = activity.getNextStartedActivityForResult();
		while (page != null && page.requestCode < 0) {
			page = activity.getNextStartedActivityForResult();
		}
		if (page == null) {
			throw new IllegalStateException("no screen is open for a result");
		}
		Intent data = new Intent();
		for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
			String key = keys.next();
			data.putExtra(key, String.valueOf(extras.get(key)));
		}
		if ("com.android.vending.billing.PURCHASE".equals(page.intent.getAction())) {
			data = PlayBillingService.answer(resultCode);
		}
		activity.callOnActivityResult(page.requestCode, resultCode, data);
		settle();
	}

	private int replies = 0;
	private int dialogs = 0;

	@Test
	public void run() throws Exception {
		launch();
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("started: " + MOMActivity.mSelf.getLocalClassName() + ", engine calls " + ShadowMOMLib.calls);
		report(app);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split("\\s+", 3);
			String rest = line.substring(words[0].length()).trim();
			if ("set".equals(words[0])) {
				MOMLib.set(words[1], words.length > 2 ? words[2] : "");
			} else if ("result".equals(words[0])) {
				answer(Integer.parseInt(words[1]), new JSONObject(words.length > 2 ? words[2] : "{}"));
			} else if ("call".equals(words[0])) {
				Object returned = words.length > 2
						? MOMSNS.class.getMethod(words[1], String.class).invoke(MOMSNS.getInstance(), words[2])
						: MOMSNS.class.getMethod(words[1]).invoke(MOMSNS.getInstance());
				System.out.println("  returned " + returned);
			} else if ("alarm".equals(words[0])) {
				app.sendBroadcast(new Intent(app, ApkXAlarmReceiver.class));
			} else {
				System.out.println("  returned " + MOMLib.externalQuery(words[0], rest.isEmpty() ? "{}" : rest));
			}
			settle();
			report(app);
		}
	}

	private void report(Application app) throws JSONException {
		for (; replies < ShadowMOMLib.replies.size(); replies++) {
			JSONObject reply = ShadowMOMLib.replies.get(replies);
			System.out.println("  reply " + reply.getString("msg") + " " + reply.getJSONObject("reply"));
		}
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("  screen opened: " + started.toUri(0));
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			System.out.println("  service: " + started.toUri(0));
		}
		for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
			TextView text = dialog.findViewById(android.R.id.message);
			System.out.println("  dialog shown: " + shadowOf(dialog).getTitle() + " | "
					+ (text == null ? "" : text.getText().toString().replace('\n', ' ')));
		}
	}
}
