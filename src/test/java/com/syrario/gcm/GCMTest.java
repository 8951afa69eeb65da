/*
 * Checks GCM through the same broadcasts and Unity messages that the game sees. setUp makes a
 * fresh activity the Unity activity and sets sender id 1234, which each test's register request or
 * broadcasts then rely on. Tests that call Host.await wait on the main looper for the message,
 * while the others assert directly after the broadcast.
 */
package com.syrario.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GCMRegistrar;
import com.syrario.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMTest
{
	Activity activity;

	@Before
	public void setUp ()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The sender id becomes the register request's sender extra.
		GCM.Init("1234");
	}

	@Test
	public void registersThenSendsTheStoredToken () throws Exception
	{
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Without this package installed, Register sends nothing (see the next test).
		shadowOf(activity.getPackageManager()).installPackage(gsf);

		GCM.Register();
		Intent request = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("1234", request.getStringExtra("sender"));

		Host.broadcast(Host.gcm("REGISTRATION", "registration_id", "token-1"));
		GCM.Register();
		assertNull(shadowOf(activity).getNextStartedService());
		// The REGISTRATION broadcast and the second Register each send OnRegistered with the
		// stored token, giving two identical messages and no second request.
		assertEquals(2, Host.unity().size());
		for (String message : Host.unity())
			assertEquals("GCMNotifications.OnRegistered {\"token\":\"token-1\"}", message);
	}

	@Test
	public void registerSendsNothingWithoutServicesFramework ()
	{
		GCM.Register();
		assertNull(shadowOf(activity).getNextStartedService());
		assertTrue(Host.unity().isEmpty());
	}

	@Test
	public void errorAndUnregistrationCarryTheirIds () throws Exception
	{
		// Registering first gives the unregistration a stored id to clear, which the empty id read
		// below confirms.
		Host.broadcast(Host.gcm("REGISTRATION", "registration_id", "token-1"));
		Host.broadcast(Host.gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("GCMNotifications.OnError {\"error\":\"SERVICE_NOT_AVAILABLE\"}", Host.await("OnError"));

		Host.broadcast(Host.gcm("REGISTRATION", "unregistered", "com.syrario.battlemonkeys"));
		assertEquals("GCMNotifications.OnUnregistered {\"message\":\"com.syrario.battlemonkeys\"}", Host.await("OnUnregistered"));
		assertEquals("", GCMRegistrar.getRegistrationId(activity));
	}

	@Test
	public void pushedMessageIsNotifiedAndSentToUnity () throws Exception
	{
		Host.broadcast(Host.gcm("RECEIVE", "title", "Monkeys").putExtra("message", "Bananas!")
				.putExtra("icon", "app_icon").putExtra("target", "farm"));

		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(11);
		assertEquals("Monkeys", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bananas!", notification.extras.getString(Notification.EXTRA_TEXT));
		// Even with an icon extra of app_icon, the notification shows the application's icon.
		assertEquals(activity.getApplicationInfo().icon, notification.icon);
		// Tapping the notification opens the Unity activity's class, which is plain Activity here.
		assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("GCMNotifications.OnMessage {\"title\":\"Monkeys\",\"message\":\"Bananas!\",\"target\":\"farm\"}",
				Host.await("OnMessage"));
	}

	@Test
	public void messageWithoutIconShowsTheAppIcon () throws Exception
	{
		Host.broadcast(Host.gcm("RECEIVE", "title", "Monkeys"));
		assertEquals(activity.getApplicationInfo().icon, shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(11).icon);
	}

	@Test
	public void noNotificationWithoutUnityActivity ()
	{
		// With no Unity activity, AddNotification posts nothing.
		UnityPlayer.currentActivity = null;
		GCM.AddNotification("Monkeys", "Bananas!", "app_icon");
		assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}
}
