/*
 * Loads the web app, follows connectivity changes through UpdateReceiver and, once fine location
 * is granted, subscribes to GPS fixes and hands each one to loc_change as wakeful work. Location
 * updates start either here in onCreate or later from the permission callback, depending on when
 * the grant exists.
 */
package sky.telecom;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.apache.cordova.CordovaActivity;

/**
 * The start: loads the web screens, follows connectivity through UpdateReceiver and hands each
 * location fix to loc_change.
 */
public class MainActivity extends CordovaActivity implements LocationListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
		registerReceiver(new UpdateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			requestLocationUpdates();
		} else {
			// Storage write access is asked for in the same request, and the answer comes back to
			// onRequestPermissionsResult under request code 1.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first entry, fine location, is checked, so a refused storage grant does not
		// stop location updates; the length check covers an empty answer from an interrupted
		// request.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			requestLocationUpdates();
		}
	}

	@SuppressWarnings("MissingPermission")
	public void requestLocationUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// GPS only, with a one-minute interval and a minimum distance of 0, so a device that stays
		// still still reports; fixes arrive in onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		Intent intent = new Intent(this, loc_change.class);
		intent.putExtra("loc", location);
		// The work is sent with a wake lock held, so loc_change can finish even if the device
		// would otherwise sleep.
		WakefulIntentService.sendWakefulWork(this, intent);
	}

	// Below API 30 these three are abstract in LocationListener.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
