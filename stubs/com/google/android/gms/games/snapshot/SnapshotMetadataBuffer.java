// Stand-in for Google Play Games: a list of saved games' metadata.
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;

public class SnapshotMetadataBuffer extends ArrayList<SnapshotMetadata>
{
	public int getCount()
	{
		return size();
	}
}
