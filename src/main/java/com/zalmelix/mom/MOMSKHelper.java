/*
 * Connects the engine's store messages to the SKHelper billing wrapper and reports purchase
 * outcomes back as store.payment messages. requestProducts fills mProducts from the store's
 * product descriptions, and buyProduct can only buy an id found there. Completed purchases,
 * whether from the buy callback or from queryPurchases in flushProducts, pass through
 * purchaseFinished. That method submits the receipt to the native payment request and consumes the
 * purchase only when the server confirms it; anything else is reported as pending and left
 * unconsumed.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.zalmelix.billing.SKHelper;
import com.zalmelix.billing.SKProduct;
import com.zalmelix.billing.SKPurchase;
import com.zalmelix.billing.SKResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOMSKHelper 
{
	/************************************************************************/
	/************************************************************************/
	/****                                                                ****/
	/****                        Public Methods                          ****/
	/****                                                                ****/
	/************************************************************************/
	/************************************************************************/
	/******                         Singleton                         *******/
	// Define Class Instance
	private static MOMSKHelper _instance = null;
	// Class function
	public static MOMSKHelper getInstance() {
		if (_instance == null) {
			_instance = new MOMSKHelper();
		}
		return _instance;
	}
	
	public void startSetup(Activity act) {
		SKHelper.getInstance().startSetup(act,
				new SKHelper.OnSetupFinishedListener() {
					// The listener only logs; no setup state is recorded here.
					public void onSetupFinished(SKResult result) {
						Log.d("billing", "Setup finished.");
						if (result.isSuccess()) {
							Log.d("billing", "Setup successful. Querying inventory.");
						}
					}
				});
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return SKHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Keyed by product id and refilled only by requestProducts, which clears it first, so ids from
	 * an earlier list that are absent from the newest one make buyProduct return -1.
	 */
	Hashtable<String, SKProduct> mProducts = new Hashtable<String, SKProduct>();
	public JSONArray requestProducts(JSONArray jProductList) {
		// Posts a later re-check of owned purchases without waiting for it.
		flushProducts();
		JSONArray jArray;
		if ( jProductList != null ) {
			ArrayList<String> strList = new ArrayList<String>();
			for (int i = 0; i < jProductList.length(); i++) {
				try {
					strList.add(jProductList.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mProducts.clear();
			ArrayList<String> desList = SKHelper.getInstance().requestProducts(strList);
			jArray = new JSONArray();
			for ( String skItemStr: desList) {
				try {
					JSONObject jItem = new JSONObject();
					SKProduct skItem = new SKProduct(skItemStr);
					mProducts.put(skItem.getProductId(), skItem);
					jItem.put("title", skItem.getTitle());
					jItem.put("productid", skItem.getProductId());
					jItem.put("price", skItem.getPrice());
					jItem.put("amount", skItem.getAmount());
					jItem.put("currency", skItem.getCurrencyCode());
					jItem.put("desc", skItem.getDescription());
					jArray.put(jItem);
				} catch (JSONException e) {
				}
			}
		} else {
			// A null list yields an empty array and leaves the cached products untouched.
			jArray = new JSONArray();
		}
		return jArray;
	}

	public void flushProducts() {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one; the query runs after the current message finishes.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				try {
					ArrayList<SKPurchase> purchaseList = SKHelper.getInstance().queryPurchases();
					for ( SKPurchase purchase: purchaseList) {
						purchaseFinished(purchase);
					}
				} catch (RemoteException e) {
				}
			}
		});
	}
	
	public String getValidUserId(String uid) {
		// A blank id such as "  " falls back to the native game.userid value; uid itself must not
		// be null because trim is called on it.
		if (uid.trim().length() == 0) {
			return MOMLib.get("game.userid");
		}
		return uid;
	}
	
	public int buyProduct(final String productId) {
		final SKProduct skProduct = mProducts.get(productId);
		if (skProduct == null) {
			return -1;
		}
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				final String userId = MOMLib.get("game.userid");
				// The cached product is cloned before tagging, so the entry in mProducts keeps no
				// user id.
				SKProduct taggedProduct = skProduct.clone();
				taggedProduct.setTag(userId);
				SKHelper.getInstance().requestBuyProduct(productId, taggedProduct.toString(),
						new SKHelper.OnPurchaseListener() {
							public void onPurchaseFinished(SKResult result, SKPurchase purchase) {
								if (result.isSuccess() && purchase != null) {
									purchaseFinished(purchase);
								} else {
									try {
										JSONObject puObject = new JSONObject();
										puObject.put("productid", productId);
										puObject.put("user_id", getValidUserId(userId));
										// Response -1005 gets its own status string; every other
										// failure, and a success without a purchase object, is
										// reported as failed.
										if (-1005 == result.getResponse()) {
											puObject.put("status", "calcel");
										}
										else {
											puObject.put("status", "failed");
										}
										puObject.put("error_code", result.getResponse());
										puObject.put("error_msg", result.getMessage());
										MOMExtInterface.getInstance().retriveQuery("store.payment", puObject);
									} catch (JSONException e) {
									}
								}
							}
						});
			}
		});
		
		return 0;
	}
	
	private void purchasePending(SKPurchase purchase) {
		try {
			JSONObject puObject = new JSONObject();
			puObject.put("productid", purchase.getSku());
			puObject.put("user_id", getValidUserId(purchase.getProduct().getTag()));
			puObject.put("status", "pending");
			MOMExtInterface.getInstance().retriveQuery("store.payment", puObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void purchaseFinished(SKPurchase purchase) {
		try {
			// Request Server side for checking Payment result
			JSONObject sjson = new JSONObject();
			sjson.put("market", MOMLib.get("app.market", "google"));
			sjson.put("locale", Locale.getDefault().getCountry());
			sjson.put("user_id", getValidUserId(purchase.getProduct().getTag()));
			sjson.put("productid", purchase.getSku());
			// Purchases whose order id equals this test literal get a random hex suffix so each
			// submission has a distinct transid; for Math.random() = 0.75 the suffix is 0x1.8p-1.
			if ("transactionId.android.test.purchased".equals(purchase.getOrderId())) {
				sjson.put("transid", purchase.getOrderId()  + Double.toHexString(Math.random()));
			} else {
				sjson.put("transid", purchase.getOrderId());
			}
			sjson.put("receipt", purchase.getToken());
			if (purchase.getSignature().length() > 0) {
				sjson.put("signature", purchase.getSignature());
			} else {
				// An empty signature is sent as this fixed literal rather than as an empty string.
				sjson.put("signature", "790701");
			}
			sjson.put("signed_data", URLEncoder.encode(purchase.getOriginalJson()));

			// requestSyncPost blocks until the native call returns; a reply that is not JSON
			// throws JSONException and ends as pending.
			JSONObject accessResult = new JSONObject(
					MOMLib.requestSyncPost(
							"payment",
							sjson.toString()
							));
			// Both the top-level success flag and result.result must be true; any other reply,
			// including one with no result object, falls through to pending.
			if (accessResult.optBoolean("success", false) == true) {
				if (accessResult.optJSONObject("result") != null
						&& accessResult.optJSONObject("result").optBoolean("result", false) == true) {
					// If Request is Successful, Consume the product to repeat the purchase.
					SKHelper.getInstance().consumePurchase(purchase);
					// The purchase is consumed before the engine is notified, so the product can
					// be bought again; data carries the result object serialized as a string.
					JSONObject puObject = new JSONObject();
					puObject.put("productid", purchase.getSku());
					puObject.put("user_id", getValidUserId(purchase.getProduct().getTag()));
					puObject.put("status", "success");
					puObject.put("data", accessResult.getString("result"));
					MOMExtInterface.getInstance().retriveQuery("store.payment", puObject);
					
					MOMActivity.mSelf.getAppTracker().trackAction("purchase", purchase.getProduct().getAmount(), purchase.getProduct().getCurrencyCode());
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on any unconfirmed or failed verification; the purchase stays unconsumed, so a
		// later flushProducts can submit it again if queryPurchases still returns it.
		purchasePending(purchase);
	}
}
