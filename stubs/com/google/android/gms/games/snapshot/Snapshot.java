// Stand-in for Google Play Games: a saved game, as opened or as kept in the cloud.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	private final SnapshotMetadata metadata;
	private final SnapshotContents contents = new SnapshotContents();

	Snapshot(SnapshotMetadata metadata, byte[] data)
	{
		this.metadata = metadata;
		contents.writeBytes(data);
	}

	public SnapshotMetadata getMetadata()
	{
		return metadata;
	}

	public SnapshotContents getSnapshotContents()
	{
		return contents;
	}

	Snapshot copy()
	{
		return new Snapshot(metadata.freeze(), contents.data);
	}
}
