package fm.icelink.webrtc;

import javax.sound.sampled.AudioFormat;

/**
 * The linear audio the providers exchange: 8000 Hz, 16-bit, mono, signed little-endian, in 20 ms
 * frames of 160 samples, the PCMU clock and packet time.
 */
final class Pcm
{
	static final AudioFormat Format = new AudioFormat(8000f, 16, 1, true, false);
	static final int FrameSamples = 160;
	static final int FrameBytes = FrameSamples * 2;

	/**
	 * Multiplies the samples in place by gain, clipping to the 16-bit range; 0 gives silence.
	 */
	static void scale(byte[] pcm, double gain)
	{
		// Unity gain leaves the samples untouched and skips the rounding pass.
		if (gain == 1.0)
		{
			return;
		}
		// An odd trailing byte is left as it is.
		for (int i = 0; i + 1 < pcm.length; i += 2)
		{
			int sample = (int)Math.round((short)((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) * gain);
			// Example: 20000 at gain 2 is 40000, clipped to 32767.
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
			pcm[i] = (byte)sample;
			pcm[i + 1] = (byte)(sample >> 8);
		}
	}
}
