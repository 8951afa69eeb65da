package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Small working replacement for the receiver of Google's GCM client library: hands GCM's intents to the app's service.
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive (Context context, Intent intent)
	{
		context.startService(intent.setClassName(context, getGCMIntentServiceClassName(context)));
	}

	protected String getGCMIntentServiceClassName (Context context)
	{
		return context.getPackageName() + ".GCMIntentService";
	}
}
