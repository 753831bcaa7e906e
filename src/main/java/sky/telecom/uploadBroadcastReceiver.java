package sky.telecom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/** A tap on the pending-upload notification runs the upload again. */
public class uploadBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Wakeful, so the device stays awake until the upload work has run.
		WakefulIntentService.sendWakefulWork(context, new Intent(context, f_upload_new_structure.class));
	}
}
