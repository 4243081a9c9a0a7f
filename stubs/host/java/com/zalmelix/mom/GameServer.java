/*
 * Stand-in for the game server, which is not rebuilt. Its "payment" check accepts only a purchase
 * that the Play billing stand-in sold and has not consumed: the receipt (the purchase token) and
 * the product id must match one that Play still owns.
 */
package com.zalmelix.mom;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	/** A test sets this false to have the server refuse every payment: it answers success with no result. */
	public static boolean accepting = true;

	static String post(String url, String postData) {
		try {
			JSONObject request = new JSONObject(postData);
			boolean valid = "payment".equals(url)
					&& PlayBillingService.owns(request.optString("receipt"), request.optString("productid"));
			JSONObject result = new JSONObject().put("result", valid).put("productid", request.optString("productid"));
			return new JSONObject().put("success", "payment".equals(url)).put("result", accepting ? result : null).toString();
		} catch (JSONException e) {
			return "{\"success\":false}";
		}
	}
}
