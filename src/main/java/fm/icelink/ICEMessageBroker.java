package fm.icelink;

/**
 * Carries a local candidate's STUN transactions and data: sends requests until they are answered,
 * sends responses, and listens for what arrives.
 */
public abstract class ICEMessageBroker
{
	/**
	 * Sends a request, resending it until a response arrives or the attempts run out; the
	 * outcome comes through the args' callbacks.
	 */
	public abstract void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception;

	/**
	 * Sends a response once; the outcome comes through the args' callbacks.
	 */
	public abstract void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception;

	/**
	 * Starts receiving.
	 */
	public abstract void startListening();
}
