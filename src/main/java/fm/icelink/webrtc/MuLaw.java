package fm.icelink.webrtc;

/**
 * G.711 mu-law (ITU-T G.711, the PCMU payload of RFC 3551): each 16-bit linear sample is
 * companded to one byte of sign, 3-bit segment and 4-bit step, the whole byte inverted.
 */
final class MuLaw
{
	private static final int _bias = 0x84;
	/**
	 * 32635 plus the bias of 132 is 32767, so the segment search can start at bit 14 (0x4000).
	 */
	private static final int _clip = 32635;

	/**
	 * Encodes 16-bit signed little-endian samples, one byte per sample.
	 */
	static byte[] encode(byte[] pcm)
	{
		byte[] encoded = new byte[pcm.length / 2];
		for (int i = 0; i < encoded.length; i++)
		{
			int sample = (short)((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			int sign = sample < 0 ? 0x80 : 0;
			int magnitude = Math.min(Math.abs(sample), _clip) + _bias;
			int segment = 7;
			// Example: sample 1000 gives magnitude 1132, top bit 10, segment 3 and step (1132 >>
			// 6) & 15 = 1, so the byte is ~0x31 = 0xCE; decoding it gives 988.
			for (int mask = 0x4000; (magnitude & mask) == 0 && segment > 0; mask >>= 1)
			{
				segment--;
			}
			int step = (magnitude >> (segment + 3)) & 0x0F;
			encoded[i] = (byte)~(sign | (segment << 4) | step);
		}
		return encoded;
	}

	/**
	 * Decodes mu-law bytes to 16-bit signed little-endian samples.
	 */
	static byte[] decode(byte[] encoded)
	{
		byte[] pcm = new byte[encoded.length * 2];
		for (int i = 0; i < encoded.length; i++)
		{
			int value = ~encoded[i] & 0xFF;
			int magnitude = ((((value & 0x0F) << 3) + _bias) << ((value >> 4) & 0x07)) - _bias;
			int sample = (value & 0x80) != 0 ? -magnitude : magnitude;
			pcm[2 * i] = (byte)sample;
			pcm[2 * i + 1] = (byte)(sample >> 8);
		}
		return pcm;
	}
}
