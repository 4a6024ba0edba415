// Stand-in for the engine's runtime: a value, a number or a string.
package Expressions;

public class CValue
{
	private Object value = 0;

	public CValue()
	{
	}

	public CValue(int value)
	{
		this.value = value;
	}

	public void forceInt(int value)
	{
		this.value = value;
	}

	public void forceString(String value)
	{
		this.value = value;
	}

	public int getInt()
	{
		return (Integer)value;
	}

	public String getString()
	{
		return value.toString();
	}
}
