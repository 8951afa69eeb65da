/*
 * Checks Tracking's static getters against Robolectric's telephony and wifi shadows, and the
 * referrer path from Play's broadcast through ReferrerReceiver and the Tracking service. Each test
 * makes a fresh activity the Unity activity first, because the getters reach the system through
 * it.
 */
package com.syrario.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.syrario.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	Activity activity;

	@Before
	public void setUp ()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void referrerBroadcastReachesGetReferrer () throws Exception
	{
		// Host.broadcast runs the Tracking service that the receiver starts, so the referrer is
		// stored before the assertion.
		Host.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		assertEquals("utm_source=test", Tracking.GetReferrer());
	}

	@Test
	public void imeiIsTheDeviceIdOrNullWithoutPhoneState ()
	{
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		assertEquals("356938035643809", Tracking.GetIMEI());

		// Without READ_PHONE_STATE, GetIMEI returns null.
		phone.setReadPhoneStatePermission(false);
		assertNull(Tracking.GetIMEI());
	}

	@Test
	public void macAddressIsTheWifiMac ()
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		// GetMACAddress reads the MAC from the wifi connection info set here.
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("02:11:22:33:44:55", Tracking.GetMACAddress());
	}
}
