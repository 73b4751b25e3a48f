package com.skplanet.iap.unity;

import com.google.gson.JsonObject;

/** Stand-in for the billing plugin's payment request helper: writes the request as JSON. */
public class PaymentRequestUtil
{
	public String makePaymentRequest(String appid, String productId, String productName, String tid, String bpInfo)
	{
		JsonObject request = new JsonObject();
		request.addProperty("appid", appid);
		request.addProperty("product_id", productId);
		request.addProperty("product_name", productName);
		request.addProperty("tid", tid);
		request.addProperty("bpinfo", bpInfo);
		return request.toString();
	}
}
