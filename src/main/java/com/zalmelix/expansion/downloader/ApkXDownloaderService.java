/*
 * Gives the expansion-file downloader library's DownloaderService the licensing public key and
 * salt it asks for, and the name of ApkXAlarmReceiver, the class its alarms are sent to.
 */
package com.zalmelix.expansion.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the APK expansion files; ApkXAlarmReceiver restarts it on alarm.
 */
public class ApkXDownloaderService extends DownloaderService {
	// The app's licensing public key (Base64) from the Play console.
	public static final String BASE64_PUBLIC_KEY = "YOUR_LVL_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 7, 31, -90, 12, 58, -3, 77, 20, -41, 9, 66, -15, 102, -28, 5, 93, -70, 44, 17, -8 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return ApkXAlarmReceiver.class.getName();
	}
}
