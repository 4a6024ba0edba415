// Stand-in for Google Play Games: what describes one copy of a saved game.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

/**
 * In the library SnapshotMetadata is an interface; here it is a class whose fields Snapshots fills
 * in.
 */
public class SnapshotMetadata implements Parcelable
{
	final String uniqueName;
	// Tells this copy from the saved game's other copies.
	final long version;
	String description;
	String coverImageUrl;
	String owner;
	long playedTime;
	long lastModified = System.currentTimeMillis();

	SnapshotMetadata(String uniqueName, long version)
	{
		this.uniqueName = uniqueName;
		this.version = version;
	}

	public SnapshotMetadata freeze()
	{
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		SnapshotMetadata copy = CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public String getTitle()
	{
		return uniqueName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getCoverImageUrl()
	{
		return coverImageUrl;
	}

	public Player getOwner()
	{
		return new Player(owner);
	}

	public long getPlayedTime()
	{
		return playedTime;
	}

	public long getLastModifiedTimestamp()
	{
		return lastModified;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uniqueName);
		out.writeLong(version);
		out.writeString(description);
		out.writeString(coverImageUrl);
		out.writeString(owner);
		out.writeLong(playedTime);
		out.writeLong(lastModified);
	}

	public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>()
	{
		@Override
		public SnapshotMetadata createFromParcel(Parcel in)
		{
			SnapshotMetadata metadata = new SnapshotMetadata(in.readString(), in.readLong());
			metadata.description = in.readString();
			metadata.coverImageUrl = in.readString();
			metadata.owner = in.readString();
			metadata.playedTime = in.readLong();
			metadata.lastModified = in.readLong();
			return metadata;
		}

		@Override
		public SnapshotMetadata[] newArray(int size)
		{
			return new SnapshotMetadata[size];
		}
	};
}
