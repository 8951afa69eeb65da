/*
 * Runs the plug-in end to end under Robolectric and prints each Unity message after the step that
 * caused it. Billing is answered by a PlayStandIn bound to Play's bind intent. GCM and the install
 * referrer are driven through broadcasts that Host delivers and whose services Host runs. The
 * order matters: Market is disposed before GCM starts, and the Google services framework package
 * is installed before GCM.Register.
 */
package com.syrario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.IInAppBillingService.PlayStandIn;
import com.syrario.gcm.GCM;
import com.syrario.market.Market;
import com.syrario.tracking.Tracking;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does Unity's part: calls the plug-in's public statics as a game would, plays the GCM service
 * and Play, and prints every message Unity receives. Run: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Index of the first Unity message not yet printed, so each show prints only what the last
	 * step added.
	 */
	int printed = 0;

	void show (String step) throws InterruptedException
	{
		// Thirty idles with 10 ms sleeps give background billing threads about 300 ms to post
		// their results to the main looper.
		for (int i = 0; i < 30; i++, Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + step);
		List<String> got = Host.unity();
		for (; printed < got.size(); printed++)
			System.out.println("   Unity got " + got.get(printed));
	}

	@Test
	public void run () throws Exception
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Market, GCM and Tracking reach the app through UnityPlayer.currentActivity, so it is set
		// before any of them runs.
		UnityPlayer.currentActivity = game;
		Application app = game.getApplication();

		PlayStandIn play = new PlayStandIn(game);
		play.products.put("gems", "{\"productId\":\"gems\",\"title\":\"Gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
		// Binding Play's billing intent now returns this PlayStandIn, with gems as its only
		// product.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), play);
		// Before Market.Init this prints false.
		System.out.println("Market.Purchase before any inventory: " + Market.Purchase("sword"));
		Market.Init("bm8gcmVhbCBrZXk=", new String[] { "gems" }, new String[] { "gems", "sword" }, true);
		show("Market.Init, inventory");
		// A cancelled screen passes null data, which reaches Unity as a user cancel.
		Host.purchase(game, "sword", Activity.RESULT_CANCELED, null);
		show("Purchase cancelled");
		// This signature cannot verify against the Init key, so the purchase is reported as
		// failed.
		Host.purchase(game, "sword", Activity.RESULT_OK, new Intent().putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sword\",\"purchaseToken\":\"t1\"}"));
		show("Purchase whose signature fails the check");
		Market.GetInventory();
		show("Market.GetInventory");
		Market.Dispose();
		System.out.println("Market.Dispose unbound " + shadowOf(app).getUnboundServiceConnections());

		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// GCM.Register sends a request only when the services framework package is installed.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// Cleared so that the next started service is the register request.
		shadowOf(app).clearStartedServices();
		GCM.Init("123456789012");
		GCM.Register();
		System.out.println("GCM.Register sent " + shadowOf(app).getNextStartedService());
		Host.broadcast(Host.gcm("REGISTRATION", "registration_id", "made-up-token"));
		show("The GCM service registers the app");
		// With a stored id, Register sends it to Unity again and starts no service.
		GCM.Register();
		show("GCM.Register with a stored id");
		Host.broadcast(Host.gcm("RECEIVE", "title", "Battle Monkeys").putExtra("message", "Bananas!").putExtra("icon", "app_icon").putExtra("target", "farm"));
		// Pushed messages and AddNotification both post notification id 11, so the second
		// notification replaces the first.
		show("A pushed message, notified: " + shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11).extras);
		GCM.AddNotification("Battle Monkeys", "Come back", "app_icon");
		show("GCM.AddNotification: " + shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11).extras);
		Host.broadcast(Host.gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE"));
		Host.broadcast(Host.gcm("REGISTRATION", "unregistered", app.getPackageName()));
		show("An error and an unregistration");

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Printed before the referrer broadcast, to compare with the value after it.
		System.out.println("IMEI " + Tracking.GetIMEI() + ", MAC " + Tracking.GetMACAddress() + ", referrer " + Tracking.GetReferrer());
		Host.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		System.out.println("Referrer after Play's broadcast: " + Tracking.GetReferrer());
	}
}
