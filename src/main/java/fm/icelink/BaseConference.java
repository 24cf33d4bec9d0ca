package fm.icelink;

import fm.Dynamic;
import fm.Holder;
import fm.IntegerHolder;
import fm.StringExtensions;

/**
 * The settings a Conference and its links share: STUN/TURN servers, streams, candidates, ports,
 * DTLS, ICE credentials and timers. Values left null are made up by the agent of each link.
 */
public abstract class BaseConference extends Dynamic
{
	/**
	 * The STUN/TURN port when an address gives none; 5349 below is the one for stuns: and turns:.
	 */
	private static final int _defaultServerPort = 3478;
	private static final int _defaultSecureServerPort = 5349;

	private String[] _serverAddresses;
	private String[] _relayUsernames;
	private String[] _relayPasswords;
	private String[] _relayRealms;
	/**
	 * Empty by default, so it is only null if set so.
	 */
	private Stream[] _streams = new Stream[0];
	private CandidateMode _candidateMode = CandidateMode.Late;
	private int _earlyCandidatesTimeout = 5000;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	/**
	 * Nothing here checks that a port range is valid or that min is at most max.
	 */
	private int _rtpPortMin = 49152;
	private int _rtpPortMax = 65535;
	private int _sctpPortMin = 49152;
	private int _sctpPortMax = 65535;
	private Certificate _dtlsCertificate;
	/**
	 * Every CipherSuite constant, in declaration order.
	 */
	private CipherSuite[] _dtlsCipherSuites = CipherSuite.values();
	private ProtocolVersion _dtlsServerMinVersion = ProtocolVersion.DTLS10;
	private ProtocolVersion _dtlsServerMaxVersion = ProtocolVersion.DTLS12;
	private ProtocolVersion _dtlsClientVersion = ProtocolVersion.DTLS12;
	private String _iceUsernameFragment;
	private String _icePassword;
	private String _cname;
	private int _keepAliveInterval = 5000;
	private int _deadStreamTimeout = 30000;
	private boolean _disableAutomaticReports;
	private String[] _publicIPAddresses;
	private String[] _privateIPAddresses;
	private VirtualAdapter[] _virtualAdapters;

	/**
	 * The STUN/TURN servers, each "host", "host:port" or "[IPv6]:port", optionally after a stun:,
	 * turn:, stuns: or turns: scheme (RFC 7064, RFC 7065).
	 */
	public String[] getServerAddresses()
	{
		return _serverAddresses;
	}

	public void setServerAddresses(String[] value)
	{
		_serverAddresses = value;
	}

	/**
	 * The first server address, or null.
	 */
	public String getServerAddress()
	{
		// Null both when there is no list and when it is empty.
		return _serverAddresses == null || _serverAddresses.length == 0 ? null : _serverAddresses[0];
	}

	/**
	 * Makes the given address the only server address.
	 */
	public void setServerAddress(String value)
	{
		_serverAddresses = new String[] { value };
	}

	/**
	 * The host of the first server address, or null.
	 */
	public String getServerIPAddress()
	{
		Holder<String> host = new Holder<String>(null);
		// The holder stays null when the address does not parse.
		parseAddress(getServerAddress(), host, new IntegerHolder(0));
		return host.getValue();
	}

	/**
	 * Makes the given host, with the port of the first server address, the only server address.
	 */
	public void setServerIPAddress(String value)
	{
		// Reads the port before replacing, so it is kept; any further server addresses are
		// dropped.
		setServerAddress(formatAddress(value, getServerPort()));
	}

	/**
	 * The port of the first server address, 3478 if there is none.
	 */
	public int getServerPort()
	{
		// The default stays when parsing fails; a parsed address without a port gives 3478, or
		// 5349 after stuns: or turns:.
		IntegerHolder port = new IntegerHolder(_defaultServerPort);
		parseAddress(getServerAddress(), new Holder<String>(null), port);
		return port.getValue();
	}

	/**
	 * Makes the host of the first server address, with the given port, the only server address.
	 */
	public void setServerPort(int value)
	{
		// Needs a parsable first server address, since formatAddress reads the host it yields.
		setServerAddress(formatAddress(getServerIPAddress(), value));
	}

	private static String formatAddress(String host, int port)
	{
		// A host with a colon gets brackets so parseAddress can split it again, e.g. ("a:b", 80)
		// gives "[a:b]:80", ("h", 80) gives "h:80".
		return StringExtensions.format(host.indexOf(':') >= 0 ? "[{0}]:{1}" : "{0}:{1}", host, Integer.toString(port));
	}

	/**
	 * Splits a server address into host and port; see getServerAddresses. Without a port, the port
	 * is 3478 (5349 after stuns: or turns:). Returns false, leaving the holders alone, if the
	 * address is empty or its port is not a number from 1 to 65535. An IPv6 address with a port
	 * must be in brackets.
	 */
	public static boolean parseAddress(String address, Holder<String> host, IntegerHolder port)
	{
		if (StringExtensions.isNullOrEmpty(address))
		{
			return false;
		}

		int portValue = _defaultServerPort;
		int colon = address.indexOf(':');
		// colon > 0, so an address that starts with ':' has no scheme; the scheme is compared in
		// lower case.
		String scheme = colon > 0 ? address.substring(0, colon).toLowerCase() : "";
		if (scheme.equals("stun") || scheme.equals("turn") || scheme.equals("stuns") || scheme.equals("turns"))
		{
			if (scheme.endsWith("s"))
			{
				portValue = _defaultSecureServerPort;
			}
			// Only the scheme is removed; e.g. "turns:h" leaves host "h" and port 5349.
			address = address.substring(colon + 1);
		}

		String hostPart = address;
		String portPart = null;
		if (address.startsWith("["))
		{
			int end = address.indexOf(']');
			if (end < 0)
			{
				// An unclosed bracket is rejected.
				return false;
			}
			hostPart = address.substring(1, end);
			String rest = address.substring(end + 1);
			if (rest.length() > 0)
			{
				if (!rest.startsWith(":"))
				{
					// Anything after the bracket other than ":port" is rejected, e.g. "[a:b]x".
					return false;
				}
				// "[a:b]:" gives an empty port part, which fails parseInt below.
				portPart = rest.substring(1);
			}
		}
		else
		{
			// More than one colon is an IPv6 address without a port.
			colon = address.indexOf(':');
			if (colon >= 0 && colon == address.lastIndexOf(':'))
			{
				hostPart = address.substring(0, colon);
				portPart = address.substring(colon + 1);
			}
		}

		if (portPart != null)
		{
			try
			{
				// e.g. "h:0" or "h:-5" parses here but is rejected by the range check.
				portValue = Integer.parseInt(portPart);
			}
			catch (NumberFormatException ex)
			{
				return false;
			}
		}
		// e.g. ":3478" has an empty host and is rejected.
		if (hostPart.length() == 0 || portValue < 1 || portValue > 65535)
		{
			return false;
		}
		// The holders are set only on success, and then both together.
		host.setValue(hostPart);
		port.setValue(portValue);
		return true;
	}

	/**
	 * The TURN usernames, one for each server address in the same order.
	 */
	public String[] getRelayUsernames()
	{
		return _relayUsernames;
	}

	public void setRelayUsernames(String[] value)
	{
		_relayUsernames = value;
	}

	/**
	 * The TURN passwords, one for each server address in the same order.
	 */
	public String[] getRelayPasswords()
	{
		return _relayPasswords;
	}

	public void setRelayPasswords(String[] value)
	{
		_relayPasswords = value;
	}

	/**
	 * The TURN realms, one for each server address in the same order.
	 */
	public String[] getRelayRealms()
	{
		return _relayRealms;
	}

	public void setRelayRealms(String[] value)
	{
		_relayRealms = value;
	}

	/**
	 * The streams offered, in the order of the SDP media descriptions.
	 */
	public Stream[] getStreams()
	{
		return _streams;
	}

	public void setStreams(Stream[] value)
	{
		_streams = value;
	}

	/**
	 * When local candidates are handed out: Early writes them into the offer or answer, Late (the
	 * default) raises each one as it is gathered.
	 */
	public CandidateMode getCandidateMode()
	{
		return _candidateMode;
	}

	public void setCandidateMode(CandidateMode value)
	{
		_candidateMode = value;
	}

	/**
	 * How long, in milliseconds, Early mode waits for candidates before the offer or answer goes
	 * out with what it has (5000 by default).
	 */
	public int getEarlyCandidatesTimeout()
	{
		return _earlyCandidatesTimeout;
	}

	public void setEarlyCandidatesTimeout(int value)
	{
		_earlyCandidatesTimeout = value;
	}

	/**
	 * Whether host candidates are left out.
	 */
	public boolean getSuppressPrivateCandidates()
	{
		return _suppressPrivateCandidates;
	}

	public void setSuppressPrivateCandidates(boolean value)
	{
		_suppressPrivateCandidates = value;
	}

	/**
	 * Whether server-reflexive candidates are left out.
	 */
	public boolean getSuppressPublicCandidates()
	{
		return _suppressPublicCandidates;
	}

	public void setSuppressPublicCandidates(boolean value)
	{
		_suppressPublicCandidates = value;
	}

	/**
	 * Whether relayed (TURN) candidates are left out.
	 */
	public boolean getSuppressRelayCandidates()
	{
		return _suppressRelayCandidates;
	}

	public void setSuppressRelayCandidates(boolean value)
	{
		_suppressRelayCandidates = value;
	}

	/**
	 * The lowest local port of RTP streams (49152 by default, the start of the dynamic range).
	 */
	public int getRtpPortMin()
	{
		return _rtpPortMin;
	}

	public void setRtpPortMin(int value)
	{
		_rtpPortMin = value;
	}

	/**
	 * The highest local port of RTP streams (65535 by default).
	 */
	public int getRtpPortMax()
	{
		return _rtpPortMax;
	}

	public void setRtpPortMax(int value)
	{
		_rtpPortMax = value;
	}

	/**
	 * The lowest local port of SCTP streams (49152 by default).
	 */
	public int getSctpPortMin()
	{
		return _sctpPortMin;
	}

	public void setSctpPortMin(int value)
	{
		_sctpPortMin = value;
	}

	/**
	 * The highest local port of SCTP streams (65535 by default).
	 */
	public int getSctpPortMax()
	{
		return _sctpPortMax;
	}

	public void setSctpPortMax(int value)
	{
		_sctpPortMax = value;
	}

	/**
	 * The DTLS certificate; null lets each link make one.
	 */
	public Certificate getDtlsCertificate()
	{
		return _dtlsCertificate;
	}

	public void setDtlsCertificate(Certificate value)
	{
		_dtlsCertificate = value;
	}

	/**
	 * The DTLS cipher suites offered (all by default).
	 */
	public CipherSuite[] getDtlsCipherSuites()
	{
		return _dtlsCipherSuites;
	}

	public void setDtlsCipherSuites(CipherSuite[] value)
	{
		_dtlsCipherSuites = value;
	}

	/**
	 * The lowest DTLS version accepted as server (DTLS10 by default).
	 */
	public ProtocolVersion getDtlsServerMinVersion()
	{
		return _dtlsServerMinVersion;
	}

	public void setDtlsServerMinVersion(ProtocolVersion value)
	{
		_dtlsServerMinVersion = value;
	}

	/**
	 * The highest DTLS version accepted as server (DTLS12 by default).
	 */
	public ProtocolVersion getDtlsServerMaxVersion()
	{
		return _dtlsServerMaxVersion;
	}

	public void setDtlsServerMaxVersion(ProtocolVersion value)
	{
		_dtlsServerMaxVersion = value;
	}

	/**
	 * The DTLS version offered as client (DTLS12 by default).
	 */
	public ProtocolVersion getDtlsClientVersion()
	{
		return _dtlsClientVersion;
	}

	public void setDtlsClientVersion(ProtocolVersion value)
	{
		_dtlsClientVersion = value;
	}

	/**
	 * The local ICE username fragment; null makes a random one.
	 */
	public String getIceUsernameFragment()
	{
		return _iceUsernameFragment;
	}

	public void setIceUsernameFragment(String value)
	{
		_iceUsernameFragment = value;
	}

	/**
	 * The local ICE password; null makes a random one.
	 */
	public String getIcePassword()
	{
		return _icePassword;
	}

	public void setIcePassword(String value)
	{
		_icePassword = value;
	}

	/**
	 * The RTCP canonical name (RFC 3550); null makes a random one.
	 */
	public String getCname()
	{
		return _cname;
	}

	public void setCname(String value)
	{
		_cname = value;
	}

	/**
	 * Milliseconds between keep-alives on a connected candidate pair (5000 by default, as consent
	 * checks in RFC 7675).
	 */
	public int getKeepAliveInterval()
	{
		return _keepAliveInterval;
	}

	public void setKeepAliveInterval(int value)
	{
		_keepAliveInterval = value;
	}

	/**
	 * Milliseconds without anything received after which a stream counts as dead and the link
	 * goes down (30000 by default, the consent timeout of RFC 7675).
	 */
	public int getDeadStreamTimeout()
	{
		return _deadStreamTimeout;
	}

	public void setDeadStreamTimeout(int value)
	{
		_deadStreamTimeout = value;
	}

	/**
	 * Whether RTCP sender and receiver reports are not sent on their own.
	 */
	public boolean getDisableAutomaticReports()
	{
		return _disableAutomaticReports;
	}

	public void setDisableAutomaticReports(boolean value)
	{
		_disableAutomaticReports = value;
	}

	/**
	 * Public IP addresses known in advance, offered as server-reflexive candidates.
	 */
	public String[] getPublicIPAddresses()
	{
		return _publicIPAddresses;
	}

	public void setPublicIPAddresses(String[] value)
	{
		_publicIPAddresses = value;
	}

	/**
	 * The local IP addresses to use; null uses those of the machine.
	 */
	public String[] getPrivateIPAddresses()
	{
		return _privateIPAddresses;
	}

	public void setPrivateIPAddresses(String[] value)
	{
		_privateIPAddresses = value;
	}

	/**
	 * Adapters of the in-process network to use instead of real sockets; null uses real ones.
	 */
	public VirtualAdapter[] getVirtualAdapters()
	{
		return _virtualAdapters;
	}

	public void setVirtualAdapters(VirtualAdapter[] value)
	{
		_virtualAdapters = value;
	}

	/**
	 * Takes over the settings of a conference for one of its links, all but the servers, relay
	 * credentials and streams, which the link got when it was initialized.
	 */
	void copyFrom(BaseConference source)
	{
		// Arrays and the certificate are shared with the source, not copied; a field added to this
		// class must also be copied here, or links keep its default.
		_candidateMode = source._candidateMode;
		_earlyCandidatesTimeout = source._earlyCandidatesTimeout;
		_suppressPrivateCandidates = source._suppressPrivateCandidates;
		_suppressPublicCandidates = source._suppressPublicCandidates;
		_suppressRelayCandidates = source._suppressRelayCandidates;
		_rtpPortMin = source._rtpPortMin;
		_rtpPortMax = source._rtpPortMax;
		_sctpPortMin = source._sctpPortMin;
		_sctpPortMax = source._sctpPortMax;
		_dtlsCertificate = source._dtlsCertificate;
		_dtlsCipherSuites = source._dtlsCipherSuites;
		_dtlsServerMinVersion = source._dtlsServerMinVersion;
		_dtlsServerMaxVersion = source._dtlsServerMaxVersion;
		_dtlsClientVersion = source._dtlsClientVersion;
		_iceUsernameFragment = source._iceUsernameFragment;
		_icePassword = source._icePassword;
		_cname = source._cname;
		_keepAliveInterval = source._keepAliveInterval;
		_deadStreamTimeout = source._deadStreamTimeout;
		_disableAutomaticReports = source._disableAutomaticReports;
		_publicIPAddresses = source._publicIPAddresses;
		_privateIPAddresses = source._privateIPAddresses;
		_virtualAdapters = source._virtualAdapters;
	}
}
