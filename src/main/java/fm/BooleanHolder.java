package fm;

/**
 * Holds a boolean that a method hands back through an argument.
 */
public class BooleanHolder
{
	/**
	 * Set by the called method and read by the caller afterwards.
	 */
	private boolean _value;

	public BooleanHolder(boolean value)
	{
		_value = value;
	}

	public boolean getValue()
	{
		return _value;
	}

	public void setValue(boolean value)
	{
		_value = value;
	}
}
