/*
 * Stand-in for DownloaderClientMarshaller of Play's APK expansion downloader library, which no
 * registry serves: only the call that ApkXAlarmReceiver makes.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * Starts serviceClass when the app's main expansion file (main.VERSION.PACKAGE.obb in its OBB
	 * folder, Android/obb/PACKAGE on external storage) is missing.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		// Never answers LVL_CHECK_REQUIRED (1) and looks only at the main file, where the library
		// also consults its download database.
		if (new File(obbDir, "main." + versionCode + "." + packageName + ".obb").exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent service = new Intent(context, serviceClass);
		service.putExtra("EPI", notificationClient);
		context.startService(service);
		return DOWNLOAD_REQUIRED;
	}
}
