/*
 * Holds one store product's title, id, display price, numeric amount, currency code, description
 * and a free tag, parsed from a JSON string and written back out as JSON under the same keys. The
 * amount is kept in whole currency units, converted from and back to micros.
 */
package com.zalmelix.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SKProduct {
    private String _title;
    private String _price;
    private String _description;
    private String _productId;

	private double _amount;
	private String _currencyCode;

	/**
	 * Null only for objects built with the no-arg constructor; the JSON constructor stores "" when
	 * the key is absent, because optString returns an empty string for missing keys.
	 */
	private String _developer_tag = null;

	public SKProduct(){
	}

	public SKProduct(String encoded) throws JSONException{
        JSONObject tmp = new JSONObject(encoded);
        _title = tmp.optString("title");
        _productId = tmp.optString("productId");
        _price = tmp.optString("price");
        // Micros become currency units, e.g. 990000 / 1000000.0 = 0.99; a missing key gives
        // optDouble's NaN, which stays NaN after the division.
        _amount = tmp.optDouble("price_amount_micros")/1000000.0;
        _currencyCode = tmp.optString("price_currency_code");
        _description = tmp.optString("description");
		_developer_tag = tmp.optString("developer_tag");
    }

    public SKProduct clone(){
    	SKProduct p = new SKProduct();
    	p._title =  _title;
        p._productId = _productId;
        p._price = _price;
        p._amount = _amount;
        p._currencyCode = _currencyCode;
        p._description = _description;
    	p._developer_tag = _developer_tag;
    	return p;
    }

    public String toString(){
    	String ret;
    	try {
		    JSONObject obj = new JSONObject();
		    obj.put("title", this._title);
		    obj.put("productId", this._productId);
		    obj.put("price", this._price);
		    // Converts back to micros as a long, e.g. 0.99 * 1000000.0 rounds to 990000; a NaN
		    // amount rounds to 0.
		    obj.put("price_amount_micros", Math.round(this._amount * 1000000.0));
		    obj.put("price_currency_code", this._currencyCode);
		    obj.put("description", this._description);
			obj.put("developer_tag", getTag());
			ret = obj.toString();
    	} catch (JSONException e){
			e.printStackTrace();
			// Any JSON failure yields an empty object string instead of throwing.
			ret = "{}";
			
		}
		return ret;
    }

	public void setTag(String tag){
		this._developer_tag = tag;
	}

	public String getTag(){
		return this._developer_tag;
	}

	public String getTitle() {
		return this._title;
	}

	public String getProductId() {
		return this._productId;
	}

	public String getPrice() {
		return this._price;
	}

	public double getAmount() {
		return this._amount;
	}

	public String getCurrencyCode() {
		return this._currencyCode;
	}

	public String getDescription() {
		return this._description;
	}
}
