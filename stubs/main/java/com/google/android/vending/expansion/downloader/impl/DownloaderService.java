/*
 * Stand-in for DownloaderService of Play's APK expansion downloader library, which no registry
 * serves. Its licence check goes to a stand-in for Play's licence server that always refuses, so
 * the service stops without downloading.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!checkLicence(getPublicKey(), getSALT())) {
			Log.w("LVLDL", "Licence refused; no download for " + getAlarmReceiverClassName());
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	// The licence server stand-in: it refuses every request.
	private boolean checkLicence(String publicKey, byte[] salt) {
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null, where the library's service gives a messenger binder that clients connect to.
		return null;
	}
}
