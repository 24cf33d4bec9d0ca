package fm.icelink;

/**
 * a Refresh request and, once it is processed, its response.
 */
public class RefreshInfo
{
	private STUNMessage _request;
	private STUNMessage _response;

	public RefreshInfo(STUNMessage request)
	{
		// Leaves the response null; nothing in this class sets it later.
		this(request, null);
	}

	public RefreshInfo(STUNMessage request, STUNMessage response)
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
