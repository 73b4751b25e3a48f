package com.facebook.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity engine's part. It launches the activity named by
 * -Dactivity, then calls each line of the -Dcalls file, "MethodName arg arg ...",
 * on UnityPlayer.currentActivity by name and argument count, as the game's
 * scripts do ("" is an empty string), lets the main looper run, and prints
 * what the method returned.
 * -Dcountry sets the device's network country.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		Class<? extends Activity> activity = Class.forName("com.facebook.unity." + System.getProperty("activity", "FBUnityPlayerActivity")).asSubclass(Activity.class);
		Robolectric.buildActivity(activity).create().start().resume();
		// Calls go to whichever activity the stub base class recorded in onCreate.
		Activity game = UnityPlayer.currentActivity;
		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkCountryIso(System.getProperty("country", "kr"));

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt"))))
		{
			// A blank line splits into one empty word, so words[0] is empty and the line is
			// skipped.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			// Arguments are split on whitespace, so none can hold a space.
			Method method = find(game.getClass(), words[0], args.length);
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++)
				values[i] = convert(method.getParameterTypes()[i], args[i]);
			System.out.println("> " + line.trim());
			Object result = method.invoke(game, values);
			// Posted billing answers run before the result line, so their messages print above it.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("< " + method.getName() + " returned " + (method.getReturnType() == void.class ? "(void)" : result));
		}
	}

	private static Method find(Class<?> type, String name, int count) throws NoSuchMethodException
	{
		// Searches the class, then its superclasses; the first method with that name and count
		// wins, so overloads of equal count cannot be chosen.
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Method method : c.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterCount() == count)
				{
					// Lets protected and private methods be called too.
					method.setAccessible(true);
					return method;
				}
		throw new NoSuchMethodException(type.getSimpleName() + " has no " + name + " with " + count + " arguments");
	}

	private static Object convert(Class<?> type, String arg)
	{
		// A word that is not a number throws NumberFormatException and ends the run; for boolean,
		// anything but "true" in any case gives false.
		if (type == int.class)
			return Integer.parseInt(arg);
		if (type == boolean.class)
			return Boolean.parseBoolean(arg);
		if (type == Intent.class)
			return new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
		// Only a word that is exactly "" becomes empty; other quote marks stay in the text.
		return arg.equals("\"\"") ? "" : arg;
	}
}
