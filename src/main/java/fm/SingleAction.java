package fm;

/**
 * An action that takes one argument.
 */
public interface SingleAction<T>
{
	/**
	 * Callers in this package check the action for null before invoking it.
	 */
	void invoke(T p);
}
