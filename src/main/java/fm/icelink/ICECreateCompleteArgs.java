package fm.icelink;

import fm.Dynamic;

/**
 * Raised when ICEAgent.create ends, after its success or failure.
 */
public class ICECreateCompleteArgs extends Dynamic
{
}
