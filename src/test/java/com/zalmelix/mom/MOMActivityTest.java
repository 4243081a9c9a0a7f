/*
 * Launches MOMActivity through MOMStart and checks, from ShadowMOMLib's record, the engine's
 * life-cycle and surface calls, two-finger touches, queries with bad JSON, the key-value store and
 * open.url.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MOMActivityTest {
	private ActivityController<MOMActivity> controller;

	@Before
	public void setUp() throws Exception {
		controller = MOMStart.launch();
	}

	@Test
	public void startShowsTheViewAndHandsTheLifeCycleToTheEngine() {
		MOMActivity activity = controller.get();
		assertSame(activity, MOMActivity.mSelf);
		assertTrue(MOMStart.view(activity) instanceof MOMView);
		// The single bound connection is the billing service bind from setup in onCreate.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		activity.surfaceDestroyed(MOMStart.view(activity).getHolder());
		activity.surfaceCreated(MOMStart.view(activity).getHolder());
		controller.pause();
		// resume precedes init because setup runs onResume before launch supplies the first
		// surface; the second surfaceCreated is forwarded as such, not as another init.
		assertEquals(Arrays.asList("resume", "init", "surfaceDestroyed", "surfaceCreated", "pause"), ShadowMOMLib.calls);
	}

	/**
	 * Pointer i has id i and sits at (10+20i, 20+20i): pointer 0 at 10,20 and pointer 1 at 30,40.
	 */
	private static MotionEvent event(int action, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoPointerTouchReachesTheEngineWithItsSerials() {
		MOMView view = MOMStart.view(controller.get());
		ShadowMOMLib.calls.clear();
		// Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP name the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 2));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 2));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1));
		// Pointer down and up reach the engine as down 0 and up 1 for the finger that changed, a
		// move lists every finger, and the second number grows by one per event.
		assertEquals(Arrays.asList(
				"touch 0 1 0 1 10.0 20.0",
				"touch 0 2 1 2 30.0 40.0",
				"touch 2 3 0 2 10.0 20.0",
				"touch 2 3 1 2 30.0 40.0",
				"touch 1 4 1 2 30.0 40.0",
				"touch 1 5 0 1 10.0 20.0"), ShadowMOMLib.calls);
	}

	@Test
	public void queryThatIsNotJsonRunsNothingAndGetFallsBack() throws Exception {
		// Params that are not JSON return -1 and post no reply.
		assertEquals(-1, MOMLib.externalQuery("status", "not json"));
		MOMStart.settle();
		assertTrue(ShadowMOMLib.replies.isEmpty());

		assertEquals("uid-0", MOMLib.get("game.userid", "uid-0"));
		// An empty value counts as unset, so get still gives its fallback.
		MOMLib.set("game.userid", "");
		assertEquals("uid-0", MOMLib.get("game.userid", "uid-0"));
		MOMLib.set("game.userid", "player-7");
		assertEquals("player-7", MOMLib.get("game.userid", "uid-0"));
	}

	@Test
	public void openUrlStartsTheViewIntent() throws Exception {
		// open.url posts no reply; it starts an ACTION_VIEW intent for the URL.
		assertNull(MOMStart.query("open.url", "{\"url\":\"https://www.example.com/news\"}"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://www.example.com/news"), started.getData());
	}
}
