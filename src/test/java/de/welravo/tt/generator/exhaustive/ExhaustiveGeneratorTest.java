package de.welravo.tt.generator.exhaustive;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExhaustiveGeneratorTest
{
	@Test
	void searchesTheWholeTreeAndReturnsItsBest() throws Exception
	{
		final ExhaustiveGenerator generator = new ExhaustiveGenerator(Leagues.example());
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		final List<Schedule> result = assertTimeoutPreemptively(Duration.ofSeconds(60), generator::run);

		final ExSchedule best = (ExSchedule) result.get(0);
		assertFalse(generator.isRunning());
		assertFinishedBest(best, new ExSchedule(best), recorder);
	}
}
