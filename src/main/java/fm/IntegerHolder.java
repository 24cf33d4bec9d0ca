package fm;

/**
 * Holds an integer that a method hands back through an argument.
 */
public class IntegerHolder
{
	/**
	 * Keeps the constructor value until the called method replaces it.
	 */
	private int _value;

	public IntegerHolder(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}

	public void setValue(int value)
	{
		_value = value;
	}
}
