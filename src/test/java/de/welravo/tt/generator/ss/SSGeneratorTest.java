/*
 * Covers SSGenerator in three ways: a run stopped by Leagues.runAndStop returns a reference set of
 * 20 ordered by non-increasing penalty; with high quality on, 400 solutions are created even
 * though stop is requested at the first one; and addDiverseSolutions moves a pool solution that
 * equals a reference set member into the set.
 */
package de.welravo.tt.generator.ss;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SSGeneratorTest
{
	@Test
	void runsUntilStoppedWithItsReferenceSetBestFirst() throws Exception
	{
		final InputParser parser = Leagues.example();
		final SSGenerator generator = new SSGenerator(parser);
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		final List<? extends Schedule> refSet = Leagues.runAndStop(generator,
		        () -> generator.run(parser.getTeams(), parser.getGames()), 2000);

		// Twenty is the reference set size with high quality left off.
		assertEquals(20, refSet.size());
		for (int i = 1; i < refSet.size(); i++)
			assertTrue(refSet.get(i - 1).getPenalties().getPenalty() >= refSet.get(i).getPenalties().getPenalty());
		final SSSchedule best = (SSSchedule) generator.getCurrentBest();
		assertFinishedBest(best, (SSSchedule) best.clone(), recorder);
	}

	@Test
	void theLargerHighQualityReferenceSetDrawsFromALargerPool() throws Exception
	{
		final InputParser parser = Leagues.example();
		final AtomicInteger created = new AtomicInteger();
		final SSGenerator generator = new SSGenerator(parser)
		{
			@Override
			public SSSchedule newSolution()
			{
				created.incrementAndGet();
				// Stop is requested at every creation, so the count of 400 shows that the pool is
				// filled completely before stop takes effect.
				stop();
				return super.newSolution();
			}
		};
		generator.setHighQuality(true);

		generator.run(parser.getTeams(), parser.getGames());

		assertEquals(400, created.get());
	}

	@Test
	void aPoolSolutionEqualToTheReferenceSetCanBeAdded() throws Exception
	{
		final InputParser parser = Leagues.example();
		final SSGenerator generator = new SSGenerator(parser);
		Solution.reset();
		final SSSchedule solution = new SSSchedule(parser.getName(), parser.getTeams());
		final List<SSSchedule> refSet = new ArrayList<SSSchedule>();
		refSet.add(solution);
		final List<SSSchedule> pool = new ArrayList<SSSchedule>();
		// The pool holds only a clone of the single reference solution; asking for one addition
		// must still move it, leaving two in the set and the pool empty.
		pool.add((SSSchedule) solution.clone());

		generator.addDiverseSolutions(refSet, pool, 1);

		assertEquals(2, refSet.size());
		assertTrue(pool.isEmpty());
	}
}
