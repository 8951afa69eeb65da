package com.syrario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.syrario.market.Market;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Android's and Unity's part in a Robolectric run.
public final class Host
{
	// Every message Unity got, as "object.method json"
	public static List<String> unity ()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	// Runs the main looper until Unity got a message containing text, and returns it
	public static String await (String text) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (String message : unity())
				if (message.contains(text))
					return message;
			Thread.sleep(10);
		}
		throw new AssertionError("Unity never got " + text + ", only " + unity());
	}

	// Sends a broadcast to the manifest's receivers and runs the service that they start
	@SuppressWarnings("unchecked")
	public static void broadcast (Intent intent) throws ClassNotFoundException
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
		Robolectric.buildIntentService(service, started).create().handleIntent();
	}

	// Market.Purchase, then Play's purchase screen answers the Market activity's buy intent
	public static Market purchase (Activity game, String sku, int resultCode, Intent data)
	{
		Market.Purchase(sku);
		Market market = Robolectric.buildActivity(Market.class, shadowOf(game).getNextStartedActivity()).setup().get();
		shadowOf(market).callOnActivityResult(shadowOf(market).getLastIntentSenderRequest().requestCode, resultCode, data);
		return market;
	}

	// An intent of the GCM service's
	public static Intent gcm (String action, String extra, String value)
	{
		return new Intent("com.google.android.c2dm.intent." + action).putExtra(extra, value);
	}
}
