/*
 * Wraps Play's in-app billing service for one activity. startSetup must run first: it stores the
 * activity and package name and binds the service, and the other methods use the service handle
 * once onServiceConnected has stored it. A buy takes two steps. requestBuyProduct opens Play's
 * purchase page and keeps its listener. handleActivityResult, fed from the activity's
 * onActivityResult, then parses the bought item for that listener. consumePurchase afterwards uses
 * the purchase's token.
 */
package com.zalmelix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play in-app billing (API version 3, type "inapp") through the bound billing service.
 */
public class SKHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * The helper's own codes are negative, which keeps them apart from the service's response
	 * codes, since those start at 0.
	 */
	public static final int SKHELPER_REMOTE_EXCEPTION = -1001;
	public static final int SKHELPER_BAD_RESPONSE = -1002;
	public static final int SKHELPER_SEND_INTENT_FAILED = -1004;
	public static final int SKHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Marks the buy's activity result, so no other request code used by the activity may equal it.
	 */
	private static final int REQUEST_CODE_BUY = 10001;
	private static final String TAG = "billing";

	public interface OnSetupFinishedListener {
		void onSetupFinished(SKResult result);
	}

	public interface OnPurchaseListener {
		void onPurchaseFinished(SKResult result, SKPurchase purchase);
	}

	private static SKHelper _instance = null;
	public static SKHelper getInstance() {
		if (_instance == null) {
			_instance = new SKHelper();
		}
		return _instance;
	}

	private Activity _activity;
	private String _packageName;
	private IInAppBillingService _service;
	/**
	 * Listener of the buy under way; a second requestBuyProduct before the result replaces it.
	 */
	private OnPurchaseListener _purchaseListener;

	/**
	 * The listener is called once: from onServiceConnected with isBillingSupported's code, or at
	 * once with 3 when bindService returns false.
	 */
	public void startSetup(Activity act, final OnSetupFinishedListener listener) {
		_activity = act;
		_packageName = act.getPackageName();
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Stored before the support check, so the handle stays set even when that check
				// fails.
				_service = IInAppBillingService.Stub.asInterface(binder);
				SKResult result;
				try {
					int response = _service.isBillingSupported(API_VERSION, _packageName, ITEM_TYPE_INAPP);
					result = new SKResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new SKResult(SKHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
				}
				listener.onSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				_service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Service intents must be explicit on newer Android, so the Play Store package is named.
		intent.setPackage("com.android.vending");
		if (!act.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onSetupFinished(new SKResult(3, "Billing service unavailable on device."));
		}
	}

	/**
	 * Returns the service's product-details JSON strings for those ids; ids it does not know are
	 * left out.
	 */
	public ArrayList<String> requestProducts(ArrayList<String> productIds) {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", productIds);
		try {
			Bundle details = _service.getSkuDetails(API_VERSION, _packageName, ITEM_TYPE_INAPP, query);
			// A non-OK code or a RemoteException gives an empty list, not null.
			if (details.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
				return details.getStringArrayList("DETAILS_LIST");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getSkuDetails failed", e);
		}
		return new ArrayList<String>();
	}

	public ArrayList<SKPurchase> queryPurchases() throws RemoteException {
		ArrayList<SKPurchase> purchases = new ArrayList<SKPurchase>();
		Bundle owned = _service.getPurchases(API_VERSION, _packageName, ITEM_TYPE_INAPP, null);
		if (owned.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel by index; an entry whose JSON fails to parse is logged
			// and skipped.
			for (int i = 0; i < dataList.size(); i++) {
				try {
					purchases.add(new SKPurchase(dataList.get(i), signatureList.get(i)));
				} catch (JSONException e) {
					Log.e(TAG, "Bad purchase data: " + dataList.get(i));
				}
			}
		}
		return purchases;
	}

	/**
	 * Starts Play's purchase page for a result; handleActivityResult finishes the buy.
	 */
	public void requestBuyProduct(String productId, String developerPayload, OnPurchaseListener listener) {
		try {
			Bundle buy = _service.getBuyIntent(API_VERSION, _packageName, productId, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			// A non-OK code ends the buy with that code and no purchase, before the listener is
			// kept.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseFinished(new SKResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored just before the page opens; on SendIntentException it stays stored while the
			// listener also hears the failure.
			_purchaseListener = listener;
			_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new SKResult(SKHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		} catch (IntentSender.SendIntentException e) {
			listener.onPurchaseFinished(new SKResult(SKHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Returns false for a result that is not the buy's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_BUY) {
			return false;
		}
		// Taken and cleared first, so a buy's listener hears at most one result.
		OnPurchaseListener listener = _purchaseListener;
		_purchaseListener = null;
		SKResult result;
		SKPurchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancel is checked first, so RESULT_CANCELED reports -1005 even when the data carries an
		// error code.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new SKResult(SKHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new SKResult(SKHELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new SKResult(response, "Problem purchasing item.");
		} else {
			try {
				purchase = new SKPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new SKResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new SKResult(SKHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		// Without a stored listener the result is dropped, yet true is still returned.
		if (listener != null) {
			listener.onPurchaseFinished(result, purchase);
		}
		return true;
	}

	public void consumePurchase(SKPurchase purchase) {
		try {
			// The response code is only logged, so callers are not told whether consuming worked.
			int response = _service.consumePurchase(API_VERSION, _packageName, purchase.getToken());
			Log.d(TAG, "Consumed " + purchase.getSku() + ": " + response);
		} catch (RemoteException e) {
			Log.e(TAG, "consumePurchase failed", e);
		}
	}
}
