/*
 * onCreate builds the MOMView, registers for its surface callbacks and starts sign-in and billing
 * setup. After that the activity only forwards: pause, resume and surface events go to the engine
 * through MOMLib, and activity results go to billing and then to sign-in. mSelf points at the
 * latest created activity for static callers.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.mobileapptracker.MobileAppTracker;

/**
 * The game's activity: shows the MOMView that the engine draws on and hands the life cycle, the
 * surface and activity results on to the engine, billing and sign-in.
 */
public class MOMActivity extends Activity implements SurfaceHolder.Callback
{
	public static MOMActivity mSelf = null;

	private MobileAppTracker mAppTracker = null;
	/**
	 * Set on the first surfaceCreated and never reset, so init runs once per activity instance.
	 */
	private boolean mEngineStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelf = this;
		mAppTracker = new MobileAppTracker(this, MOMVar.MAT_ADVERTISER_ID, MOMVar.MAT_CONVERSION_KEY);

		MOMView view = new MOMView(this);
		view.getHolder().addCallback(this);
		setContentView(view);

		MOMSNS.getInstance().init(this);
		MOMSKHelper.getInstance().startSetup(this);
	}

	public MobileAppTracker getAppTracker() {
		return mAppTracker;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MOMLib.resume();
	}

	@Override
	protected void onPause() {
		// The engine pauses before super.onPause, the reverse of onResume's order.
		MOMLib.pause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing takes its own buy result; any other goes to the sign-in that is under way.
		if (!MOMSKHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			MOMSNS.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The engine starts on the first surface; later surfaces only replace it.
		if (!mEngineStarted) {
			mEngineStarted = true;
			// Stays 0 if the package lookup fails, so the engine still starts.
			int version = 0;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			MOMLib.init(holder.getSurface(), 0, version, 0, 0);
		} else {
			MOMLib.surfaceCreated(holder.getSurface());
		}
	}

	/**
	 * Size and format changes are not passed to the engine.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		MOMLib.surfaceDestroyed();
	}
}
