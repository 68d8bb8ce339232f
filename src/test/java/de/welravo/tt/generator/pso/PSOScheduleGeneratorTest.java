package de.welravo.tt.generator.pso;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;

import java.util.List;

import org.junit.jupiter.api.Test;

class PSOScheduleGeneratorTest
{
	@Test
	void runsUntilStoppedAndKeepsACopyOfItsBest() throws Exception
	{
		final InputParser parser = Leagues.example();
		final PSOScheduleGenerator generator = new PSOScheduleGenerator(parser);
		generator.setHighQuality(false);
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		final List<? extends Schedule> particles = Leagues.runAndStop(generator,
		        () -> generator.run(parser.getTeams(), parser.getGames()), 1000);

		final PSOSchedule best = generator.getCurrentBest();
		for (final Schedule particle : particles)
			assertNotSame(best, particle);
		assertFinishedBest(best, (PSOSchedule) best.clone(), recorder);
	}
}
