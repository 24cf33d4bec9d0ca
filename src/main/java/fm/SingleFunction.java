package fm;

/**
 * A function that takes one argument.
 */
public interface SingleFunction<T, TResult>
{
	/**
	 * Maps the one argument to a result of type TResult.
	 */
	TResult invoke(T p);
}
