/*
 * Tests the two web view paths. The plain activity's path is a WebViewDialog driven by Init,
 * LoadURL, EvaluateJS, SetMargins and SetVisibility. The native activity's path is a web view in
 * its layout, driven by updateWebView and polled for page messages. A page is imitated by calling
 * the registered UnityInterface object's pushMessage through reflection, as a page's script would.
 */
package com.facebook.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.polycube.plugin.WebViewDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
	private static final String NOTICE = "https://game.example/notice.html";
	private static final String EVENT = "https://game.example/event.html";

	/** Calls the page's UnityInterface.pushMessage, as the page's script does. */
	private static void pushFromPage(WebView view, String message) throws Exception
	{
		Object unityInterface = shadowOf(view).getJavascriptInterface("UnityInterface");
		Method pushMessage = unityInterface.getClass().getMethod("pushMessage", String.class);
		assertTrue("a page may call it", pushMessage.isAnnotationPresent(JavascriptInterface.class));
		// The interface object may be of a class that is not public, such as the dialog's
		// anonymous class. Invoking its public method by reflection then still needs access
		// granted.
		pushMessage.setAccessible(true);
		pushMessage.invoke(unityInterface, message);
	}

	@Test
	public void dialogShowsThePageTheGameAsksFor() throws Exception
	{
		// setup with a kept controller, unlike Game.launch, lets the test later drive this
		// activity through pause, stop and destroy.
		ActivityController<FBUnityPlayerActivity> controller = Robolectric.buildActivity(FBUnityPlayerActivity.class).setup();
		FBUnityPlayerActivity game = controller.get();
		game.Init("WebViewObject", NOTICE);
		WebViewDialog dialog = game.mWebViewPlugin;
		WebView view = dialog.mWebView;
		assertTrue(dialog.isShowing());
		assertEquals(NOTICE, shadowOf(view).getLastLoadedUrl());

		pushFromPage(view, "closed");
		// pushMessage reaches CallFromJS of the object named in Init.
		assertEquals(Arrays.asList("WebViewObject.CallFromJS: closed"), Game.logged("Unity"));

		game.LoadURL(EVENT);
		assertEquals(EVENT, shadowOf(view).getLastLoadedUrl());
		game.EvaluateJS("showEvent(3)");
		// The script is run by loading it as a "javascript:" URL.
		assertEquals("javascript:showEvent(3)", shadowOf(view).getLastLoadedUrl());
		game.SetMargins(1, 2, 3, 4);
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
		game.SetVisibility(false);
		assertEquals(View.GONE, view.getVisibility());
		game.SetVisibility(true);
		assertEquals(View.VISIBLE, view.getVisibility());

		// Loading "about:blank" closes the page: the dialog is dismissed and its view destroyed,
		// so the view held here is no longer usable.
		game.LoadURL("about:blank");
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertNull(dialog.mWebView);

		// A second Init is needed because the first dialog's view is gone.
		game.Init("WebViewObject", NOTICE);
		view = game.mWebViewPlugin.mWebView;
		controller.pause().stop().destroy();
		assertTrue("onDestroy cleans the page up", shadowOf(view).wasDestroyCalled());
		assertNull(game.mWebViewPlugin);
	}

	@Test
	public void nativeWebViewFollowsUpdates()
	{
		FBUnityPlayerNativeActivity game = Game.launch(FBUnityPlayerNativeActivity.class);
		WebView view = Game.nativeWebView(game);
		assertEquals(View.GONE, view.getVisibility());

		// Arguments are the URL, a flag to load it again, visibility, then left, top, right and
		// bottom margins. Nothing is loaded yet, so NOTICE loads although the flag is false.
		game.updateWebView(NOTICE, false, true, 0, 120, 0, 0);
		assertEquals(NOTICE, shadowOf(view).getLastLoadedUrl());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(120, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);

		game.updateWebView(EVENT, false, true, 0, 120, 0, 0);
		assertEquals("loaded once unless asked again", NOTICE, shadowOf(view).getLastLoadedUrl());
		// With the flag true, EVENT loads, and visibility false hides the view.
		game.updateWebView(EVENT, true, false, 0, 0, 0, 0);
		assertEquals(EVENT, shadowOf(view).getLastLoadedUrl());
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);

		// The background is set white first so the check proves makeTransparentWebViewBackground
		// changed it.
		view.setBackgroundColor(Color.WHITE);
		game.makeTransparentWebViewBackground();
		assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
	}

	@Test
	public void nativePageMessagesWaitForThePoll() throws Exception
	{
		FBUnityPlayerNativeActivity game = Game.launch(FBUnityPlayerNativeActivity.class);
		// With nothing pushed yet, a poll gives null.
		assertNull(game.pollWebViewMessage());

		final WebView view = Game.nativeWebView(game);
		// The page pushes from its own thread, as a WebView calls JavaScript interface methods off
		// the main thread.
		Thread page = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					pushFromPage(view, "reward:gold");
					pushFromPage(view, "closed");
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		page.setDaemon(true);
		page.start();
		// The join is bounded by five seconds: had pushMessage blocked until polled, the thread
		// would still be alive here.
		page.join(5000);
		assertFalse("the page goes on while the game is not polling", page.isAlive());
		// Messages come out one per poll in the order pushed, then null once the queue is empty.
		assertEquals("reward:gold", game.pollWebViewMessage());
		assertEquals("closed", game.pollWebViewMessage());
		assertNull(game.pollWebViewMessage());
	}
}
