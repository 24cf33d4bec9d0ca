package fm;

/**
 * An action that takes three arguments.
 */
public interface Action3<T1, T2, T3>
{
	/**
	 * The only abstract method, so a lambda can implement this interface.
	 */
	void invoke(T1 p1, T2 p2, T3 p3);
}
