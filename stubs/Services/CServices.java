// Stand-in for the engine's runtime: its helpers.
package Services;

public class CServices
{
	// -1 when the text is not a number.
	public static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
