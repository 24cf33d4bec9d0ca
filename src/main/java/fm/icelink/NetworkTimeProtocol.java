package fm.icelink;

import java.util.Date;

/**
 * Converts between dates and NTP timestamps: 64 bits with the seconds since 1 January 1900 in
 * the high 32 and the fraction of a second in the low 32. The compact form (RFC 3550 LSR) keeps
 * the middle 32 bits.
 */
public class NetworkTimeProtocol
{
	private static final long _secondsFrom1900To1970 = 2208988800L;

	public static long dateTimeToNTP(Date date)
	{
		long milliseconds = date.getTime();
		// floorDiv and floorMod keep dates before 1970 right: -1 ms gives one second less with a
		// fraction of 999 ms, not a negative fraction.
		long seconds = Math.floorDiv(milliseconds, 1000L) + _secondsFrom1900To1970;
		// The fraction is milliseconds times 2^32 over 1000, so 500 ms gives 0x80000000.
		long fraction = (Math.floorMod(milliseconds, 1000L) << 32) / 1000L;
		return (seconds << 32) | fraction;
	}

	public static Date ntpToDateTime(long ntp)
	{
		// Adding 2^31 before the shift rounds the fraction to the nearest millisecond instead of
		// down.
		return new Date(((ntp >>> 32) - _secondsFrom1900To1970) * 1000L + (((ntp & 0xFFFFFFFFL) * 1000L + (1L << 31)) >>> 32));
	}

	public static long dateTimeToCompactNTP(Date date)
	{
		return (dateTimeToNTP(date) >>> 16) & 0xFFFFFFFFL;
	}

	/**
	 * The compact form keeps the seconds modulo 65536, so the date is taken as the one nearest to
	 * now that has them.
	 */
	public static Date compactNTPToDateTime(long compactNtp)
	{
		long now = dateTimeToNTP(new Date());
		long ntp = (now & 0xFFFF000000000000L) | ((compactNtp & 0xFFFFFFFFL) << 16);
		// 2^48 is the 65536-second span the compact form can hold; moving by it when the gap
		// passes half that picks the nearest match.
		if (ntp - now > (1L << 47))
		{
			ntp -= 1L << 48;
		}
		else if (now - ntp > (1L << 47))
		{
			ntp += 1L << 48;
		}
		return ntpToDateTime(ntp);
	}
}
