package de.welravo.tt.generator;

import java.util.Date;
import java.util.TimeZone;

/**
 * A possible date of a game with its penalty. Ordering, equality and hash code go by calendar day
 * only, so a date with a time equals the same day at midnight; compareToFullDate also looks at the
 * time.
 */
public class GameDate extends Date
{
	private static final long serialVersionUID = 6387021456934129871L;

	private static final long MILLIS_PER_DAY = 24L * 3600L * 1000L;
	private static final long MILLIS_PER_HOUR = 3600L * 1000L;

	private final int m_penalty;

	/**
	 * Number of the calendar day in the default time zone, counted from 01.01.1970.
	 */
	private final long m_day;

	public GameDate(final Date date, final int penalty)
	{
		super(date.getTime());
		m_penalty = penalty;
		m_day = dayNumber(date);
	}

	private static long dayNumber(final Date date)
	{
		final long time = date.getTime();
		// floorDiv puts times before 1970 on the right day. The zone offset at that instant
		// includes summer time, so 23:30 local time stays on its own day.
		return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), MILLIS_PER_DAY);
	}

	public int getPenalty()
	{
		return m_penalty;
	}

	/**
	 * Whole calendar days between the two dates, e.g. Saturday 20:00 and Sunday 10:00 are one day
	 * apart.
	 */
	public int dayGap(final GameDate other)
	{
		return (int) Math.abs(m_day - other.m_day);
	}

	/**
	 * Whole hours between the two dates.
	 */
	public int hourGap(final GameDate other)
	{
		// Truncated, so 16:30 to 20:00 gives 3.
		return (int) (Math.abs(getTime() - other.getTime()) / MILLIS_PER_HOUR);
	}

	public int compareToFullDate(final GameDate other)
	{
		return Long.compare(getTime(), other.getTime());
	}

	@Override
	public int compareTo(final Date other)
	{
		// Plain Dates have their day number worked out on each call.
		return Long.compare(m_day, other instanceof GameDate ? ((GameDate) other).m_day : dayNumber(other));
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj instanceof Date && compareTo((Date) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		// Matches equals by day: every time on one day shares the hash.
		return (int) m_day;
	}
}
