/*
 * Stand-in for the mobileCore SDK's MobileCoreReport: the service that reports are started on. It
 * drops each report and stops, so nothing is sent and no ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MobileCoreReport extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
