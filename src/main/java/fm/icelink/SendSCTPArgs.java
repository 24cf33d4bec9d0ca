package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What to send with BaseLink.sendSCTP or Conference.sendSCTP: the stream, the channel (SCTP stream
 * number) and the message, with callbacks for the outcome.
 */
public class SendSCTPArgs extends Dynamic
{
	/**
	 * The stream, channel index and message are fixed at construction; only the callbacks can be
	 * changed afterwards.
	 */
	private Stream _stream;
	private int _channelIndex;
	private SCTPMessage _message;
	private SingleAction<SendSCTPSuccessArgs> _onSuccess;
	private SingleAction<SendSCTPFailureArgs> _onFailure;

	public SendSCTPArgs(Stream stream, int channelIndex, SCTPMessage message)
	{
		_stream = stream;
		_channelIndex = channelIndex;
		_message = message;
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

	public SingleAction<SendSCTPSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<SendSCTPSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<SendSCTPFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<SendSCTPFailureArgs> value)
	{
		_onFailure = value;
	}

	/**
	 * Calls the success callback, if any, with args that carry this args' values and dynamic values.
	 */
	public void raiseSuccess(Conference conference, Link link)
	{
		// The field is read once, so clearing the callback between the null check and the call
		// cannot make invoke run on null.
		SingleAction<SendSCTPSuccessArgs> onSuccess = _onSuccess;
		if (onSuccess != null)
		{
			// The stream, channel, message and dynamic values are copied into the success args as
			// they are at this moment.
			onSuccess.invoke(new SendSCTPSuccessArgs(conference, link, this));
		}
	}

	/**
	 * Calls the failure callback, if any, with args that carry the exception, this args' values and
	 * dynamic values.
	 */
	public void raiseFailure(Conference conference, Link link, Exception exception)
	{
		// The field is read once, so a callback cleared after the check is not called on null.
		SingleAction<SendSCTPFailureArgs> onFailure = _onFailure;
		if (onFailure != null)
		{
			onFailure.invoke(new SendSCTPFailureArgs(conference, link, this, exception));
		}
	}
}
