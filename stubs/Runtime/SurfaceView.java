// Stand-in for the engine's runtime: the game's surface, one plain colour.
package Runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class SurfaceView extends View
{
	public static SurfaceView inst;

	public SurfaceView(Context context)
	{
		super(context);
		inst = this;
		setBackgroundColor(Color.BLUE);
	}

	public Bitmap drawBitmap()
	{
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
