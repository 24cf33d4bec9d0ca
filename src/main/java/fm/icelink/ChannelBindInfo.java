package fm.icelink;

/**
 * a ChannelBind request and, once it is processed, its response.
 */
public class ChannelBindInfo
{
	private STUNMessage _request;
	private STUNMessage _response;

	public ChannelBindInfo(STUNMessage request)
	{
		// The response stays null until the request is processed.
		this(request, null);
	}

	public ChannelBindInfo(STUNMessage request, STUNMessage response)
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
