package com.syrario;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge
{
	/**
	 * Swallows every error, including a missing native Unity library, so callers never learn
	 * whether the message was delivered.
	 */
	public static void Send (String objectName, String methodName, JSONObject parameters)
	{
		try
		{
			UnityPlayer.UnitySendMessage(objectName, methodName, parameters.toString());
		}
		catch (UnsatisfiedLinkError e)   //for if you call this when there is no unity
		{
			//do nothing
		}
		catch (Exception e)
		{
			
		}
		
	}
}
