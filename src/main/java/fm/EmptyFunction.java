package fm;

/**
 * A function that takes no arguments.
 */
public interface EmptyFunction<TResult>
{
	/**
	 * The only abstract method, so a lambda can implement this interface.
	 */
	TResult invoke();
}
