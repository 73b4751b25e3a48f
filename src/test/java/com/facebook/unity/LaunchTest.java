package com.facebook.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void eachActivityLaunchesAsTheGame()
	{
		FBUnityPlayerActivity game = Game.launch(FBUnityPlayerActivity.class);
		// currentActivity is one static field, so each launch replaces it; the check must follow
		// its own launch.
		assertSame(game, UnityPlayer.currentActivity);
		assertSame(game, game.mActivity);

		FBUnityPlayerNativeActivity nativeGame = Game.launch(FBUnityPlayerNativeActivity.class);
		assertSame(nativeGame, UnityPlayer.currentActivity);
		assertSame(nativeGame, nativeGame.mActivity);
		assertEquals("the web view waits hidden over the game", View.GONE, Game.nativeWebView(nativeGame).getVisibility());
	}

	@Test
	public void countryIsTheNetworkCountry()
	{
		FBUnityPlayerActivity game = Game.launch(FBUnityPlayerActivity.class);
		// The country is set after launch, so the activity must read the telephony service when
		// asked, not when it starts.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
		assertEquals("kr", game.GetNativeCountryCode());
		// The AppInfo JSON goes to the CallFromNative method of the object named here.
		game.getNativeInfo("GameManager");
		assertEquals(Arrays.asList("GameManager.CallFromNative: {\"action\":\"AppInfo\", \"Country\":\"kr\"}"), Game.logged("Unity"));

		FBUnityPlayerNativeActivity nativeGame = Game.launch(FBUnityPlayerNativeActivity.class);
		shadowOf((TelephonyManager) nativeGame.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("jp");
		assertEquals("jp", nativeGame.GetNativeCountryCode());
	}

	@Test
	public void signInResultsReachFacebook()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb1234://authorize"));
		Game.launch(FBUnityPlayerActivity.class).onNewIntent(intent);
		// assertSame checks that the very intent object reaches FB. Its field is static, so the
		// later launch overwrites it.
		assertSame(intent, FB.intent);
		Intent nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb1234://authorize"));
		Game.launch(FBUnityPlayerNativeActivity.class).onNewIntent(nativeIntent);
		assertSame(nativeIntent, FB.intent);

		Game.launch(FBUnityPlayerActivity.class).onActivityResult(64206, Activity.RESULT_OK, null);
		Game.launch(FBUnityPlayerNativeActivity.class).onActivityResult(64207, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("onActivityResult requestCode:64206 resultCode:-1 data:null",
				"onActivityResult requestCode:64207 resultCode:0 data:null"), Game.logged("Session"));
	}
}
