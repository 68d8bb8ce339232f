/*
 * Exercises GAScheduleGenerator and GASchedule on the example league. The tests cover bounded
 * runs, how season-end and mandatory-week penalties are counted, local optimization, and island
 * settings changed during a run. They also cover the refill of a stalled island, the command-line
 * program driven through a piped keyboard, and the console reporter's rate. Tests that redirect
 * System.out, System.err or System.in restore them in finally blocks. The schedule helper builds a
 * GASchedule with an empty week array and a fresh lock. Several tests keep building such schedules
 * until one shows the case they are about.
 */
package de.welravo.tt.generator.ga;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.ConsoleProgressReporter;
import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Team;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GAScheduleGeneratorTest
{
	@Test
	void runsToMaxIndividualsAndReturnsItsBest() throws Exception
	{
		final InputParser parser = Leagues.example();
		final GAScheduleGenerator generator = new GAScheduleGenerator(parser);
		// 20000 individuals bound the run; the timeout turns a run that ignores the limit into a
		// failure instead of a hang.
		generator.getSettings().maxIndividuals = 20000;
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		final List<GASchedule> result = assertTimeoutPreemptively(Duration.ofSeconds(60), generator::run);

		final GASchedule best = result.get(0);
		// The first element of the result must be the very object the generator holds as its
		// current best, not a copy.
		assertSame(best, generator.getCurrentBest());
		assertFinishedBest(best, (GASchedule) best.clone(), recorder);
		// The penalties' text is the failure message, showing which hard constraint was broken.
		assertEquals(0, best.getPenalties().getHardConstraintViolations(), best.getPenalties().toString());
	}

	@Test
	void theSeasonEndPenaltyIsCountedOnce() throws Exception
	{
		final InputParser parser = Leagues.example();
		ConstraintViolation penalties, seasonEnd;
		// Builds schedules until one leaves some last day incomplete. checkSeasonEnd, run on the
		// parser's teams after the schedule was built on them, then gives counts the schedule's
		// penalties must match exactly, not doubled.
		do
		{
			penalties = schedule(parser).getPenalties();
			seasonEnd = new ConstraintViolation();
			Team.checkSeasonEnd(parser.getTeams(), seasonEnd);
		}
		while (seasonEnd.incompleteLastDaysWT + seasonEnd.incompleteLastDaysST == 0);

		assertEquals(seasonEnd.incompleteLastDaysWT, penalties.incompleteLastDaysWT);
		assertEquals(seasonEnd.incompleteLastDaysST, penalties.incompleteLastDaysST);
	}

	/**
	 * Six teams: no team need be idle, so each team without a game in a mandatory week counts.
	 */
	@Test
	void aSingleIdleTeamOfAnEvenLeagueMissesAMandatoryWeek() throws Exception
	{
		final InputParser parser = Leagues.example();
		// The week array lists every week number a year can have, 1 to 53.
		final int[] weeks = new int[53];
		for (int i = 0; i < weeks.length; i++)
			weeks[i] = i + 1;
		ConstraintViolation penalties;
		int missing, singles;
		do
		{
			// Repeats until some week has exactly one idle team, the case the test is about.
			penalties = new GASchedule(parser.getName(), parser.getTeams(), parser.getGames(), weeks,
			        new ReentrantLock()).getPenalties();
			missing = singles = 0;
			final Calendar cal = new GregorianCalendar();
			for (final int week : weeks)
			{
				final Set<Team> playing = new HashSet<Team>();
				for (final Game game : parser.getGames())
				{
					cal.setTime(game.getDate());
					if (cal.get(Calendar.WEEK_OF_YEAR) == week)
					{
						playing.add(game.getHomeTeam());
						playing.add(game.getGuestTeam());
					}
				}
				// missing adds every team absent in any week, while singles counts weeks with
				// exactly one absentee; six teams with five playing adds 1 to both.
				missing += parser.getTeams().size() - playing.size();
				singles += parser.getTeams().size() - playing.size() == 1 ? 1 : 0;
			}
		}
		while (singles == 0);

		// In this league every absent team counts, so noMandatoryGame must equal the total
		// absences.
		assertEquals(missing, penalties.noMandatoryGame);
	}

	@Test
	void aLocalOptimumKeepsThePenaltiesOfItsOwnGenes() throws Exception
	{
		final GASchedule schedule = schedule(Leagues.example());

		// Optimizes until a call returns at least twice the length; the penalties the schedule
		// then keeps must equal those of a clone of its genes.
		while (schedule.performLocalOptimization() < 2 * schedule.getLength())
			;

		assertEquals(((GASchedule) schedule.clone()).getPenalties(), schedule.getPenalties());
	}

	@Test
	void aLocalOptimumHashesItsNewGenes() throws Exception
	{
		final GASchedule schedule = schedule(Leagues.example());
		// Computing the hash once before optimizing makes the check below fail if that earlier
		// hash survived the gene changes.
		schedule.hashCode();

		while (schedule.performLocalOptimization() == 2 * schedule.getLength())
			;

		assertEquals(schedule.clone().hashCode(), schedule.hashCode());
	}

	@Test
	void moreIslandsAskedForDuringARunComeWithTheNextRestart() throws Exception
	{
		final GAScheduleGenerator generator = new GAScheduleGenerator(Leagues.example());
		final Settings settings = generator.getSettings();
		settings.islands = 2;
		settings.ferryTime = 0;
		settings.maxIndividuals = 20000;
		generator.addProgressListener(new Leagues.Recorder()
		{
			@Override
			public void newBestSchedule(final int time, final long generatedSchedules, final long averageViolations,
			        final Object best)
			{
				// A third island is requested on each new best; the run must still end and return
				// exactly one schedule.
				settings.islands = 3;
			}
		});

		assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(60), generator::run).size());
	}

	@Test
	void anIslandWithoutProgressGetsNewIndividuals() throws Exception
	{
		final GAScheduleGenerator generator = new GAScheduleGenerator(Leagues.example());
		final Settings settings = generator.getSettings();
		settings.islands = 1;
		settings.populationSize = 100;
		// The no-change threshold lies far below the 100000-individual limit, so a stalled island
		// is expected to be refilled before the run ends; the captured output is searched for that
		// message.
		settings.noChangeThreshold = 3000;
		settings.maxIndividuals = 100000;

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			assertTimeoutPreemptively(Duration.ofSeconds(60), generator::run);
		}
		finally
		{
			System.setOut(console);
		}
		assertTrue(out.toString().contains("Adding new individuals to island"));
	}

	@Test
	void theCommandLineProgramTakesCommandsAndWritesTheBensonFormat(@TempDir final File dir) throws Exception
	{
		final File plan = new File(dir, "plan.csv");
		// System.in reads from a pipe so the test can type commands once the program runs; closing
		// the pipe gives end of input.
		final PipedOutputStream keyboard = new PipedOutputStream();
		final InputStream stdin = System.in;
		System.setIn(new PipedInputStream(keyboard));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final PrintStream console = System.out, errors = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try
		{
			// main runs on its own thread so this thread can type commands meanwhile; a checked
			// exception is rethrown unchecked because the lambda cannot throw it.
			final Thread program = new Thread(() -> {
				try
				{
					GAScheduleGenerator.main(new String[] { Leagues.EXAMPLE, "-islands=2", "-outputFile=" + plan, "-colour=red" });
				}
				catch (final Exception ex)
				{
					throw new IllegalStateException(ex);
				}
			});
			program.start();
			// the keyboard speaks once a new best is shown
			for (long end = System.currentTimeMillis() + 60000; !out.toString().contains(" individual: ")
			        && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			// Besides printBest and stop, the commands include a bare option name and an option
			// with a non-numeric value; the program must still end on stop.
			keyboard.write("printBest\nmutationRate\nislands=zwei\nstop\n".getBytes());
			keyboard.close();
			// join waits at most 60 seconds, after which isAlive tells whether the program ended.
			program.join(60000);
			assertFalse(program.isAlive());
		}
		finally
		{
			System.setOut(console);
			System.setErr(errors);
			System.setIn(stdin);
		}

		final String output = out.toString();
		assertTrue(output.indexOf("Bezirksliga Nord") < output.indexOf("Done in"), output);
		// The unknown option is reported on standard error without keeping the program from
		// running.
		assertTrue(err.toString().contains("!!! Unknown option '-colour' !!!"));
		final List<String> lines = Files.readAllLines(plan.toPath());
		// The header line has 15 fields, that is 14 semicolons; among all lines, 30 rows start
		// with a number followed by 0 or 1.
		assertEquals("Verband Bezirksliga Nord;;;;;;;;;;;;;;", lines.get(0));
		assertTrue(lines.get(5).startsWith("1;0;"));
		assertEquals(30, lines.stream().filter(l -> l.matches("\\d+;[01];.*")).count());
	}

	@Test
	void theConsoleReportsABestFoundInTheFirstMillisecond() throws Exception
	{
		final GASchedule best = schedule(Leagues.example());
		final PrintStream console = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			// The reporter is given time 0 and one schedule; the expected "1000/s" is one schedule
			// over a single millisecond, so a zero time is counted as one millisecond.
			new ConsoleProgressReporter().newBestSchedule(0, 1, 0, best);
			new ConsoleProgressReporter().generationNotification(0, 1, 0, best);
		}
		finally
		{
			System.setOut(console);
		}
		assertTrue(out.toString().contains("( 1000/s)"), out.toString());
	}

	private static GASchedule schedule(final InputParser parser)
	{
		// Builds a schedule for the parser's teams and games with no weeks listed and a lock of
		// its own.
		return new GASchedule(parser.getName(), parser.getTeams(), parser.getGames(), new int[0], new ReentrantLock());
	}
}
