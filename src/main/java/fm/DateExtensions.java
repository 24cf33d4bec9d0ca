package fm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. Ticks are 100-nanosecond intervals since 0001-01-01 00:00 UTC.
 */
public class DateExtensions
{
	/**
	 * Ticks from 0001-01-01 to 1970-01-01 UTC, so the Unix epoch gives this value.
	 */
	private static final long EpochTicks = 621355968000000000L;

	/**
	 * The date of the given UTC time; the month counts from 1.
	 */
	public static Date createDate(int year, int month, int day, int hour, int minute, int second)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Clears the milliseconds and the other fields the instance took from the current time.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar.getTime();
	}

	public static long getTicks(Date date)
	{
		// One millisecond is 10000 ticks, so the last four digits are always zero.
		return date.getTime() * 10000 + EpochTicks;
	}

	public static Date getUtcNow()
	{
		return new Date();
	}
}
