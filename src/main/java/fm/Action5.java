package fm;

/**
 * An action that takes five arguments.
 */
public interface Action5<T1, T2, T3, T4, T5>
{
	/**
	 * The only abstract method, so a lambda can implement this interface.
	 */
	void invoke(T1 p1, T2 p2, T3 p3, T4 p4, T5 p5);
}
