package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the T store billing plugin (the billing service is not rebuilt here).
 * It reads each request it is sent, refuses one with no appid or no product id
 * (null, and no answer), and otherwise answers later on the main looper, as the
 * service would. A payment answers unpaid: only a test's own call to setPaid(true)
 * makes it answer paid.
 */
public class IapPlugin
{
	public interface RequestCallback
	{
		void onResponse(IapResponse data);

		void onError(String identifier, String code, String msg);
	}

	private static boolean paid = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static IapPlugin getPlugin(Context context, String mode)
	{
		return new IapPlugin();
	}

	/** For tests only: whether a payment answers paid. */
	public static void setPaid(boolean paid)
	{
		IapPlugin.paid = paid;
	}

	public Bundle sendPaymentRequest(String request, RequestCallback callback)
	{
		JsonObject req = read(request);
		if (req == null)
			return null;

		String productId = req.get("product_id").getAsString();
		String id = UUID.randomUUID().toString();
		JsonObject result = new JsonObject();
		if (paid)
		{
			String txid = "TX-" + id;
			result.addProperty("code", "0000");
			result.addProperty("message", productId + " is paid");
			result.addProperty("txid", txid);
			result.addProperty("receipt", Base64.encodeToString((txid + request).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			result.add("product", product(productId));
		}
		else
		{
			result.addProperty("code", "UNPAID");
			result.addProperty("message", productId + " is not paid");
		}
		JsonObject response = new JsonObject();
		response.add("result", result);
		return answer(id, response, callback);
	}

	public Bundle sendCommandRequest(String request, final RequestCallback callback)
	{
		JsonObject req = read(request);
		if (req == null)
			return null;

		String productId = req.get("product_id").getAsString();
		final String method = req.get("method").getAsString();
		final String id = UUID.randomUUID().toString();
		if (method.isEmpty())
		{
			mHandler.post(new Runnable() {
				@Override
				public void run() { callback.onError(id, "NO_METHOD", "the command request names no method"); }
			});
			return requestBundle(id);
		}
		JsonObject result = new JsonObject();
		result.addProperty("code", "0000");
		result.addProperty("message", method + " done");
		result.add("product", product(productId));
		JsonObject response = new JsonObject();
		response.addProperty("method", method);
		response.add("result", result);
		return answer(id, response, callback);
	}

	/** The request, or null when it names no appid or no product id: such a request is refused. */
	private static JsonObject read(String request)
	{
		JsonObject req = JsonParser.parseString(request).getAsJsonObject();
		if (req.get("appid").getAsString().isEmpty() || req.get("product_id").getAsString().isEmpty())
			return null;
		return req;
	}

	private static JsonArray product(String productId)
	{
		JsonObject product = new JsonObject();
		product.addProperty("id", productId);
		JsonArray products = new JsonArray();
		products.add(product);
		return products;
	}

	private Bundle answer(String id, JsonObject response, final RequestCallback callback)
	{
		final IapResponse data = new IapResponse(response.toString());
		mHandler.post(new Runnable() {
			@Override
			public void run() { callback.onResponse(data); }
		});
		return requestBundle(id);
	}

	private static Bundle requestBundle(String id)
	{
		Bundle bundle = new Bundle();
		bundle.putString("req.id", id);
		return bundle;
	}
}
