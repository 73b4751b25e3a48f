package com.skplanet.dev.guide.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;

/**
 * Stand-in for the billing plugin's JSON converter: Gson reads the answers.
 * Text that isn't such an answer gives null.
 */
public class ConverterFactory
{
	private static final Converter converter = new Converter();

	public static Converter getConverter()
	{
		return converter;
	}

	public static class Converter
	{
		private final Gson gson = new Gson();

		public Response fromJson(String json)
		{
			Response response = parse(json, Response.class);
			return (response == null || response.result == null || response.result.code == null) ? null : response;
		}

		public VerifyReceipt fromJson2VerifyReceipt(String json)
		{
			VerifyReceipt receipt = parse(json, VerifyReceipt.class);
			return (receipt == null || receipt.detail == null) ? null : receipt;
		}

		private <T> T parse(String json, Class<T> type)
		{
			try
			{
				return gson.fromJson(json, type);
			}
			catch (JsonParseException e)
			{
				return null;
			}
		}
	}
}
