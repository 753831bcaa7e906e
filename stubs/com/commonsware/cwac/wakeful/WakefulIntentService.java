/*
 * Stand-in for the WakefulIntentService library, which no registry here serves: an IntentService
 * that holds a partial wake lock from sendWakefulWork until its doWakefulWork has run.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock held = getLock(this);
			if (held.isHeld()) {
				held.release();
			}
		}
	}
}
