package com.syrario.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

// Hands GCM's intents to the GCM service rather than to <package>.GCMIntentService.
public class GCMReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName (Context context)
	{
		return GCM.class.getName();
	}
}
