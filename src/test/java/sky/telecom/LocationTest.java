/*
 * Tests location logging and upload. fix feeds a GPS fix through MainActivity's location listener,
 * so loc_change starts the way MainActivity starts it, then runs that work; rows reads the log in
 * insertion order. The first test checks which fixes add a row and what address and wait values
 * they carry, the second that logged rows reach the local web service and are marked IS_SEND 1.
 */
package sky.telecom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.MVWebservice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.AddressGeocoder.class)
public class LocationTest {

	/** A geocoder that knows one address for every point. */
	@Implements(Geocoder.class)
	public static class AddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 Main St");
			address.setCountryName("India");
			return Collections.singletonList(address);
		}
	}

	Harness app;

	/** A fix from the GPS, as MainActivity hands it to loc_change. */
	void fix(double lat, double lon, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// MainActivity asks for a fix a minute at most.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The elapsed time is read after the clock moves on, so the fix carries the current time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling delivers the fix to onLocationChanged, which queues loc_change as a started
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = Harness.nextStartedService(loc_change.class);
		// Robolectric records started services without running them, so the service is built and
		// its work called here.
		Robolectric.buildService(loc_change.class, intent).create().get().doWakefulWork(intent);
	}

	static Cursor rows() {
		return sqlitewraper.getDatabase().rawQuery("select lat,wait_time,address,IS_SEND from location_log order by _id", null);
	}

	@Test
	public void fixesAreLoggedByTheirRules() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app = new Harness();
		fix(20.0, 78.0, 20);
		// The first fix adds a row and starts location_server.
		Harness.nextStartedService(location_server.class);
		assertEquals(1, rows().getCount());

		// A fix 0.0004 degrees away must add no row; it also starts no upload, or the next fix's
		// loc_change check would meet location_server first.
		fix(20.0004, 78.0, 20);
		assertEquals(1, rows().getCount());

		// 0.01 degrees away adds a second row and starts another upload.
		fix(20.01, 78.0, 20);
		Harness.nextStartedService(location_server.class);
		// Only 0.0001 degrees further but at accuracy 4, this fix still adds a third row, expected
		// to carry the geocoded address while the first row, at accuracy 20, holds "na".
		fix(20.0101, 78.0, 4);
		Cursor c = rows();
		assertEquals(3, c.getCount());
		c.moveToFirst();
		String firstWait = c.getString(1);
		assertEquals("na", c.getString(2));
		c.moveToNext();
		assertEquals("20.01", c.getString(0));
		// The second row is expected to repeat the first row's wait_time.
		assertEquals(firstWait, c.getString(1));
		c.moveToNext();
		assertEquals("1 Main St,India", c.getString(2));
	}

	/** Logs a fix at the latitude through loc_change and runs the location_server work that it starts. */
	static void logAndSend(double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		// The location goes straight to loc_change, without MainActivity or the clock.
		Robolectric.buildService(loc_change.class).create().get().doWakefulWork(new Intent().putExtra("loc", location));
		Intent started = Harness.nextStartedService(location_server.class);
		// The upload runs at once, so the server holds this row before the next call.
		Robolectric.buildService(location_server.class, started).create().get().doWakefulWork(started);
	}

	@Test
	public void everyLoggedRowIsSent() throws Exception {
		app = new Harness();
		MVWebservice server = Harness.startServer();
		try {
			logAndSend(0.0);
			logAndSend(0.01);
		} finally {
			// Stopped in finally, so a failed upload still frees the server's port.
			server.stop();
		}
		Cursor c = rows();
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			assertEquals(1, c.getInt(3));
		}
		// The file named "2-upload_location.json" in the server's folder is expected to hold the
		// second upload, whose lat is 0.01.
		JSONObject sent = new JSONObject(new String(Files.readAllBytes(new File(server.folder, "2-upload_location.json").toPath())));
		assertEquals("0.01", sent.getString("lat"));
	}
}
