/*
 * Checks that a schedule generated once for the example league survives being written and read
 * back in each output format. The generator runs once before all tests, and every test shares its
 * schedule and parser. Each test formats that schedule with one formatter and parses the text,
 * together with the example wishes, with a second formatter. It then compares each parsed home
 * game's date with the date that was written for it.
 */
package de.welravo.tt.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.ga.GASchedule;
import de.welravo.tt.generator.ga.GAScheduleGenerator;
import de.welravo.tt.generator.gui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A generated schedule, formatted and parsed back onto the games of the same wishes.
 */
class RoundTripTest
{
	private static GASchedule schedule;
	private static InputParser parser;

	@BeforeAll
	static void generate() throws Exception
	{
		parser = Leagues.example();
		final GAScheduleGenerator generator = new GAScheduleGenerator(parser);
		// Caps the run at 20000 generated individuals so the setup ends in bounded time; the first
		// schedule of the result is the one every test writes.
		generator.getSettings().maxIndividuals = 20000;
		schedule = generator.run().get(0);
	}

	@Test
	void standardFormat() throws Exception
	{
		// Writer and reader differ only in the season mid they get: the reader is given none.
		assertSameDates(new StandardFormatter(parser.getOfficialSeasonMid()), new StandardFormatter(null));
	}

	@Test
	void csvFormat() throws Exception
	{
		assertSameDates(new CSVFormatter(parser.getOfficialSeasonMid()), new CSVFormatter(null));
	}

	@Test
	void xmlFormat() throws Exception
	{
		assertSameDates(new XMLFormatter(parser.getOfficialSeasonMid()), new XMLFormatter(null));
	}

	@Test
	void perTeamFormat() throws Exception
	{
		// Unlike the other formats, the per-team reader is also given the official season mid.
		assertSameDates(new TeamwiseFormatter(parser.getOfficialSeasonMid()),
		        new TeamwiseFormatter(parser.getOfficialSeasonMid()));
	}

	private static void assertSameDates(final ScheduleFormatter writer, final ScheduleFormatter reader) throws Exception
	{
		final String text = schedule.toString(writer);
		// Written dates are keyed by each game's text, the only link between the generated games
		// and the separately parsed ones.
		final Map<String, GameDate> written = new HashMap<String, GameDate>();
		for (final Game game : schedule.getGames())
			written.put(game.toString(), game.getDate());

		// The wishes file supplies teams and games again under the BTTV configuration; the
		// formatted text supplies their dates.
		final List<Team> teams = reader.parse(new FileInputStream(Leagues.EXAMPLE),
		        new ByteArrayInputStream(text.getBytes("ISO-8859-15")), Configuration.loadNamedConfig("BTTV"));

		// Counts home games only, so each game, which both of its teams list, is checked once.
		int games = 0;
		for (final Team team : teams)
			for (final Game game : team.getGames())
				if (game.isHomeGame(team))
				{
					games++;
					assertTrue(game.getDateIndex() >= 0, game.toString());
					assertEquals(0, written.get(game.toString()).compareToFullDate(game.getDate()), game.toString());
				}
		// The count must equal the number of game texts written, so the round trip neither loses
		// nor adds a game.
		assertEquals(written.size(), games);
	}
}
