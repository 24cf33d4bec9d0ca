package fm;

/**
 * An action that takes no arguments.
 */
public interface EmptyAction
{
	/**
	 * The only abstract method, so a lambda can implement this interface.
	 */
	void invoke();
}
