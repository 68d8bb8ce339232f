/*
 * Runs SAScheduleGenerator on the example leagues until Leagues.runAndStop stops it, then checks
 * that the first returned schedule is the very object getCurrentBest gives, and compares it with a
 * copy made by the copy constructor and with the recorded progress.
 */
package de.welravo.tt.generator.sa;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.welravo.tt.generator.Leagues;

import java.util.List;

import org.junit.jupiter.api.Test;

class SAScheduleGeneratorTest
{
	@Test
	void runsUntilStoppedAndReturnsItsBest() throws Exception
	{
		final SAScheduleGenerator generator = new SAScheduleGenerator(Leagues.example());
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		final List<?> result = Leagues.runAndStop(generator, generator::run, 1500);

		final SASchedule best = (SASchedule) generator.getCurrentBest();
		assertSame(best, result.get(0));
		assertFinishedBest(best, new SASchedule(best), recorder);
	}
}
