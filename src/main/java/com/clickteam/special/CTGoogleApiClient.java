package com.clickteam.special;

import Runtime.MMFRuntime;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The one GoogleApiClient that the extension objects share, made for the runtime's Activity and
 * connected.
 */
public class CTGoogleApiClient
{
	private static GoogleApiClient instance;

	public static synchronized GoogleApiClient getInstance()
	{
		if (instance == null)
		{
			instance = new GoogleApiClient.Builder(MMFRuntime.inst).build();
			instance.connect();
		}
		return instance;
	}
}
