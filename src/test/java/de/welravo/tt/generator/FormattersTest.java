/*
 * Checks each ScheduleFormatter subclass against one parsed example league and its saved schedule.
 * It checks the header, one line or element per game, the conflict mark, the home couple shown
 * four hours apart and the penalty footer. The setup runs once: it calls generateWinterTerm and
 * generateSummerTerm with false before reset, sums each team's constraint violations into
 * penalties, and marks one game as the conflict. The tests only read this shared state. Each
 * format call gets a fresh copy of the game list, because format sorts the list it is given.
 */
package de.welravo.tt.generator;

import static de.welravo.tt.generator.Leagues.game;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.gui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The formats, on the example's existing schedule: DJK Testingen plays its hard home couple on
 * 09.11.2024 at 15:00 against TTC Musterstadt and SV Beispielhausen.
 */
class FormattersTest
{
	private static InputParser parser;
	private static ConstraintViolation penalties;
	private static Set<Game> conflicts;

	@BeforeAll
	static void readTheExistingSchedule() throws Exception
	{
		parser = new InputParser(new FileInputStream(Leagues.EXAMPLE), Configuration.loadNamedConfig("BTTV"));
		parser.generateWinterTerm(false);
		parser.generateSummerTerm(false);
		parser.reset();
		penalties = new ConstraintViolation();
		for (final Team team : parser.getTeams())
		{
			// gameDatesChanged is called on each team before that team's violations are read and
			// added.
			team.gameDatesChanged();
			penalties.add(team.getConstraintViolations());
		}
		// One game is in the set, so each format marks exactly one game.
		conflicts = Collections.singleton(game(parser, "DJK Testingen", "TTC Musterstadt"));
	}

	private static String format(final ScheduleFormatter formatter)
	{
		// A copy, so that format's in-place sort never reorders parser.getGames().
		return formatter.format(parser.getName(), new ArrayList<Game>(parser.getGames()), penalties, conflicts);
	}

	private static List<String> lines(final String text)
	{
		// String.split drops trailing empty strings, so the newline after the footer adds no
		// element and the footer is the last line.
		return Arrays.asList(text.split("\n"));
	}

	@Test
	void theStandardFormatListsTheGamesInDateOrder()
	{
		final List<String> lines = lines(format(new StandardFormatter(parser.getOfficialSeasonMid())));

		assertEquals("Bezirksliga Nord", lines.get(0));
		assertEquals("   So 15.09.2024, 10:00  SV Beispielhausen - TTC Musterstadt", lines.get(2));
		// The name and a blank line, 30 games (6 teams each host 5), and the footer make 33 lines
		// when both terms are shown.
		assertEquals(2 + 30 + 1, lines.size());
		// The two games of the home couple share 15:00 in the data. Only the conflict game carries
		// " ! ", and the other game prints four hours later.
		assertTrue(lines.contains(" ! Sa 09.11.2024, 15:00  DJK Testingen - TTC Musterstadt"));
		assertTrue(lines.contains("   Sa 09.11.2024, 19:00  DJK Testingen - SV Beispielhausen"));
		assertEquals("# " + penalties, lines.get(lines.size() - 1));
	}

	@Test
	void theCsvFormatHasDateTimeHomeGuestAndTheConflict()
	{
		final List<String> lines = lines(format(new CSVFormatter(parser.getOfficialSeasonMid())));

		assertEquals("15.09.2024;10:00;SV Beispielhausen;TTC Musterstadt", lines.get(0));
		assertTrue(lines.contains("09.11.2024;15:00;DJK Testingen;TTC Musterstadt;conflict"));
		assertTrue(lines.contains("09.11.2024;19:00;DJK Testingen;SV Beispielhausen"));
		assertEquals("# " + penalties, lines.get(30));
	}

	@Test
	void theBensonFormatHasItsHeaderAndARowPerGame()
	{
		final List<String> lines = lines(format(new BensonFormatter(parser.getOfficialSeasonMid())));

		assertEquals("Verband Bezirksliga Nord;;;;;;;;;;;;;;", lines.get(0));
		assertTrue(lines.get(1).contains("Saison: 2024/25"));
		// The Benson output has five lines before the rows, then one row per game.
		assertEquals(5 + 30, lines.size());
		assertEquals("1;0;Sonntag;;15.09.2024;;10:00;0;SV Beispielhausen;0;TTC Musterstadt;3;1;;", lines.get(5));
		assertTrue(lines.stream().anyMatch(l -> l.endsWith(";1;Samstag;;22.03.2025;;18:00;0;TTC Musterstadt;0;TSV Probstheim;1;4;;")));
		assertTrue(lines.stream().anyMatch(l -> l.contains(";09.11.2024;;19:00;0;DJK Testingen;0;SV Beispielhausen;")));
	}

	@Test
	void theXmlFormatHasAGameElementPerGame() throws Exception
	{
		final String xml = format(new XMLFormatter(parser.getOfficialSeasonMid()));
		final NodeList games = DocumentBuilderFactory.newInstance().newDocumentBuilder()
		        .parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-15"))).getElementsByTagName("game");

		// One game element for each of the 30 games.
		assertEquals(30, games.getLength());
		final Element first = (Element) games.item(0);
		assertEquals("SV Beispielhausen", first.getAttribute("homeTeam"));
		assertEquals("1", first.getAttribute("guestTeamID"));
		assertEquals("15.09.2024", first.getAttribute("day"));
		assertEquals("VR", first.getAttribute("term"));
		assertTrue(xml.contains("guestTeam=\"TTC Musterstadt\" guestTeamID=\"1\" day=\"09.11.2024\" time=\"15:00\" term=\"VR\" conflict=\"true\""));
		assertTrue(xml.contains("guestTeam=\"SV Beispielhausen\" guestTeamID=\"3\" day=\"09.11.2024\" time=\"19:00\""));
		assertTrue(xml.contains("<!-- " + penalties + " -->"));
	}

	@Test
	void theXmlFormatReadsBackNamesWithAnAmpersandOrALessThanSign() throws Exception
	{
		// The name is written escaped, as it stands in the XML wishes, so the parsed team name has
		// a real ampersand and angle brackets.
		final String name = "DJK Test &amp; &lt;Co&gt;";
		final InputParser league = new InputParser(Leagues.exampleWith("DJK Testingen", name),
		        Configuration.loadNamedConfig("BTTV"));
		league.generateWinterTerm(false);
		league.generateSummerTerm(false);
		league.reset();
		// The league name holds a raw ampersand, a less-than sign and a non-ASCII letter. A null
		// conflict set is allowed by the format contract.
		final String xml = new XMLFormatter(league.getOfficialSeasonMid()).format("Nord & <S\u00fcd>",
		        new ArrayList<Game>(league.getGames()), penalties, null);

		// The same altered wishes are parsed again, so the team names in the XML can be found
		// among the parsed teams.
		final List<Team> teams = new XMLFormatter(null).parse(Leagues.exampleWith("DJK Testingen", name),
		        new ByteArrayInputStream(xml.getBytes("ISO-8859-15")), Configuration.loadNamedConfig("BTTV"));

		Team djk = null, ttc = null;
		for (final Team team : teams)
			if (team.getName().equals("DJK Test & <Co>"))
				djk = team;
			else if (team.getName().equals("TTC Musterstadt"))
				ttc = team;
		// The expected value is a plain Date, and its equals compares milliseconds, so the time
		// must match as well as the day.
		assertEquals(Leagues.date("09.11.2024 15:00"), djk.getHomeGame(ttc).getDate());
	}

	@Test
	void thePerTeamFormatHasABlockPerTeam()
	{
		final String text = format(new TeamwiseFormatter(parser.getOfficialSeasonMid()));
		final List<String> lines = lines(text);

		// In this format each team gets its own block, with the team name as the block's heading.
		assertTrue(lines.contains("================================ DJK Testingen ================================"));
		assertTrue(lines.contains(" ! Sa 09.11.2024, 15:00 [H] DJK Testingen - TTC Musterstadt"));
		// A game on the same date as the line above shows only its time, padded under the time
		// column.
		assertTrue(lines.contains("                  19:00 [H] DJK Testingen - SV Beispielhausen"));
		assertTrue(lines.contains("   Sa 09.11.2024, 15:00 [A] DJK Testingen - SV Beispielhausen"));
		// 6 teams each list their 10 games, so 60 lines carry an [H] or [A] tag.
		assertEquals(6 * 10, lines.stream().filter(l -> l.contains("] ")).count());
		assertEquals("# " + penalties, lines.get(lines.size() - 1));
	}

	@Test
	void eachFormatCanShowOneRoundOnly()
	{
		// All five formats share the term switches from ScheduleFormatter.
		final ScheduleFormatter[] formatters = { new StandardFormatter(parser.getOfficialSeasonMid()),
		        new CSVFormatter(parser.getOfficialSeasonMid()), new BensonFormatter(parser.getOfficialSeasonMid()),
		        new XMLFormatter(parser.getOfficialSeasonMid()), new TeamwiseFormatter(parser.getOfficialSeasonMid()) };
		for (final ScheduleFormatter formatter : formatters)
		{
			formatter.showWinterTerm(false);
			final String text = format(formatter);
			// With the winter term hidden, no text from a winter month may appear, while a summer
			// date must still be there.
			assertFalse(text.contains("11.2024"), formatter.getClass().getSimpleName());
			assertTrue(text.contains("22.03.2025"), formatter.getClass().getSimpleName());

			// The winter term is switched back on first, so the second check hides only the summer
			// term.
			formatter.showWinterTerm(true);
			formatter.showSummerTerm(false);
			assertFalse(format(formatter).contains("03.2025"), formatter.getClass().getSimpleName());
		}
	}
}
