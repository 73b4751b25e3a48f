package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Unity engine's native game activity: it starts the player, nothing more. */
public class UnityPlayerNativeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike Unity's native activity, this builds no player view.
		UnityPlayer.currentActivity = this;
	}
}
