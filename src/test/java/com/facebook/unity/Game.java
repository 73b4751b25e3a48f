package com.facebook.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Test helper: starts an activity as the engine does, and reads what reached the game. */
final class Game
{
	/**
	 * Runs create, start and resume, so the stub base class has already set
	 * UnityPlayer.currentActivity.
	 */
	static <T extends Activity> T launch(Class<T> activity)
	{
		return Robolectric.buildActivity(activity).create().start().resume().get();
	}

	/**
	 * Runs what waits on the main looper, then gives what the stand-ins showed under the tag:
	 * "Unity", each UnitySendMessage as "object.method: message"; "Session", each sign-in result.
	 */
	static List<String> logged(String tag)
	{
		// Posted billing answers run only here, so their messages appear only after this; earlier
		// messages are returned again too.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** The web view that the native activity's WebviewInit lays over the game. */
	static WebView nativeWebView(FBUnityPlayerNativeActivity game)
	{
		ViewGroup content = game.findViewById(android.R.id.content);
		// Expects the web view as the first child of the content view's first child.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}
}
