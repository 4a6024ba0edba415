// Stand-in for Google Play Games' saved games. Its cloud is kept in memory, one for every client
// of the process. The saved-games screen that getSelectSnapshotIntent opens is not part of it.
package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Snapshots
{
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

	// Each saved game's copies by unique name: one, or two while they are in conflict. The
	// conflict id is the unique name.
	private final LinkedHashMap<String, ArrayList<Snapshot>> cloud = new LinkedHashMap<String, ArrayList<Snapshot>>();
	private long lastVersion;
	// While set, as with no network, opens by name, lists and commits fail.
	public boolean offline;

	public static class OpenSnapshotResult extends Result
	{
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot)
		{
			super(statusCode);
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
		}

		public Snapshot getSnapshot()
		{
			return snapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return conflictingSnapshot;
		}

		public String getConflictId()
		{
			return conflictingSnapshot == null ? null : snapshot.getMetadata().getUniqueName();
		}
	}

	public static class LoadSnapshotsResult extends Result
	{
		private final SnapshotMetadataBuffer snapshots;

		LoadSnapshotsResult(int statusCode, SnapshotMetadataBuffer snapshots)
		{
			super(statusCode);
			this.snapshots = snapshots;
		}

		public SnapshotMetadataBuffer getSnapshots()
		{
			return snapshots;
		}

		public void release()
		{
			snapshots.clear();
		}
	}

	public static class DeleteSnapshotResult extends Result
	{
		DeleteSnapshotResult(int statusCode)
		{
			super(statusCode);
		}
	}

	public static class CommitSnapshotResult extends Result
	{
		CommitSnapshotResult(int statusCode)
		{
			super(statusCode);
		}
	}

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound)
	{
		if (offline)
			return opened(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED, null, null);
		ArrayList<Snapshot> copies = cloud.get(uniqueName);
		if (copies == null)
		{
			if (!createIfNotFound)
				return opened(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null);
			copies = new ArrayList<Snapshot>();
			copies.add(new Snapshot(new SnapshotMetadata(uniqueName, ++lastVersion), new byte[0]));
			cloud.put(uniqueName, copies);
		}
		if (copies.size() > 1)
			return opened(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, copies.get(0).copy(), copies.get(1).copy());
		return opened(GamesStatusCodes.STATUS_OK, copies.get(0).copy(), null);
	}

	// Opens the very copy that the metadata describes.
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata)
	{
		Snapshot copy = find(metadata);
		if (copy == null)
			return opened(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null);
		return opened(GamesStatusCodes.STATUS_OK, copy.copy(), null);
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		if (offline)
			return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED));
		SnapshotMetadata opened = snapshot.getMetadata();
		// Here each commit starts from blank metadata, so a field the change leaves unset becomes
		// null or 0, and the old cover is dropped. The library keeps the values of fields that a
		// change does not set.
		SnapshotMetadata metadata = new SnapshotMetadata(opened.uniqueName, ++lastVersion);
		metadata.description = change.description;
		metadata.playedTime = change.playedTime;
		metadata.owner = client.getPlayer().getDisplayName();
		if (change.coverImage != null)
			metadata.coverImageUrl = store(change.coverImage);
		Snapshot committed = new Snapshot(metadata, snapshot.getSnapshotContents().data);

		ArrayList<Snapshot> copies = cloud.get(opened.uniqueName);
		if (copies == null)
			cloud.put(opened.uniqueName, copies = new ArrayList<Snapshot>());
		int index = copies.indexOf(find(opened));
		if (index >= 0)
			copies.set(index, committed);
		else
		{
			// The cloud's copy changed after this one was opened: both are kept, in conflict.
			copies.subList(Math.min(1, copies.size()), copies.size()).clear();
			copies.add(committed);
		}
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
	}

	// The stand-in's opened copies hold nothing to release.
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
	}

	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		Snapshot kept = snapshot.copy();
		ArrayList<Snapshot> copies = cloud.get(conflictId);
		copies.clear();
		copies.add(kept);
		return opened(GamesStatusCodes.STATUS_OK, kept.copy(), null);
	}

	/**
	 * forceReload is ignored here; in the library it makes the list come from the server rather
	 * than the local cache.
	 */
	public synchronized PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload)
	{
		SnapshotMetadataBuffer snapshots = new SnapshotMetadataBuffer();
		if (offline)
			return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED, snapshots));
		for (ArrayList<Snapshot> copies : cloud.values())
			snapshots.add(copies.get(0).getMetadata().freeze());
		return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(GamesStatusCodes.STATUS_OK, snapshots));
	}

	public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata)
	{
		boolean found = cloud.remove(metadata.getUniqueName()) != null;
		return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(found ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND));
	}

	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
	{
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
			.putExtra("allowAddButton", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
	}

	private Snapshot find(SnapshotMetadata metadata)
	{
		ArrayList<Snapshot> copies = cloud.get(metadata.uniqueName);
		if (copies != null)
			for (Snapshot copy : copies)
				if (copy.getMetadata().version == metadata.version)
					return copy;
		return null;
	}

	private PendingResult<OpenSnapshotResult> opened(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot)
	{
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(statusCode, snapshot, conflictingSnapshot));
	}

	// Keeps a cover image where its URL can read it.
	private static String store(Bitmap image)
	{
		try
		{
			// The cover URL here is the file URI of a temporary PNG, not an address served by Play
			// Games.
			File file = File.createTempFile("cover", ".png");
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return Uri.fromFile(file).toString();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
