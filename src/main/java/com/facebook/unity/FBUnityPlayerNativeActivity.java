/*
 * Extends the Unity player activity with three add-ons: it forwards activity results and new
 * intents to the Facebook SDK, runs in-app payment and command requests through an IapPlugin, and
 * lays a WebView over the game. Plugin callbacks arrive asynchronously and post Messages to
 * mUiHandler, which reports to the Unity object "_Managers" through UnitySendMessage, sometimes
 * after a background receipt check in ReceiptConfirm. Unity drives the WebView through
 * updateWebView and reads page messages by polling pollWebViewMessage. onCreate must have run
 * TstoreInit and WebviewInit before any of these methods, since they use mPlugin, mWebView and
 * mJSInterface directly.
 */
package com.facebook.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.iap.unity.CommandRequestUtil;
import com.skplanet.iap.unity.PaymentRequestUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FBUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The active session is dereferenced without a check, so a Facebook session must exist
		// before any activity result comes back.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// An intent delivered to the running activity is handed to FB, so it can read data from
		// the relaunch.
		FB.SetIntent(intent);
	}

	/*  T STORE */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Both run after super.onCreate, so the Unity view already exists when WebviewInit stacks
		// its layout on top with addContentView.
		TstoreInit();
		WebviewInit();
	}

	/**
	 * Null until TstoreInit runs. PaymentRequest and CommandRequest use it without a check.
	 */
	private IapPlugin mPlugin;
	private CommandRequestUtil mCommandRequestUtil = new CommandRequestUtil();
	private PaymentRequestUtil mPaymentRequestUtil = new PaymentRequestUtil();
	public Activity mActivity;
    /**
     * Picks the plugin mode. With false, TstoreInit passes "development".
     */
    private Boolean isReleaseMode = false;
    /**
     * The endpoint that ReceiptConfirm posts receipt JSON to.
     */
    private String DEV_SERVER_URL = "https://iapdev.tstore.co.kr/digitalsignconfirm.iap";

	public void TstoreInit() 
	{
		if(isReleaseMode)
			mPlugin = IapPlugin.getPlugin(this, "release");
		else
			mPlugin = IapPlugin.getPlugin(this, "development");
		
        mActivity = this;
	}
	
	/**
	 * Static and shared across calls. appId is kept so the MSG_E_RECEIPT_VERIFY branch of the
	 * handler can put it in the receipt JSON.
	 */
	static int ret_code = 0;
	static String appId;
	/**
	 * Returns 0 when the plugin accepts the request, meaning it returns a Bundle with a non-empty
	 * "req.id", and -1 otherwise. The purchase result reaches Unity later through the callback and
	 * mUiHandler. onError only writes the static ret_code and posts nothing.
	 */
	int PaymentRequest(final String appid, final String pid)
	{
		ret_code = 0;               // Initialize return code
		appId = appid;
		
		String paymentreqMsg = 
				mPaymentRequestUtil.makePaymentRequest(appid, pid, "", "", "");
		
		Bundle req = mPlugin.sendPaymentRequest(paymentreqMsg,
				new IapPlugin.RequestCallback() 
		{
			@Override
			public void onResponse(IapResponse data) 
			{
				// A null response or one with no content is reported through PurchaseComplete with
				// an error text, not through PurchaseError.
				if (data == null || data.getContentLength() <= 0) 
				{
					mUiHandler.obtainMessage(MSG_PURCHASE_COMPLETE, 
							"onResponse() response data is null").sendToTarget();
					return;
				}

				Response msg =
						ConverterFactory.getConverter().fromJson(data.getContentToString()); 
				
				if (msg == null) 
				{
					mUiHandler.obtainMessage(MSG_PURCHASE_COMPLETE, 
							"onResponse() invalid response data").sendToTarget();
					return;
				}
				// Only result code "0000" counts as success. Any other code, such as "1001",
				// becomes a CommandError message.
				if (!msg.result.code.equals("0000")) 
				{
					mUiHandler.obtainMessage(MSG_COMMAND_ERROR, "Failed to request to purchase a item").sendToTarget();
					return;
				}
				// The whole Response object goes to the handler, which pulls out the product id,
				// txid and receipt on the main thread.
				mUiHandler.obtainMessage(MSG_E_RECEIPT_VERIFY_COMPLETE, msg).sendToTarget();
			}

			@Override
			public void onError(String reqid, String errcode, String errmsg) 
			{		
				ret_code = -1;
			}
		});
		
		
	    if(req == null)
		{
			mUiHandler.obtainMessage(MSG_PURCHASE_ERROR, "req == null").sendToTarget();
			ret_code = -1;
		}
	    else
	    {
			String mRequestId = req.getString("req.id");
			
			if(mRequestId == null || mRequestId.length() == 0) 
			{
				mUiHandler.obtainMessage(MSG_PURCHASE_ERROR, "mRequestId == null || mRequestId.length() == 0").sendToTarget();
				ret_code = -1;
			}
	    }
		
		
		return ret_code;
	}
	
	/**
	 * The local ret_code hides the static field. It starts at -1 and becomes 0 only when the
	 * plugin returns a Bundle with a non-empty id.
	 */
	int CommandRequest(final String appid, final String productid, final String method, final int cancel_flag) 
	{
		int ret_code = -1;

		String request = mCommandRequestUtil.makeCommandRequest(appid, productid, method, cancel_flag);

		Bundle req = mPlugin.sendCommandRequest(request,
				new IapPlugin.RequestCallback()
		{
			@Override
			public void onResponse(IapResponse data)
			{
				// The check here is == 0, where PaymentRequest uses <= 0.
				if(data == null || data.getContentLength() == 0)
				{
					return;
				}

				Response apiPdu = ConverterFactory.getConverter().fromJson(data.getContentToString());

				// The text sent to Unity holds the raw JSON followed by the converted object's
				// toString.
				StringBuffer sb = new StringBuffer("onResponse() \n");
				sb.append("From:" + data.getContentToString()).append("\n");
				sb.append("To:" + apiPdu.toString());

				mUiHandler.obtainMessage(MSG_COMMAND_COMPLETE, sb.toString()).sendToTarget();
			}

			@Override
			public void onError(String id, String code, String msg) 
			{
				// Command errors reach Unity through PurchaseComplete, with the identifier, code
				// and message joined into one string.
				mUiHandler.obtainMessage(MSG_PURCHASE_COMPLETE, "onError() identifier:" + id + " code:" + code + " msg:" + msg).sendToTarget();
			}
		});

		if (req == null) 
		{
			mUiHandler.obtainMessage(MSG_COMMAND_ERROR, "req == null").sendToTarget();
		}
		else
		{
			String id = req.getString("req.id");

			if (id == null || id.length() == 0) 
			{
				mUiHandler.obtainMessage(MSG_COMMAND_ERROR, "id == null || id.length() == 0").sendToTarget();
			}
			else
			{
				ret_code = 0;
			}		
		}

		return ret_code;
	}
	
	String GetNativeCountryCode()
	{
		// Returns the ISO country code of the current network, e.g. "kr". The "%s" format turns a
		// null result into the text "null".
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);      
		return String.format("%s", tm.getNetworkCountryIso());
	}
	/**
	 * The handler maps these codes to "_Managers" methods: 100 to PurchaseComplete, 110 to
	 * CommandComplete, 200 to CommandError and 201 to PurchaseError. 101 starts a receipt check,
	 * and 1010 sends purchase JSON.
	 */
	static final int MSG_E_RECEIPT_VERIFY = 101;
    static final int MSG_COMMAND_COMPLETE = 110;
    static final int MSG_E_RECEIPT_VERIFY_COMPLETE = 1010;
    static final int MSG_PURCHASE_COMPLETE = 100;
    
    /** [App's Communication -> Server Communication] purchase error */
    static final int MSG_PURCHASE_ERROR = 201;
 
    /** [App's Communication -> Server Communication] command error */
    static final int MSG_COMMAND_ERROR = 200;
    
	/**
	 * The Handler is built during field setup on the thread that creates the activity, so its
	 * looper is that thread. Plugin callbacks from other threads post here, and the
	 * UnitySendMessage calls then run on that one thread.
	 */
	private Handler mUiHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PURCHASE_COMPLETE) {
                UnityPlayer.UnitySendMessage("_Managers", "PurchaseComplete", (String) msg.obj);
            } else if (msg.what == MSG_COMMAND_COMPLETE) {
            	UnityPlayer.UnitySendMessage("_Managers", "CommandComplete", (String) msg.obj);
			} else if (msg.what == MSG_E_RECEIPT_VERIFY) {
				// Builds {appid, txid, signdata} from the response and the stored appId, then
				// starts the HTTP check in the background.
				Response res = (Response) msg.obj;
				JSONObject json = new JSONObject();
				try {
					json.put("appid", appId);
					json.put("txid", res.result.txid);
					json.put("signdata", res.result.receipt);
				} catch (JSONException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "Purchase fail");
				}

				ReceiptConfirm rc = new ReceiptConfirm();
				rc.execute(json.toString());
			} else if (msg.what == MSG_COMMAND_ERROR) {
                UnityPlayer.UnitySendMessage("_Managers", "CommandError", (String) msg.obj);
            } else if (msg.what == MSG_PURCHASE_ERROR) {
            	UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", (String) msg.obj);
			} else if (msg.what == MSG_E_RECEIPT_VERIFY_COMPLETE) {
				Response res = (Response) msg.obj;
				JSONObject json = new JSONObject();
				try {
					// Only the first product in the list is reported, so the list must hold at
					// least one entry.
					json.put("ProductId", res.result.product.get(0).id);
					json.put("Txid", res.result.txid);
					json.put("Signdata", res.result.receipt);
				} catch (JSONException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "Purchase fail");
				}
				
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseComplete", json.toString());
			}
        }
    };
    
    /**
     * doInBackground posts the JSON and returns the response body, or null on any failure.
     * onPostExecute runs on the main thread and turns the verification result into Unity messages.
     */
    private class ReceiptConfirm extends AsyncTask<String, Void, String> {
    	
		/**
		 * Reads one byte at a time until -1. ByteArrayOutputStream.toString decodes the bytes with
		 * the platform default charset.
		 */
		final String convertStreamToString(InputStream is) throws IOException {
	        ByteArrayOutputStream bs = new ByteArrayOutputStream();
	        int i = is.read();
	        while(i != -1) {
	            bs.write(i);
	            i = is.read();
	        }
	        return bs.toString();
	    }

		@Override
		protected void onPostExecute(String result) {
			
			// Null comes from a failed request or a non-200 status. Both are reported with one
			// generic error.
			if(TextUtils.isEmpty(result)){
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "E-receipt verification fail");
				return;
			}

			VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);

			// Status 0 with detail "0000" sends PurchaseComplete. Status 0 with any other detail
			// sends nothing. Status 9 sends "detail message" and, for detail "1000" or "9100", a
			// second PurchaseError carrying only that code. Other statuses are ignored.
			if (r.status == 0) {
				if (r.detail.equalsIgnoreCase("0000")) {
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseComplete", r.toString());
				}
			} else if (r.status == 9) {
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", r.detail + " " +  r.message);

				if (r.detail.equalsIgnoreCase("1000")) {
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "1000");
				} else if (r.detail.equalsIgnoreCase("9100")) {
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "9100");
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// Each task creates its own client.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPostRequest = new HttpPost(DEV_SERVER_URL);

			try {
				// The JSON body is encoded as UTF-8. If building the entity fails, the request is
				// still sent, with no body.
				StringEntity se = new StringEntity(params[0], "UTF-8");
				httpPostRequest.setEntity(se);
				httpPostRequest.setHeader("Content-type", "application/json");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				HttpResponse resp = httpclient.execute(httpPostRequest);

				// Only an HTTP 200 with an entity returns a string. Every other path falls through
				// to return null.
				if (resp.getStatusLine().getStatusCode() == 200) {
					HttpEntity respEntity = resp.getEntity();

					if (respEntity != null) {
						try {
							InputStream ins = respEntity.getContent();
							return convertStreamToString(ins);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
    }

	private WebView mWebView;
	private JSInterface mJSInterface;
	private ProgressBar mProgress;
	/**
	 * Becomes true after the first URL load, so a later URL loads only when loadRequest asks for
	 * it.
	 */
	private boolean mInitialLoad;
	/**
	 * The last margins applied. updateWebView compares against these to skip layout work when
	 * nothing changed.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;

	@SuppressLint("SetJavaScriptEnabled")
	private void WebviewInit() 
	{
		// The WebView fills a FrameLayout that is added over the whole activity content.
		mWebView = new WebView(this);
		FrameLayout layout = new FrameLayout(this);
		addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.addView(mWebView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, 0));
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		
		// With a WebViewClient set, links open inside this WebView instead of being passed to an
		// external browser.
		mWebView.setWebViewClient(
			new WebViewClient() {}
		);
		
		//progressbar
		mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// A progress bar 5 pixels high runs along the top of the same layout, above the WebView.
		layout.addView(mProgress, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				5));
		
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);

		mWebView.setWebChromeClient(
			new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress 40 shows the bar at 40 of 100. Progress 100 hides it.
					if(progress < 100)
					{
						mProgress.setVisibility(View.VISIBLE);
						mProgress.setProgress(progress);
					}
					else
					{
						mProgress.setVisibility(View.GONE);
					}	
				}
			}
		);

		mJSInterface = new JSInterface(); 
		// Page scripts see the object as UnityInterface and call pushMessage to queue strings for
		// Unity.
		mWebView.addJavascriptInterface(mJSInterface, "UnityInterface"); 
		// Hidden until updateWebView requests visibility.
		mWebView.setVisibility(View.GONE);
	}

	/**
	 * Each of the three sections acts on its own, and UI changes go through runOnUiThread. For
	 * example, changing only topMargin from 0 to 50 rebuilds the layout params, with no reload and
	 * no change in visibility.
	 */
	@SuppressLint("NewApi")
	public void updateWebView(
		final String lastRequestedUrl, 
		boolean loadRequest,
		final boolean visibility, 
		int leftMargin,
		int topMargin,
		int rightMargin,
		int bottomMargin ) 
	{
		// The URL loads when loadRequest is true or nothing has been loaded yet. Later calls with
		// loadRequest false keep the current page.
		if(lastRequestedUrl != null && (loadRequest || !mInitialLoad)) 
		{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() { mWebView.loadUrl(lastRequestedUrl); } 
				}
			);
			// Set on the calling thread right away, before the posted load has run.
			mInitialLoad = true;
		}
		
		// The fields are updated before the Runnable is posted. The Runnable reads them when it
		// runs, so it applies the latest margins.
		if(leftMargin != mLeftMargin || topMargin != mTopMargin ||
			rightMargin != mRightMargin || bottomMargin != mBottomMargin ) 
		{
			mLeftMargin = leftMargin;
			mTopMargin = topMargin;
			mRightMargin = rightMargin;
			mBottomMargin = bottomMargin;
			
			this.runOnUiThread(new Runnable() { 
				@Override
				public void run() { 
					FrameLayout.LayoutParams layoutParams = 
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT, 
								FrameLayout.LayoutParams.FILL_PARENT,
								0);
					layoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin); 
					mWebView.setLayoutParams(layoutParams);
				}
			});
		}

		// Compares the requested state with the view's current visibility, so a repeat call with
		// the same value posts nothing.
		if(visibility != (mWebView.getVisibility() == View.VISIBLE)) 
		{
			this.runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					if(visibility)
					{
						mWebView.setVisibility(View.VISIBLE);
						// Focus goes to the page, so it can take key input once shown.
						mWebView.requestFocus();
					}
					else
					{
						mWebView.setVisibility(View.GONE); 
					}	
				}
			});
		}
	}
	
	/**
	 * Returns the oldest queued message, or null when the queue is empty. It never blocks, so
	 * Unity can call it every frame.
	 */
	public String pollWebViewMessage() 
	{
		return mJSInterface.mMessageQueue.poll();
	}
	
	/**
	 * Called directly on the caller's thread, not through runOnUiThread.
	 */
	public void makeTransparentWebViewBackground() 
	{
		// Fully transparent background color
		mWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private class JSInterface 
	{ 
		/**
		 * Unbounded. Page scripts add to it and pollWebViewMessage removes from it, and the
		 * blocking queue lets those two threads share it.
		 */
		public LinkedBlockingQueue<String> mMessageQueue;
		
		JSInterface() 
		{
			mMessageQueue = new LinkedBlockingQueue<String>();
		}
	
		/**
		 * Without this annotation, newer WebView versions do not expose the method to JavaScript.
		 */
		@JavascriptInterface
		public void pushMessage(String message) 
		{ 
			// Each message is logged under the tag "WebView" before it is queued.
			Log.d("WebView", message);
			
			try 
			{
				mMessageQueue.put(message);
			}
			catch (InterruptedException e) 
			{
				Log.d("WebView", "Queueing error - " + e.getMessage());
			}
		}
	}
}
