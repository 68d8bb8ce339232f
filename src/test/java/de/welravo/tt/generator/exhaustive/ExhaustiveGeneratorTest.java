package de.welravo.tt.generator.exhaustive;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExhaustiveGeneratorTest
{
	/**
	 * Three teams, six games, five home days each over both halves of the season.
	 */
	private static final String[] THREE_TEAMS = {
	        Leagues.team(1, "TTC Eins", "14.09.2024", "12.10.2024", "09.11.2024", "15.02.2025", "15.03.2025"),
	        Leagues.team(2, "TSV Zwei", "21.09.2024", "19.10.2024", "16.11.2024", "22.02.2025", "22.03.2025"),
	        Leagues.team(3, "SV Drei", "28.09.2024", "26.10.2024", "23.11.2024", "01.03.2025", "29.03.2025") };

	/**
	 * Partial schedules are rated without the round balance and the justice penalty, so the
	 * search gets down to complete schedules and ends with the best of them.
	 */
	@Test
	void searchesTheWholeTreeAndReturnsItsBest() throws Exception
	{
		final ExhaustiveGenerator generator = new ExhaustiveGenerator(Leagues.league(THREE_TEAMS));
		final BestRecorder recorder = new BestRecorder();
		generator.addProgressListener(recorder);

		final List<Schedule> result = assertTimeoutPreemptively(Duration.ofSeconds(60), generator::run);

		// The search result is cast to ExSchedule; its copy constructor gives the independent twin
		// that assertFinishedBest compares.
		final ExSchedule best = (ExSchedule) result.get(0);
		assertFalse(generator.isRunning());
		assertTrue(recorder.newBests > 0);
		// The returned schedule must be the very object last reported as a new best, not a copy.
		assertSame(recorder.lastNewBest, best);
		assertFinishedBest(best, new ExSchedule(best), recorder);
		assertEquals(0, best.getPenalties().getHardConstraintViolations());
		// The returned best must carry the highest penalty value of all reported bests.
		assertEquals(recorder.bestPenalty, best.getPenalties().getPenalty());
	}

	/**
	 * The example is too large to search through: stopped, the search still returns its best.
	 */
	@Test
	void stopsOnTheExampleWithItsBest() throws Exception
	{
		final ExhaustiveGenerator generator = new ExhaustiveGenerator(Leagues.example());
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		// The search is stopped from outside; what it has found by then must still be returned and
		// finished.
		final ExSchedule best = (ExSchedule) Leagues.runAndStop(generator, generator::run, 1500).get(0);

		assertFalse(generator.isRunning());
		assertFinishedBest(best, new ExSchedule(best), recorder);
	}

	private static class BestRecorder extends Leagues.Recorder
	{
		Object lastNewBest;
		/**
		 * This starts at the lowest int so the first reported best sets it; Math.max keeps the
		 * highest penalty value reported.
		 */
		int bestPenalty = Integer.MIN_VALUE;

		@Override
		public void newBestSchedule(final int time, final long generatedSchedules, final long averageViolations,
		        final Object best)
		{
			super.newBestSchedule(time, generatedSchedules, averageViolations, best);
			lastNewBest = best;
			bestPenalty = Math.max(bestPenalty, ((Schedule) best).getPenalties().getPenalty());
		}
	}
}
