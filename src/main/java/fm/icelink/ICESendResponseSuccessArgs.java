package fm.icelink;

/**
 * Raised when a STUN response was sent.
 */
public class ICESendResponseSuccessArgs extends ICESendResponseCompleteArgs
{
}
