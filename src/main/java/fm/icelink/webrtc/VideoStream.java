package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.Log;
import fm.SingleFunction;
import fm.icelink.Link;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.vpx.VP8Decoder;
import org.jcodec.codecs.vpx.VP8Encoder;
import org.jcodec.codecs.vpx.VPXBooleanEncoder;
import org.jcodec.codecs.vpx.VPXConst;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;
import org.jcodec.scale.Yuv420jToRgb;

/**
 * A video stream in VP8 (RFC 6386) over RTP (RFC 7741; a dynamic payload type, 90000 Hz). The
 * frames a LocalMediaStream captures are encoded, each as a key frame, at the stream's video size
 * and sent on every link of the stream that is up; what arrives on a link is reassembled, decoded
 * and shown through the render provider the LocalMediaStream's factory gave that link when it
 * came up.
 */
public class VideoStream extends Stream
{
	/**
	 * The quantizer index every frame is encoded with (0 finest, 127 coarsest).
	 */
	private static final int Quantizer = 20;

	private final StreamFormat _format;
	private final LocalMediaStream _localStream;
	/**
	 * There is one packetizer per link, so each peer's frame reassembly is kept apart. The map is
	 * concurrent because link events, packets and captures may come on different threads.
	 */
	private final ConcurrentHashMap<Link, Vp8Packetizer> _links = new ConcurrentHashMap<Link, Vp8Packetizer>();
	/**
	 * One encoder serves all links: each captured frame is encoded once, and the same payloads go
	 * to every link.
	 */
	private final VP8Encoder _encoder = VP8Encoder.createVP8Encoder(Quantizer);
	/**
	 * The starting timestamp is random, and _clockStart makes later timestamps count on from it.
	 */
	private final long _timestampBase = LockedRandomizer.next(Integer.MAX_VALUE);
	private final long _clockStart = System.nanoTime();

	public VideoStream(LocalMediaStream localMediaStream, boolean offerDtls)
	{
		super(StreamType.Video, new StreamFormat("VP8", 90000));
		_format = getFormats()[0];
		_localStream = localMediaStream;
		setOfferDtls(offerDtls);
		addOnLinkUp(this::linkUp);
		addOnLinkDown(this::linkDown);
		addOnLinkReceiveRTP(this::receive);
		localMediaStream.addOnVideoCapture(this::send);
	}

	private void linkUp(LinkUpArgs e)
	{
		Link link = e.getLink();
		SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> create = _localStream.getCreateVideoRenderProvider();
		if (create != null)
		{
			// Without a factory, the link gets no provider, and video received on it is never
			// decoded.
			link.setDynamicValue(LinkExtensions.VideoRenderProviderKey, create.invoke(new CreateVideoRenderProviderArgs(link)));
		}
		// The packetizer is put after the provider is stored, so receive never finds a packetizer
		// for a link whose provider is still being created.
		_links.put(link, new Vp8Packetizer());
	}

	private void linkDown(LinkDownArgs e)
	{
		_links.remove(e.getLink());
		e.getLink().unsetDynamicValue(LinkExtensions.VideoRenderProviderKey);
	}

	/**
	 * Adds a received packet to the link's frame; a completed key frame is decoded and rendered.
	 * Packets of a payload type the stream does not know are dropped, and so are packets and
	 * frames that cannot be read (inter frames among them).
	 */
	private void receive(LinkReceiveRTPArgs e)
	{
		Vp8Packetizer packetizer = _links.get(e.getLink());
		VideoRenderProvider provider = LinkExtensions.getLocalVideoRenderProvider(e.getLink());
		if (packetizer == null || e.getStreamFormat() == null)
		{
			return;
		}
		try
		{
			byte[] frame = packetizer.depacketize(e.getPacket());
			BufferedImage image = frame == null || provider == null ? null : decode(frame);
			if (image != null)
			{
				provider.render(image);
			}
		}
		catch (Exception ex)
		{
			Log.warn("Could not read received video.", ex);
		}
	}

	/**
	 * Encodes a captured frame and sends it on every link that is up, the marker bit on its last
	 * packet. The timestamp is the capture time on the 90 kHz clock; each link's stream numbers
	 * the packets and gives them its SSRC.
	 */
	private void send(BufferedImage image)
	{
		if (_links.isEmpty())
		{
			return;
		}
		// This converts nanoseconds to the 90 kHz clock: multiplying by 9/100000 equals
		// multiplying by 90000/10^9, so one second adds 90000. The result is masked to 32 bits, so
		// it wraps as RTP timestamps do.
		long timestamp = (_timestampBase + (System.nanoTime() - _clockStart) * 9 / 100000) & 0xFFFFFFFFL;
		byte[][] payloads = Vp8Packetizer.packetize(encode(image));
		for (Link link : _links.keySet())
		{
			for (int i = 0; i < payloads.length; i++)
			{
				// A new packet is made per link, because each link numbers the packets and sets
				// its own SSRC.
				RTPPacket packet = new RTPPacket(payloads[i]);
				packet.setTimestamp(timestamp);
				packet.setMarker(i == payloads.length - 1);
				// A failure on one link is logged, and the remaining packets and links still go
				// out.
				try
				{
					link.sendRTP(this, _format, packet);
				}
				catch (Exception ex)
				{
					Log.error("Could not send video.", ex);
				}
			}
		}
	}

	/**
	 * Encodes an image (cut to even dimensions, as 4:2:0 needs) as a VP8 key frame.
	 */
	private byte[] encode(BufferedImage image)
	{
		// Example: 321x241 is cut to 320x240, dropping the last column and row.
		int width = image.getWidth() & ~1, height = image.getHeight() & ~1;
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		Picture rgb = Picture.create(width, height, ColorSpace.RGB);
		byte[] data = rgb.getPlaneData(0);
		for (int i = 0; i < pixels.length; i++)
		{
			// Samples are stored offset by -128 (0 becomes -128, 255 becomes 127); decode adds the
			// 128 back.
			data[3 * i] = (byte)(((pixels[i] >> 16) & 0xFF) - 128);
			data[3 * i + 1] = (byte)(((pixels[i] >> 8) & 0xFF) - 128);
			data[3 * i + 2] = (byte)((pixels[i] & 0xFF) - 128);
		}
		Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
		new RgbToYuv420j().transform(rgb, yuv);
		ByteBuffer frame = _encoder.encodeFrame(yuv, ByteBuffer.allocate(width * height * 3)).getData();
		// Macroblocks are 16x16, rounded up: 320x240 gives 20 × 15 = 300.
		return withModeHeader(frame, ((width + 15) >> 4) * ((height + 15) >> 4));
	}

	/**
	 * Replaces the encoder's first partition (frame header and macroblock modes) with one that
	 * codes the same frame: every macroblock DC-predicted at the encoder's quantizer and carrying
	 * coefficients, but with mb_no_skip_coeff set and no segmentation or loop filter, the form
	 * every VP8 decoder, the one used here included, reads (RFC 6386 sections 9 and 19.2). The
	 * frame tag, start code, size and the coefficient partition are kept.
	 */
	private static byte[] withModeHeader(ByteBuffer frame, int macroblocks)
	{
		// Bits 5 to 23 of the three-byte frame tag hold the size of the first partition.
		int firstSize = ((frame.get(0) & 0xFF) | (frame.get(1) & 0xFF) << 8 | (frame.get(2) & 0xFF) << 16) >>> 5;
		ByteBuffer partition = ByteBuffer.allocate(1024 + macroblocks * 2);
		VPXBooleanEncoder header = new VPXBooleanEncoder(partition);
		// color space, clamping, segmentation, filter type, level, sharpness, filter deltas, partitions
		writeLiteral(header, 0, 1 + 1 + 1 + 1 + 6 + 3 + 1 + 2);
		// This must equal the encoder's quantizer, or the kept coefficients are dequantized at the
		// wrong scale.
		writeLiteral(header, Quantizer, 7);
		// no quantizer deltas; refresh_entropy_probs
		writeLiteral(header, 0, 5 + 1);
		// One "no update" flag is written per token probability, so the decoder keeps its default
		// probabilities.
		for (int[][][] band : VPXConst.tokenProbUpdateFlagProbs)
		{
			for (int[][] context : band)
			{
				for (int[] probabilities : context)
				{
					for (int probability : probabilities)
					{
						header.writeBit(probability, 0);
					}
				}
			}
		}
		// mb_no_skip_coeff, prob_skip_false
		writeLiteral(header, 1, 1);
		writeLiteral(header, 255, 8);
		for (int i = 0; i < macroblocks; i++)
		{
			// not skipped; luma DC_PRED in the key frame mode tree; chroma DC_PRED
			header.writeBit(255, 0);
			header.writeBit(145, 1);
			header.writeBit(156, 0);
			header.writeBit(163, 0);
			header.writeBit(142, 0);
		}
		header.stop();
		partition.flip();
		// Everything after the 10-byte key frame header and the old first partition is the
		// coefficient data that is kept.
		int tokensSize = frame.remaining() - 10 - firstSize;
		byte[] result = new byte[10 + partition.remaining() + tokensSize];
		// key frame, version 0, shown, first partition size
		int tag = partition.remaining() << 5 | 0x10;
		result[0] = (byte)tag;
		result[1] = (byte)(tag >> 8);
		result[2] = (byte)(tag >> 16);
		frame.position(3);
		frame.get(result, 3, 7);
		partition.get(result, 10, partition.remaining());
		frame.position(10 + firstSize);
		frame.get(result, result.length - tokensSize, tokensSize);
		return result;
	}

	private static void writeLiteral(VPXBooleanEncoder encoder, int value, int bits)
	{
		for (int bit = bits - 1; bit >= 0; bit--)
		{
			encoder.writeBit(128, (value >> bit) & 1);
		}
	}

	/**
	 * Decodes a VP8 key frame to an RGB image of the size its header gives; null for an inter
	 * frame.
	 */
	private static BufferedImage decode(byte[] frame)
	{
		if ((frame[0] & 1) != 0)
		{
			return null;
		}
		// The low 14 bits are the size; the top two, a scaling code, are ignored. Example: bytes
		// 0x40 0x01 give 320.
		int width = (frame[6] & 0xFF) | (frame[7] & 0x3F) << 8;
		int height = (frame[8] & 0xFF) | (frame[9] & 0x3F) << 8;
		Picture yuv = new VP8Decoder().decodeFrame(ByteBuffer.wrap(frame), Picture.create(width, height, ColorSpace.YUV420).getData());
		Picture rgb = Picture.create(width, height, ColorSpace.RGB);
		new Yuv420jToRgb().transform(yuv, rgb);
		byte[] data = rgb.getPlaneData(0);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}
}
