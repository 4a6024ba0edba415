// Stand-in for Google Play Games: a saved game's data.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents
{
	byte[] data;

	public boolean writeBytes(byte[] content)
	{
		data = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException
	{
		return data.clone();
	}
}
