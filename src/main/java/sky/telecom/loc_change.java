/*
 * Records device positions in the location_log table, storing a fix only when it is much later
 * than, far from or far more accurate than the last stored row. doWakefulWork takes the Location
 * from the intent's "loc" extra and passes its values to saveLocation. saveLocation compares them
 * with the row that has the highest _id. After each stored row, location_server is started as
 * wakeful work. Stored rows get an address from reverseGeocode, except the first row in an empty
 * table, which gets "na".
 */
package sky.telecom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class loc_change extends WakefulIntentService {
   public Location location;
   public SQLiteDatabase database;
   /**
    * Time of the current saveLocation call in epoch milliseconds; it is compared with the last
    * row's date and stored as IS_LOC.
    */
   public Long lastTime;


   public loc_change() {
      super("loc_change");
   }

   @Override
   public void doWakefulWork(Intent intent) {
      try {
         this.database = sqlitewraper.getDatabase();
         // A missing extras bundle throws here and is caught below, so nothing is stored.
         Bundle extras = intent.getExtras();
         this.location = extras.getParcelable("loc");
         String cell = extras.getString("address");
         // Without a "loc" extra the call ends with nothing saved.
         if(this.location != null) {
            this.database = sqlitewraper.getDatabase();
            Date now = new Date();
            Long millis = now.getTime();
            String str_date = now.toLocaleString();
            Double lati = Double.valueOf(this.location.getLatitude());
            Double longi = Double.valueOf(this.location.getLongitude());
            Float accuracy = Float.valueOf(this.location.getAccuracy());
            String str_provider = this.location.getProvider();
            String speedKnots = String.valueOf(this.location.getSpeed());
            ContentValues values = new ContentValues();
            values.put("cellid", cell);
            values.put("lat", lati.toString());
            values.put("date",millis.toString());
            values.put("date_s",str_date);
            values.put("lon", longi.toString());
            values.put("provider", str_provider);
            values.put("accuracy", accuracy);
            values.put("IS_SEND", 0);
            values.put("IS_LOC",millis);
            values.put("address",cell);
            // Latitude and longitude pass through a float and keep only about seven significant
            // digits, so 12.3456789 arrives as roughly 12.345679.
            this.saveLocation(Float.valueOf(String.valueOf(lati)), Float.valueOf(String.valueOf(longi)), this.location.getAccuracy(), str_provider,millis.toString(),str_date,speedKnots);
         }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            this.database = sqlitewraper.getDatabase();
        } catch (Exception e) {

        }
   }

   /**
    * Returns the first Geocoder match as its address lines joined with commas, followed by the
    * country name; lines "A" and "B" in country "C" give "A,B,C". If the lookup throws, whatever
    * text was built so far is returned, or null if nothing was built.
    */
   public String reverseGeocode(double latt, double lonn) {
        String completeAddress=null;
       try {
           Geocoder geocoder = new Geocoder(sqlitewraper.appContext, Locale.getDefault());
           List listAddresses = geocoder.getFromLocation(latt, lonn, 1);

           if(listAddresses.size() > 0) {
               Address address = (Address)listAddresses.get(0);
               for(int i=0;i<=address.getMaxAddressLineIndex();i++)
                   completeAddress = completeAddress==null?address.getAddressLine(i):completeAddress+","+address.getAddressLine(i);
               completeAddress+=","+address.getCountryName();
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return completeAddress;

    }


   /**
    * crunt_time is epoch milliseconds as a string; it becomes the row's date and, when a new stay
    * starts, its wait_time too.
    */
   public void saveLocation(float latt, float lonn, float accuracy, String str_provider,String crunt_time,String crunt_time_s,String speed) {
      Date now = new Date();
      this.database = sqlitewraper.getDatabase();
      this.lastTime = Long.valueOf(now.getTime());
      Cursor cursor = database.rawQuery("SELECT lat,lon,address,accuracy,date,date_s FROM location_log WHERE _id = (SELECT MAX(_id) FROM location_log);",null);
      cursor.moveToFirst();
      // An empty table always takes the first fix, with "na" as its address and no geocoding.
      if(cursor.getCount() == 0) {
         String values1 = "na";
         ContentValues values = new ContentValues();
         values.put("cellid", values1);
         values.put("lat", String.valueOf(latt));
         values.put("date", crunt_time);
         values.put("date_s",crunt_time_s);
         values.put("lon", String.valueOf(lonn));
         values.put("provider", str_provider);
         values.put("accuracy", String.valueOf(accuracy));
         values.put("IS_SEND", 0);
         values.put("IS_LOC", lastTime);
         values.put("address",values1);
         values.put("wait_time",crunt_time);
         values.put("wait_time_s",crunt_time_s);
         this.database = sqlitewraper.getDatabase();
         this.database.insert("location_log", null, values);
         Intent ginent1 = new Intent(sqlitewraper.appContext, location_server.class);
         // Starts the location_server work after each stored row, as the other inserts below do.
         sendWakefulWork(sqlitewraper.appContext, ginent1);
      } else {
         // Reads the same last row again to get _id and the wait_time columns, which the first
         // query does not select.
         Cursor cursor1 = this.database.rawQuery("SELECT _id,lat,lon,address,accuracy,date,date_s,wait_time_s,wait_time  FROM  location_log  WHERE   _id = (SELECT MAX(_id) FROM location_log);", null);
         cursor1.moveToFirst();
         int id = cursor1.getInt(0);
         String lat = cursor1.getString(1);
         String lon = cursor1.getString(2);
         String lastaddress = cursor1.getString(3);
         String accu = cursor1.getString(4);
         String ti = cursor1.getString(5);
         String ti_s = cursor1.getString(6);
         String ti_wait = cursor1.getString(8);
         String ti_wait_s =cursor1.getString(7);
         cursor1.close();
         // These indexes follow the first query's column order, so 3 is accuracy and 4 is date.
         String lastAccuracy = cursor.getString(3);
         String lastti = cursor.getString(4);
         Float accracy = Float.valueOf(accuracy);
         Float accre = Float.valueOf(lastAccuracy);
         Float lasti = Float.valueOf(this.lastTime.toString()).floatValue();
         Float lastt = Float.valueOf(lastti).floatValue();
         // Stores the fix if more than 2.16E7 ms (six hours) have passed since the last row, or if
         // the new accuracy is under a quarter of the old one. For example, old 100 m and new 20 m
         // give 25 > 20, so the fix is stored. Times are compared as floats, so only to about
         // seven significant digits.
         if(Float.valueOf(this.lastTime.toString()) - Float.valueOf(lastti) > 2.16E7F || accre / 4.0F > accracy) {
            String cellid = this.reverseGeocode(latt, lonn);
            ContentValues values2 = new ContentValues();
            values2.put("cellid", cellid);
            values2.put("lat", String.valueOf(latt));
            values2.put("date", crunt_time);
            values2.put("date_s", crunt_time_s);
            values2.put("lon", String.valueOf(lonn));
            values2.put("provider", str_provider);
            values2.put("accuracy", String.valueOf(accuracy));
            values2.put("IS_SEND", 0);
            values2.put("IS_LOC", this.lastTime);
            values2.put("address",cellid);
            // wait_time restarts at this fix's time.
            values2.put("wait_time",crunt_time);
            values2.put("wait_time_s",crunt_time_s);
            this.database = sqlitewraper.getDatabase();
            this.database.insert("location_log", null, values2);
            sendWakefulWork(sqlitewraper.appContext, new Intent(sqlitewraper.appContext, location_server.class));
            System.out.print("out");
         } else {
            String l1 = cursor.getString(0);
            String l2 = cursor.getString(1);
            String ad = cursor.getString(2);
            String a2 = cursor.getString(3);
            double lat1 = Double.parseDouble(l1);
            double latNew = latt;
            Double latDiff = this.toRadians(lat1 - latNew);
            double lon1 = Double.parseDouble(l2);
            double lonNew = lonn;
            Double lonDiff = this.toRadians(lon1 - lonNew);
            // haversine distance between the last stored point and the new one
            Double haversine = Double.valueOf(Math.sin(latDiff.doubleValue() / 2.0D) * Math.sin(latDiff.doubleValue() / 2.0D) + Math.cos(this.toRadians(Double.parseDouble(l1))) * Math.cos(this.toRadians(latNew)) * Math.sin(lonDiff.doubleValue() / 2.0D) * Math.sin(lonDiff.doubleValue() / 2.0D));
            // Turns the haversine value into the central angle; multiplying by the Earth radius of
            // 6371 km and 1000 gives metres.
            Double val2 = Double.valueOf(Math.atan2(Math.sqrt(haversine.doubleValue()), Math.sqrt(1.0D - haversine.doubleValue())) * 2.0D);
            Double result = val2.doubleValue() * 6371.0D * 1000.0D;
            // The threshold is both accuracies plus 80 m: old 30 m and new 10 m give 120 m, so a
            // 150 m move is stored and a 100 m move is not.
            Double accree = Double.valueOf(Float.valueOf(a2).floatValue() + accuracy + 80.0F);
            if(result.doubleValue() > accree.doubleValue()) {
               System.out.print("Enter");
               String cellid1 = this.reverseGeocode(latt,lonn);
               ContentValues values3 = new ContentValues();
               values3.put("cellid", cellid1);
               values3.put("lat", String.valueOf(latt));
               values3.put("date", crunt_time);
               values3.put("date_s", crunt_time_s);
               values3.put("lon", String.valueOf(lonn));
               values3.put("provider", str_provider);
               values3.put("accuracy", String.valueOf(accuracy));
               values3.put("IS_SEND", 0);
               values3.put("IS_LOC", this.lastTime);
               values3.put("address",cellid1);
               // wait_time is copied from the last row rather than reset, so a fix stored by
               // distance keeps the earlier wait time.
               values3.put("wait_time",ti_wait);
               values3.put("wait_time_s",ti_wait_s);
               this.database.insert("location_log", null, values3);
               sendWakefulWork(sqlitewraper.appContext, new Intent(sqlitewraper.appContext, location_server.class));
            }

         }

      }
      cursor.close();
   }

   /**
    * Converts degrees to radians, so 180 gives π.
    */
   public final double toRadians(double p1) {
      return p1 * Math.PI / 180.0D;
   }
}
