/*
 * Pairs an int with a flag; the int means something only when the flag is set.
 */
package fm;

/**
 * An int that may be absent.
 */
public class NullableInteger
{
	private int _value;
	private boolean _hasValue;

	public NullableInteger(int value, boolean hasValue)
	{
		_value = value;
		_hasValue = hasValue;
	}

	public boolean getHasValue()
	{
		return _hasValue;
	}

	public int getValue()
	{
		// Returns the stored int even when getHasValue is false, so callers check the flag first.
		return _value;
	}
}
