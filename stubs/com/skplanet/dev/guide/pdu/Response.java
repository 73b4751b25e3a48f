package com.skplanet.dev.guide.pdu;

import com.google.gson.Gson;

import java.util.List;

/** Stand-in for the billing plugin's answer: the fields its callers read. */
public class Response
{
	public String method;
	public Result result;

	public static class Result
	{
		public String code;
		public String message;
		public String txid;
		public String receipt;
		public List<Product> product;
	}

	public static class Product
	{
		public String id;
	}

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
