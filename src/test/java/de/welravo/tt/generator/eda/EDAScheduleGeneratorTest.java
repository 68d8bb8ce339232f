package de.welravo.tt.generator.eda;

import static de.welravo.tt.generator.Leagues.assertEveryGameOnAPossibleDate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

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
		assertSame(best, recorder.finishedBest);
		assertEveryGameOnAPossibleDate(best);
		assertEquals(((EDASchedule) best.clone()).getPenalties(), best.getPenalties());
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
