package fm.icelink;

/**
 * The TURN operation a relay authentication is asked for.
 */
public enum RelayOperation
{
	/**
	 * Each constant matches the TURN request method of the same name.
	 */
	Allocate,
	Refresh,
	CreatePermission,
	ChannelBind
}
