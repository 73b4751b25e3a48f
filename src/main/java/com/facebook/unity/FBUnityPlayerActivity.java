/*
 * Extends the Unity player activity with Facebook session hand-off, in-app purchases, receipt
 * checking, a country lookup and a web view dialog. onCreate sets up the purchase plugin, and
 * PaymentRequest and CommandRequest depend on it. Their callbacks post messages to mUiHandler,
 * which relays results to the Unity object "_Managers" as text or JSON. One message kind starts
 * ReceiptConfirm, which POSTs receipt JSON to a server and reports the verdict to Unity. Init must
 * create the web view dialog before the other web view methods run, because they all use
 * mWebViewPlugin.
 */
package com.facebook.unity;

import static com.facebook.unity.FBUnityPlayerNativeActivity.MSG_COMMAND_COMPLETE;
import static com.facebook.unity.FBUnityPlayerNativeActivity.MSG_COMMAND_ERROR;
import static com.facebook.unity.FBUnityPlayerNativeActivity.MSG_E_RECEIPT_VERIFY;
import static com.facebook.unity.FBUnityPlayerNativeActivity.MSG_E_RECEIPT_VERIFY_COMPLETE;
import static com.facebook.unity.FBUnityPlayerNativeActivity.MSG_PURCHASE_COMPLETE;
import static com.facebook.unity.FBUnityPlayerNativeActivity.MSG_PURCHASE_ERROR;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.polycube.plugin.WebViewDialog;
import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.iap.unity.CommandRequestUtil;
import com.skplanet.iap.unity.PaymentRequestUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FBUnityPlayerActivity extends UnityPlayerActivity 
{
	/**
	 * Set to this activity by TstoreInit.
	 */
	public Activity mActivity;
	
	/**
	 * Null until TstoreInit runs from onCreate; PaymentRequest and CommandRequest call it
	 * directly, so they need onCreate to have run first.
	 */
	private IapPlugin mPlugin;
	private CommandRequestUtil mCommandRequestUtil = new CommandRequestUtil();
	private PaymentRequestUtil mPaymentRequestUtil = new PaymentRequestUtil();
	
	/**
	 * Chooses the plugin mode in TstoreInit: true gives "release", false gives "development".
	 */
	private Boolean isReleaseMode = true;
	private String DEV_SERVER_URL = "https://iapdev.tstore.co.kr/digitalsignconfirm.iap";
	
	/**
	 * Shared across calls: PaymentRequest resets it to 0, sets it to -1 on an immediate failure,
	 * and the onError callback also sets it to -1.
	 */
	static int ret_code = 0; // 인앱 결제 Request 후 후처리를 위한 전역변수(client단에서는 사용할 필요없는..)		
	/**
	 * Holds the appid of the latest PaymentRequest; the MSG_E_RECEIPT_VERIFY branch reads it to
	 * build the verification JSON.
	 */
	static String appId;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	        super.onActivityResult(requestCode, resultCode, intent); 
	        // Passes the result to the active Facebook session so its login or permission flow can
	        // finish.
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);	        
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		FB.SetIntent(intent);
	}
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Runs here so the purchase plugin exists before Unity can ask for any purchase.
        TstoreInit();
    }
	
	public void TstoreInit()
	{		
		if(isReleaseMode) // 릴리즈 버전
		{
			mPlugin = IapPlugin.getPlugin(this, "release");
		}
		else // 개발 버전
		{
			mPlugin = IapPlugin.getPlugin(this, "development");
		}				
		
		mActivity = this;
	}
	
	/**
	 * Returns 0 when the plugin accepts the request, meaning it gives back a non-empty "req.id",
	 * and -1 otherwise; the purchase result itself comes later through the callback.
	 */
	int PaymentRequest(String appid, String pid) 
	{			
		ret_code = 0;
		appId = appid;
		
		// The three empty strings fill the remaining fields of the request meta.
		String meta = mPaymentRequestUtil.makePaymentRequest(appid, pid, "", "", "");
		Bundle req = mPlugin.sendPaymentRequest(meta, new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse data) {				
				
				// A missing or empty response goes out as MSG_PURCHASE_COMPLETE, so Unity's
				// PurchaseComplete gets this plain text instead of JSON.
				if (data == null || data.getContentLength() <= 0) 
				{
					// inapp 에 err_meta 에 대한 처리 필요
					mUiHandler.obtainMessage(MSG_PURCHASE_COMPLETE, "onResponse() response data is null").sendToTarget();
					return;
				}

				Response res = ConverterFactory.getConverter().fromJson(data.getContentToString());
				if (res == null) {
					// inapp 에 err_meta 에 대한 처리 필요
					mUiHandler.obtainMessage(MSG_PURCHASE_COMPLETE, "onResponse() invalid response data").sendToTarget();
					return;
				}
				
				// Only result code "0000" counts as success; any other code, for example "9999",
				// reaches Unity as CommandError.
				if(!res.result.code.equals("0000"))
				{
					// Request to purchase a item error				
					mUiHandler.obtainMessage(MSG_COMMAND_ERROR, "Failed to request to purchase a item").sendToTarget();
					return;
				}

				// On success the handler sends the product, txid and receipt straight to Unity;
				// this path does not go through the server check.
				mUiHandler.obtainMessage(MSG_E_RECEIPT_VERIFY_COMPLETE, res).sendToTarget();					
			}

			@Override
			public void onError(String identifier, String code, String msg) {
				// Sends nothing to Unity; it only records -1 in ret_code.
				ret_code = -1;
			}
		});
		
		if (req == null )
		{				
			mUiHandler.obtainMessage(MSG_PURCHASE_ERROR, "req == null").sendToTarget();
			ret_code = -1;
			return ret_code;				
		}			
		else
		{				
			// The plugin's returned Bundle carries the request id under "req.id"; a missing or
			// empty id counts as a rejected request.
			String mRequestId = req.getString("req.id");
						
			if (mRequestId == null || mRequestId.length() == 0)					
			{
				mUiHandler.obtainMessage(MSG_PURCHASE_ERROR, "mRequestId == null || mRequestId.length() == 0").sendToTarget();
				ret_code = -1;
				return ret_code;					
			}
			
			else 
			{
				return ret_code;					
			}
		}		
	}	
	
	/**
	 * Returns 0 only when the plugin's Bundle holds a non-empty "req.id". If the Bundle is null or
	 * the id is empty, it posts MSG_COMMAND_ERROR and returns -1.
	 */
	int CommandRequest(String appid, String productid, String method, int cancel_flag)
	{			
		String meta = mCommandRequestUtil.makeCommandRequest(appid, productid, method, cancel_flag);
		
		Bundle req = mPlugin.sendCommandRequest(meta, new IapPlugin.RequestCallback() {
				@Override
				public void onResponse(IapResponse data) {

					// An empty response is dropped without telling Unity.
					if (data == null || data.getContentLength() == 0) {
						return;
					}

					Response res = ConverterFactory.getConverter().fromJson(data.getContentToString());

					// Sends Unity both the raw JSON and the converted Response's text, so both
					// forms can be compared.
					StringBuffer sb = new StringBuffer();
					sb.append("onResponse() \n");
					sb.append("From:" + data.getContentToString()).append("\n");
					sb.append("To:" + res.toString());
					mUiHandler.obtainMessage(MSG_COMMAND_COMPLETE, sb.toString()).sendToTarget();
				}

				@Override
				public void onError(String identifier, String code, String msg) {
					// Command errors reach Unity through PurchaseComplete, carrying the
					// identifier, code and message.
					mUiHandler.obtainMessage(MSG_PURCHASE_COMPLETE, "onError() identifier:" + identifier + " code:" + code + " msg:" + msg).sendToTarget();
				}
			});
		
		if (req == null )
		{				
			mUiHandler.obtainMessage(MSG_COMMAND_ERROR, "req == null").sendToTarget();
			return -1;
		}			
		else
		{				
			String id = req.getString("req.id");
						
			if (id == null || id.length() == 0)					
			{
				mUiHandler.obtainMessage(MSG_COMMAND_ERROR, "id == null || id.length() == 0").sendToTarget();
			}
			else {
				return 0;
			}
		}
		
		// Reached only when the returned id is null or empty.
		return -1;
	}
	
	/**
	 * Created while the activity is being constructed, so it is bound to that thread's looper and
	 * handleMessage runs there. Each what value maps to one Unity method. msg.obj is a String for
	 * most kinds and a Response for the two receipt kinds.
	 */
	private Handler mUiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_PURCHASE_COMPLETE){						
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseComplete", (String)msg.obj);				
			}
			else if(msg.what == MSG_COMMAND_COMPLETE){						
				UnityPlayer.UnitySendMessage("_Managers", "CommandComplete", (String)msg.obj);				
			}
			// 결제 응답을 서버 영수증 검증으로 넘김
			else if(msg.what == MSG_E_RECEIPT_VERIFY){
				Response res = (Response) msg.obj;				
				
				// Builds {"appid","txid","signdata"}; if put fails, Unity gets PurchaseError, yet
				// the task below still starts with whatever fields were added.
				JSONObject Json = new JSONObject();
				try{
					Json.put("appid", appId);
					Json.put("txid", res.result.txid);
					Json.put("signdata", res.result.receipt);
				}catch(JSONException e)
				{
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "Purchase fail");
				}
				
				// AsyncTask has to be created and executed on the UI thread, which this handler
				// provides.
				ReceiptConfirm r = new ReceiptConfirm();				
				r.execute(Json.toString());
				
			}
			else if(msg.what == MSG_COMMAND_ERROR){									 
				UnityPlayer.UnitySendMessage("_Managers", "CommandError", (String)msg.obj);				
			}
			else if(msg.what == MSG_PURCHASE_ERROR){							
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", (String)msg.obj);				
			}
			// 구매 성공 정보를 Unity로 바로 전달
			else if(msg.what == MSG_E_RECEIPT_VERIFY_COMPLETE){

				Response res = (Response) msg.obj;
				JSONObject Json = new JSONObject();
				try{
					// Uses the first product, so the response's product list must hold at least
					// one entry.
					Json.put("ProductId", res.result.product.get(0).id);
					Json.put("Txid", res.result.txid);
					Json.put("Signdata", res.result.receipt);
				}catch(JSONException e)
				{
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "Purchase fail");
				}
				
				// Runs even after the catch above, so a JSON failure sends PurchaseError and then
				// PurchaseComplete with the partial JSON.
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseComplete", Json.toString());
			}
		}
	};
	
	
	/**
	 * doInBackground returns the response body for HTTP 200 and null in every other case;
	 * onPostExecute then turns that result into Unity messages on the UI thread.
	 */
	private class ReceiptConfirm extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			HttpClient client = new DefaultHttpClient();				
			HttpPost httpPostRequest = new HttpPost(DEV_SERVER_URL);
			
			StringEntity se;
			
			try {
				// If the UTF-8 encoding fails, the request is still sent, but without a body.
				se = new StringEntity(params[0], "UTF-8");		

				httpPostRequest.setEntity(se);
				httpPostRequest.setHeader("Content-type", "application/json");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse resp = client.execute(httpPostRequest);				
				
				// Any status other than 200 ends in null, which onPostExecute reports as a
				// verification failure.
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

		/**
		 * Reads one byte at a time until -1; toString decodes the bytes with the platform default
		 * charset.
		 */
		final String convertStreamToString(InputStream is)
				throws IOException {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int i;
			while ((i = is.read()) != -1) {
				bs.write(i);
			}
			return bs.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (TextUtils.isEmpty(result)) {
				// 검증 응답 없음
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "E-receipt verification fail");
				return;
			}
			
			VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);

			// Status 0 with detail "0000" sends the verdict as PurchaseComplete. Status 0 with any
			// other detail sends nothing, and so does any status other than 0 or 9.
			if(r.status == 0)
			{
				if (r.detail.equalsIgnoreCase("0000")) {
					// 성공시
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseComplete", r.toString());
					
					return;
				}
			}
			else  if(r.status == 9) // 비정상 영수증
			{
				// For status 9 Unity first gets detail and message, for example "1000 msg"; for
				// detail 1000 or 9100 a second PurchaseError follows that carries only the code.
				UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", r.detail+ " " + r.message);
				if (r.detail.equalsIgnoreCase("1000")) 
				{
					// 데이터 유입 경로 문제
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "1000");
					return;
				}
				else if (r.detail.equalsIgnoreCase("9100")) 
				{	
					// 데이터 서명오류
					UnityPlayer.UnitySendMessage("_Managers", "PurchaseError", "9100");
					return;
				}
			}
		}		
	}
		
	/**
	 * Returns the network's ISO country code, such as "kr"; formatting with "%s" turns a null code
	 * into the text "null".
	 */
	String GetNativeCountryCode()
	{
		TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return String.format("%s", telephonyManager.getNetworkCountryIso());
	}
	
	public void getNativeInfo(String gameObjName) 
	{

		TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// Builds the JSON by hand, for example {"action":"AppInfo", "Country":"kr"}, and sends it
		// to the named game object.
		String message = String.format("{\"action\":\"AppInfo\", \"Country\":\"%s\"}",	telephonyManager.getNetworkCountryIso());
		UnityPlayer.UnitySendMessage(gameObjName, "CallFromNative", message);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the web view before the activity itself is torn down.
		if (mWebViewPlugin != null) {
			mWebViewPlugin.Destroy();
			mWebViewPlugin = null;
		}
		super.onDestroy();
	}			

	/**
	 * Null until Init's runnable runs; EvaluateJS, Destroy, SetMargins, SetVisibility and LoadURL
	 * dereference it, so Init must come first.
	 */
	WebViewDialog mWebViewPlugin;
	
	/**
	 * Each call builds and shows a new dialog on the UI thread and replaces the stored reference.
	 */
	public void Init(final String gameObject, final String url){
	        runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mWebViewPlugin = new WebViewDialog(UnityPlayer.currentActivity,gameObject,url);
					mWebViewPlugin.show();					    
				}        	
	        });    	
	     
	    }	    

	    public void EvaluateJS(final String url) {
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			// The "javascript:" prefix makes loadUrl run the text as script, for example
	    			// "alert(1)" becomes "javascript:alert(1)".
	    			mWebViewPlugin.mWebView.loadUrl("javascript:" + url);
	    		}
	    	});
	    }
	    
	    public void Destroy() {
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			if(mWebViewPlugin.mWebView != null)
	            		mWebViewPlugin.Destroy();	            	
	            	// The dialog is dismissed whether or not the inner web view exists, and the
	            	// reference is kept.
	            	mWebViewPlugin.dismiss();
	            }        	
	    	});	    	
	    }
	    
	    public void SetMargins(final int left, final int top, final int right, final int bottom){
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			// Fills the parent with gravity 0, so the margins alone set the web view's
	    			// inset.
	    			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
	    					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 0);
	    			layoutParams.setMargins(left, top, right, bottom);
	    			mWebViewPlugin.mWebView.setLayoutParams(layoutParams);
	    		}
	    	});
	    }
	    
	    public void  SetVisibility(final boolean visibility) {
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			// false gives GONE, so the hidden view takes no layout space.
	    			mWebViewPlugin.mWebView.setVisibility(visibility ? View.VISIBLE : View.GONE);
	    		}
	    	});
	    }
	    
	    public void LoadURL(final String url) {       
	    	Log.d("AAAAAA", "MainActivity - LoadURL() AAAAAAA url" + url);
	    	
	    	// "about:blank" closes the dialog instead of loading a page.
	    	if(url.equals("about:blank"))
	    	{
	    		Destroy();
	    	}
	    	else
	    	{
	    		runOnUiThread(new Runnable(){
	    			public void run(){
	    				mWebViewPlugin.mWebView.loadUrl(url);
	    			}
	    		});
	    	}
	    }
}
