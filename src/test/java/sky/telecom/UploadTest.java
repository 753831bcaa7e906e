/*
 * Checks that the photo upload service sends what the app has queued. Each test builds a Harness,
 * saves photos through camera plugins or inserts rows into sqlitewraper's database, and calls the
 * service's doWakefulWork once or twice. It then checks the result three ways: the files the
 * MVWebservice from Harness.startServer stores in its folder, the flag columns read back with
 * flag, and which local files are left on disk or still open. The server field holds the running
 * server so that stopServer, run by JUnit after every test including a failed one, shuts it down.
 */
package sky.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.MVWebservice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	/**
	 * Set only by startServer; it stays null in a test that never starts a server, and stopServer
	 * then has nothing to stop.
	 */
	MVWebservice server;

	MVWebservice startServer() throws Exception {
		server = Harness.startServer();
		return server;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	static void runUpload() {
		// Creates the service through Robolectric and calls doWakefulWork directly with an empty
		// Intent, so the upload runs on this thread before runUpload returns.
		Robolectric.buildService(f_upload_new_structure.class).create().get().doWakefulWork(new Intent());
	}

	static String flag(String table, String key, Object value) {
		// Table and key are pasted into the SQL text, so they must be a real table and column
		// name; value is bound as a parameter, so a number such as plugtype 1 is compared as the
		// string "1".
		Cursor c = sqlitewraper.getDatabase().rawQuery("select flag from " + table + " where " + key + "=?",
				new String[]{String.valueOf(value)});
		// The first matching row is read. The boolean that moveToFirst returns is not checked.
		c.moveToFirst();
		return c.getString(0);
	}

	/** The files under dir that this process still holds open. */
	static List<String> openFilesUnder(File dir) throws Exception {
		List<String> open = new ArrayList<>();
		// Every entry of /proc/self/fd is a symbolic link to what that descriptor has open, so
		// this needs a Linux-style /proc. The descriptor of this directory stream itself also
		// appears, with a target outside dir.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// A descriptor closed between the listing and this read makes readSymbolicLink
					// throw, and the catch below skips that entry.
					String target = Files.readSymbolicLink(fd).toString();
					// This is a plain string prefix test, so a sibling folder such as files2
					// beside files would also match.
					if (target.startsWith(dir.getPath())) {
						open.add(target);
					}
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return open;
	}

	@Test
	public void queuedPhotosOfEachPlugTypeReachTheServer() throws Exception {
		Harness app = new Harness();
		MVWebservice server = startServer();
		File[] photos = new File[4];
		for (int i = 0; i < 4; i++) {
			// Each photo is a 40x30 JPEG named 0.jpg to 3.jpg and is saved through one of the four
			// PLUGINS entries, whose element 0 is the plugin name given to exec.
			photos[i] = Harness.jpeg(new File(app.activity.getFilesDir(), i + ".jpg"), 40, 30);
			app.exec(CameraPlugTest.PLUGINS[i][0], "save",
					CameraPlugTest.args(CameraPlugTest.PLUGINS[i], "file://" + photos[i].getPath()).toString());
		}
		runUpload();
		// The list of files under the files folder that are still open must be empty after the
		// run, so no photo may be left open by the upload.
		assertEquals(new ArrayList<String>(), openFilesUnder(app.activity.getFilesDir()));

		String[] received = server.folder.list();
		Arrays.sort(received);
		// Every photo call makes the server write two files, n-method.jpg and n-method.json, so
		// four photos give eight.
		assertEquals(8, received.length);
		// Index i stands for plugtype i+1: types 1 and 2 go to upload_photos_offline, 3 to
		// upload_photos_punchpoint and 4 to upload_photos_ptw. Since the server numbers calls as
		// they arrive, this also asserts that the uploads go out in plugtype order.
		String[] methods = {"upload_photos_offline", "upload_photos_offline", "upload_photos_punchpoint", "upload_photos_ptw"};
		for (int i = 0; i < 4; i++) {
			// For example, i = 2 gives 3-upload_photos_punchpoint, the third call the server
			// stored.
			String name = (i + 1) + "-" + methods[i];
			assertEquals(40, ImageIO.read(new File(server.folder, name + ".jpg")).getWidth());
			JSONObject fields = new JSONObject(new String(Files.readAllBytes(new File(server.folder, name + ".json").toPath())));
			String[] plugin = CameraPlugTest.PLUGINS[i];
			// The stored JSON holds the fields the app sent, less buffer, so the field named by
			// plugin[2] must carry the value built from the plugin name and that field name. When
			// the entry has more than four elements, plugin[4] is checked the same way.
			assertEquals(plugin[0] + "-" + plugin[2], fields.getString(plugin[2]));
			if (plugin.length > 4) {
				assertEquals(plugin[0] + "-" + plugin[4], fields.getString(plugin[4]));
			}
			// Flag "1" is the state after a sent photo, against "0" for still pending in the third
			// test and "2" for a missing file in the second.
			assertEquals("1", flag("p_master", "plugtype", i + 1));
			// Once its photo has been sent, the local JPEG is deleted.
			assertFalse(photos[i].exists());
		}
	}

	@Test
	public void missingPhotoIsMarkedAndItsDeleteNoticeSentNextRun() throws Exception {
		new Harness();
		MVWebservice server = startServer();
		// The row is inserted directly with an imageURI that points at no file and flag 0, so the
		// upload picks it up like a saved photo.
		ContentValues row = new ContentValues();
		row.put("siteid", "S1");
		row.put("username", "inspector");
		row.put("check_type", "2");
		row.put("imageURI", "file:///no/such.jpg");
		row.put("plugtype", "1");
		row.put("flag", "0");
		long pid = sqlitewraper.getDatabase().insert("p_master", null, row);
		sqlitewraper.connected = 1;
		runUpload();
		// First run: the unreadable photo's row gets flag 2, a p_delete row for its site appears
		// with flag 0, and nothing reaches the server.
		assertEquals("2", flag("p_master", "pid", pid));
		assertEquals("0", flag("p_delete", "siteid", "S1"));
		assertEquals(0, server.folder.list().length);

		// The second run sends that p_delete row as a PhotoDeleteMail call. It is the server's
		// first stored call (prefix 1-), and the row's flag becomes 1.
		runUpload();
		assertEquals("1", flag("p_delete", "siteid", "S1"));
		JSONObject notice = new JSONObject(new String(Files.readAllBytes(new File(server.folder, "1-PhotoDeleteMail.json").toPath())));
		assertEquals("inspector", notice.getString("username"));
	}

	@Test
	public void withoutServerPhotosStayPendingAndTheNotificationCountsThem() throws Exception {
		Harness app = new Harness();
		for (int i = 0; i < 2; i++) {
			File photo = Harness.jpeg(new File(app.activity.getFilesDir(), i + ".jpg"), 40, 30);
			app.exec("camera_plug", "save", CameraPlugTest.args(CameraPlugTest.PLUGINS[0], "file://" + photo.getPath()).toString());
			// Saving keeps the local file until an upload succeeds.
			assertTrue(photo.exists());
		}
		runUpload();
		// With no server started, both rows stay at flag 0 after the run.
		assertEquals(2, sqlitewraper.getDatabase().rawQuery("select pid from p_master where flag='0'", null).getCount());

		NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pending notice is posted under id 1234, and its text counts the rows still at flag
		// 0.
		Notification notification = shadowOf(nm).getNotification(1234);
		assertNotNull(notification);
		assertEquals("2 Photos are pending to upload", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// This clears the record of services started so far, so the check below can only find a
		// service that the notification's intent started.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		notification.contentIntent.send();
		// Idling the main looper lets anything the send posted there run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// The check that tapping the notification starts f_upload_new_structure again is left to
		// Harness.nextStartedService.
		Harness.nextStartedService(f_upload_new_structure.class);
	}
}
