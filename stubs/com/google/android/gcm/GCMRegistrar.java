/*
 * Checks the device and manifest through package-manager lookups, sends the registration request
 * to the GCM service, and keeps the id in private preferences that GCMBaseIntentService updates.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

// Small working replacement for the registrar of Google's GCM client library (no registry serves it).
public final class GCMRegistrar
{
	public static void checkDevice (Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		}
		catch (NameNotFoundException e)
		{
			throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
		}
	}

	public static void checkManifest (Context context)
	{
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try
		{
			context.getPackageManager().getPermissionInfo(permission, 0);
		}
		catch (NameNotFoundException e)
		{
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId (Context context)
	{
		return preferences(context).getString("regId", "");
	}

	public static void register (Context context, String... senderIds)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("sender", android.text.TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	static void setRegistrationId (Context context, String regId)
	{
		preferences(context).edit().putString("regId", regId).commit();
	}

	private static SharedPreferences preferences (Context context)
	{
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
