/*
 * Carries one server request's context to event handlers. The constructor fixes the server and
 * remote address, and everything else is filled in later through setters. Until a setter runs, a
 * field keeps its Java default: null for objects, false for the cancel flag. The error text is the
 * one exception, with a default of its own.
 */
package fm.icelink;

/**
 * What a Server's RequestReceived and RequestProcessed events carry. A RequestReceived handler
 * may cancel the request, and the client then gets the cancelled error.
 */
public class ServerEventArgs
{
	/**
	 * Set only by the constructor; no setter exists, so the server and remote address stay fixed
	 * for the life of the args.
	 */
	private Server _server;
	private TransportAddress _remoteAddress;
	private EventType _eventType;
	private ProtocolType _protocolType;
	private boolean _cancelled;
	/**
	 * This is the text used when a handler sets cancelled but never calls setCancelledError.
	 */
	private String _cancelledError = "Request cancelled.";
	/**
	 * There is one info holder per request kind, and each stays null until a setter fills it in. A
	 * handler should check for null before it reads one.
	 */
	private AllocateInfo _allocateInfo;
	private RefreshInfo _refreshInfo;
	private CreatePermissionInfo _createPermissionInfo;
	private ChannelBindInfo _channelBindInfo;
	private SendInfo _sendInfo;
	private ReceiveInfo _receiveInfo;

	public ServerEventArgs(Server server, TransportAddress remoteAddress)
	{
		_server = server;
		_remoteAddress = remoteAddress;
	}

	public Server getServer()
	{
		return _server;
	}

	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	public EventType getEventType()
	{
		return _eventType;
	}

	public void setEventType(EventType value)
	{
		_eventType = value;
	}

	public ProtocolType getProtocolType()
	{
		return _protocolType;
	}

	public void setProtocolType(ProtocolType value)
	{
		_protocolType = value;
	}

	public boolean getCancelled()
	{
		return _cancelled;
	}

	public void setCancelled(boolean value)
	{
		_cancelled = value;
	}

	public String getCancelledError()
	{
		return _cancelledError;
	}

	public void setCancelledError(String value)
	{
		_cancelledError = value;
	}

	public AllocateInfo getAllocateInfo()
	{
		return _allocateInfo;
	}

	public void setAllocateInfo(AllocateInfo value)
	{
		_allocateInfo = value;
	}

	public RefreshInfo getRefreshInfo()
	{
		return _refreshInfo;
	}

	public void setRefreshInfo(RefreshInfo value)
	{
		_refreshInfo = value;
	}

	public CreatePermissionInfo getCreatePermissionInfo()
	{
		return _createPermissionInfo;
	}

	public void setCreatePermissionInfo(CreatePermissionInfo value)
	{
		_createPermissionInfo = value;
	}

	public ChannelBindInfo getChannelBindInfo()
	{
		return _channelBindInfo;
	}

	public void setChannelBindInfo(ChannelBindInfo value)
	{
		_channelBindInfo = value;
	}

	public SendInfo getSendInfo()
	{
		return _sendInfo;
	}

	public void setSendInfo(SendInfo value)
	{
		_sendInfo = value;
	}

	public ReceiveInfo getReceiveInfo()
	{
		return _receiveInfo;
	}

	public void setReceiveInfo(ReceiveInfo value)
	{
		_receiveInfo = value;
	}
}
