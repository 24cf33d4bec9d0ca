package fm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Combines actions of one interface into a single action that invokes each in turn, and takes
 * them out again. A combined function returns the last result.
 */
public class Delegate
{
	private static class Multicast implements InvocationHandler
	{
		private ArrayList<Object> _targets = new ArrayList<Object>();

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return "Delegate" + _targets.toString();
				}
			}
			Object result = null;
			for (Object target : _targets)
			{
				try
				{
					result = method.invoke(target, args);
				}
				catch (InvocationTargetException ex)
				{
					throw ex.getCause();
				}
			}
			return result;
		}
	}

	private static ArrayList<Object> getTargets(Object value)
	{
		ArrayList<Object> targets = new ArrayList<Object>();
		if (value != null)
		{
			if (Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof Multicast)
			{
				targets.addAll(((Multicast)Proxy.getInvocationHandler(value))._targets);
			}
			else
			{
				targets.add(value);
			}
		}
		return targets;
	}

	@SuppressWarnings("unchecked")
	private static <T> T create(ArrayList<Object> targets, Object sample)
	{
		if (targets.size() == 0)
		{
			return null;
		}
		if (targets.size() == 1)
		{
			return (T)targets.get(0);
		}
		Multicast multicast = new Multicast();
		multicast._targets = targets;
		Class<?>[] interfaces = Proxy.isProxyClass(sample.getClass()) ? sample.getClass().getInterfaces() : getActionInterfaces(sample.getClass());
		return (T)Proxy.newProxyInstance(Delegate.class.getClassLoader(), interfaces, multicast);
	}

	private static Class<?>[] getActionInterfaces(Class<?> type)
	{
		ArrayList<Class<?>> interfaces = new ArrayList<Class<?>>();
		for (Class<?> current = type; current != null; current = current.getSuperclass())
		{
			for (Class<?> i : current.getInterfaces())
			{
				interfaces.add(i);
			}
		}
		return interfaces.toArray(new Class<?>[0]);
	}

	/**
	 * Returns an action that invokes the first and then the second.
	 */
	public static <T> T combine(T first, T second)
	{
		ArrayList<Object> targets = getTargets(first);
		targets.addAll(getTargets(second));
		return create(targets, first != null ? first : second);
	}

	/**
	 * Returns the first action without the last occurrence of the second.
	 */
	public static <T> T remove(T source, T value)
	{
		ArrayList<Object> targets = getTargets(source);
		for (Object target : getTargets(value))
		{
			int index = targets.lastIndexOf(target);
			if (index >= 0)
			{
				targets.remove(index);
			}
		}
		return create(targets, source);
	}
}
