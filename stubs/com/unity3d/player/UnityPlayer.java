package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine, which hosts this plug-in: it holds the game's activity and logs
 * each message sent to Unity with the tag "Unity", so a run can read what Unity got.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage (String objectName, String methodName, String message)
	{
		Log.i("Unity", objectName + "." + methodName + " " + message);
	}
}
