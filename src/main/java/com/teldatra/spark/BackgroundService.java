/*
 * Starts native work each time this service is started. The long in the "caller" extra is passed
 * to nativeStart, and its result is stored in the static whatsup field through the synchronized
 * setter. A null intent, which the system sends when it recreates this sticky service, stops the
 * service instead.
 */
package com.teldatra.spark;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundService extends Service {
	public static final String BS_CALLEREXTRA = "caller";
	public static long whatsup = 0;

	public static synchronized void setWhatsUpPointer(final long val) {
		whatsup = val;
	}
	private long caller = 0;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		caller = intent.getLongExtra(BS_CALLEREXTRA, 0);
		setWhatsUpPointer(nativeStart(caller));
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			caller = intent.getLongExtra(BS_CALLEREXTRA, 0);
			setWhatsUpPointer(nativeStart(caller));
		} else {
			stopSelf();
		}
		return START_STICKY;
	}

	private native long nativeStart(long ptr);
}
