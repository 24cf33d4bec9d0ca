package fm.icelink;

/**
 * The point of request processing at which Server raises an event.
 */
public enum EventType
{
	/**
	 * Each request kind has a Before point and an After point.
	 */
	BeforeBinding,
	AfterBinding,
	BeforeAllocate,
	AfterAllocate,
	BeforeRefresh,
	AfterRefresh,
	BeforeCreatePermission,
	AfterCreatePermission,
	BeforeChannelBind,
	AfterChannelBind,
	BeforeSend,
	AfterSend,
	BeforeReceive,
	AfterReceive
}
