package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the success callback of SendSCTPArgs once the message is sent. It holds the dynamic
 * values of the SendSCTPArgs.
 */
public class SendSCTPSuccessArgs extends Dynamic
{
	private Conference _conference;
	private Link _link;
	private Stream _stream;
	private int _channelIndex;
	private SCTPMessage _message;

	/**
	 * This is package-private, so code outside fm.icelink gets these args only through the success
	 * callback.
	 */
	SendSCTPSuccessArgs(Conference conference, Link link, SendSCTPArgs sendArgs)
	{
		_conference = conference;
		_link = link;
		_stream = sendArgs.getStream();
		_channelIndex = sendArgs.getChannelIndex();
		_message = sendArgs.getMessage();
		// The send args' dynamic values are carried over, so whatever was attached before sending
		// can be read here.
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
}
