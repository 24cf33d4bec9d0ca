package fm;

/**
 * A callback with the state to hand it, to run later.
 */
public class CallbackState
{
	private SingleAction<Object> _callback;
	private Object _state;

	public CallbackState(SingleAction<Object> callback, Object state)
	{
		_callback = callback;
		_state = state;
	}

	public void execute()
	{
		// The same state goes to the callback on every execute.
		_callback.invoke(_state);
	}
}
