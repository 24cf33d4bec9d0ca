package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the failure callback of SendSCTPArgs when the message could not be sent. It holds the
 * dynamic values of the SendSCTPArgs.
 */
public class SendSCTPFailureArgs extends Dynamic
{
	private Conference _conference;
	private Link _link;
	private Stream _stream;
	private int _channelIndex;
	private SCTPMessage _message;
	private Exception _exception;

	/**
	 * This is package-private, so code outside fm.icelink gets these args only through the failure
	 * callback.
	 */
	SendSCTPFailureArgs(Conference conference, Link link, SendSCTPArgs sendArgs, Exception exception)
	{
		_conference = conference;
		_link = link;
		_stream = sendArgs.getStream();
		_channelIndex = sendArgs.getChannelIndex();
		_message = sendArgs.getMessage();
		_exception = exception;
		// The send args' dynamic values are carried over, so state a caller attached before
		// sending is there in the callback. Same keys are replaced.
		getDynamicProperties().putAll(sendArgs.getDynamicProperties());
	}

	public Conference getConference()
	{
		return _conference;
	}

	public Link getLink()
	{
		return _link;
	}

	public Stream getStream()
	{
		return _stream;
	}

	public int getChannelIndex()
	{
		return _channelIndex;
	}

	public SCTPMessage getMessage()
	{
		return _message;
	}

	public Exception getException()
	{
		return _exception;
	}
}
