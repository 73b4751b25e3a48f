package com.skplanet.dev.guide.pdu;

import com.google.gson.Gson;

/** Stand-in for the billing plugin's receipt check answer: the fields its callers read. */
public class VerifyReceipt
{
	public int status;
	public String detail;
	public String message;

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
