/*
 * Parses one purchase JSON from the billing service into order id, product id, token and
 * SKProduct, keeping the raw JSON and signature unchanged.
 */
package com.zalmelix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and signature. The developer payload is
 * the SKProduct text that the buy sent, so getProduct gives the product with its tag back.
 */
public class SKPurchase {
	private String _orderId;
	private String _sku;
	private String _token;
	private String _originalJson;
	private String _signature;
	private SKProduct _product;

	/**
	 * Only invalid JSON throws; missing fields become empty strings through optString, and a null
	 * signature is stored as empty, so getSignature never returns null.
	 */
	public SKPurchase(String purchaseData, String signature) throws JSONException {
		JSONObject tmp = new JSONObject(purchaseData);
		_orderId = tmp.optString("orderId");
		_sku = tmp.optString("productId");
		_token = tmp.optString("purchaseToken");
		_product = new SKProduct(tmp.optString("developerPayload"));
		_originalJson = purchaseData;
		_signature = signature == null ? "" : signature;
	}

	public String getOrderId() {
		return this._orderId;
	}

	public String getSku() {
		return this._sku;
	}

	public String getToken() {
		return this._token;
	}

	public String getOriginalJson() {
		return this._originalJson;
	}

	public String getSignature() {
		return this._signature;
	}

	public SKProduct getProduct() {
		return this._product;
	}
}
