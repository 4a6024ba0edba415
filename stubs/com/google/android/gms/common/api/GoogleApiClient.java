// Stand-in for Google Play services' client. Its sign-in always succeeds, as one player.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.Player;

public class GoogleApiClient
{
	private Player player;

	public boolean isConnected()
	{
		return player != null;
	}

	public void connect()
	{
		player = new Player("Player");
	}

	public Player getPlayer()
	{
		return player;
	}

	public static class Builder
	{
		public Builder(Context context)
		{
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}
}
