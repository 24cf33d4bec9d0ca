package fm.icelink;

/**
 * The STUN error "Allocation mismatch".
 */
public class STUNAllocationMismatchException extends STUNException
{
	public STUNAllocationMismatchException()
	{
		// Maps to error code 437 in STUNException's code table.
		super("Allocation mismatch.");
	}
}
