/*
 * Checks what InputParser builds from the example wishes. It checks the teams, one Game per
 * ordered pair linked to its counter game, and each game's possible dates. Those dates are the
 * host's home game days, minus any day the guest may not play away and, for a noWeekGame pair,
 * minus weekdays. For the counter game of a predefined game, no possible date lies before the
 * season mid. Wishes that break the schema must fail with a SAXException. Each test parses its own
 * league, so changes such as ignoreNoWeekGame stay local to that test.
 */
package de.welravo.tt.generator;

import static de.welravo.tt.generator.Leagues.date;
import static de.welravo.tt.generator.Leagues.game;
import static de.welravo.tt.generator.Leagues.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class InputParserTest
{
	@Test
	void readsTheTeamsAndAGamePerOrderedPairWithItsCounterGame() throws Exception
	{
		final InputParser parser = Leagues.example();

		assertEquals("Bezirksliga Nord", parser.getName());
		assertEquals(6, parser.getTeams().size());
		// 6 teams each host the other 5, which gives 30 games; each team then has 10, half at home
		// and half away.
		assertEquals(6 * 5, parser.getGames().size());
		for (final Game game : parser.getGames())
		{
			assertSame(game.getGuestTeam(), game.getCounterGame().getHomeTeam());
			assertSame(game.getHomeTeam(), game.getCounterGame().getGuestTeam());
			// The counter link goes both ways, so following it twice returns the same object.
			assertSame(game, game.getCounterGame().getCounterGame());
			// Every game needs at least one possible date for a generator to pick.
			assertTrue(game.getPossibleGameDateCount() > 0, game.toString());
		}
		for (final Team team : parser.getTeams())
			assertEquals(10, team.getGames().size());
		assertSame(team(parser, "TTC Musterstadt"), team(parser, "TTC Musterstadt II").getSisterTeam());
		assertEquals(InputParser.OK, parser.dataStatus());
		assertTrue(parser.hasExistingSchedule());
	}

	@Test
	void aGameCanBePlayedOnTheHomeDaysOnWhichTheGuestMayPlayAway() throws Exception
	{
		final InputParser parser = Leagues.example();

		// the guest's noRoadGame day
		assertEquals(without(team(parser, "DJK Testingen").getHomeGameDays(), "07.12.2024"),
		        game(parser, "DJK Testingen", "TTC Musterstadt").getPossibleGameDates());
		// the guest's own noGame days
		assertEquals(without(team(parser, "TTC Musterstadt").getHomeGameDays(), "02.11.2024"),
		        game(parser, "TTC Musterstadt", "TTC Musterstadt II").getPossibleGameDates());
		// Here the guest has no blocked days, so the host's home days stay in full and in order.
		// List equality goes through GameDate.equals, which compares by day.
		assertEquals(team(parser, "TTC Musterstadt").getHomeGameDays(),
		        game(parser, "TTC Musterstadt", "DJK Testingen").getPossibleGameDates());
		// a team's noGame days are no home days either
		assertFalse(team(parser, "TTC Musterstadt II").getHomeGameDays().contains(new GameDate(date("25.10.2024"), 0)));
	}

	@Test
	void aNoWeekGamePairPlaysOnWeekendsUnlessIgnored() throws Exception
	{
		final InputParser parser = Leagues.example();
		final List<GameDate> dates = game(parser, "TSV Probstheim", "SpVgg Nirgendwo").getPossibleGameDates();

		// Only four Saturdays are left, because the guest's noWeekGame wish against this host
		// removes the weekday home days.
		assertEquals(4, dates.size());
		final Calendar cal = Calendar.getInstance();
		for (final GameDate date : dates)
		{
			cal.setTime(date);
			assertEquals(Calendar.SATURDAY, cal.get(Calendar.DAY_OF_WEEK));
		}
		// The wish is one-sided, so the reverse game keeps every home day.
		assertEquals(team(parser, "SpVgg Nirgendwo").getHomeGameDays(),
		        game(parser, "SpVgg Nirgendwo", "TSV Probstheim").getPossibleGameDates());

		// A new Game with the same two teams is equal to the parser's game, because equals and
		// hashCode use only the teams, so it works as the entry for the exceptions.
		parser.ignoreNoWeekGame(new Game(team(parser, "TSV Probstheim"), team(parser, "SpVgg Nirgendwo"),
		        parser.getOfficialSeasonMid()));
		// The game is looked up again after reset, and with the exception it gets the host's full
		// home days.
		parser.reset();
		assertEquals(team(parser, "TSV Probstheim").getHomeGameDays(),
		        game(parser, "TSV Probstheim", "SpVgg Nirgendwo").getPossibleGameDates());
	}

	@Test
	void theLastDayOfTheSeasonCanHoldAGame() throws Exception
	{
		final InputParser parser = Leagues.example();

		// The end check drops only days after the end, and it compares by day, so a game on the
		// last day of the season is kept.
		assertTrue(game(parser, "SpVgg Nirgendwo", "DJK Testingen").getPossibleGameDates()
		        .contains(new GameDate(date("30.04.2025"), 0)));
	}

	@Test
	void aPredefinedGameKeepsItsDateAndItsCounterGameMovesToTheSecondRound() throws Exception
	{
		final InputParser parser = Leagues.example();
		final Game predefined = game(parser, "SV Beispielhausen", "TTC Musterstadt");

		// The predefined game has a single possible date, and its constructor has already chosen
		// index 0.
		assertEquals(1, predefined.getPossibleGameDateCount());
		assertEquals(date("15.09.2024 10:00"), predefined.getDate());
		// Date.before works to the millisecond, so this checks that no possible date lies before
		// the mid.
		for (final GameDate date : predefined.getCounterGame().getPossibleGameDates())
			assertFalse(date.before(parser.getOfficialSeasonMid()), date.toString());
	}

	@Test
	void wishesThatBreakTheSchemaAreRefused()
	{
		// One case removes a team name and the other gives a time that is not HH:mm; the schema
		// refuses both.
		assertThrows(SAXException.class,
		        () -> Leagues.parse(Leagues.exampleWith("<name>TSV Probstheim</name>", "")));
		assertThrows(SAXException.class,
		        () -> Leagues.parse(Leagues.exampleWith("time=\"20:00\"", "time=\"8 Uhr\"")));
	}

	/**
	 * Copies the list and removes each given day by day-based equality. The assert makes a day
	 * that is not in the list fail the test, instead of being ignored.
	 */
	private static List<GameDate> without(final List<GameDate> dates, final String... days) throws Exception
	{
		final List<GameDate> remaining = new ArrayList<GameDate>(dates);
		for (final String day : days)
			assertTrue(remaining.remove(new GameDate(date(day), 0)), day);
		return remaining;
	}
}
