package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Objects.CExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.content.Intent;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the engine's part for the tests and the example: starts the runtime Activity, creates
 * CRunGPGCloud objects from editor data and lets their background work run.
 */
class Game
{
	final PausedExecutorService executor = new PausedExecutorService();
	final ActivityController<MMFRuntime> controller;
	final MMFRuntime runtime;
	final CRun rh = new CRun();

	Game()
	{
		ShadowPausedAsyncTask.overrideExecutor(executor);
		controller = Robolectric.buildActivity(MMFRuntime.class).setup();
		runtime = controller.get();
	}

	// Editor data: five shorts and a 21-byte string, then the icon images' count and handles.
	CExtension create(short... images)
	{
		ByteBuffer data = ByteBuffer.allocate(33 + 2 * images.length).order(ByteOrder.LITTLE_ENDIAN);
		data.position(31);
		data.putShort((short)images.length);
		for (short image : images)
			data.putShort(image);
		return new CExtension(new CRunGPGCloud(), rh, data.array());
	}

	void run(CExtension ho, int action, Object... params)
	{
		ho.action(action, params);
		settle();
	}

	void settle()
	{
		do
		{
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (executor.hasQueuedTasks());
	}

	// Hands the answer of an activity that the runtime started back as Android does: the runtime
	// gets the result, then resumes.
	void answer(Intent started, int resultCode, Intent data)
	{
		controller.pause();
		shadowOf(runtime).receiveResult(started, resultCode, data);
		controller.resume();
		settle();
	}

	static String text(CExtension ho, int expression, int... params)
	{
		return ho.expression(expression, params).getString();
	}
}
