package de.welravo.tt.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.gui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The example league and lookups into a parsed league, for the tests.
 */
public final class Leagues
{
	/**
	 * The path is relative to the working directory.
	 */
	public static final String EXAMPLE = "examples/league.xml";

	private Leagues()
	{
	}

	public static InputParser example() throws Exception
	{
		return parse(new FileInputStream(EXAMPLE));
	}

	/**
	 * The example with one text replaced, e.g. to break it.
	 */
	public static InputStream exampleWith(final String text, final String replacement) throws Exception
	{
		final String xml = new String(Files.readAllBytes(Paths.get(EXAMPLE)), StandardCharsets.UTF_8);
		// Fails if the text is absent, so a replacement never silently does nothing.
		assertTrue(xml.contains(text), text);
		// Every occurrence is replaced.
		return new ByteArrayInputStream(xml.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
	}

	public static InputParser parse(final InputStream wishes) throws Exception
	{
		final InputParser parser = new InputParser(wishes, Configuration.loadNamedConfig("BTTV"));
		parser.reset();
		return parser;
	}

	/**
	 * A league over the season 2024/25 of the given teams, parsed.
	 */
	public static InputParser league(final String... teams) throws Exception
	{
		// Names and days are inserted as given, so XML markup in them must come escaped.
		return parse(new ByteArrayInputStream(("<TT xmlns=\"http://www.tt-liga.de/TTGenerator\" name=\"Kreisklasse\""
		        + " from=\"01.09.2024\" until=\"30.04.2025\" mid=\"01.01.2025\" gender=\"Herren\"><teams>"
		        + String.join("", teams) + "</teams></TT>").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A team element for {@link #league(String...)} with a home game at 18:00 on each day.
	 */
	public static String team(final int id, final String name, final String... days)
	{
		// The id also serves as clubId.
		final StringBuilder team = new StringBuilder("<team id=\"" + id + "\" clubId=\"" + id + "\" number=\"1\"><name>"
		        + name + "</name><gameDays>");
		for (final String day : days)
			team.append("<homeGame day=\"").append(day).append("\" time=\"18:00\"/>");
		return team.append("</gameDays></team>").toString();
	}

	public static Team team(final InputParser parser, final String name)
	{
		for (final Team team : parser.getTeams())
			if (team.getName().equals(name))
				return team;
		throw new IllegalArgumentException(name);
	}

	public static Game game(final InputParser parser, final String home, final String guest)
	{
		return team(parser, home).getHomeGame(team(parser, guest));
	}

	/**
	 * @param day dd.MM.yyyy or dd.MM.yyyy HH:mm
	 */
	public static Date date(final String day) throws Exception
	{
		// More than 10 characters means a time is included; a bare day gives midnight in the
		// default zone.
		return new SimpleDateFormat(day.length() > 10 ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy").parse(day);
	}

	/**
	 * Writes the schedule's dates into its games and checks that each is one of the game's own.
	 */
	public static void assertEveryGameOnAPossibleDate(final Schedule schedule)
	{
		// The text is discarded; the call is made for writing the dates into the games.
		schedule.toString(StandardFormatter.instance);
		for (final Game game : schedule.getGames())
			assertSame(game.getPossibleGameDates().get(game.getDateIndex()), game.getDate(), game.toString());
	}

	/**
	 * A generator's best: the one it finished with, every game on a possible date, and the
	 * penalty that a copy of it computes afresh.
	 */
	public static void assertFinishedBest(final Schedule best, final Schedule copy, final Recorder recorder)
	{
		// The same object, not an equal copy.
		assertSame(best, recorder.finishedBest);
		assertEveryGameOnAPossibleDate(best);
		assertEquals(copy.getPenalties(), best.getPenalties());
	}

	/**
	 * Runs a generator that runs until it is stopped on another thread, as the desktop program
	 * does, and stops it after the given time.
	 */
	public static List<? extends Schedule> runAndStop(final ScheduleGenerator generator,
	        final Callable<List<? extends Schedule>> run, final long millis) throws Exception
	{
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try
		{
			final Future<List<? extends Schedule>> result = executor.submit(run);
			Thread.sleep(millis);
			generator.stop();
			// The 60-second limit makes a generator that ignores stop fail instead of hanging.
			return result.get(60, TimeUnit.SECONDS);
		}
		finally
		{
			// Interrupts the worker if it is still running.
			executor.shutdownNow();
		}
	}

	/**
	 * Keeps what a generator tells its listeners.
	 */
	public static class Recorder implements ProgressListener
	{
		/**
		 * volatile, since the generator's thread writes these fields and the test thread reads
		 * them.
		 */
		public volatile int starts, newBests;
		public volatile Object finishedBest;

		@Override
		public void start()
		{
			starts++;
		}

		@Override
		public void newBestSchedule(final int time, final long generatedSchedules, final long averageViolations,
		        final Object best)
		{
			newBests++;
		}

		@Override
		public void generationNotification(final int time, final long generatedSchedules,
		        final long averageViolations, final Object best)
		{
		}

		@Override
		public void finished(final int time, final long generatedSchedules, final long averageViolations,
		        final Object best)
		{
			finishedBest = best;
		}

		@Override
		public void newParameter(final String parameter, final Number value)
		{
		}

		@Override
		public void warning(final String text)
		{
		}

		@Override
		public void info(final String text)
		{
		}
	}
}
