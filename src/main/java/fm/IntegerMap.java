package fm;

import java.util.HashMap;

/**
 * A map of integers by string key.
 */
public class IntegerMap extends HashMap<String, Integer>
{
}
