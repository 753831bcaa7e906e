/*
 * Uploads queued photos and delete notices from the local SQLite store to a SOAP web service as
 * wakeful background work. doWakefulWork binds the shared database and calls uploadPendingPhotos,
 * which first sends pending p_delete rows and then walks p_master rows whose flag is '0'. Each
 * photo is re-encoded as Base64 JPEG, and its plugtype chooses the web method. postSoapRequest
 * makes every network call; a reply whose first object has status "1" sets the row's flag to '1',
 * while a photo whose file is missing gets flag '2' and a new p_delete row. A pending-count
 * notification is refreshed after each photo and removed once the count reaches zero.
 */
package sky.telecom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import app.camera.Base64Codec;
import app.camera.StoragePath;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Flag values in both tables are '0' for queued and '1' for sent; p_master also uses '2' for a
 * photo whose file could not be opened.
 */
public class f_upload_new_structure extends WakefulIntentService {
    /**
     * Set in the static block at the end of the class, which runs after appUrl and
     * offlineServiceUrl are initialised in textual order; all four endpoints resolve to the same
     * MVWebservice address.
     */
    public static final String punchpointServiceUrl;
    public static final String ptwServiceUrl;
    public static final String deleteServiceUrl;
    /**
     * Assigned at the start of each doWakefulWork call; every helper below reads it, so none of
     * them may run before that assignment.
     */
    public SQLiteDatabase database;
    /**
     * Read when the class is initialised, so sqlitewraper.appContext must already be non-null the
     * first time this class is touched, or class initialisation fails.
     */
    public static String appUrl = sqlitewraper.appContext.getResources().getString(R.string.AppURL);
    public static final String offlineServiceUrl = appUrl+"Services/JSONP/MVWebservice.asmx?WSDL";

    /**
     * Runs on the service's worker thread, so the blocking network and database calls below stay
     * off the main thread.
     */
    @Override
    public void doWakefulWork(Intent arg0) {
        this.database = sqlitewraper.getDatabase();
        uploadPendingPhotos();
    }

    /**
     * Posts or refreshes notification 1234 with the pending count; reusing that ID replaces the
     * earlier notice instead of stacking new ones, and a count of 0 posts it and then cancels it
     * at once.
     */
    public final void showPendingNotification(String Title, int count) {
        Notification.Builder builder = new Notification.Builder(this);
        String message = count + " Photos are pending to upload";
        builder.setSmallIcon(R.drawable.uploadlogo).setContentTitle(Title).setDefaults(Notification.DEFAULT_ALL).setStyle(new Notification.BigTextStyle().bigText(message)).setContentText(message).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true);
        Intent intent = new Intent(this, uploadBroadcastReceiver.class);
        // Tapping the notification sends a broadcast to uploadBroadcastReceiver.
        PendingIntent pintent = PendingIntent.getBroadcast(this, 0, intent, 0);
        builder.setContentIntent(pintent);
        // Overrides the earlier setAutoCancel(true); together with setOngoing, the notice stays
        // until code cancels it, as happens when count is 0.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        NotificationManager notificationManager = (NotificationManager)sqlitewraper.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later need a channel ID for the notice to show; the channel is created
        // on every call with the same ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "channel1NAME";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel1 = new NotificationChannel("channel1ID", name, importance);
            channel1.enableLights(true);
            channel1.setLightColor(Color.RED);
            channel1.enableVibration(true);
            channel1.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            builder.setChannelId("channel1ID");
            notificationManager.createNotificationChannel(channel1);
        }
        notificationManager.notify(1234, builder.build());
        if (count == 0) {
            notificationManager.cancel(1234);
        }
    }

    /**
     * Sends each queued p_delete row to PhotoDeleteMail and sets its flag to '1' when the reply
     * confirms. Exceptions for one row are caught inside the loop, so the remaining rows are still
     * tried.
     */
    public final void uploadPendingDeletes() {
        try {
            Cursor c = this.database.rawQuery("select id,siteid,username,check_type,category,ptwid from p_delete where flag='0'", null);
            c.moveToFirst();
            int rou = c.getCount();
            for (int i = 0; i < rou; i++) {
                int pid = c.getInt(0);
                String siteid = c.getString(1);
                String username = c.getString(2);
                String check_type = c.getString(3);
                String category = c.getString(4);
                String ptwid = c.getString(5);
                SoapObject request = new SoapObject("http://tempuri.org/", "PhotoDeleteMail");
                JSONObject param = new JSONObject();
                param.put("siteid", siteid);
                param.put("username", username);
                param.put("check_type", check_type);
                param.put("category", category);
                param.put("ptwid", ptwid);
                // No request is made unless the shared connected flag is 1; otherwise the row is
                // left unchanged. A failed reply leaves this row queued and moves on to the next.
                if (sqlitewraper.connected == 1) try {
                    String serviceResponse = postSoapRequest(param, request, deleteServiceUrl, "http://tempuri.org/PhotoDeleteMail");
                    writeLog("upload17", "webserviceDelete   :" + serviceResponse);
                    // Only element 0's status is tested, once per element of the reply; an empty
                    // array marks nothing and the row stays queued.
                    JSONArray vals = new JSONArray(serviceResponse);
                    for (int j = 0; j < vals.length(); j++) {
                        if (vals.getJSONObject(0).getString("status").equalsIgnoreCase("1")) {
                            markDeleteUploaded(pid, "p_delete");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }
            closeCursor(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a cursor and ignores any exception, so a failed close cannot break the caller's loop.
     */
    public void closeCursor(Cursor cur) {
        try {
            cur.close();
        } catch (Exception e) {
        }
    }

    /**
     * File.delete reports failure only through its boolean result, which is not checked here, so a
     * file that cannot be removed stays on disk.
     */
    public void deletePhotoFile(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Sets flag '1' on the p_master row with this pid, taking it out of the flag='0' query so it
     * is not sent again.
     */
    public void markPhotoUploaded(int PID, String tableName) {
        String where = "pid='" + PID + "'";
        ContentValues values = new ContentValues();
        values.put("flag", "1");
        this.database.update(tableName, values, where, null);
    }

    /**
     * Flag '2' takes the row out of the flag='0' query, so a photo whose file is gone is not
     * retried.
     */
    public void markPhotoFailed(int PID, String tableName) {
        String where = "pid='" + PID + "'";
        ContentValues values = new ContentValues();
        values.put("flag", "2");
        this.database.update(tableName, values, where, null);
    }

    /**
     * Same update as markPhotoUploaded but keyed on the id column, which p_delete uses in place of
     * pid.
     */
    public void markDeleteUploaded(int PID, String tableName) {
        String where = "id='" + PID + "'";
        ContentValues values = new ContentValues();
        values.put("flag", "1");
        this.database.update(tableName, values, where, null);
    }

    /**
     * Returns the number of p_master rows that were pending when the pass began, not how many were
     * sent. Each row has its own try, so one failure does not stop the rest; a row that fails for
     * any reason other than a missing file keeps flag '0' and is tried again on a later run.
     */
    public int uploadPendingPhotos() {
        uploadPendingDeletes();
        Cursor c = this.database.rawQuery("select pid,siteid,stepid,inspection_counter,ques_id,imageURI,check_type,nss_id,ptwid,category,p_name,ptw,plugtype,username from p_master where flag='0'", null);
        c.moveToFirst();
        int rou = c.getCount();
        // Declared outside the loop so the catch block can use the current row's values when it
        // queues a delete notice.
        String siteid = "";
        String username = "";
        String check_type = "";
        String category = "";
        String ptwid = "";
        int pid = 0;
        for (int i = 0; i < c.getCount(); i++) {
            try {
                pid = c.getInt(0);
                siteid = c.getString(1);
                int stepid = c.getInt(2);
                int inspection_counter = c.getInt(3);
                int ques_id = c.getInt(4);
                String imageURI = c.getString(5);
                check_type = c.getString(6);
                String nss_id = c.getString(7);
                ptwid = c.getString(8);
                category = c.getString(9);
                String p_name = c.getString(10);
                String ptw = c.getString(11);
                String plugtype = c.getString(12);
                username = c.getString(13);
                // the stored URI carries a prefix up to the first '/' before the file path
                String path = imageURI.substring(imageURI.indexOf("/") + 1);
                File file = new File(path);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inInputShareable = true;
                options.inPurgeable = true;
                // A missing file throws FileNotFoundException here, the one case the catch block
                // treats as a lost photo.
                FileInputStream input = new FileInputStream(file);
                // decodeFileDescriptor returns null for data it cannot decode; the compress call
                // below then throws, and the row stays queued.
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(input.getFD(), null, options);
                input.close();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The photo is always re-encoded as JPEG at quality 90 before Base64 encoding,
                // whatever format the file had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                String buffer = Base64Codec.encode(stream.toByteArray());
                // plugtype picks the method and fields: '1' and '2' both call
                // upload_photos_offline, with '2' adding nss_id; '3' calls
                // upload_photos_punchpoint; '4' calls upload_photos_ptw with ptw fields instead of
                // site fields. Any other value sends nothing and leaves the row at flag '0'.
                if (plugtype.equals("1")) {
                    SoapObject request = new SoapObject("http://tempuri.org/", "upload_photos_offline");
                    JSONObject param = new JSONObject();
                    param.put("siteid", siteid);
                    param.put("stepid", stepid);
                    param.put("inspection_counter", inspection_counter);
                    param.put("ques_id", ques_id);
                    param.put("buffer", buffer);
                    param.put("check_type", check_type);
                    // Setting the shared flag lets later uploadPendingDeletes passes send
                    // requests; they skip all network work while the flag is not 1.
                    sqlitewraper.connected = 1;
                    String serviceResponse = postSoapRequest(param, request, offlineServiceUrl, "http://tempuri.org/upload_photos_offline");
                    // A reply that is not a JSON array throws into the catch below, so the row
                    // stays queued.
                    JSONArray vals = new JSONArray(serviceResponse);
                    for (int j = 0; j < vals.length(); j++) {
                        if (vals.getJSONObject(0).getString("status").equalsIgnoreCase("1")) {
                            markPhotoUploaded(pid, "p_master");
                            // Deletes the file that was read, at the path stripped of its prefix.
                            deletePhotoFile(path);
                        }
                    }
                } else if (plugtype.equals("2")) {
                    SoapObject request = new SoapObject("http://tempuri.org/", "upload_photos_offline");
                    JSONObject param = new JSONObject();
                    param.put("siteid", siteid);
                    param.put("stepid", stepid);
                    param.put("inspection_counter", inspection_counter);
                    param.put("ques_id", ques_id);
                    param.put("buffer", buffer);
                    param.put("check_type", check_type);
                    param.put("nss_id", nss_id);
                    sqlitewraper.connected = 1;
                    String serviceResponse = postSoapRequest(param, request, offlineServiceUrl, "http://tempuri.org/upload_photos_offline");
                    JSONArray vals = new JSONArray(serviceResponse);
                    for (int j = 0; j < vals.length(); j++) {
                        if (vals.getJSONObject(0).getString("status").equalsIgnoreCase("1")) {
                            markPhotoUploaded(pid, "p_master");
                            deletePhotoFile(path);
                        }
                    }
                } else if (plugtype.equals("3")) {
                    SoapObject request = new SoapObject("http://tempuri.org/", "upload_photos_punchpoint");
                    JSONObject param = new JSONObject();
                    param.put("siteid", siteid);
                    param.put("stepid", stepid);
                    param.put("inspection_counter", inspection_counter);
                    param.put("check_type", check_type);
                    param.put("ques_id", ques_id);
                    param.put("buffer", buffer);
                    param.put("nss_id", nss_id);
                    sqlitewraper.connected = 1;
                    String serviceResponse = postSoapRequest(param, request, punchpointServiceUrl, "http://tempuri.org/upload_photos_punchpoint");
                    JSONArray vals = new JSONArray(serviceResponse);
                    for (int j = 0; j < vals.length(); j++) {
                        if (vals.getJSONObject(0).getString("status").equalsIgnoreCase("1")) {
                            markPhotoUploaded(pid, "p_master");
                            deletePhotoFile(path);
                        }
                    }
                } else if (plugtype.equals("4")) {
                    SoapObject request = new SoapObject("http://tempuri.org/", "upload_photos_ptw");
                    JSONObject param = new JSONObject();
                    param.put("ptwid", ptwid);
                    param.put("stepid", stepid);
                    param.put("category", category);
                    param.put("ques_id", ques_id);
                    param.put("check_type", check_type);
                    param.put("p_name", p_name);
                    param.put("ptw", ptw);
                    param.put("buffer", buffer);
                    sqlitewraper.connected = 1;
                    String serviceResponse = postSoapRequest(param, request, ptwServiceUrl, "http://tempuri.org/upload_photos_ptw");
                    // writeLog overwrites the upload17 file, so it holds only the latest reply or
                    // error.
                    writeLog("upload17", "webservice   :" + serviceResponse);
                    JSONArray vals = new JSONArray(serviceResponse);
                    for (int j = 0; j < vals.length(); j++) {
                        if (vals.getJSONObject(0).getString("status").equalsIgnoreCase("1")) {
                            markPhotoUploaded(pid, "p_master");
                            deletePhotoFile(path);
                        }
                    }
                }
            } catch (Exception e) {
                writeLog("upload17", "upload17   " + e.toString());
                // photo file is missing: queue a delete notice and mark the photo as failed
                if (e instanceof FileNotFoundException) {
                    if (check_type == null) {
                        check_type = "";
                    }
                    if (category == null) {
                        category = "";
                    }
                    if (ptwid == null) {
                        ptwid = "";
                    }
                    if (siteid == null) {
                        siteid = "";
                    }
                    // The new p_delete row starts at flag '0', so the next uploadPendingDeletes
                    // pass sends it.
                    ContentValues values = new ContentValues();
                    values.put("siteid", siteid);
                    values.put("username", username);
                    values.put("flag", "0");
                    values.put("check_type", check_type);
                    values.put("category", category);
                    values.put("ptwid", ptwid);
                    this.database.insert("p_delete", null, values);
                    // Marking '2' keeps this photo out of later passes, so it cannot queue a
                    // second delete notice.
                    markPhotoFailed(pid, "p_master");
                }
                e.printStackTrace();
            }
            // Re-counts the pending rows after every photo so the notification tracks progress.
            Cursor pending = this.database.rawQuery("select pid from p_master where flag='0'", null);
            pending.moveToFirst();
            // Refreshed whether or not this photo's upload succeeded; a count of 0 removes the
            // notification.
            showPendingNotification("CIAT", pending.getCount());
            closeCursor(pending);
            c.moveToNext();
        }
        closeCursor(c);
        return rou;
    }

    /**
     * Sends one SOAP 1.1 request and returns the raw reply text, or null if building, sending or
     * reading it fails. The param object is wrapped in a one-element JSON array and sent as the
     * string property "data", so {"siteid":"x"} goes out as [{"siteid":"x"}].
     */
    public String postSoapRequest(JSONObject param, SoapObject request, String serviceUrl, String action) {
        String reply = null;
        try {
            // If TLS 1.2 is missing or Google Play services cannot update the security provider,
            // the error is only printed and the request is still attempted.
            SSLContext.getInstance("TLSv1.2");
            ProviderInstaller.installIfNeeded(sqlitewraper.appContext);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e2) {
            e2.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e3) {
            e3.printStackTrace();
        }
        try {
            JSONArray uploadreq = new JSONArray();
            PropertyInfo prop = new PropertyInfo();
            prop.setName("data");
            prop.setValue(uploadreq.put(param).toString());
            request.addProperty(prop);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // Makes ksoap2 format the body with the conventions it uses for .NET services.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            Log.d("ENVELOPE", "Coming3");
            // Sets a 300000 ms (five minute) timeout per call, so the worker thread may block that
            // long for each row.
            HttpTransportSE transport = new HttpTransportSE(serviceUrl, 300000);
            transport.debug = true;
            transport.call(action, envelope);
            // The cast expects a plain text result; any other response type throws into the catch,
            // and null is returned because reply was not yet assigned.
            SoapPrimitive soapres = (SoapPrimitive) envelope.getResponse();
            reply = soapres.toString();
            JSONArray vals = new JSONArray(reply);
            int j = 0;
            // Only reads the status; the result is unused, and a malformed reply is still
            // returned as it is after the catch.
            while (j < vals.length()) {
                String status = vals.getJSONObject(0).getString("status");
                j++;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
            writeLog("uploadweb4", "uploadweb4   " + e4.toString());
        }
        return reply;
    }

    /**
     * Writes the message to the named file in a CIAT_LOG folder under StoragePath.getPath(),
     * creating the folder if needed. FileWriter is opened without append, so each call replaces
     * the file's contents, and IO errors are ignored.
     */
    public static void writeLog(String filename, String message) {
        try {
            File file = new File(StoragePath.getPath(), "CIAT_LOG");
            if (!file.exists()) {
                file.mkdirs();
            }
            File gpxfile = new File(file, filename);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(message);
            writer.flush();
            writer.close();
        } catch (IOException e) {
        }
    }

    public f_upload_new_structure() {
        // The name is passed to the IntentService superclass, which uses it for its worker thread.
        super("fupload_off_easyform");
    }

    static {
        // Runs after appUrl's field initializer, so appUrl is already set when these three URLs
        // are built.
        punchpointServiceUrl = appUrl+"Services/JSONP/MVWebservice.asmx?WSDL";
        ptwServiceUrl = appUrl+"Services/JSONP/MVWebservice.asmx?WSDL";
        deleteServiceUrl = appUrl+"Services/JSONP/MVWebservice.asmx?WSDL";
    }
}
