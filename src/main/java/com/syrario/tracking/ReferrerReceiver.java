package com.syrario.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands Play's INSTALL_REFERRER broadcast to the Tracking service, which stores the referrer.
public class ReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(intent.setClass(context, Tracking.class));
	}
}
