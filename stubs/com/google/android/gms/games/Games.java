// Stand-in for Google Play Games: its entry points.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshots;

public class Games
{
	public static final Snapshots Snapshots = new Snapshots();
}
