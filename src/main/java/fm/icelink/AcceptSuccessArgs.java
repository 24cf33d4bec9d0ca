package fm.icelink;

/**
 * An offer or answer that a link accepted.
 */
public class AcceptSuccessArgs extends AcceptCompleteArgs
{
}
