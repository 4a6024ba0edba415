// Stand-in for the engine's runtime: its Activity, which shows the game and hands the Activity's
// results and resumes on to the extension objects that run.
package Runtime;

import Extensions.CRunExtension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	public static boolean GPGCloud;
	public final CRunApp app = new CRunApp();
	public View mainView;
	public final ArrayList<CRunExtension> extensions = new ArrayList<CRunExtension>();

	public static class CRunApp
	{
		public int hdr2Options;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		FrameLayout frame = new FrameLayout(this);
		frame.addView(new SurfaceView(this));
		setContentView(mainView = frame);
	}

	public int getStringResourceByName(String name)
	{
		return getResources().getIdentifier(name, "string", getPackageName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (CRunExtension ext : extensions)
			ext.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (CRunExtension ext : extensions)
			ext.continueRunObject();
	}
}
