package de.welravo.tt.generator.eda;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EDAScheduleGeneratorTest
{
	@Test
	void runsToMaxIndividualsAndReturnsItsBest() throws Exception
	{
		final InputParser parser = Leagues.example();
		final EDAScheduleGenerator generator = new EDAScheduleGenerator(parser);
		generator.m_settings.populationSize = new Settings().populationSize;
		generator.m_settings.maxIndividuals = 3 * generator.m_settings.populationSize;
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> generator.run(parser.getTeams(), parser.getGames()));

		final EDASchedule best = generator.getCurrentBest();
		assertFinishedBest(best, (EDASchedule) best.clone(), recorder);
	}

	@Test
	void theCommandLineProgramRunsToMaxIndividualsAndWritesItsPopulation(@TempDir final File dir) throws Exception
	{
		final File population = new File(dir, "population.txt");
		final InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream console = System.out;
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
		assertEquals(200, text.split("\n# ").length - 1);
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
		final List<EDASchedule> samples = new ArrayList<EDASchedule>();
		for (int i = 0; i < 20; i++)
			samples.add(new EDASchedule(parser.getName(), parser.getTeams()));

		for (int i = 0; i < 1000; i++)
		{
			final NetworkNode node = new NetworkNode(0);
			node.learnDistribution(samples);
			node.smoothDistribution();
			assertTrue(node.getState(Math.nextDown(1.0)) < samples.get(0).m_alphabetSize[0]);
		}
	}
}
