/*
 * Exercises EDAScheduleGenerator through bounded runs on the example league and on a tiny two-team
 * league. Settings fields are set directly before each run, and one listener changes them during a
 * run. A generator subclass counts created solutions to detect restarts, and the command-line
 * entry point runs with redirected standard streams. Every run is wrapped in a 60-second
 * preemptive timeout. The samples helper builds independent EDASchedule objects from the parser's
 * name and teams. These samples feed both the distinct-schedule count and the NetworkNode tests of
 * learning and smoothing.
 */
package de.welravo.tt.generator.eda;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.Team;
import de.welravo.tt.generator.gui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EDAScheduleGeneratorTest
{
	@Test
	void runsToMaxIndividualsAndReturnsItsBest() throws Exception
	{
		final InputParser parser = Leagues.example();
		final EDAScheduleGenerator generator = new EDAScheduleGenerator(parser);
		// The population is reset to the default of a fresh Settings, so the limit below is
		// exactly three populations' worth of individuals.
		generator.m_settings.populationSize = new Settings().populationSize;
		generator.m_settings.maxIndividuals = 3 * generator.m_settings.populationSize;
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		// The preemptive timeout runs the generator on another thread and fails the test if it has
		// not ended within 60 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> generator.run(parser.getTeams(), parser.getGames()));

		final EDASchedule best = generator.getCurrentBest();
		// A clone of the best goes with the recorder into the shared assertFinishedBest check.
		assertFinishedBest(best, (EDASchedule) best.clone(), recorder);
	}

	/**
	 * Two teams with two home days each: four schedules in all, fewer than the population.
	 */
	@Test
	void aLeagueWithFewerSchedulesThanThePopulationEndsAtTheLimit() throws Exception
	{
		final InputParser parser = Leagues.league(Leagues.team(1, "TTC Eins", "14.09.2024", "15.02.2025"),
		        Leagues.team(2, "TSV Zwei", "21.09.2024", "22.02.2025"));
		final EDAScheduleGenerator generator = new EDAScheduleGenerator(parser);
		// A population of 20 faces only four possible schedules; the timeout is what detects a run
		// that never reaches the 2000 limit.
		generator.m_settings.populationSize = 20;
		generator.m_settings.maxIndividuals = 2000;

		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> generator.run(parser.getTeams(), parser.getGames()));

		// 200 samples are expected to cover all four schedules; the HashSet collapses equal ones
		// through EDASchedule's equals and hashCode.
		assertEquals(4, new HashSet<EDASchedule>(samples(parser, 200)).size());
	}

	@Test
	void aLargerPopulationTakesEffectWithinTheRun() throws Exception
	{
		final InputParser parser = Leagues.example();
		final EDAScheduleGenerator generator = new EDAScheduleGenerator(parser);
		generator.m_settings.populationSize = 50;
		generator.m_settings.maxIndividuals = 2000;
		// The listener raises populationSize on every generation notification, so the population
		// finally returned must have 150 members, not the 50 the run started with.
		generator.addProgressListener(new Leagues.Recorder()
		{
			@Override
			public void generationNotification(final int time, final long generatedSchedules,
			        final long averageViolations, final Object best)
			{
				generator.m_settings.populationSize = 150;
			}
		});

		final List<? extends Schedule> population = assertTimeoutPreemptively(Duration.ofSeconds(60),
		        () -> generator.run(parser.getTeams(), parser.getGames()));

		assertEquals(150, population.size());
	}

	@Test
	void aRunWithoutProgressRestartsWithNewSolutions() throws Exception
	{
		final InputParser parser = Leagues.example();
		final AtomicInteger created = new AtomicInteger();
		// Counts every solution the generator creates through newSolution, at the start and later.
		final EDAScheduleGenerator generator = new EDAScheduleGenerator(parser)
		{
			@Override
			protected EDASchedule newSolution()
			{
				created.incrementAndGet();
				return super.newSolution();
			}
		};
		generator.m_settings.populationSize = 50;
		generator.m_settings.restartThreshold = 0;
		generator.m_settings.maxIndividuals = 2000;

		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> generator.run(parser.getTeams(), parser.getGames()));

		// More than 50 created solutions means some were made after the initial population of 50.
		assertTrue(created.get() > 50);
	}

	@Test
	void theCommandLineProgramRunsToMaxIndividualsAndWritesItsPopulation(@TempDir final File dir) throws Exception
	{
		final File population = new File(dir, "population.txt");
		final InputStream stdin = System.in;
		// An empty standard input gives main end of input at once, so no keyboard commands are
		// read.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream console = System.out;
		// Output is captured with autoflush so the completion message can be searched afterwards;
		// the finally block restores both streams even when the timeout fails.
		System.setOut(new PrintStream(out, true));
		try
		{
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> EDAScheduleGenerator.main(new String[] { Leagues.EXAMPLE,
			        "-populationSize=200", "-maxIndividuals=2000", "-outputFile=" + population }));
		}
		finally
		{
			System.setOut(console);
			System.setIn(stdin);
		}

		assertTrue(out.toString().contains("Done in"));
		final String text = new String(Files.readAllBytes(population.toPath()));
		// The file holds one line starting with "# " per population member, so splitting gives 201
		// parts for 200 members; the part before the first such line is parsed as a schedule.
		assertEquals(200, text.split("\n# ").length - 1);
		// Only that first schedule is parsed back, with no season mid, and every game in it must
		// have a date.
		final List<Team> teams = new StandardFormatter(null).parse(new FileInputStream(Leagues.EXAMPLE),
		        new ByteArrayInputStream(text.substring(0, text.indexOf("\n# ")).getBytes()),
		        Configuration.loadNamedConfig("BTTV"));
		for (final Team team : teams)
			for (final Game game : team.getGames())
				assertNotNull(game.getDate(), game.toString());
	}

	@Test
	void aStateIsAlwaysOneOfTheGenesValues() throws Exception
	{
		final InputParser parser = Leagues.example();
		final List<EDASchedule> samples = samples(parser, 20);

		for (int i = 0; i < 1000; i++)
		{
			// Node 0 models the first gene: learning from the samples and smoothing must keep even
			// the state picked at the very top of the distribution inside that gene's alphabet.
			final NetworkNode node = new NetworkNode(0);
			node.learnDistribution(samples);
			node.smoothDistribution();
			// Math.nextDown(1.0) is the largest double below 1.0, so it probes the highest state
			// that getState can return.
			assertTrue(node.getState(Math.nextDown(1.0)) < samples.get(0).m_alphabetSize[0]);
		}
	}

	@Test
	void aParentStateThatNoSampleShowsStillSpreadsTheChildsStates() throws Exception
	{
		// Every sample gets state 0 in gene 0, so the parent node sees only that state, and the
		// child has no sample for any other parent state.
		final List<EDASchedule> samples = samples(Leagues.example(), 20);
		for (final EDASchedule sample : samples)
			sample.m_genes[0] = 0;
		final NetworkNode parent = new NetworkNode(0), child = new NetworkNode(1);
		child.addParent(parent);
		child.learnDistribution(samples);
		// Smoothing must give the parent's unseen states weight, so the top of its distribution
		// returns a state above 0.
		parent.smoothDistribution();
		child.smoothDistribution();

		assertTrue(parent.getState(Math.nextDown(1.0)) > 0);
		// The child's top state must be the last one of gene 1's alphabet, so smoothing has spread
		// its distribution over all of them.
		assertEquals(samples.get(0).m_alphabetSize[1] - 1, child.getState(Math.nextDown(1.0)));
	}

	/**
	 * Builds count schedules from the parser's name and teams; the four-schedule test relies on
	 * the samples differing among themselves.
	 */
	private static List<EDASchedule> samples(final InputParser parser, final int count)
	{
		final List<EDASchedule> samples = new ArrayList<EDASchedule>();
		for (int i = 0; i < count; i++)
			samples.add(new EDASchedule(parser.getName(), parser.getTeams()));
		return samples;
	}
}
