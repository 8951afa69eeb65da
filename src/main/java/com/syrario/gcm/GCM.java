/*
 * Receives push messages through the GCM client library and forwards registration, error, message
 * and unregistration events to the Unity object GCMNotifications as JSON through UnityBridge.
 * Unity code calls Init with a sender ID and then Register; the library later calls the overridden
 * callbacks on this service, and each one logs, builds a payload and sends it. Incoming messages
 * also raise a status-bar notification that reopens the current Unity activity.
 */
package com.syrario.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syrario.UnityBridge;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GCM extends GCMBaseIntentService
{
	@Override
	protected String[] getSenderIds (Context context)
	{
		// The library gets a one-element array, which holds an empty string instead of null before
		// Init has run.
		return new String[] { senderID == null ? "" : senderID };
	}
	
	/**
	 * Set by Init and read by both Register and getSenderIds, so Init must run first.
	 */
	private static String senderID = null;

	public static void Init (String senderID)
	{
		GCM.senderID = senderID;
	}
	
	public static void Register()
	{
		Activity activity = UnityPlayer.currentActivity;
		try
		{
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			String regId = GCMRegistrar.getRegistrationId(activity);
			// An empty ID means the device has no stored registration, so an asynchronous request
			// is started and the token arrives later through onRegistered.
			if (regId.equals(""))
			{
				Log.v(TAG, "Registering");
				GCMRegistrar.register(activity, senderID);
			}
			else
			{
				Log.v(TAG, "Already registered");
				try
				{
					// Sends the stored token under the same method name and key as onRegistered,
					// so Unity handles both paths alike.
					JSONObject parameters = new JSONObject();
					parameters.put("token", regId);
					UnityBridge.Send("GCMNotifications", "OnRegistered", parameters);
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: " + e.getMessage());
		}

	}
	
	@Override
	protected void onError (Context context, String errorId) {
		Log.v(TAG, "onError: " + errorId);

		try
		{
			JSONObject parameters = new JSONObject();
			parameters.put("error", errorId);
			UnityBridge.Send("GCMNotifications", "OnError", parameters);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onMessage (Context context, Intent intent) {
		Log.v(TAG, "onMessage: " + intent);

		// The notification uses the title, message and icon extras; the target extra is only
		// passed on to Unity.
		AddNotification(intent.getStringExtra("title"),
							intent.getStringExtra("message"),
							intent.getStringExtra("icon"));

		try
		{
			JSONObject parameters = new JSONObject();
			parameters.put("title", intent.getStringExtra("title"));
			parameters.put("message", intent.getStringExtra("message"));
			parameters.put("target", intent.getStringExtra("target"));
			UnityBridge.Send("GCMNotifications", "OnMessage", parameters);
		}
		catch (Exception e)
		{
		}
	}

	public static void AddNotification (String title, String message, String icon)
	{

		try
		{
			Context c = UnityPlayer.currentActivity;
			
			if (c == null)
			{
				return;
			}
			
			// A null icon name falls back to the application icon; otherwise the name is looked up
			// as a drawable resource in this package.
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(c)
			        .setSmallIcon(icon == null ? c.getApplicationInfo().icon : c.getResources().getIdentifier(icon, "drawable", c.getPackageName()))
			        .setContentTitle(title)
			        .setContentText(message)
			        .setAutoCancel(true);

			// Targets the class of the current activity; the single-top and reorder-to-front flags
			// let a tap bring an existing instance forward rather than stack a new copy.
			Intent notificationIntent = new Intent(c, c.getClass());
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mBuilder.setContentIntent(PendingIntent.getActivity(c, 0, notificationIntent, 0));

			// Gets an instance of the NotificationManager service
			NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);

			// The fixed ID 11 means each new notification replaces the previous one instead of
			// adding another.
			mNotifyMgr.notify(11, mBuilder.build());
			
		}
		catch (Exception e)
		{
			
		}
		
		

	}

	@Override
	protected void onRegistered (Context context, String registrationId) {
		Log.v(TAG, "onRegistered: " + registrationId);

		try
		{
			JSONObject parameters = new JSONObject();
			parameters.put("token", registrationId);
			UnityBridge.Send("GCMNotifications", "OnRegistered", parameters);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onUnregistered (Context context, String registrationId) {
		Log.v(TAG, "onUnregistered: " + registrationId);

		try
		{
			JSONObject parameters = new JSONObject();
			// The unregistered ID is sent under the key message, not token.
			parameters.put("message", registrationId);
			UnityBridge.Send("GCMNotifications", "OnUnregistered", parameters);
		}
		catch (Exception e)
		{
		}
	}

	static final String TAG = "SyraRioGCM";

}
