package fm.icelink;

/**
 * an Allocate request and, once it is processed, its response.
 */
public class AllocateInfo
{
	private STUNMessage _request;
	/**
	 * Null until the request is answered; the one-argument constructor leaves it so.
	 */
	private STUNMessage _response;

	public AllocateInfo(STUNMessage request)
	{
		this(request, null);
	}

	public AllocateInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}

	public STUNMessage getRequest()
	{
		return _request;
	}

	public STUNMessage getResponse()
	{
		return _response;
	}
}
