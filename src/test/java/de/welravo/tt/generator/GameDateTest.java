/*
 * Checks GameDate's two scales. dayGap, compareTo, equals and hashCode count calendar days, while
 * hourGap and compareToFullDate use the exact time. The dates come from Leagues.date in the
 * default time zone, the same zone dayNumber uses.
 */
package de.welravo.tt.generator;

import static de.welravo.tt.generator.Leagues.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GameDateTest
{
	@Test
	void daysCountByCalendarDayAndHoursByTheClock() throws Exception
	{
		final GameDate saturdayEvening = new GameDate(date("09.11.2024 20:00"), 0);
		final GameDate sundayMorning = new GameDate(date("10.11.2024 10:00"), 0);

		// Saturday 20:00 and Sunday 10:00 are 14 hours apart but one calendar day apart. Both gaps
		// take the absolute difference, so the order of the arguments does not matter.
		assertEquals(1, saturdayEvening.dayGap(sundayMorning));
		assertEquals(14, sundayMorning.hourGap(saturdayEvening));
		// 3.5 hours is cut down to 3 by integer division.
		assertEquals(3, saturdayEvening.hourGap(new GameDate(date("09.11.2024 16:30"), 0)));
		// Different times of day still give a gap of exactly seven days, because dayNumber adds
		// the zone offset before dividing.
		assertEquals(7, new GameDate(date("30.03.2025 10:00"), 0).dayGap(new GameDate(date("23.03.2025 19:00"), 0)));
	}

	@Test
	void equalityAndOrderGoByDayWhileTheFullCompareSeesTheTime() throws Exception
	{
		final GameDate evening = new GameDate(date("09.11.2024 20:00"), 5);
		final GameDate midnight = new GameDate(date("09.11.2024"), 0);

		// The penalty is ignored. A date at another time on the same day is equal and has the same
		// hash.
		assertEquals(midnight, evening);
		assertEquals(midnight.hashCode(), evening.hashCode());
		assertEquals(0, evening.compareTo(midnight));
		assertTrue(evening.compareToFullDate(midnight) > 0);
		// The next day compares as greater and is not equal, even though it is earlier in the day.
		assertTrue(evening.compareTo(new GameDate(date("10.11.2024 09:00"), 0)) < 0);
		assertNotEquals(evening, new GameDate(date("10.11.2024 09:00"), 0));
	}
}
