package fm;

/**
 * An action that takes two arguments.
 */
public interface DoubleAction<T1, T2>
{
	/**
	 * The only abstract method, so a lambda can implement this interface.
	 */
	void invoke(T1 p1, T2 p2);
}
