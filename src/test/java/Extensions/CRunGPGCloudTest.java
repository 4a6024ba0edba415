/*
 * Drives CRunGPGCloud through Game against the in-memory Snapshots stub, and checks the events
 * each action fires and what the expressions report afterwards. Each test gets a fresh Game and
 * object, and starts online. The stub's cloud lives in one static object, so saved games from
 * other tests can be in it. For that reason each test uses its own names, and list checks count
 * from the end of the list. Conflicts are made by committing two copies opened from the same
 * version. The choice screen is then played with SelectSnapshotActivity, and its answer goes back
 * through Game.answer.
 */
package Extensions;

import static Extensions.CRunGPGCloud.*;
import static Extensions.Game.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Banks.CImage;
import Objects.CExtension;
import Runtime.SurfaceView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.clickteam.special.CTGoogleApiClient;
import com.clickteam.special.SelectSnapshotActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CRunGPGCloudTest
{
	Game game;
	CExtension ho;

	@Before
	public void start()
	{
		// Games.Snapshots is one static object, so a flag left on by an earlier test would make
		// every call here fail.
		Games.Snapshots.offline = false;
		game = new Game();
		ho = game.create();
	}

	@Test
	public void savesAndLoadsBack()
	{
		// run performs the action and then settles, so the events it fires are already recorded
		// when the asserts read them.
		game.run(ho, ACTSAVEGAME, "slot1", "Level 2", 90, "none", "gold=7");
		CExtension other = game.create();
		game.run(other, ACTLOADGAME, "slot1", "");
		assertEquals(Arrays.asList(CNDSAVED), ho.events);
		assertEquals(Arrays.asList(CNDLOADED), other.events);
		assertEquals("gold=7", text(other, EXPSNAPSHOT));
		// The cloud goes out of reach after the save's open, and stays so for the load.
		ho.action(ACTSAVEGAME, "slot1", "Level 3", 90, "none", "gold=9");
		// Only the background tasks already queued run here. The main looper is not idled, so
		// nothing the save posts to the main thread runs until settle, after the outage begins.
		game.executor.runAll();
		Games.Snapshots.offline = true;
		game.settle();
		// Events pile up on each object: the first save's CNDSAVED stays, and the interrupted save
		// adds CNDERROR.
		assertEquals(Arrays.asList(CNDSAVED, CNDERROR), ho.events);
		// EXPERROR holds the code of the latest failure: 1005 for this save, which got past its
		// open, and 1004 for the load below, made while already offline.
		assertEquals(1005, ho.expression(EXPERROR).getInt());
		game.run(other, ACTLOADGAME, "slot1", "");
		assertEquals(Arrays.asList(CNDLOADED, CNDERROR), other.events);
		assertEquals(1004, other.expression(EXPERROR).getInt());
	}

	@Test
	public void readsTheList()
	{
		game.run(ho, ACTSAVEGAME, "list1", "First", 60, "none", "a");
		game.run(ho, ACTSAVEGAME, "list2", "Second", 90, "none", "b");
		game.run(ho, ACTREADGAME);
		// Index 2 comes after the CNDSAVED of each of the two saves.
		assertEquals(CNDREAD, (int)ho.events.get(2));
		// The stub keeps names in first-save order, so list1 sits just before list2 at the end of
		// the list, whatever other tests left before them.
		int count = ho.expression(EXPREADSNAPSHOTQTY).getInt();
		int last = count - 1;
		assertEquals("list1", text(ho, EXPSNAPSHOTFILE, last - 1));
		assertEquals("list2", text(ho, EXPSNAPSHOTFILE, last));
		// The stub gives the unique name as the title.
		assertEquals("list2", text(ho, EXPSNAPSHOTTITLE, last));
		assertEquals("Second", text(ho, EXPSNAPSHOTDESC, last));
		// Image "none" leaves the cover URL empty.
		assertEquals("", text(ho, EXPSNAPSHOTICON, last));
		assertEquals("Player", text(ho, EXPSNAPSHOTPLAYER, last));
		// A played time of 90 reads back as "90000", a thousand times the value given.
		assertEquals("90000", text(ho, EXPSNAPSHOTPLAYT, last));
		assertTrue(Long.parseLong(text(ho, EXPSNAPSHOTLTIME, last)) > 0);
		// An index equal to the count is one past the end and reads as empty strings.
		assertEquals("", text(ho, EXPSNAPSHOTFILE, count));
		assertEquals("", text(ho, EXPSNAPSHOTDESC, count));
		// A failed read fires CNDERROR but keeps the list read before, so the last entry still
		// reads list2.
		Games.Snapshots.offline = true;
		game.run(ho, ACTREADGAME);
		assertEquals(Arrays.asList(CNDSAVED, CNDSAVED, CNDREAD, CNDERROR), ho.events);
		assertEquals("list2", text(ho, EXPSNAPSHOTFILE, last));
	}

	@Test
	public void coverImages() throws Exception
	{
		// One 3 by 2 image under handle 7, which the new object gets as its only icon.
		game.rh.imageBank.images.put((short)7, new CImage(3, 2, new int[6]));
		ho = game.create((short)7);
		// Image "0" takes the object's first icon and "Screenshot" the game surface, while "none"
		// and an empty string give no cover. The four saves are the last four entries, in this
		// order.
		game.run(ho, ACTSAVEGAME, "icon", "", 0, "0", "");
		game.run(ho, ACTSAVEGAME, "screen", "", 0, "Screenshot", "");
		game.run(ho, ACTSAVEGAME, "plain", "", 0, "none", "");
		game.run(ho, ACTSAVEGAME, "blank", "", 0, "", "");
		game.run(ho, ACTREADGAME);
		int last = ho.expression(EXPREADSNAPSHOTQTY).getInt() - 1;
		Bitmap icon = cover(last - 3);
		Bitmap screen = cover(last - 2);
		assertEquals(Arrays.asList(3, 2), Arrays.asList(icon.getWidth(), icon.getHeight()));
		// A screenshot cover has the size of the game's surface view.
		assertEquals(Arrays.asList(SurfaceView.inst.getWidth(), SurfaceView.inst.getHeight()), Arrays.asList(screen.getWidth(), screen.getHeight()));
		assertEquals("", text(ho, EXPSNAPSHOTICON, last - 1));
		assertEquals("", text(ho, EXPSNAPSHOTICON, last));
	}

	/**
	 * Reads a cover back through the URL the listing gives, which in the stub points at a PNG file
	 * it wrote.
	 */
	Bitmap cover(int index) throws Exception
	{
		return BitmapFactory.decodeStream(new URL(text(ho, EXPSNAPSHOTICON, index)).openStream());
	}

	@Test
	public void deletes()
	{
		game.run(ho, ACTSAVEGAME, "old", "", 0, "none", "x");
		game.run(ho, ACTREADGAME);
		game.run(ho, ACTDELETEGAME, "old");
		// CNDDELETED follows the CNDSAVED and CNDREAD before it.
		assertEquals(CNDDELETED, (int)ho.events.get(2));
		assertEquals("", text(ho, EXPSNAPSHOTFILE, 0));
		// A name with no saved game fires CNDERROR with code 1010 and this message.
		game.run(ho, ACTDELETEGAME, "nothing");
		assertEquals(CNDERROR, (int)ho.events.get(3));
		assertEquals(1010, ho.expression(EXPERROR).getInt());
		assertEquals("Could not open Snapshot for delete.", text(ho, EXPERRORSTR));
	}

	@Test
	public void savedGamesScreen()
	{
		game.run(ho, ACTSAVEGAME, "picked", "", 0, "none", "from the screen");
		// Opened straight through the stub to get the saved copy's metadata, which the screen's
		// answer carries back.
		SnapshotMetadata picked = Games.Snapshots.open(CTGoogleApiClient.getInstance(), "picked", false).await().getSnapshot().getMetadata();
		CExtension other = game.create();
		// While the screen is up, the object clears bit 0x400 of hdr2Options, so 0x401 becomes 1,
		// and the answer sets it again.
		game.runtime.app.hdr2Options = 0x401;
		other.action(ACTDISPLAYUI, "Saved games");
		Intent screen = shadowOf(game.runtime).getNextStartedActivityForResult().intent;
		assertEquals("Saved games", screen.getStringExtra("title"));
		assertEquals(1, game.runtime.app.hdr2Options);
		game.answer(screen, Activity.RESULT_OK, new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, picked));
		assertEquals(0x401, game.runtime.app.hdr2Options);
		// A pick from the screen fires CNDLAUNCHCLOSED, then the picked game is loaded.
		assertEquals(Arrays.asList(CNDLAUNCHCLOSED, CNDLOADED), other.events);
		assertEquals("from the screen", text(other, EXPSNAPSHOT));
		// A further pause and resume must not handle the same answer again, so the event count
		// stays 2.
		game.controller.pause().resume();
		assertEquals(2, other.events.size());
		// With the bit clear from the start, a cancelled screen leaves hdr2Options at 0.
		game.runtime.app.hdr2Options = 0;
		other.action(ACTDISPLAYUI, "");
		game.answer(shadowOf(game.runtime).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, game.runtime.app.hdr2Options);
	}

	// Two devices open the same saved game and both commit.
	static void conflict(String name)
	{
		// Both opens return copies of the same version v. The first commit finds v and replaces
		// it. The second commit no longer finds v, so its copy is added after the first, and the
		// name then holds two copies, which each later open reports as a conflict.
		GoogleApiClient client = CTGoogleApiClient.getInstance();
		Snapshot one = Games.Snapshots.open(client, name, true).await().getSnapshot();
		Snapshot two = Games.Snapshots.open(client, name, true).await().getSnapshot();
		for (Snapshot copy : Arrays.asList(one, two))
		{
			String data = copy == one ? "one" : "two";
			copy.getSnapshotContents().writeBytes(data.getBytes());
			Games.Snapshots.commitAndClose(client, copy, new SnapshotMetadataChange.Builder().setDescription(data).build());
		}
	}

	// Picks the second copy on the choice screen that the runtime started.
	void pickSecond()
	{
		Intent started = shadowOf(game.runtime).getNextStartedActivityForResult().intent;
		// The intent the runtime started goes to the choice activity, which must list both copies.
		SelectSnapshotActivity screen = Robolectric.buildActivity(SelectSnapshotActivity.class, started).setup().get();
		assertEquals(2, screen.getListAdapter().getCount());
		// Row 1 is the copy committed as "two". The activity's result, with the extras it was
		// started with, goes back to the runtime.
		shadowOf(screen.getListView()).performItemClick(1);
		game.answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void saveMeetsConflict()
	{
		conflict("conflict1");
		game.run(ho, ACTSAVEGAME, "conflict1", "mine", 0, "none", "three");
		// The save meets the conflict first: it fires CNDERROR with 1004, and the choice screen is
		// started.
		assertEquals(Arrays.asList(CNDERROR), ho.events);
		assertEquals(1004, ho.expression(EXPERROR).getInt());
		pickSecond();
		// After the pick, the save goes ahead and fires CNDSAVED as its latest event.
		assertEquals(CNDSAVED, (int)ho.events.get(ho.events.size() - 1));
		CExtension other = game.create();
		game.run(other, ACTLOADGAME, "conflict1", "");
		// A fresh load reads the save's own data, not the picked copy's.
		assertEquals("three", text(other, EXPSNAPSHOT));
	}

	@Test
	public void loadMeetsConflict()
	{
		conflict("conflict2");
		game.run(ho, ACTLOADGAME, "conflict2", "");
		assertEquals(1004, ho.expression(EXPERROR).getInt());
		pickSecond();
		// The load reports the conflict, then loads the picked copy, whose data is "two".
		assertEquals(Arrays.asList(CNDERROR, CNDLOADED), ho.events);
		assertEquals("two", text(ho, EXPSNAPSHOT));
	}
}
