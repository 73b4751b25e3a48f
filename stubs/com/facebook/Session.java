package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Facebook sign-in service's session (the service is not
 * rebuilt here): it shows each activity result it is handed, under the tag
 * "Session", and signs nobody in.
 */
public class Session
{
	private static final Session activeSession = new Session();

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		Log.i("Session", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
		return false;
	}
}
