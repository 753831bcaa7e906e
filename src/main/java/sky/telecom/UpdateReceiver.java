/*
 * Checks on each received broadcast whether the mobile or the Wi-Fi network is connected, and
 * records the answer as 1 or 0 in the static field sqlitewraper.connected, overwriting the
 * previous value.
 */
package sky.telecom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver
{
	   @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	boolean wifiIsAvailable = false;
		    boolean mobileIsAvailable = false;
		    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    
		    // getNetworkInfo returns null when the device has no such network type, so a null
		    // entry counts as not connected.
		    NetworkInfo info1 = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    if (info1 != null) 
		    {
		        if (info1.isConnected()) 
		        {
		        	mobileIsAvailable = true;
		        }
		    }
		    NetworkInfo info2 = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (info2 != null) 
		    {
		        if (info2.isConnected()) 
		        {
		                        wifiIsAvailable = true;
		        }
		    }
		    
		    // One live network is enough: mobile false with Wi-Fi true still sets connected to 1.
		    if(mobileIsAvailable || wifiIsAvailable)
		    {
		    	sqlitewraper.connected = 1;
		    	 
		    	Log.i("NET", "connecte" + mobileIsAvailable + "-"+ wifiIsAvailable);
		    }
		    else
		    {
		    	sqlitewraper.connected = 0;
		    	Log.i("NET", "not connecte" + mobileIsAvailable);
		    }
	    }
	}
