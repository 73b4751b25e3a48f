package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

/** Stand-in for the billing plugin's answer as it arrives: its text. */
public class IapResponse
{
	private final String content;

	IapResponse(String content)
	{
		this.content = content;
	}

	public int getContentLength()
	{
		return content.getBytes(StandardCharsets.UTF_8).length;
	}

	public String getContentToString()
	{
		return content;
	}
}
