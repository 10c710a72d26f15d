/*
 * Starts LongRangeService when the application process is created, using startForegroundService
 * from Android O onward and startService on older versions. It also keeps a clean-start flag, set
 * to true at launch, that other code can read and reset.
 */
package com.oblato.mytruck;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.oblato.mytruck.longrangeservice.LongRangeService;

public class MyTruckApplication extends Application {

	public static final boolean DEBUG_MODE = false;
	public boolean mCleanStart = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mCleanStart = true;
		// From Android O, background apps are restricted from calling startService, so the
		// foreground variant is used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(this, LongRangeService.class));
		} else {
			startService(new Intent(this, LongRangeService.class));
		}
	}

	public boolean getCleanStart() {
		return mCleanStart;
	}

	public void setCleanStart(boolean cleanStart) {
		this.mCleanStart = cleanStart;
	}
}
