package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;
import fm.SingleFunction;

/**
 * The local side of media: the capture provider whose sound the AudioStreams built on this stream
 * send, and the factory that gives each link's received sound a render provider.
 */
public class LocalMediaStream
{
	private AudioCaptureProvider _audioCaptureProvider;
	private SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
	private SingleAction<byte[]> _onAudioCapture;
	private final SingleAction<byte[]> _relayAudioCapture = frame ->
	{
		SingleAction<byte[]> onAudioCapture = _onAudioCapture;
		if (onAudioCapture != null)
		{
			onAudioCapture.invoke(frame);
		}
	};

	/**
	 * Installs the default providers: the system's microphone, and a speaker line per link.
	 */
	public void initialize()
	{
		setAudioCaptureProvider(new SoundAudioCaptureProvider());
		setCreateAudioRenderProvider(e -> new SoundAudioRenderProvider());
	}

	public AudioCaptureProvider getAudioCaptureProvider()
	{
		return _audioCaptureProvider;
	}

	/**
	 * Replaces the capture provider; what the new one captures goes to this stream's AudioStreams.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value)
	{
		if (_audioCaptureProvider != null)
		{
			_audioCaptureProvider.removeOnCapture(_relayAudioCapture);
		}
		_audioCaptureProvider = value;
		if (value != null)
		{
			value.addOnCapture(_relayAudioCapture);
		}
	}

	public SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider()
	{
		return _createAudioRenderProvider;
	}

	public void setCreateAudioRenderProvider(SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> value)
	{
		_createAudioRenderProvider = value;
	}

	/**
	 * Raised with each captured 20 ms frame of 16-bit linear samples, volume and mute applied.
	 */
	SingleAction<byte[]> addOnAudioCapture(SingleAction<byte[]> value)
	{
		_onAudioCapture = Delegate.combine(_onAudioCapture, value);
		return value;
	}

	/**
	 * Opens the capture device on a thread of its own, then raises the args' OnSuccess, or
	 * OnFailure with the reason the device could not be opened.
	 */
	public void start(LocalStartArgs args)
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				if (_audioCaptureProvider != null)
				{
					_audioCaptureProvider.start();
				}
			}
			catch (Exception ex)
			{
				if (args.getOnFailure() != null)
				{
					args.getOnFailure().invoke(new LocalStartFailureArgs(ex));
				}
				return;
			}
			if (args.getOnSuccess() != null)
			{
				args.getOnSuccess().invoke(new LocalStartSuccessArgs(this));
			}
		}, "LocalMediaStream");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop()
	{
		if (_audioCaptureProvider != null)
		{
			_audioCaptureProvider.stop();
		}
	}

	public void muteAudio()
	{
		_audioCaptureProvider.mute();
	}

	public void unmuteAudio()
	{
		_audioCaptureProvider.unmute();
	}

	public boolean getAudioIsMuted()
	{
		return _audioCaptureProvider.getIsMuted();
	}

	/**
	 * The gain applied to the captured sound, 1 leaving it as it is.
	 */
	public float getAudioVolume()
	{
		return _audioCaptureProvider.getVolume();
	}

	public void setAudioVolume(float value)
	{
		_audioCaptureProvider.setVolume(value);
	}

	public String[] getAudioDeviceNames()
	{
		return _audioCaptureProvider.getDeviceNames();
	}
}
