// Stand-in for the engine's runtime: an action, with the parameters the runtime hands over.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String)params[num];
	}

	public int getParamExpression(CRun rh, int num)
	{
		return (Integer)params[num];
	}
}
