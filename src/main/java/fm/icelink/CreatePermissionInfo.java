package fm.icelink;

/**
 * a CreatePermission request and, once it is processed, its response.
 */
public class CreatePermissionInfo
{
	private STUNMessage _request;
	private STUNMessage _response;

	public CreatePermissionInfo(STUNMessage request)
	{
		// The response stays null until the request is processed.
		this(request, null);
	}

	public CreatePermissionInfo(STUNMessage request, STUNMessage response)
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
