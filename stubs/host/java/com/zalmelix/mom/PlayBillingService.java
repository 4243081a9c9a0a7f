/*
 * Stand-in for Google Play's in-app billing service (API version 3), which is not rebuilt: the
 * binder that bindService hands over for the billing intent. Its catalogue is
 * stubs/host/play-catalogue.json; ids it does not hold are left out. It answers unpaid (nothing
 * is owned and a buy ends without payment) unless a test calls setPaid; then a buy sells the
 * product, and Play owns that purchase until it is consumed.
 */
package com.zalmelix.mom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	private static boolean paid = false;
	private static String buySku = null;
	private static String buyPayload = null;
	private static int orders = 0;

	private final Application app;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();

	private PlayBillingService(Application app) throws Exception {
		this.app = app;
		JSONArray products = new JSONArray(Files.readString(Paths.get("stubs/host/play-catalogue.json")));
		for (int i = 0; i < products.length(); i++) {
			catalogue.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i));
		}
	}

	/** Registers Play for the billing intent, unpaid and owning nothing. */
	static void install(Application app) throws Exception {
		owned.clear();
		paid = false;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
				new PlayBillingService(app));
	}

	/** Only a test's own call makes buys paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	static synchronized boolean owns(String token, String sku) throws JSONException {
		String purchase = owned.get(token);
		return purchase != null && sku.equals(new JSONObject(purchase).optString("productId"));
	}

	/** The purchase page's answer: a cancel, a declined payment, or (paid) the sale. */
	static synchronized Intent answer(int resultCode) throws JSONException {
		Intent data = new Intent();
		if (resultCode != Activity.RESULT_OK) {
			return data.putExtra("RESPONSE_CODE", 1);
		}
		if (!paid) {
			return data.putExtra("RESPONSE_CODE", 6);
		}
		orders++;
		String token = "token." + orders + "." + buySku;
		String purchase = new JSONObject().put("orderId", "GPA." + (1000 + orders)).put("packageName", "com.zalmelix.mom")
				.put("productId", buySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyPayload).put("purchaseToken", token).toString();
		owned.put(token, purchase);
		return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
				.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
	}

	/**
	 * Signs with a Base64 SHA-256 digest of the purchase JSON, unlike Play, which signs it with
	 * the app's RSA key, so a check against the app's public key rejects these signatures.
	 */
	private static String sign(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/**
	 * No check for an owned, unconsumed purchase of the same sku, unlike Play, which answers 7
	 * (item already owned); the type is ignored here.
	 */
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		buySku = sku;
		buyPayload = developerPayload;
		Intent page = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, page, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * Type and continuation token are ignored, and the bundle holds no INAPP_PURCHASE_ITEM_LIST or
	 * INAPP_CONTINUATION_TOKEN, unlike Play, which includes both.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(owned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : data) {
			signatures.add(sign(purchase));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
