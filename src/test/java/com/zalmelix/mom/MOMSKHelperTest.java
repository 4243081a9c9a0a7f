package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MOMSKHelperTest {
	@Before
	public void setUp() throws Exception {
		MOMStart.launch();
		MOMLib.set("game.userid", "player-7");
	}

	/**
	 * Requests gem_100 first, since only requested products can be bought. It then clears the
	 * replies so lastReply sees only this buy, and answers Play's page with resultCode.
	 */
	private static JSONObject buy(String productId, int resultCode) throws Exception {
		MOMStart.query("store.reqproducts", "{\"products\":[\"gem_100\"]}");
		ShadowMOMLib.replies.clear();
		assertEquals(0, MOMStart.query("store.buyproduct", "{\"productid\":\"" + productId + "\"}").getInt("error_code"));
		MOMStart.answer(resultCode, new JSONObject());
		return MOMStart.lastReply("store.payment");
	}

	@Test
	public void productListHoldsOnlyWhatTheStoreKnows() throws Exception {
		// no_such_item is left out, and _serial comes back unchanged.
		JSONObject reply = MOMStart.query("store.reqproducts", "{\"_serial\":\"6\",\"products\":[\"gem_100\",\"no_such_item\"]}");
		assertEquals("6", reply.getString("_serial"));
		JSONArray products = reply.getJSONArray("products");
		assertEquals(1, products.length());
		JSONObject gem = products.getJSONObject(0);
		assertEquals("gem_100", gem.getString("productid"));
		assertEquals("100 Gems", gem.getString("title"));
		assertEquals("$0.99", gem.getString("price"));
		// amount is the price as a number, beside the display price and the currency code.
		assertEquals(0.99, gem.getDouble("amount"), 1e-9);
		assertEquals("USD", gem.getString("currency"));
		assertEquals("A pouch of 100 gems", gem.getString("desc"));
	}

	@Test
	public void productThatWasNotRequestedCannotBeBought() throws Exception {
		MOMStart.query("store.reqproducts", "{\"products\":[\"gem_100\"]}");
		JSONObject reply = MOMStart.query("store.buyproduct", "{\"_serial\":\"8\",\"productid\":\"gem_550\"}");
		assertEquals(-1, reply.getInt("error_code"));
		assertFalse(reply.getBoolean("result"));
		// The refused buy opens no purchase page, so no payment reply follows.
		assertNull(MOMStart.lastReply("store.payment"));
	}

	@Test
	public void unpaidBuyEndsCancelledOrFailed() throws Exception {
		JSONObject cancelled = buy("gem_100", Activity.RESULT_CANCELED);
		assertEquals("calcel", cancelled.getString("status"));
		assertEquals(-1005, cancelled.getInt("error_code"));
		assertEquals("player-7", cancelled.getString("user_id"));
		// Without setPaid(true), RESULT_OK still ends as failed.
		JSONObject declined = buy("gem_100", Activity.RESULT_OK);
		assertEquals("failed", declined.getString("status"));
	}

	@Test
	public void paidBuyIsVerifiedConsumedAndTracked() throws Exception {
		PlayBillingService.setPaid(true);
		JSONObject payment = buy("gem_100", Activity.RESULT_OK);
		assertEquals("success", payment.getString("status"));
		assertEquals("gem_100", payment.getString("productid"));
		assertEquals("player-7", payment.getString("user_id"));
		assertTrue(new JSONObject(payment.getString("data")).getBoolean("result"));
		// The tracker's purchase event carries the amount and currency from the product list.
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").get(0).msg.endsWith(" purchase 0.99 USD"));

		ShadowMOMLib.replies.clear();
		// A completed buy leaves nothing owned, so flush posts no payment reply.
		assertTrue(MOMStart.query("store.flush", "{}").getBoolean("result"));
		assertNull(MOMStart.lastReply("store.payment"));
	}

	@Test
	public void refusedPurchaseStaysOwnedAndIsReportedAgainOnFlush() throws Exception {
		PlayBillingService.setPaid(true);
		GameServer.accepting = false;
		// With the server refusing, the buy stays pending and unconsumed; flush reports it pending
		// again, then success once the server accepts.
		assertEquals("pending", buy("gem_100", Activity.RESULT_OK).getString("status"));

		ShadowMOMLib.replies.clear();
		assertTrue(MOMStart.query("store.flush", "{}").getBoolean("result"));
		assertEquals("pending", MOMStart.lastReply("store.payment").getString("status"));

		GameServer.accepting = true;
		MOMStart.query("store.flush", "{}");
		assertEquals("success", MOMStart.lastReply("store.payment").getString("status"));
	}
}
