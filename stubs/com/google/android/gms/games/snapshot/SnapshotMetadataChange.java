// Stand-in for Google Play Games: the metadata that a commit sets.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange
{
	String description;
	long playedTime;
	Bitmap coverImage;

	public static class Builder
	{
		private final SnapshotMetadataChange change = new SnapshotMetadataChange();

		public Builder setCoverImage(Bitmap coverImage)
		{
			change.coverImage = coverImage;
			return this;
		}

		public Builder setDescription(String description)
		{
			change.description = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTime)
		{
			change.playedTime = playedTime;
			return this;
		}

		/**
		 * Unlike the library, build returns one shared object that later setters change.
		 */
		public SnapshotMetadataChange build()
		{
			return change;
		}
	}
}
