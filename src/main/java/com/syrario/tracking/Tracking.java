/*
 * Stores an install referrer delivered by intent to this IntentService and exposes it, along with
 * the device IMEI and Wi-Fi MAC address, through static getters that reach system services via
 * Unity's current activity. The referrer reads "Unknown" until an intent carrying it is handled.
 */
package com.syrario.tracking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Tracking extends IntentService  
{
	static final String TAG = "SyraRioTracking";
    
    /**
     * Static, so the value written on the service's worker thread is what GetReferrer returns.
     */
    private static String referrer = "Unknown";
    
	public Tracking()
	{
		super(TAG);
		Log.v(TAG, "Tracking()"); 
    }

	public Tracking(String name)
	{
		super(name);
		Log.v(TAG, "Tracking(" + name + ")");
	}

	// Get device IMEI, or null if unavailable
	public static String GetIMEI()
	{
		String imei = null;
		
		// Any failure, such as no current activity or service, is swallowed and yields null.
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} 
		catch(Exception e)
		{
		}
		
		return imei;
	}
	
	public static String GetMACAddress()
	{
		String mac = null;
		
		try
		{
			WifiManager manager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			mac = info.getMacAddress();
		} 
		catch(Exception e)
		{
		}
		
		return mac;
	}
	
	public static String GetReferrer() 
	{
		return referrer;	
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Log.v(TAG, "onHandleIntent: " + intent);
		// Intents without the extra leave the stored referrer unchanged; each later one overwrites
		// it.
		if (intent.hasExtra("referrer"))
		{
			referrer = intent.getStringExtra("referrer");
		}
	}

}
