package com.skplanet.iap.unity;

import com.google.gson.JsonObject;

/** Stand-in for the billing plugin's command request helper: writes the request as JSON. */
public class CommandRequestUtil
{
	public String makeCommandRequest(String appid, String productId, String method, int cancelFlag)
	{
		JsonObject request = new JsonObject();
		request.addProperty("appid", appid);
		request.addProperty("product_id", productId);
		request.addProperty("method", method);
		request.addProperty("cancel_flag", cancelFlag);
		return request.toString();
	}
}
