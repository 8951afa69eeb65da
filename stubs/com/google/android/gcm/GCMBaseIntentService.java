/*
 * Routes each incoming GCM intent to one abstract callback by its action and extras, storing or
 * clearing the registration id through GCMRegistrar first.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

// Small working replacement for the intent service of Google's GCM client library.
public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService ()
	{
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds (Context context);

	protected abstract void onRegistered (Context context, String registrationId);

	protected abstract void onUnregistered (Context context, String registrationId);

	protected abstract void onError (Context context, String errorId);

	protected abstract void onMessage (Context context, Intent intent);

	@Override
	protected final void onHandleIntent (Intent intent)
	{
		String regId = intent.getStringExtra("registration_id");
		String unregistered = intent.getStringExtra("unregistered");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			onMessage(this, intent);
		}
		else if (regId != null)
		{
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		}
		else if (unregistered != null)
		{
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, unregistered);
		}
		else
		{
			onError(this, intent.getStringExtra("error"));
		}
	}
}
