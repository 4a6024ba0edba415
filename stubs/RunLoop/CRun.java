// Stand-in for the engine's runtime: the running game, with the images it has loaded.
package RunLoop;

import Banks.CImageBank;

public class CRun
{
	public final CImageBank imageBank = new CImageBank();
}
