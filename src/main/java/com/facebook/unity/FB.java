/*
 * Keeps the last intent passed to SetIntent in a static field.
 */
package com.facebook.unity;

import android.content.Intent;

public class FB
{
	static Intent intent;

	public static void SetIntent(Intent intent)
	{
		FB.intent = intent;
	}
}
