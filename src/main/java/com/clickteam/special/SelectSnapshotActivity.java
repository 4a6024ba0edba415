package com.clickteam.special;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the copies of a saved game in conflict, for the player to pick one. The pick goes back as
 * "snapshotmeta", with the "conflictId" and "retrycount" the activity was started with.
 */
public class SelectSnapshotActivity extends ListActivity
{
	private ArrayList<SnapshotMetadata> snapshots;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		snapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
		ArrayList<String> rows = new ArrayList<String>();
		for (SnapshotMetadata snapshot : snapshots)
		{
			rows.add(snapshot.getDescription() + "\n" + DateFormat.getDateTimeInstance().format(new Date(snapshot.getLastModifiedTimestamp())));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("snapshotmeta", snapshots.get(position)));
		finish();
	}
}
