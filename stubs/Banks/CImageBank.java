// Stand-in for the engine's runtime: the game's images by handle.
package Banks;

import java.util.HashMap;

public class CImageBank
{
	public final HashMap<Short, CImage> images = new HashMap<Short, CImage>();

	public CImage getImageFromHandle(short handle)
	{
		return images.get(handle);
	}
}
