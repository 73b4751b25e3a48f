/*
 * Shows a URL in a dialog that holds one JavaScript-enabled web view. The page's script can call
 * UnityInterface.pushMessage(message), which forwards the text to the CallFromJS method of the
 * game object named at construction. Destroy tears the view down and nulls mWebView, so callers
 * must not use that field afterwards.
 */
package com.polycube.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class WebViewDialog extends Dialog
{
	public WebView mWebView;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public WebViewDialog(Activity activity, final String gameObject, String url)
	{
		super(activity);
		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void pushMessage(String message)
			{
				UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
			}
		}, "UnityInterface");
		mWebView.loadUrl(url);
		setContentView(mWebView);
	}

	public void Destroy()
	{
		mWebView.destroy();
		mWebView = null;
	}
}
