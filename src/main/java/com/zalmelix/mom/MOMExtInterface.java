/*
 * Routes named requests from the native engine to Android-side services and sends answers back as
 * JSON. query matches msg case-insensitively and hands social requests to MOMSNS, store requests
 * to MOMSKHelper and URL opening to the activity. Most handlers reply through retriveQuery, which
 * serializes the JSON into MOMLib.retriveQuery under the same msg and echoes the caller's _serial
 * so replies can be paired with requests. The class keeps one shared instance, created lazily by
 * getInstance.
 */
package com.zalmelix.mom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOMExtInterface 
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
	private static MOMExtInterface _instance = null;
	private static Bundle _result = null;
	// Class function
	public static MOMExtInterface getInstance() {
		if (_instance == null) {
			_instance = new MOMExtInterface();
		}
		return _instance;
	}
	//////////////////////////////////////////////////////////////////
	// Define Constructor
	public MOMExtInterface() {
		// Assigning this here means a direct new also becomes the instance that getInstance
		// returns from then on.
		_instance = this;
		_result = new Bundle();
	}

	// Dispatches a query coming from the native side
	public int query(String msg, JSONObject params) {
		// A missing _serial becomes an empty string, which is still echoed back in the replies
		// that include it.
		String serial = params.optString("_serial", "");
		if ("status".compareToIgnoreCase(msg) == 0) {
			MOMSNS.getInstance().loginStatus(msg, serial);
		}
		else if ("login".compareToIgnoreCase(msg) == 0) {
			String network = params.optString("network", "");
			// The network match is exact and case-sensitive, so any other value, including a
			// missing one, falls through to a guest login.
			if ("facebook".compareTo(network) == 0) {
				JSONArray jStrArray = params.optJSONArray("perm");
				ArrayList<String> strList = new ArrayList<String>();
				if (jStrArray != null) {
					for (int i = 0; i < jStrArray.length(); i++) {
						try {
							// Elements that getString rejects are logged and skipped, so the
							// permission array can be shorter than perm.
							strList.add(jStrArray.getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				MOMSNS.getInstance().facebookLogin(msg, serial, strList.toArray(new String[0]));
			} else {
				MOMSNS.getInstance().guestLogin(msg, serial);
			}
		}
		else if ("invite".compareToIgnoreCase(msg) == 0) {
			MOMSNS.getInstance().facebookInvite(msg, serial);
		}
		else if ("request".compareToIgnoreCase(msg) == 0) {
			// No serial is passed and no reply is sent for this message.
			MOMSNS.getInstance().request(
					params.optString("type", ""), 
					params.optString("title", ""),
					params.optString("message", ""));
		}
		else if ("logout".compareToIgnoreCase(msg) == 0) {
			MOMSNS.getInstance().logout(msg, serial);
		}
		else if ("open.url".compareToIgnoreCase(msg) == 0) {
			String url = params.optString("url", "http://");
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			MOMActivity.mSelf.startActivity(webIntent);
		}
		else if ("store.reqproducts".compareToIgnoreCase(msg) == 0) {
			JSONArray retArray = MOMSKHelper.getInstance().requestProducts(params.optJSONArray("products"));
			JSONObject retObject = new JSONObject();
			try {
				retObject.put("result", true);
				retObject.put("_serial", serial);
				retObject.put("products", retArray);
			} catch (JSONException e) {
			}
			// The product list goes out first, because flushProducts only posts its work to a
			// Handler; any owned purchases are verified and reported as store.payment afterwards.
			this.retriveQuery(msg, retObject);
			MOMSKHelper.getInstance().flushProducts();
		}
		else if ("store.flush".compareToIgnoreCase(msg) == 0) {
			JSONObject retObject = new JSONObject();
			try {
				retObject.put("_serial", serial);
				retObject.put("result", true);
			} catch (JSONException e) {
			}
			this.retriveQuery(msg, retObject);
			MOMSKHelper.getInstance().flushProducts();
		}
		else if ("store.buyproduct".compareToIgnoreCase(msg) == 0) {
			String productid = params.optString("productid", "");
			// buyProduct returns -1 when productid is not in the list cached by the last
			// store.reqproducts and 0 once the purchase flow is queued; the purchase outcome
			// itself arrives later as a store.payment message.
			int response = MOMSKHelper.getInstance().buyProduct(productid);
			JSONObject retObject = new JSONObject();
			try {
				retObject.put("_serial", serial);
				retObject.put("productid", productid);
				retObject.put("error_code", response);
				if (response == 0) {
					retObject.put("result", true);
				} else {
					retObject.put("result", false);
				}
			} catch (JSONException e) {
			}
			this.retriveQuery(msg, retObject);
		}
		// Returns 0 for every message, including unrecognised ones, which are otherwise ignored.
		return 0;
	}
	
	public void retriveQuery(String msg, JSONObject jsonObject) {
		MOMLib.retriveQuery(msg, jsonObject.toString());
	}
	
	public int quit() { return 0; }
	public int exit() { return 0; }
}
