package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;
import fm.SingleFunction;

import java.awt.image.BufferedImage;

/**
 * The local side of media: the capture providers whose sound and video the AudioStreams and
 * VideoStreams built on this stream send, and the factories that give each link's received sound
 * and video a render provider.
 */
public class LocalMediaStream
{
	/**
	 * Attach a capture provider only through setAudioCaptureProvider, which is what hooks the
	 * relay up to it.
	 */
	private AudioCaptureProvider _audioCaptureProvider;
	private SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
	private SingleAction<byte[]> _onAudioCapture;
	/**
	 * There is one fixed relay per stream, so removeOnCapture detaches exactly what addOnCapture
	 * attached. The handler is read once into a local, so the value checked for null is the value
	 * invoked.
	 */
	private final SingleAction<byte[]> _relayAudioCapture = frame ->
	{
		SingleAction<byte[]> onAudioCapture = _onAudioCapture;
		if (onAudioCapture != null)
		{
			onAudioCapture.invoke(frame);
		}
	};
	private VideoCaptureProvider _videoCaptureProvider;
	private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;
	private SingleAction<BufferedImage> _onVideoCapture;
	private final SingleAction<BufferedImage> _relayVideoCapture = frame ->
	{
		SingleAction<BufferedImage> onVideoCapture = _onVideoCapture;
		if (onVideoCapture != null)
		{
			onVideoCapture.invoke(frame);
		}
	};
	/**
	 * These are the defaults until setVideoParameters: 320x240 at 15 frames per second. A provider
	 * set later is given the current values.
	 */
	private int _videoWidth = 320;
	private int _videoHeight = 240;
	private int _videoFrameRate = 15;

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
		// The old provider is detached before the swap, so frames it still captures no longer
		// reach the streams.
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
		// Each call adds one more handler; nothing here removes them.
		_onAudioCapture = Delegate.combine(_onAudioCapture, value);
		return value;
	}

	public VideoCaptureProvider getVideoCaptureProvider()
	{
		return _videoCaptureProvider;
	}

	/**
	 * Replaces the video capture provider; it takes this stream's video parameters, and what it
	 * captures goes to this stream's VideoStreams.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value)
	{
		if (_videoCaptureProvider != null)
		{
			_videoCaptureProvider.removeOnCapture(_relayVideoCapture);
		}
		_videoCaptureProvider = value;
		if (value != null)
		{
			// The parameters go in before the relay attaches, so no frame reaches the streams at
			// the old provider's size.
			value.setVideoParameters(_videoWidth, _videoHeight, _videoFrameRate);
			value.addOnCapture(_relayVideoCapture);
		}
	}

	public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider()
	{
		return _createVideoRenderProvider;
	}

	/**
	 * Sets the factory that gives each link a render provider for the video received on it.
	 */
	public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value)
	{
		_createVideoRenderProvider = value;
	}

	/**
	 * Raised with each captured frame, at the set size, while video is not muted.
	 */
	SingleAction<BufferedImage> addOnVideoCapture(SingleAction<BufferedImage> value)
	{
		_onVideoCapture = Delegate.combine(_onVideoCapture, value);
		return value;
	}

	/**
	 * Sets the size, in pixels, of the video to stream and the frames to stream per second.
	 */
	public void setVideoParameters(int width, int height, int frameRate)
	{
		_videoWidth = width;
		_videoHeight = height;
		_videoFrameRate = frameRate;
		// With no provider yet, the values are only stored; they are handed over when one is set.
		if (_videoCaptureProvider != null)
		{
			_videoCaptureProvider.setVideoParameters(width, height, frameRate);
		}
	}

	public int getVideoWidth()
	{
		return _videoWidth;
	}

	public int getVideoHeight()
	{
		return _videoHeight;
	}

	/**
	 * Opens the capture devices on a thread of its own, then raises the args' OnSuccess, or
	 * OnFailure with the reason a device could not be opened.
	 */
	public void start(LocalStartArgs args)
	{
		// OnSuccess and OnFailure run on this new thread, not the caller's. It is a daemon thread,
		// so it does not keep the JVM alive.
		Thread thread = new Thread(() ->
		{
			try
			{
				if (_audioCaptureProvider != null)
				{
					_audioCaptureProvider.start();
				}
				// If the audio provider throws, the video provider is not started and OnFailure is
				// raised.
				if (_videoCaptureProvider != null)
				{
					_videoCaptureProvider.start();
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
		if (_videoCaptureProvider != null)
		{
			_videoCaptureProvider.stop();
		}
	}

	/**
	 * The mute, volume and device methods need a capture provider set; with none, they throw
	 * NullPointerException.
	 */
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

	/**
	 * Stops sending video; the local preview goes on until muteVideoPreview.
	 */
	public void muteVideo()
	{
		_videoCaptureProvider.mute();
	}

	public void unmuteVideo()
	{
		_videoCaptureProvider.unmute();
	}

	public boolean getVideoIsMuted()
	{
		return _videoCaptureProvider.getIsMuted();
	}

	/**
	 * Stops showing the captured video in the capture provider's preview.
	 */
	public void muteVideoPreview()
	{
		_videoCaptureProvider.getPreview().mute();
	}

	public void unmuteVideoPreview()
	{
		_videoCaptureProvider.getPreview().unmute();
	}

	public String[] getVideoDeviceNames()
	{
		return _videoCaptureProvider.getDeviceNames();
	}
}
