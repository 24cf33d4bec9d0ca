package fm;

/**
 * Holds a value that a method hands back through an argument.
 */
public class Holder<T>
{
	/**
	 * Keeps the constructor value until the called method replaces it.
	 */
	private T _value;

	public Holder(T value)
	{
		_value = value;
	}

	public T getValue()
	{
		return _value;
	}

	public void setValue(T value)
	{
		_value = value;
	}
}
