package fm;

import java.util.ArrayList;

/**
 * Combines actions into a single action that invokes each in turn, and takes them out again.
 */
public class Delegate
{
	/**
	 * Holds two or more targets; create never builds one with fewer.
	 */
	private static class Multicast<T> implements SingleAction<T>
	{
		private ArrayList<SingleAction<T>> _targets;

		/**
		 * Targets run in order, and an exception stops the rest.
		 */
		public void invoke(T p)
		{
			for (SingleAction<T> target : _targets)
			{
				target.invoke(p);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> ArrayList<SingleAction<T>> getTargets(SingleAction<T> value)
	{
		ArrayList<SingleAction<T>> targets = new ArrayList<SingleAction<T>>();
		// A multicast is flattened into its targets, so combining never nests multicasts.
		if (value instanceof Multicast)
		{
			// Copied, so changing the result list never alters the existing multicast.
			targets.addAll(((Multicast<T>)value)._targets);
		}
		else if (value != null)
		{
			targets.add(value);
		}
		return targets;
	}

	private static <T> SingleAction<T> create(ArrayList<SingleAction<T>> targets)
	{
		// No targets gives null, and one target gives that action itself.
		if (targets.size() < 2)
		{
			return targets.size() == 0 ? null : targets.get(0);
		}
		Multicast<T> multicast = new Multicast<T>();
		multicast._targets = targets;
		return multicast;
	}

	/**
	 * Returns an action that invokes the first and then the second.
	 */
	public static <T> SingleAction<T> combine(SingleAction<T> first, SingleAction<T> second)
	{
		ArrayList<SingleAction<T>> targets = getTargets(first);
		targets.addAll(getTargets(second));
		return create(targets);
	}

	/**
	 * Returns the first action without the last occurrence of the second.
	 */
	public static <T> SingleAction<T> remove(SingleAction<T> source, SingleAction<T> value)
	{
		ArrayList<SingleAction<T>> targets = getTargets(source);
		for (SingleAction<T> target : getTargets(value))
		{
			// Removing the last match undoes the most recent combine of an equal action. A target
			// that is absent is ignored.
			int index = targets.lastIndexOf(target);
			if (index >= 0)
			{
				targets.remove(index);
			}
		}
		return create(targets);
	}
}
