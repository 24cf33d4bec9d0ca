package fm.icelink.webrtc.applet;

import fm.Crypto;
import fm.DoubleAction;
import fm.Log;
import fm.LogLevel;
import fm.Serializer;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.AcceptArgs;
import fm.icelink.AcceptCompleteArgs;
import fm.icelink.AcceptFailureArgs;
import fm.icelink.AcceptSuccessArgs;
import fm.icelink.Candidate;
import fm.icelink.CloseArgs;
import fm.icelink.CloseCompleteArgs;
import fm.icelink.CreateArgs;
import fm.icelink.CreateCompleteArgs;
import fm.icelink.CreateFailureArgs;
import fm.icelink.CreateSuccessArgs;
import fm.icelink.Direction;
import fm.icelink.Link;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkInitArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.webrtc.AudioRenderProvider;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.CreateAudioRenderProviderArgs;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.DataChannelInfo;
import fm.icelink.webrtc.DataChannelReceiveArgs;
import fm.icelink.webrtc.DataChannelStream;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.LocalStartArgs;
import fm.icelink.webrtc.LocalStartFailureArgs;
import fm.icelink.webrtc.LocalStartSuccessArgs;
import fm.icelink.webrtc.ReliableDataChannel;
import fm.icelink.webrtc.ReliableDataReceiveArgs;
import fm.icelink.webrtc.ReliableDataStream;
import fm.icelink.webrtc.SoundAudioCaptureProvider;
import fm.icelink.webrtc.SoundAudioRenderProvider;
import fm.icelink.webrtc.VideoCaptureProvider;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoSource;
import fm.icelink.webrtc.VideoStream;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

/**
* Provides remotable access to core IceLink functionality.
*/
public class CoreApplet extends BaseApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * The managers are static, so all CoreApplet instances loaded by the same class loader share
	 * them. An ID issued by one instance resolves in any other.
	 */
	static StreamManager sm = new StreamManager();
	static AudioStreamManager asm = new AudioStreamManager();
	static VideoStreamManager vsm = new VideoStreamManager();
	static DataChannelStreamManager dcsm = new DataChannelStreamManager();
	static ReliableDataStreamManager rdsm = new ReliableDataStreamManager();
	static LocalMediaStreamManager lmsm = new LocalMediaStreamManager();
	static LinkManager lm = new LinkManager();

	RemotingServer remotingServer;

	/**
	* Initializes this <c>CoreApplet</c> instance.
	*/
	public CoreApplet() {

		// start remoting server
		this.remotingServer = new RemotingServer();
		// The remoting server is opened in the constructor so that getRemotingPort and the render
		// providers created later always have a live server to use.
		this.remotingServer.open();
	}

	/**
	* Closes the remoting server when the page unloads the applet.
	*/
	@Override
	public void destroy() {
		this.remotingServer.close();
	}

	/**
	* Attaches a log callback.
	*
	* @param logLevel The logging level.
	* @param callbacks The <c>Log</c> callback methods to be called when events occur.
	*/
	public void attachLog(final int logLevel, final JSObject callbacks) {
		// The level comes from the numeric value sent by script. Any value getByAssignedValue does
		// not map is passed to setLevel as is.
		logProvider.setLevel(LogLevel.getByAssignedValue(logLevel));
		logProvider.setCallback(new SingleAction<String>() {
			public void invoke(String text) {
            	// Once the page reports it is unloading, log lines are no longer pushed into
            	// script. Every other JavaScript callback in this class checks the same flag
            	// before calling into the page.
            	if (!getIsUnloading()) {
                	callbacks.call("callback", text);
				}
			}
		});
	}

	/**
	 * This flag is set from script through setIsUnloading. It is read on callback threads, so page
	 * teardown is expected to flip it before script objects go away.
	 */
	private boolean isUnloading = false;

	/**
	* Gets whether or not the applet is unloading.
	*
	* @return Whether or not the applet is unloading.
	*/
	public boolean getIsUnloading() {
		return this.isUnloading;
	}

	/**
    * Set whether or not the applet is unloading.
	*
	* @param value Whether or not the applet is unloading.
    */
	public void setIsUnloading(boolean value) {
		this.isUnloading = value;
	}

	/**
	* Gets the port that the remoting server is using.
	*
	* @return The port that the remoting server is using.
	*/
	public int getRemotingPort() {
		return this.remotingServer.getLocalPort();
	}

	/**
	* Creates an <c>AudioStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance containing the audio to stream.
	* @param offerDtls Specifies whether or not to offer DTLS during handshakes.
	*
	* @return The ID of the created <c>AudioStream</c> instance.
	*/
	public String as_create(final String localMediaStreamId, final boolean offerDtls) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					Log.debug("Creating AudioStream.");
					AudioStream as = new AudioStream(lms, offerDtls);
					// The typed manager assigns the ID; the shared manager is then keyed by that
					// same ID, not by one of its own.
					String id = asm.put(as);
					// The stream is registered twice under the same ID. The typed manager serves
					// the as_ methods, and the shared stream manager lets l_initialize and the s_
					// accessors resolve a stream of any kind.
					sm.put(as, id);
					return id;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// On any failure, including construction, script receives null instead of an
					// ID.
					return null;
				}
			}
		});
	}

	/**
	* Destroys an <c>AudioStream</c> instance.
	*
	* @param audioStreamId The ID of the <c>AudioStream</c> instance.
	*/
	public void as_destroy(final String audioStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Log.debug("Destroying AudioStream.");
					// The shared entry is dropped first and the typed manager's removal result is
					// returned. If the shared removal throws, the typed entry stays registered.
					sm.remove(audioStreamId);
					return asm.remove(audioStreamId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Creates a <c>VideoStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance containing the video to stream.
	* @param offerDtls Specifies whether or not to offer DTLS during handshakes.
	*/
	public String vs_create(final String localMediaStreamId, final boolean offerDtls) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					Log.debug("Creating VideoStream.");
					VideoStream vs = new VideoStream(lms, offerDtls);
					String id = vsm.put(vs);
					// The ID comes from the video manager and is reused as the shared stream key,
					// as in as_create.
					sm.put(vs, id);
					return id;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Destroys an <c>VideoStream</c> instance.
	*
	* @param videoStreamId The ID of the <c>VideoStream</c> instance.
	*/
	public void vs_destroy(final String videoStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Log.debug("Destroying VideoStream.");
					// Same two-step removal as as_destroy: shared registry first, then the typed
					// manager, whose result is returned.
					sm.remove(videoStreamId);
					return vsm.remove(videoStreamId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	 * These are pending channel descriptions collected by dcs_cache. They are consumed by the next
	 * dcs_create, and they belong to this instance only, not to the static managers.
	 */
	private List<DataChannelInfo> dataChannelInfos = new ArrayList<DataChannelInfo>();

	/**
	* Caches a <c>DataChannelInfo</c> instance for use when creating a <c>DataChannelStream</c> instance.
	*
	* @param dataChannelInfoJson A JSON-serialized <c>DataChannelInfo</c> instance.
	* @param callbacks The <c>DataChannelStream</c> callback methods to be called when events occur.
	*/
	public void dcs_cache(final String dataChannelInfoJson, final JSObject callbacks) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// create data channel info
					DataChannelInfo dci = DataChannelInfo.fromJson(dataChannelInfoJson);
					// The receive handler keeps the script callback object. It reports the sending
					// link by the ID the link manager assigned it.
					dci.setOnReceive(new SingleAction<DataChannelReceiveArgs>() {
						@Override
						public void invoke(DataChannelReceiveArgs e) {
							Log.debug("Invoking DataChannelStream receive callback.");
                        	if (!getIsUnloading()) {
								callbacks.call("onReceive", e.toJson(), BaseManager.getId(e.getLink()));
							}
						}
					});

					// cache
					Log.debug("Caching DataChannelInfo.");
					// Entries are only appended; nothing removes duplicates, so caching the same
					// JSON twice yields two channels.
					dataChannelInfos.add(dci);
				}
				catch (Exception ex) {
					// If parsing fails, nothing is cached and the caller gets no signal beyond the
					// printed stack trace.
					ex.printStackTrace();
				}
				return null;
			}
		});
	}

	/**
	* Creates an <c>DataChannelStream</c> instance using cached <c>DataChannelInfo</c> instances.
	*
	* @param offerDtls Specifies whether or not to offer DTLS during handshakes.
	*/
	public String dcs_create(final boolean offerDtls) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// create data channel stream
					Log.debug("Creating DataChannelStream.");
					// Every channel cached since the last create goes into this stream. With an
					// empty cache the stream is built from a zero-length array.
					DataChannelStream dcs = new DataChannelStream(dataChannelInfos.toArray(new DataChannelInfo[dataChannelInfos.size()]), offerDtls);
					String id = dcsm.put(dcs);
					sm.put(dcs, id);

					// clear data channel info cache
					Log.debug("Clearing DataChannelInfo cache.");
					// The cache is replaced only after the stream is registered. If construction
					// throws, the cached channels remain for the next dcs_create call.
					dataChannelInfos = new ArrayList<DataChannelInfo>();
					return id;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Destroys an <c>DataChannelStream</c> instance.
	*
	* @param dataChannelStreamId The ID of the <c>DataChannelStream</c> instance.
	*/
	public void dcs_destroy(final String dataChannelStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Log.debug("Destroying DataChannelStream.");
					sm.remove(dataChannelStreamId);
					return dcsm.remove(dataChannelStreamId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	 * These are pending reliable channels, consumed by the next rds_create. They belong to this
	 * instance only.
	 */
	private List<ReliableDataChannel> reliableDataChannels = new ArrayList<ReliableDataChannel>();

	/**
	* Caches a <c>ReliableDataChannel</c> instance for use when creating a <c>ReliableDataStream</c> instance.
	*
	* @param reliableDataChannelJson A JSON-serialized <c>ReliableDataChannel</c> instance.
	* @param callbacks The <c>ReliableDataStream</c> callback methods to be called when events occur.
	*/
	public void rds_cache(final String reliableDataChannelJson, final JSObject callbacks) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// create reliable data channel
					ReliableDataChannel rdc = ReliableDataChannel.fromJson(reliableDataChannelJson);
					rdc.setOnReceive(new SingleAction<ReliableDataReceiveArgs>() {
						@Override
						public void invoke(ReliableDataReceiveArgs e) {
							Log.debug("Invoking ReliableDataStream receive callback.");
                        	if (!getIsUnloading()) {
								callbacks.call("onReceive", e.toJson(), BaseManager.getId(e.getLink()));
							}
						}
					});

					// cache
					Log.debug("Caching ReliableDataChannel.");
					// Entries are only appended; caching the same channel twice produces two
					// entries.
					reliableDataChannels.add(rdc);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		});
	}

	/**
	* Creates an <c>ReliableDataStream</c> instance using cached <c>ReliableDataChannel</c> instances.
	*/
	public String rds_create() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// create reliable data stream
					Log.debug("Creating ReliableDataStream.");
					// All reliable channels cached since the last create go into this stream. An
					// empty cache gives a zero-length array.
					ReliableDataStream rds = new ReliableDataStream(reliableDataChannels.toArray(new ReliableDataChannel[reliableDataChannels.size()]));
					String id = rdsm.put(rds);
					sm.put(rds, id);

					// clear reliable data channel cache
					Log.debug("Clearing ReliableDataChannel cache.");
					// The cache is reset only after the stream is registered, so a failed create
					// leaves the cached channels in place.
					reliableDataChannels = new ArrayList<ReliableDataChannel>();
					return id;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Destroys an <c>ReliableDataStream</c> instance.
	*
	* @param reliableDataStreamId The ID of the <c>ReliableDataStream</c> instance.
	*/
	public void rds_destroy(final String reliableDataStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Log.debug("Destroying ReliableDataStream.");
					sm.remove(reliableDataStreamId);
					// Shared registry first, then the typed manager, whose result is returned.
					return rdsm.remove(reliableDataStreamId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Creates a <c>LocalMediaStream</c> instance.
	*
	* @param defaultVideoPreviewScale The default video preview scale (see <c>LayoutScale</c>).
	* @param defaultVideoScale The default video scale (see <c>LayoutScale</c>).
	* @param defaultVideoSource The default video source (see <c>VideoSource</c>).
	*/
	public String lms_create(final int defaultVideoPreviewScale, final int defaultVideoScale, final int defaultVideoSource) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// The browser flags below feed the debug log; the Safari flag is also handed
					// to the audio capture provider.
					boolean isChrome = false;
					boolean isExplorer = false;
					boolean isFirefox = false;
					boolean isSafari = false;
                    boolean isOpera = false;
					try {
						String userAgent = getUserAgent();
						Log.debug("Detected user-agent: " + userAgent);
						isChrome = userAgent.indexOf("Chrome") > -1;
						isExplorer = userAgent.indexOf("MSIE") > -1;
                    	isFirefox = userAgent.indexOf("Firefox") > -1;
                    	isSafari = userAgent.indexOf("Safari") > -1;
                        isOpera = userAgent.indexOf("Presto") > -1;
                    	// Chrome user-agent strings also contain "Safari". Without this reset,
                    	// Chrome would be logged as both browsers.
                    	if (isChrome && isSafari) { isSafari = false; }
						if (isChrome) { Log.debug("Detected Chrome user-agent: " + userAgent); }
						if (isExplorer) { Log.debug("Detected Internet Explorer user-agent: " + userAgent); }
						if (isFirefox) { Log.debug("Detected Firefox user-agent: " + userAgent); }
						if (isSafari) { Log.debug("Detected Safari user-agent: " + userAgent); }
                        if (isOpera) { Log.debug("Detected Opera user-agent: " + userAgent); }
					}
					catch (Exception ex) {}

					// create local media stream
					Log.debug("Creating LocalMediaStream.");
					LocalMediaStream lms = new LocalMediaStream();
                    // initialize runs before any provider is attached. The providers set next
                    // replace whatever defaults it may install.
                    lms.initialize();
					// The Safari option follows the user-agent detection above.
					final boolean safari = isSafari;
					lms.setAudioCaptureProvider(new SoundAudioCaptureProvider() {{ setIsSafari(safari); }});
					// Only VideoSource.Screen selects screen capture; every other value, including
					// unmapped ones, selects camera capture. Both kinds preview through the
					// remoting server at the preview scale.
					if (VideoSource.getByAssignedValue(defaultVideoSource) == VideoSource.Screen) {
						lms.setVideoCaptureProvider(new RemotingScreenCaptureProvider(new RemotingVideoRenderProvider(remotingServer, LayoutScale.getByAssignedValue(defaultVideoPreviewScale))));
					} else {
						lms.setVideoCaptureProvider(new RemotingSarxosVideoCaptureProvider(new RemotingVideoRenderProvider(remotingServer, LayoutScale.getByAssignedValue(defaultVideoPreviewScale))));
					}
					// A new sound render provider is created for each request, so remote audio
					// streams never share an instance.
					lms.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>() {
						@Override
						public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e) {
							return new SoundAudioRenderProvider();
						}
					});
					lms.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
						@Override
						public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) {
							// A new remoting render provider is created for each remote video,
							// always at the default video scale captured when this method was
							// called.
							return new RemotingVideoRenderProvider(remotingServer, LayoutScale.getByAssignedValue(defaultVideoScale));
						}
					});

					// return
					return lmsm.put(lms);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Destroys a <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	*/
	public void lms_destroy(final String localMediaStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// destroy
					Log.debug("Destroying LocalMediaStream.");
					// Only the local media stream registry entry is removed. Audio or video
					// streams built on it stay registered until their own destroy call.
					return lmsm.remove(localMediaStreamId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Mutes audio on the specified <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	*/
	public void lms_muteAudio(final String localMediaStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// mute
					Log.debug("Invoking LocalMediaStream.muteAudio().");
					// A missing stream is reported through the same catch as any other failure:
					// the stack is printed and the call returns normally.
					if (lms == null) { throw new Exception("Local media stream not found."); }
					lms.muteAudio();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Mutes video on the specified <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	*/
	public void lms_muteVideo(final String localMediaStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// mute
					Log.debug("Invoking LocalMediaStream.muteVideo().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					lms.muteVideo();
					// Muting video also mutes the local preview, so the local view goes dark
					// together with the outgoing video.
					lms.muteVideoPreview();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Unmutes audio on the specified <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	*/
	public void lms_unmuteAudio(final String localMediaStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// unmute
					Log.debug("Invoking LocalMediaStream.unmuteAudio().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					lms.unmuteAudio();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Unmutes video on the specified <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	*/
	public void lms_unmuteVideo(final String localMediaStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// unmute
					Log.debug("Invoking LocalMediaStream.unmuteVideo().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					lms.unmuteVideo();
					// The preview is unmuted together with the outgoing video, mirroring
					// lms_muteVideo.
					lms.unmuteVideoPreview();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Gets the local audio volume applied to the <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @return The local audio volume applied to the <c>LocalMediaStream</c> instance.
	*/
	public float lms_getAudioVolume(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Float>() {
			public Float run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					float returnValue;

					// get
					Log.debug("Invoking LocalMediaStream.getAudioVolume().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					returnValue = lms.getAudioVolume();

					// return
					return returnValue;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// If the lookup fails or the stream is missing, script reads full volume
					// (1.0), not zero.
					return 1.0f;
				}
			}
		});
	}

	/**
	* Sets the local audio volume applied to the <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @param volume The local audio volume to be applied to the <c>LocalMediaStream</c> instance.
	*/
	public void lms_setAudioVolume(final String localMediaStreamId, final float volume) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// set
					Log.debug("Invoking LocalMediaStream.setAudioVolume().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					lms.setAudioVolume(volume);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Gets whether or not the audio on the <c>LocalMediaStream</c> instance is muted.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @return Whether or not the audio on the <c>LocalMediaStream</c> instance is muted.
	*/
	public boolean lms_getAudioIsMuted(final String localMediaStreamId) {
		// Unlike most bridge methods, this one is not wrapped in doPrivileged. It runs with the
		// calling script's permissions.
		try {

			// get objects
			LocalMediaStream lms = lmsm.get(localMediaStreamId);
			boolean returnValue;

			// get
			Log.debug("Invoking LocalMediaStream.getAudioIsMuted().");
			if (lms == null) { throw new Exception("Local media stream not found."); }
			returnValue = lms.getAudioIsMuted();

			// return
			return returnValue;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Missing streams and errors read as not muted.
			return false;
		}
	}

	/**
	* Gets whether or not the video on the <c>LocalMediaStream</c> instance is muted.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @return Whether or not the video on the <c>LocalMediaStream</c> instance is muted.
	*/
	public boolean lms_getVideoIsMuted(final String localMediaStreamId) {
		// Like lms_getAudioIsMuted, this is not wrapped in doPrivileged, and it reports false when
		// anything fails.
		try {

			// get objects
			LocalMediaStream lms = lmsm.get(localMediaStreamId);
			boolean returnValue;

			// get
			Log.debug("Invoking LocalMediaStream.getVideoIsMuted().");
			if (lms == null) { throw new Exception("Local media stream not found."); }
			returnValue = lms.getVideoIsMuted();

			// return
			return returnValue;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	* Sets the desired video parameters for the <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @param videoWidth The desired width, in pixels, of the video to be streamed.
	* @param videoHeight The desired height, in pixels, of the video to be streamed.
	* @param videoFrameRate The number of frames to stream per second.
	*/
	public void lms_setVideoParameters(final String localMediaStreamId, final int videoWidth, final int videoHeight, final int videoFrameRate) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// set
					Log.debug("Invoking LocalMediaStream.setVideoParameters().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					// The values are passed straight through; no range checks happen here.
					lms.setVideoParameters(videoWidth, videoHeight, videoFrameRate);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Starts streaming on the specified <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @param startArgsJson A JSON-serialized <c>LocalStartArgs</c> instance.
	* @param callbacks The <c>LocalMediaStream</c> callback methods to be called when events occur.
	*/
	public void lms_start(final String localMediaStreamId, final String startArgsJson, final JSObject callbacks) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					LocalStartArgs wsArgs = LocalStartArgs.fromJson(startArgsJson);
					// Both callbacks are attached before the stream lookup is checked. If the ID
					// is unknown, neither fires and script hears nothing.
					wsArgs.setOnFailure(new SingleAction<LocalStartFailureArgs>() {
						public void invoke(LocalStartFailureArgs e) {
							Log.debug("Invoking LocalMediaStream.start failure callback.");
                        	if (!getIsUnloading()) {
								callbacks.call("onFailure", e.toJson());
							}
						}
					});
					wsArgs.setOnSuccess(new SingleAction<LocalStartSuccessArgs>() {
						public void invoke(LocalStartSuccessArgs e) {
							Log.debug("Invoking LocalMediaStream.start success callback.");
							// When there is no capture provider or the provider returns null
							// names, script receives an empty JSON array instead of null.
							String audioDeviceNamesJson = "[]";
							String videoDeviceNamesJson = "[]";
							if (e.getLocalStream().getAudioCaptureProvider() != null) {
								String[] audioDeviceNames = e.getLocalStream().getAudioDeviceNames();
								if (audioDeviceNames != null) {
									audioDeviceNamesJson = Serializer.serializeStringArray(audioDeviceNames);
								}
							}
							if (e.getLocalStream().getVideoCaptureProvider() != null) {
								String[] videoDeviceNames = e.getLocalStream().getVideoDeviceNames();
								if (videoDeviceNames != null) {
									videoDeviceNamesJson = Serializer.serializeStringArray(videoDeviceNames);
								}
							}
                        	if (!getIsUnloading()) {
								// The success callback gets three arguments: the event JSON, the
								// audio device names, and the video device names.
								callbacks.call("onSuccess", e.toJson(), audioDeviceNamesJson, videoDeviceNamesJson);
							}
						}
					});

					// start
					Log.debug("Invoking LocalMediaStream.start(...).");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					// start is given the args object carrying the callbacks above, so results
					// arrive asynchronously on those callbacks.
					lms.start(wsArgs);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Stops streaming on the specified <c>LocalMediaStream</c> instance.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	*/
	public void lms_stop(final String localMediaStreamId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);

					// stop
					Log.debug("Invoking LocalMediaStream.stop().");
					if (lms == null) { throw new Exception("Local media stream not found."); }
					lms.stop();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Creates a <c>Link</c> instance.
	*
	* @return The ID of the created <c>Link</c> instance.
	*/
	public String l_create() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {

					// create
					Log.debug("Creating Link.");
					Link l = new Link();
					// The new link is registered before initialization. Script must call
					// l_initialize with this ID before using the link for anything else.
					return lm.put(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Destroys a <c>Link</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance to destroy.
	*/
	public void l_destroy(final String linkId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// destroy
					Log.debug("Destroying Link.");
					// This only drops the registry entry and does not close the link. Closing is
					// done through l_close1 or l_close3.
					return lm.remove(linkId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	* Initializes the <c>Link</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance to initialize.
	* @param serverAddressesJson A JSON-serialized array of server addresses to use to gather ICE candidates.
	* @param relayUsernamesJson A JSON-serialized array of usernames to use to authenticate with relay servers.
	* @param relayPasswordsJson A JSON-serialized array of passwords to use to authenticate with relay servers.
	* @param relayRealmsJson A JSON-serialized array of relay realms to use to authenticate with relay servers.
	* @param streamIdsJson A JSON-serialized array of stream IDs to use to create the <c>Link</c> instance.
	* @param callbacks The <c>Link</c> callback methods to be called when events occur.
	*/
	public void l_initialize(final String linkId, final String serverAddressesJson, final String relayUsernamesJson, final String relayPasswordsJson, final String relayRealmsJson, final String streamIdsJson, final JSObject callbacks) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get ice servers
					String[] serverAddresses = Serializer.deserializeStringArray(serverAddressesJson);
					String[] relayUsernames = Serializer.deserializeStringArray(relayUsernamesJson);
					String[] relayPasswords = Serializer.deserializeStringArray(relayPasswordsJson);
					String[] relayRealms = Serializer.deserializeStringArray(relayRealmsJson);
					// Each argument is a JSON array. The relay username, password and realm arrays
					// are passed to the link unchanged, so any pairing between them by position is
					// up to Link.
					String[] streamIds = Serializer.deserializeStringArray(streamIdsJson);

					// get objects
					Link l = lm.get(linkId);
					// Streams appear in the order of the IDs given. Each is resolved from the
					// shared registry, so audio, video and data stream IDs can be mixed.
					Stream[] streams = new Stream[streamIds.length];
					for (int i = 0; i < streamIds.length; i++) {
						// The result of each lookup goes into the array unchecked, so the array
						// holds whatever sm.get returns for an unknown ID.
						streams[i] = sm.get(streamIds[i]);
					}

					// initialize
					Log.debug("Invoking Link.initialize(...).");
					if (l == null) { throw new Exception("Link not found."); }
					// The link events are wired up inside the initialize callback, and onComplete
					// is sent last. That way script never receives onComplete before the event
					// handlers exist.
					l.initialize(serverAddresses, relayUsernames, relayPasswords, relayRealms, streams, new SingleAction<Link>() {
						public void invoke(final Link link) {
							Log.debug("Attaching Link events.");

							// on init
							l.addOnInit(new SingleAction<LinkInitArgs>() {
								public void invoke(LinkInitArgs e) {
                                	Log.debug("Invoking Link OnInit event.");
                                	if (!getIsUnloading()) {
                                    	callbacks.call("onInit", e.toJson());
                                	}
								}
							});

							// on offer/answer
							l.addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
								public void invoke(LinkOfferAnswerArgs e) {
                                	Log.debug("Invoking Link OnOfferAnswer event.");
                                	if (!getIsUnloading()) {
										callbacks.call("onOfferAnswer", e.toJson());
                                	}
								}
							});

							// on candidate
							l.addOnCandidate(new SingleAction<LinkCandidateArgs>() {
								public void invoke(LinkCandidateArgs e) {
                                	Log.debug("Invoking Link OnCandidate event.");
                                	if (!getIsUnloading()) {
                                    	callbacks.call("onCandidate", e.toJson());
                                	}
								}
							});

							// on up
							l.addOnUp(new SingleAction<LinkUpArgs>() {
								public void invoke(LinkUpArgs e) {
									Log.debug("Invoking Link OnUp event.");
                                	if (!getIsUnloading()) {
                                    	callbacks.call("onUp", e.toJson());
                                	}
								}
							});

							// on down
							l.addOnDown(new SingleAction<LinkDownArgs>() {
								public void invoke(LinkDownArgs e) {
                                	Log.debug("Invoking Link OnDown event.");
                                	if (!getIsUnloading()) {
                                    	callbacks.call("onDown", e.toJson());
                                	}
								}
							});

							// on complete
                            if (!getIsUnloading()) {
                                callbacks.call("onComplete");
                            }
						}
					});
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	 * This is the shared getter behind the l_get* accessors. Any failure, including an unknown
	 * link, returns defaultValue instead of throwing into script. The defaults are false for
	 * flags, -1 for numbers, null for plain strings, and the text "null" for JSON values so script
	 * can still parse the result.
	 */
	private <T> T l_get(String linkId, String methodName, T defaultValue, SingleFunction<Link, T> get) {
		try {

			// get objects
			Link l = lm.get(linkId);
			T returnValue;

			// get
			Log.debug("Invoking Link." + methodName + "().");
			if (l == null) { throw new Exception("Link not found."); }
			returnValue = get.invoke(l);

			// return
			return returnValue;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * This is the shared setter behind the l_set* accessors. Failures are only printed, so script
	 * cannot tell whether a value was applied.
	 */
	private <T> void l_set(String linkId, T value, String methodName, DoubleAction<Link, T> set) {
		try {

			// get objects
			Link l = lm.get(linkId);

			// set
			Log.debug("Invoking Link." + methodName + "(value).");
			if (l == null) { throw new Exception("Link not found."); }
			set.invoke(l, value);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	* Gets whether or not to keep private candidates from partipating in ICE negotiation.
	*/
	public boolean l_getSuppressPrivateCandidates(String linkId) { return l_get(linkId, "getSuppressPrivateCandidates", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getSuppressPrivateCandidates(); } }).booleanValue(); }

	/**
	* Sets whether or not to keep private candidates from partipating in ICE negotiation.
	*/
	public void l_setSuppressPrivateCandidates(String linkId, boolean value) { l_set(linkId, value, "setSuppressPrivateCandidates", new DoubleAction<Link, Boolean>() { public void invoke(Link l, Boolean value) { l.setSuppressPrivateCandidates(value); } }); }

	/**
	* Gets whether or not to keep public candidates from partipating in ICE negotiation.
	*/
	public boolean l_getSuppressPublicCandidates(String linkId) { return l_get(linkId, "getSuppressPublicCandidates", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getSuppressPublicCandidates(); } }).booleanValue(); }

	/**
	* Sets whether or not to keep public candidates from partipating in ICE negotiation.
	*/
	public void l_setSuppressPublicCandidates(String linkId, boolean value) { l_set(linkId, value, "setSuppressPublicCandidates", new DoubleAction<Link, Boolean>() { public void invoke(Link l, Boolean value) { l.setSuppressPublicCandidates(value); } }); }

	/**
	* Gets whether or not to keep relay candidates from partipating in ICE negotiation.
	*/
	public boolean l_getSuppressRelayCandidates(String linkId) { return l_get(linkId, "getSuppressRelayCandidates", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getSuppressRelayCandidates(); } }).booleanValue(); }

	/**
	* Sets whether or not to keep relay candidates from partipating in ICE negotiation.
	*/
	public void l_setSuppressRelayCandidates(String linkId, boolean value) { l_set(linkId, value, "setSuppressRelayCandidates", new DoubleAction<Link, Boolean>() { public void invoke(Link l, Boolean value) { l.setSuppressRelayCandidates(value); } }); }

	/**
	* Gets the RTP port minimum.
	*/
	public int l_getRtpPortMin(String linkId) { return l_get(linkId, "getRtpPortMin", -1, new SingleFunction<Link, Integer>() { public Integer invoke(Link l) { return l.getRtpPortMin(); } }).intValue(); }

	/**
	* Sets the RTP port minimum.
	*/
	public void l_setRtpPortMin(String linkId, int value) { l_set(linkId, value, "setRtpPortMin", new DoubleAction<Link, Integer>() { public void invoke(Link l, Integer value) { try { l.setRtpPortMin(value); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the RTP port maximum.
	*/
	public int l_getRtpPortMax(String linkId) { return l_get(linkId, "getRtpPortMax", -1, new SingleFunction<Link, Integer>() { public Integer invoke(Link l) { return l.getRtpPortMax(); } }).intValue(); }

	/**
	* Sets the RTP port maximum.
	*/
	public void l_setRtpPortMax(String linkId, int value) { l_set(linkId, value, "setRtpPortMax", new DoubleAction<Link, Integer>() { public void invoke(Link l, Integer value) { try { l.setRtpPortMax(value); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the usernames to use to authenticate with relay servers.
	*/
	public String l_getRelayUsernames(String linkId) { return l_get(linkId, "getRelayUsernames", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return Serializer.serializeStringArray(l.getRelayUsernames()); } }); }

	/**
	* Sets the usernames to use to authenticate with relay servers.
	*/
	public void l_setRelayUsernames(String linkId, String valuesJson) { l_set(linkId, valuesJson, "setRelayUsernames", new DoubleAction<Link, String>() { public void invoke(Link l, String valuesJson) { try { l.setRelayUsernames(Serializer.deserializeStringArray(valuesJson)); } catch (Exception ex) { Log.error("Could not deserialize relay usernames.", ex); } } }); }

	/**
	* Gets the realms to use to authenticate with relay servers.
	*/
	public String l_getRelayRealms(String linkId) { return l_get(linkId, "getRelayRealms", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return Serializer.serializeStringArray(l.getRelayRealms()); } }); }

	/**
	* Sets the realms to use to authenticate with relay servers.
	*/
	public void l_setRelayRealms(String linkId, String valuesJson) { l_set(linkId, valuesJson, "setRelayRealms", new DoubleAction<Link, String>() { public void invoke(Link l, String valuesJson) { try { l.setRelayRealms(Serializer.deserializeStringArray(valuesJson)); } catch (Exception ex) { Log.error("Could not deserialize relay realms.", ex); } } }); }

	/**
	* Gets the passwords to use to authenticate with relay servers.
	*/
	public String l_getRelayPasswords(String linkId) { return l_get(linkId, "getRelayPasswords", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return Serializer.serializeStringArray(l.getRelayPasswords()); } }); }

	/**
	* Sets the passwords to use to authenticate with relay servers.
	*/
	public void l_setRelayPasswords(String linkId, String valuesJson) { l_set(linkId, valuesJson, "setRelayPasswords", new DoubleAction<Link, String>() { public void invoke(Link l, String valuesJson) { try { l.setRelayPasswords(Serializer.deserializeStringArray(valuesJson)); } catch (Exception ex) { Log.error("Could not deserialize relay passwords.", ex); } } }); }

	/**
	* Gets the mode to use when gathering candidates.
	*/
	public String l_getCandidateMode(String linkId) { return l_get(linkId, "getCandidateMode", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return Candidate.modeToJson(l.getCandidateMode()); } }); }

	/**
	* Sets the mode to use when gathering candidates.
	*/
	public void l_setCandidateMode(String linkId, String valueJson) { l_set(linkId, valueJson, "setCandidateMode", new DoubleAction<Link, String>() { public void invoke(Link l, String valueJson) { try { l.setCandidateMode(Candidate.modeFromJson(valueJson)); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the early candidates timeout.
	*/
	public int l_getEarlyCandidatesTimeout(String linkId) { return l_get(linkId, "getEarlyCandidatesTimeout", -1, new SingleFunction<Link, Integer>() { public Integer invoke(Link l) { return l.getEarlyCandidatesTimeout(); } }).intValue(); }

	/**
	* Sets the early candidates timeout.
	*/
	public void l_setEarlyCandidatesTimeout(String linkId, int value) { l_set(linkId, value, "setEarlyCandidatesTimeout", new DoubleAction<Link, Integer>() { public void invoke(Link l, Integer value) { l.setEarlyCandidatesTimeout(value); } }); }

	/**
	* Gets the server addresses to use to gather candidates.
	*/
	public String l_getServerAddresses(String linkId) { return l_get(linkId, "getServerAddresses", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return Serializer.serializeStringArray(l.getServerAddresses()); } }); }

	/**
	* Sets the server addresses to use to gather candidates.
	*/
	public void l_setServerAddresses(String linkId, String valuesJson) { l_set(linkId, valuesJson, "setServerAddresses", new DoubleAction<Link, String>() { public void invoke(Link l, String valuesJson) { try { l.setServerAddresses(Serializer.deserializeStringArray(valuesJson)); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the server address to use to gather candidates.
	*/
	public String l_getServerAddress(String linkId) { return l_get(linkId, "getServerAddress", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return l.getServerAddress(); } }); }

	/**
	* Sets the server address to use to gather candidates.
	*/
	public void l_setServerAddress(String linkId, String value) { l_set(linkId, value, "setServerAddress", new DoubleAction<Link, String>() { public void invoke(Link l, String value) { try { l.setServerAddress(value); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the server port to use to gather candidates.
	*/
	public int l_getServerPort(String linkId) { return l_get(linkId, "getServerPort", -1, new SingleFunction<Link, Integer>() { public Integer invoke(Link l) { return l.getServerPort(); } }).intValue(); }

	/**
	* Sets the server port to use to gather candidates.
	*/
	public void l_setServerPort(String linkId, int value) { l_set(linkId, value, "setServerPort", new DoubleAction<Link, Integer>() { public void invoke(Link l, Integer value) { try { l.setServerPort(value); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the server IP address to use to gather candidates.
	*/
	public String l_getServerIPAddress(String linkId) { return l_get(linkId, "getServerIPAddress", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return l.getServerIPAddress(); } }); }

	/**
	* Sets the server IP address to use to gather candidates.
	*/
	public void l_setServerIPAddress(String linkId, String value) { l_set(linkId, value, "setServerIPAddress", new DoubleAction<Link, String>() { public void invoke(Link l, String value) { try { l.setServerIPAddress(value); } catch (Exception ex) { ex.printStackTrace(); } } }); }

	/**
	* Gets the peer ID.
	*/
	public String l_getPeerId(String linkId) { return l_get(linkId, "getPeerId", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return l.getPeerId(); } }); }

	/**
	* Sets the peer ID.
	*/
	public void l_setPeerId(String linkId, String value) { l_set(linkId, value, "setPeerId", new DoubleAction<Link, String>() { public void invoke(Link l, String value) { l.setPeerId(value); } }); }

	/**
	* Gets the tie breaker.
	*/
	public String l_getTieBreaker(String linkId) { return l_get(linkId, "getTieBreaker", null, new SingleFunction<Link, String>() { public String invoke(Link l) { return l.getTieBreaker(); } }); }

	/**
	* Gets whether or not the local ICE agent is controlling.
	*/
	public boolean l_getControlling(String linkId) { return l_get(linkId, "getControlling", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getControlling(); } }).booleanValue(); }

	/**
	* Gets whether or not the <c>Link</c> instance was ever up.
	*/
	public boolean l_getWasUp(String linkId) { return l_get(linkId, "getWasUp", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getWasUp(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent was able to reach the server.
	*/
	public boolean l_getReachedServer(String linkId) { return l_get(linkId, "getReachedServer", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getReachedServer(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent was able to reach the remote peer.
	*/
	public boolean l_getReachedPeer(String linkId) { return l_get(linkId, "getReachedPeer", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getReachedPeer(); } }).booleanValue(); }

	/**
	* Gets the local offer/answer.
	*/
	public String l_getLocalOfferAnswer(String linkId) { return l_get(linkId, "getLocalOfferAnswer", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return l.getLocalOfferAnswer().toJson(); } }); }

	/**
	* Gets the remote offer/answer.
	*/
	public String l_getRemoteOfferAnswer(String linkId) { return l_get(linkId, "getRemoteOfferAnswer", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return l.getRemoteOfferAnswer().toJson(); } }); }

	/**
	* Gets whether or not the local ICE agent is creating an offer or an answer.
	*/
	public boolean l_getIsCreating(String linkId) { return l_get(linkId, "getIsCreating", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getIsCreating(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent has created an offer or an answer.
	*/
	public boolean l_getHasCreated(String linkId) { return l_get(linkId, "getHasCreated", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getHasCreated(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent is accepting an offer or an answer.
	*/
	public boolean l_getIsAccepting(String linkId) { return l_get(linkId, "getIsAccepting", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getIsAccepting(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent has accepted an offer or an answer.
	*/
	public boolean l_getHasAccepted(String linkId) { return l_get(linkId, "getHasAccepted", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getHasAccepted(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent is closing.
	*/
	public boolean l_getIsClosing(String linkId) { return l_get(linkId, "getIsClosing", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getIsClosing(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent has closed.
	*/
	public boolean l_getHasClosed(String linkId) { return l_get(linkId, "getHasClosed", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getHasClosed(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent is opening.
	*/
	public boolean l_getIsOpening(String linkId) { return l_get(linkId, "getIsOpening", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getIsOpening(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent has opened.
	*/
	public boolean l_getHasOpened(String linkId) { return l_get(linkId, "getHasOpened", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getHasOpened(); } }).booleanValue(); }

	/**
	* Gets whether or not the local ICE agent is opened.
	*/
	public boolean l_getIsOpened(String linkId) { return l_get(linkId, "getIsOpened", Boolean.FALSE, new SingleFunction<Link, Boolean>() { public Boolean invoke(Link l) { return l.getIsOpened(); } }).booleanValue(); }

	/**
	* Gets all collected local candidates.
	*/
	public String l_getAllLocalCandidates(String linkId) { return l_get(linkId, "getAllLocalCandidates", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return Candidate.toJsonMultiple(l.getAllLocalCandidates()); } }); }

	/**
	* Gets all collected remote candidates.
	*/
	public String l_getAllRemoteCandidates(String linkId) { return l_get(linkId, "getAllRemoteCandidates", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return Candidate.toJsonMultiple(l.getAllRemoteCandidates()); } }); }

	/**
	* Gets all collected local candidate types.
	*/
	public String l_getAllLocalCandidateTypes(String linkId) { return l_get(linkId, "getAllLocalCandidateTypes", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return Candidate.typesToJsonMultiple(l.getAllLocalCandidateTypes()); } }); }

	/**
	* Gets all collected remote candidate types.
	*/
	public String l_getAllRemoteCandidateTypes(String linkId) { return l_get(linkId, "getAllRemoteCandidateTypes", "null", new SingleFunction<Link, String>() { public String invoke(Link l) { return Candidate.typesToJsonMultiple(l.getAllRemoteCandidateTypes()); } }); }

	/**
	* Creates an offer.
	*
	* @param linkId The ID of the <c>Link</c> instance to use to create an offer.
	* @param createArgsJson A JSON-serialized <c>CreateArgs</c> instance.
	* @param callbacks The <c>Link</c> callback methods to be called when events occur.
	*/
	public void l_createOffer(String linkId, String createArgsJson, JSObject callbacks) {
        // Passing true makes l_create call createOffer; passing false makes it call createAnswer.
        l_create(linkId, createArgsJson, callbacks, true);
	}

	/**
	* Creates an answer.
	*
	* @param linkId The ID of the <c>Link</c> instance to use to create an answer.
	* @param createArgsJson A JSON-serialized <c>CreateArgs</c> instance.
	* @param callbacks The <c>Link</c> callback methods to be called when events occur.
	*/
	public void l_createAnswer(String linkId, String createArgsJson, JSObject callbacks) {
        l_create(linkId, createArgsJson, callbacks, false);
	}

	/**
	 * initiator picks between createOffer and createAnswer, and selects which wording the debug
	 * logs use.
	 */
	private void l_create(final String linkId, final String createArgsJson, final JSObject callbacks, final boolean initiator) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					// The callbacks are attached before the link lookup is checked. For an unknown
					// link none of onSuccess, onFailure or onComplete fires.
					CreateArgs createArgs = CreateArgs.fromJson(createArgsJson);
					createArgs.setOnSuccess(new SingleAction<CreateSuccessArgs>() {
						public void invoke(CreateSuccessArgs e) {
							if (initiator) { Log.debug("Invoking Link.createOffer success callback."); }
							else { Log.debug("Invoking Link.createAnswer success callback."); }
                        	if (!getIsUnloading()) {
								callbacks.call("onSuccess", e.toJson());
							}
						}
					});
					createArgs.setOnFailure(new SingleAction<CreateFailureArgs>() {
						public void invoke(CreateFailureArgs e) {
							if (initiator) { Log.debug("Invoking Link.createOffer failure callback."); }
							else { Log.debug("Invoking Link.createAnswer failure callback."); }
                        	if (!getIsUnloading()) {
								callbacks.call("onFailure", e.toJson());
							}
						}
					});
					createArgs.setOnComplete(new SingleAction<CreateCompleteArgs>() {
						public void invoke(CreateCompleteArgs e) {
							if (initiator) { Log.debug("Invoking Link.createOffer complete callback."); }
							else { Log.debug("Invoking Link.createAnswer complete callback."); }
                        	if (!getIsUnloading()) {
								callbacks.call("onComplete", e.toJson());
							}
						}
					});

					// create
					if (initiator) {
						Log.debug("Invoking Link.createOffer(...).");
						if (l == null) { throw new Exception("Link not found."); }
						l.createOffer(createArgs);
					}
					else {
						Log.debug("Invoking Link.createAnswer(...).");
						if (l == null) { throw new Exception("Link not found."); }
						l.createAnswer(createArgs);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Accepts a previously received offer or answer.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param acceptArgsJson A JSON-serialized <c>AcceptArgs</c> instance.
	* @param callbacks The <c>Link</c> callback methods to be called when events occur.
	*/
	public void l_accept(final String linkId, final String acceptArgsJson, final JSObject callbacks) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					// As in l_create, an unknown link means none of the accept callbacks ever
					// fire.
					AcceptArgs acceptArgs = AcceptArgs.fromJson(acceptArgsJson);
					acceptArgs.setOnSuccess(new SingleAction<AcceptSuccessArgs>() {
						public void invoke(AcceptSuccessArgs e) {
							Log.debug("Invoking Link.accept success callback.");
                        	if (!getIsUnloading()) {
								callbacks.call("onSuccess", e.toJson());
							}
						}
					});
					acceptArgs.setOnFailure(new SingleAction<AcceptFailureArgs>() {
						public void invoke(AcceptFailureArgs e) {
							Log.debug("Invoking Link.accept failure callback.");
                        	if (!getIsUnloading()) {
								callbacks.call("onFailure", e.toJson());
							}
						}
					});
					acceptArgs.setOnComplete(new SingleAction<AcceptCompleteArgs>() {
						public void invoke(AcceptCompleteArgs e) {
							Log.debug("Invoking Link.accept complete callback.");
                        	if (!getIsUnloading()) {
								callbacks.call("onComplete", e.toJson());
							}
						}
					});

					// accept
					Log.debug("Invoking Link.accept(...).");
					if (l == null) { throw new Exception("Link not found."); }
					l.accept(acceptArgs);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Adds a remote candidate that will be considered as part of ICE negotiation.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param candidateJson A JSON-serialized <c>Candidate</c> instance.
	*/
	public void l_addRemoteCandidate(final String linkId, final String candidateJson) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);

					// add
					Log.debug("Invoking Link.addRemoteCandidate(...).");
					if (l == null) { throw new Exception("Link not found."); }
					// If the candidate JSON fails to parse, it is dropped, the stack is printed,
					// and nothing is reported to script.
					l.addRemoteCandidate(Candidate.fromJson(candidateJson));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Closes the <c>Link</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*/
	public void l_close1(final String linkId) {
		// This is the no-argument close; no completion callback is reported to script. Use
		// l_close3 when a completion callback is needed.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);

					// close
					Log.debug("Invoking Link.close().");
					if (l == null) { throw new Exception("Link not found."); }
					l.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Closes the <c>Link</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param closeArgsJson A JSON-serialized <c>CloseArgs</c> instance.
	* @param callbacks The <c>Link</c> callback methods to be called when events occur.
	*/
	public void l_close3(final String linkId, final String closeArgsJson, final JSObject callbacks) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					// The completion callback is attached before the link lookup is checked, so an
					// unknown link never triggers it.
					CloseArgs closeArgs = CloseArgs.fromJson(closeArgsJson);
					closeArgs.setOnComplete(new SingleAction<CloseCompleteArgs>() {
						public void invoke(CloseCompleteArgs e) {
							Log.debug("Invoking Link.close complete callback.");
                        	if (!getIsUnloading()) {
							   callbacks.call("onComplete", e.toJson());
							}
						}
					});

					// close
					Log.debug("Invoking Link.close(...).");
					if (l == null) { throw new Exception("Link not found."); }
					l.close(closeArgs);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Sends data over the specified <c>ReliableDataChannel</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param reliableDataChannelJson A JSON-serialized <c>ReliableDataChannel</c> instance.
	* @param dataBytes64 A Base64-encoded <c>Array</c> of bytes to send.
	*/
	public void l_sendReliableBytes(final String linkId, final String reliableDataChannelJson, final String dataBytes64) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					// The channel is rebuilt from JSON on every send. It is never matched against
					// the instances cached by rds_cache.
					ReliableDataChannel rdc = ReliableDataChannel.fromJson(reliableDataChannelJson);

					// send bytes
					Log.debug("Invoking Link.sendReliableBytes(...).");
					if (l == null) { throw new Exception("Link not found."); }
					// The payload arrives as Base64 text and is decoded to bytes here. For
					// example, "AAE=" decodes to two bytes, 0 and 1.
					LinkExtensions.sendReliableBytes(l, rdc, Crypto.base64Decode(dataBytes64));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Sends data over the specified <c>ReliableDataChannel</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param reliableDataChannelJson A JSON-serialized <c>ReliableDataChannel</c> instance.
	* @param dataString A <c>String</c> to send.
	*/
	public void l_sendReliableString(final String linkId, final String reliableDataChannelJson, final String dataString) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					ReliableDataChannel rdc = ReliableDataChannel.fromJson(reliableDataChannelJson);

					// send string
					Log.debug("Invoking Link.sendReliableString(...).");
					if (l == null) { throw new Exception("Link not found."); }
					LinkExtensions.sendReliableString(l, rdc, dataString);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Sends data over the specified <c>DataChannelInfo</c> instance.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param dataChannelInfoJson A JSON-serialized <c>DataChannelInfo</c> instance.
	* @param data A <c>String</c> containing the data to send.
	*/
	public void l_sendData(final String linkId, final String dataChannelInfoJson, final String data) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					// The channel description is parsed fresh on each send, independent of the
					// dcs_cache entries.
					DataChannelInfo dataChannelInfo = DataChannelInfo.fromJson(dataChannelInfoJson);

					// send data
					Log.debug("Invoking Link.sendData(...).");
					if (l == null) { throw new Exception("Link not found."); }
					LinkExtensions.sendData(l, dataChannelInfo, data);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Gets whether or not the remote audio is muted.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return Whether or not the remote audio is muted.
	*/
	public boolean arp_getIsMutedRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// get remote audio muted
					Log.debug("Checking if remote audio is muted.");
					return LinkExtensions.remoteAudioIsMuted(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Gets whether or not the local audio is muted.
	*
	* @return Whether or not the local audio is muted.
	*/
	public boolean arp_getIsMutedLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					// The cast assumes the provider set in lms_create. Any other provider type
					// throws ClassCastException, which is caught and reported as false.
					SoundAudioCaptureProvider acp = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
					if (acp == null) { throw new Exception("Audio capture provider not found."); }

					// get local audio muted
					Log.debug("Checking if local audio is muted.");
					return acp.getIsMuted();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Mutes the remote audio.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return Whether or not the remote audio has been muted.
	*/
	public boolean arp_muteRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// mute remote
					Log.debug("Muting remote audio.");
					return LinkExtensions.muteRemoteAudio(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Mutes the local audio.
	*
	* @return Whether or not the local audio has been muted.
	*/
	public boolean arp_muteLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					SoundAudioCaptureProvider acp = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
					if (acp == null) { throw new Exception("Audio capture provider not found."); }

					// mute local
					Log.debug("Muting local audio.");
					// The provider's own result is passed back, so false can mean either a refusal
					// or an error.
					return acp.mute();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Unmutes the remote audio.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return Whether or not the remote audio has been unmuted.
	*/
	public boolean arp_unmuteRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// unmute remote
					Log.debug("Unmuting remote audio.");
					return LinkExtensions.unmuteRemoteAudio(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Unmutes the local audio.
	*
	* @return Whether or not the local audio has been unmuted.
	*/
	public boolean arp_unmuteLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					SoundAudioCaptureProvider acp = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
					if (acp == null) { throw new Exception("Audio capture provider not found."); }

					// unmute local
					Log.debug("Unmuting local audio.");
					return acp.unmute();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Gets the remote audio volume.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return The remote audio volume.
	*/
	public float arp_getVolumeRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Float>() {
			public Float run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// get remote audio volume
					Log.debug("Getting remote audio volume.");
					return LinkExtensions.getRemoteAudioVolume(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Failures read as full volume (1.0), matching lms_getAudioVolume.
					return 1.0f;
				}
			}
		});
	}

	/**
	* Gets the local audio volume.
	*
	* @return The local audio volume.
	*/
	public float arp_getVolumeLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Float>() {
			public Float run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					SoundAudioCaptureProvider acp = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
					if (acp == null) { throw new Exception("Audio capture provider not found."); }

					// get local audio volume
					Log.debug("Getting local audio volume.");
					return acp.getVolume();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Failures read as full volume (1.0).
					return 1.0f;
				}
			}
		});
	}

	/**
	* Sets the remote audio volume.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param volume The volume to set.
	*/
	public boolean arp_setVolumeRemote(final String linkId, final float volume) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// set remote audio volume
					Log.debug("Setting remote audio volume.");
					return LinkExtensions.setRemoteAudioVolume(l, volume);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Sets the local audio volume.
	*
	* @param volume The volume to set.
	*/
	public boolean arp_setVolumeLocal(final String localMediaStreamId, final float volume) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					SoundAudioCaptureProvider acp = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
					if (acp == null) { throw new Exception("Audio capture provider not found."); }

					// set local audio volume
					Log.debug("Setting local audio volume.");
					acp.setVolume(volume);
					// setVolume returns nothing, so true here means only that the call did not
					// throw.
					return true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Gets the width of the local video.
	*
	* @return The width of the local video.
	*/
	public int vrp_getVideoWidthLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			public Integer run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }

					// get local video width
					Log.debug("Getting local video width.");
					return lms.getVideoWidth();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Zero is returned both for failures and for an unknown stream.
					return 0;
				}
			}
		});
	}

	/**
	* Gets the width of the remote video.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return The width of the remote video.
	*/
	public int vrp_getVideoWidthRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			public Integer run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// get remote video width
					Log.debug("Getting remote video width.");
					return LinkExtensions.getRemoteVideoWidth(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}
			}
		});
	}

	/**
	* Gets the height of the local video.
	*
	* @return The height of the local video.
	*/
	public int vrp_getVideoHeightLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			public Integer run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }

					// get local video height
					Log.debug("Getting local video height.");
					return lms.getVideoHeight();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}
			}
		});
	}

	/**
	* Gets the height of the remote video.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return The height of the remote video.
	*/
	public int vrp_getVideoHeightRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			public Integer run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// get remote video height
					Log.debug("Getting remote video height.");
					return LinkExtensions.getRemoteVideoHeight(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}
			}
		});
	}

	/**
	* Gets whether or not the remote video is muted.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return Whether or not the remote video is muted.
	*/
	public boolean vrp_getIsMutedRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// get remote video muted
					Log.debug("Checking if remote video is muted.");
					return LinkExtensions.remoteVideoIsMuted(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Gets whether or not the local video is muted.
	*
	* @return Whether or not the local video is muted.
	*/
	public boolean vrp_getIsMutedLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					VideoCaptureProvider vcp = lms.getVideoCaptureProvider();
					if (vcp == null) { throw new Exception("Video capture provider not found."); }

					// get local video muted
					Log.debug("Checking if local video is muted.");
					return vcp.getIsMuted();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Mutes the remote video.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return Whether or not the remote video has been muted.
	*/
	public boolean vrp_muteRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// mute remote
					Log.debug("Muting remote video.");
					return LinkExtensions.muteRemoteVideo(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Mutes the local video.
	*
	* @return Whether or not the local video has been muted.
	*/
	public boolean vrp_muteLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					VideoCaptureProvider vcp = lms.getVideoCaptureProvider();
					if (vcp == null) { throw new Exception("Video capture provider not found."); }

					// mute local
					Log.debug("Muting local video.");
					return vcp.mute();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Unmutes the remote video.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	*
	* @return Whether or not the remote video has been unmuted.
	*/
	public boolean vrp_unmuteRemote(final String linkId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }

					// unmute remote
					Log.debug("Unmuting remote video.");
					return LinkExtensions.unmuteRemoteVideo(l);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Unmutes the local video.
	*
	* @return Whether or not the local video has been unmuted.
	*/
	public boolean vrp_unmuteLocal(final String localMediaStreamId) {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					VideoCaptureProvider vcp = lms.getVideoCaptureProvider();
					if (vcp == null) { throw new Exception("Video capture provider not found."); }

					// unmute local
					Log.debug("Unmuting local video.");
					return vcp.unmute();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		});
	}

	/**
	* Sets the AppletId of the route hosting the local VideoRenderProvider, via the RemotingServer.
	*
	* @param localMediaStreamId The ID of the <c>LocalMediaStream</c> instance.
	* @param videoContainerAppletId The AppletId of the route hosting the local VideoRenderProvider, via the RemotingServer.
	*/
	public void vrp_setLocalStream(final String localMediaStreamId, final String videoContainerAppletId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					LocalMediaStream lms = lmsm.get(localMediaStreamId);
					if (lms == null) { throw new Exception("Local media stream not found."); }
					// The cast requires the video capture provider to be a
					// RemotingVideoCaptureProvider. Any other provider throws, and the error is
					// only printed.
					RemotingVideoCaptureProvider vcp = (RemotingVideoCaptureProvider)lms.getVideoCaptureProvider();
					if (vcp == null) { throw new Exception("Video capture provider not found."); }

					// set route ID
					Log.debug("Setting local video control route ID.");
					// Routing the preview to this ID tells the remoting server which page-side
					// video container shows the local preview.
					vcp.getPreview().setRouteId(videoContainerAppletId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	* Sets the AppletId of the route hosting the remote VideoRenderProvider, via the RemotingServer.
	*
	* @param linkId The ID of the <c>Link</c> instance.
	* @param videoContainerAppletId The AppletId of the route hosting the remote VideoRenderProvider, via the RemotingServer.
	*/
	public void vrp_setRemoteStream(final String linkId, final String videoContainerAppletId) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {

					// get objects
					Link l = lm.get(linkId);
					if (l == null) { throw new Exception("Link not found."); }
					// The renderer comes from the link's local video render provider, which for
					// remote video is the one created by the factory in lms_create. The cast fails
					// for any other provider type.
					RemotingVideoRenderProvider vrp = (RemotingVideoRenderProvider)LinkExtensions.getLocalVideoRenderProvider(l);
					if (vrp == null) { throw new Exception("Video render provider not found."); }

					// set route ID
					Log.debug("Setting remote video control route ID.");
					vrp.setRouteId(videoContainerAppletId);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// return
				return null;
			}
		});
	}

	/**
	 * This is the shared getter for the s_ accessors. It looks up streams of every kind in the
	 * shared registry and returns defaultValue on any failure.
	 */
	private <T> T s_get(String streamId, String methodName, T defaultValue, SingleFunction<Stream, T> get) {
		try {

			// get objects
			Stream s = sm.get(streamId);
			T returnValue;

			// get
			Log.debug("Invoking Stream." + methodName + "().");
			if (s == null) { throw new Exception("Stream not found."); }
			returnValue = get.invoke(s);

			// return
			return returnValue;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * This is the shared setter for the s_ accessors. Failures are only printed.
	 */
	private <T> void s_set(String streamId, T value, String methodName, DoubleAction<Stream, T> set) {
		try {

			// get objects
			Stream s = sm.get(streamId);

			// set
			Log.debug("Invoking Stream." + methodName + "(value).");
			if (s == null) { throw new Exception("Stream not found."); }
			set.invoke(s, value);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	* Gets the <c>Direction</c> of this <c>Stream</c> instance.
	*/
	public int s_getDirection(String streamId) { return s_get(streamId, "getDirection", Direction.Default.getAssignedValue(), new SingleFunction<Stream, Integer>() { public Integer invoke(Stream s) { return s.getDirection().getAssignedValue(); } }).intValue(); }

	/**
	* Sets the <c>Direction</c> of this <c>Stream</c> instance.
	*/
	public void s_setDirection(String streamId, int direction) { s_set(streamId, direction, "setDirection", new DoubleAction<Stream, Integer>() { public void invoke(Stream s, Integer direction) { s.setDirection(Direction.getByAssignedValue(direction)); } }); }

	/**
	* Gets whether the local client should multiplex RTP and RTCP.
	*/
	public boolean s_getMultiplexRtpRtcp(String streamId) { return s_get(streamId, "getMultiplexRtpRtcp", Boolean.TRUE, new SingleFunction<Stream, Boolean>() { public Boolean invoke(Stream s) { return s.getMultiplexRtpRtcp(); } }).booleanValue(); }

	/**
	* Sets whether the local client should multiplex RTP and RTCP.
	* @param multiplexRtpRtcp Whether or not to multiplex RTP and RTCP.
	*/
	public void s_setMultiplexRtpRtcp(String streamId, boolean multiplexRtpRtcp) { s_set(streamId, multiplexRtpRtcp, "setMultiplexRtpRtcp", new DoubleAction<Stream, Boolean>() { public void invoke(Stream s, Boolean multiplexRtpRtcp) { s.setMultiplexRtpRtcp(multiplexRtpRtcp); } }); }
}
