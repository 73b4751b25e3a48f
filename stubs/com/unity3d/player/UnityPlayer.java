package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt here).
 * The engine keeps the running game activity and delivers messages to the
 * game's objects; here each message is only shown, under the tag "Unity".
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
