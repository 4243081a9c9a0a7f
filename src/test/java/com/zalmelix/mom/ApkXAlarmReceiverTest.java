/*
 * Checks that ApkXAlarmReceiver starts ApkXDownloaderService while the main expansion file is
 * absent, and starts nothing once that file exists in the package's obb folder on external
 * storage.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalmelix.expansion.downloader.ApkXAlarmReceiver;
import com.zalmelix.expansion.downloader.ApkXDownloaderService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkXAlarmReceiverTest {
	@Test
	public void alarmStartsTheDownloaderOnlyWhileTheExpansionFileIsMissing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent alarm = new Intent(app, ApkXAlarmReceiver.class);
		app.sendBroadcast(alarm);
		// Idling the main looper delivers the broadcast before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ApkXDownloaderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.zalmelix.mom");
		// Both must be created, or the second half would pass without the file.
		assertTrue(obbDir.mkdirs() && new File(obbDir, "main.1.com.zalmelix.mom.obb").createNewFile());
		app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes what it returns, so null here means no new start.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
