/*
 * Registers two one-colour square icons, 16 and 32 pixels, under handles 1 and 2, and creates the
 * object with both. It then runs five numbered steps in order: three saves with different cover
 * choices, a read of the list, a load, the saved-games screen and three deletes. After each
 * action, events prints only the conditions fired since its last call, using seen as the mark, and
 * adds the error code and text to each CNDERROR. The listing loop reads one index past the count
 * on purpose, where every field is empty.
 */
package Extensions;

import static Extensions.CRunGPGCloud.*;
import static Extensions.Game.text;
import static org.robolectric.Shadows.shadowOf;

import Banks.CImage;
import Objects.CExtension;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.clickteam.special.CTGoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the engine's part: runs each job of CRunGPGCloud through its actions, conditions and
 * expressions, and prints each event that fires and each expression it reads.
 * Run with: mvn -q test -Dtest=CloudSaveExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSaveExample
{
	/**
	 * Looked up by condition code, so the names must follow the order of CRunGPGCloud's condition
	 * codes.
	 */
	static final String[] EVENTS = { "read", "saved", "loaded", "deleted", "launch closed", "error" };
	Game game = new Game();
	CExtension ho;
	/**
	 * How many of the object's events have been printed so far; each events call starts there.
	 */
	int seen;

	void events(String job)
	{
		System.out.print(job + ":");
		int printed = seen;
		for (; seen < ho.events.size(); seen++)
		{
			System.out.print(" \"" + EVENTS[ho.events.get(seen)] + "\"");
			if (ho.events.get(seen) == CNDERROR)
				System.out.print(" " + text(ho, EXPERROR) + " " + text(ho, EXPERRORSTR));
		}
		// When the mark has not moved, the action fired nothing.
		System.out.println(printed == seen ? " no event" : "");
	}

	/**
	 * A square image whose pixels all hold one ARGB colour.
	 */
	static CImage icon(int size, int color)
	{
		int[] pixels = new int[size * size];
		Arrays.fill(pixels, color);
		return new CImage(size, size, pixels);
	}

	@Test
	public void run()
	{
		game.rh.imageBank.images.put((short)1, icon(16, Color.RED));
		game.rh.imageBank.images.put((short)2, icon(32, Color.GREEN));
		ho = game.create((short)1, (short)2);

		game.run(ho, ACTSAVEGAME, "example-none", "No cover", 30, "none", "level=1");
		events("1. save example-none, image none");
		game.run(ho, ACTSAVEGAME, "example-screen", "Screenshot cover", 60, "screenshot", "level=2");
		events("1. save example-screen, image screenshot");
		game.run(ho, ACTSAVEGAME, "example-icon", "Icon cover", 90, "1", "level=3");
		events("1. save example-icon, image icon 1");

		game.run(ho, ACTREADGAME);
		events("2. read the list");
		int count = ho.expression(EXPREADSNAPSHOTQTY).getInt();
		System.out.println("   count " + count);
		for (int i = 0; i <= count; i++)
		{
			System.out.println("   " + i + ": file \"" + text(ho, EXPSNAPSHOTFILE, i) + "\" title \"" + text(ho, EXPSNAPSHOTTITLE, i)
				+ "\" description \"" + text(ho, EXPSNAPSHOTDESC, i) + "\" cover \"" + text(ho, EXPSNAPSHOTICON, i)
				+ "\" player \"" + text(ho, EXPSNAPSHOTPLAYER, i) + "\" played \"" + text(ho, EXPSNAPSHOTPLAYT, i)
				+ "\" last modified \"" + text(ho, EXPSNAPSHOTLTIME, i) + "\"");
		}

		game.run(ho, ACTLOADGAME, "example-screen", "Fetching your game");
		events("3. load example-screen");
		System.out.println("   snapshot \"" + text(ho, EXPSNAPSHOT) + "\"");

		// The saved-games test shows this bit cleared while the screen is up and set again after
		// its answer, and both prints show it.
		game.runtime.app.hdr2Options |= 0x400;
		ho.action(ACTDISPLAYUI, "Your saved games");
		Intent screen = shadowOf(game.runtime).getNextStartedActivityForResult().intent;
		System.out.println("4. the saved-games screen \"" + screen.getStringExtra("title") + "\" shows; bit 0x400 " + (game.runtime.app.hdr2Options & 0x400));
		// Entry 0 is the first saved game the stub's shared cloud still holds, which may come from
		// another test in the same process.
		SnapshotMetadata picked = Games.Snapshots.load(CTGoogleApiClient.getInstance(), false).await().getSnapshots().get(0);
		game.answer(screen, Activity.RESULT_OK, new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, picked));
		events("4. the screen answers " + picked.getUniqueName() + ", the runtime resumes");
		System.out.println("   snapshot \"" + text(ho, EXPSNAPSHOT) + "\"; bit 0x400 " + (game.runtime.app.hdr2Options & 0x400));
		// A second resume fires nothing, because the answer is handled only once.
		game.controller.pause().resume();
		events("4. the runtime resumes again");

		game.run(ho, ACTDELETEGAME, "example-none");
		events("5. delete example-none");
		System.out.println("   index 0: file \"" + text(ho, EXPSNAPSHOTFILE, 0) + "\" description \"" + text(ho, EXPSNAPSHOTDESC, 0) + "\"");
		// An unknown name and an empty name both show what a failed delete prints.
		game.run(ho, ACTDELETEGAME, "example-unknown");
		events("5. delete example-unknown");
		game.run(ho, ACTDELETEGAME, "");
		events("5. delete with an empty name");
	}
}
