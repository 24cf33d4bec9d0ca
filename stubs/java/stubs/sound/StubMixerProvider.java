// A stand-in sound device for machines without a sound card, found through META-INF/services
// on the test class path: one mixer (StubMixer).
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider
{
	static final Mixer.Info Info = new Mixer.Info("Stub Sound Device", "stubs", "stand-in", "1") {};
	private static final StubMixer _mixer = new StubMixer();

	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { Info }; }

	public Mixer getMixer(Mixer.Info info)
	{
		if (info == null || info == Info) { return _mixer; }
		throw new IllegalArgumentException();
	}
}
