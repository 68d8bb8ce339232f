package de.welravo.tt.generator.ts;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Leagues;

import java.util.List;

import org.junit.jupiter.api.Test;

class TSScheduleGeneratorTest
{
	@Test
	void runsUntilStoppedAndReturnsItsBest() throws Exception
	{
		final TSScheduleGenerator generator = new TSScheduleGenerator(Leagues.example());
		final Leagues.Recorder recorder = new Leagues.Recorder();
		generator.addProgressListener(recorder);

		final List<?> result = Leagues.runAndStop(generator, generator::run, 1500);

		final TSSchedule best = generator.getCurrentBest();
		assertSame(best, result.get(0));
		assertFinishedBest(best, (TSSchedule) best.clone(), recorder);
	}

	@Test
	void aRunWithoutRoadCoupleWishesLeavesTheirWeightToLaterRuns() throws Exception
	{
		// The weight is static and shared by all runs, so after the run it must be back at its
		// starting value.
		final float weight = ConstraintViolation.getNoRoadCoupleWeight();
		final TSScheduleGenerator generator = new TSScheduleGenerator(Leagues.parse(Leagues.exampleWith(
		        "<roadCouple teamA=\"DJK Testingen\" teamB=\"SV Beispielhausen\" onSameDay=\"false\"/>", "")));

		Leagues.runAndStop(generator, generator::run, 500);

		assertEquals(weight, ConstraintViolation.getNoRoadCoupleWeight());
	}

	/**
	 * The example's predefined game has a single possible date: it must not give the schedule
	 * itself as a neighbour, which the search would take as a cycle at every local optimum.
	 */
	@Test
	void aGameWithOneDateGivesNoNeighbour() throws Exception
	{
		final TSSchedule schedule = new TSScheduleGenerator(Leagues.example()).newSolution();

		for (final Solution neighbour : schedule.getNeighbours())
			assertNotEquals(schedule, neighbour);
	}

	/**
	 * A game walked from date 0 to 1 and on to 2 of its three must not go straight back to 0:
	 * else the search laps through the dates again and again.
	 */
	@Test
	void aMoveBackToADateJustLeftIsTabu()
	{
		final TabuList list = new TabuList(10);
		list.addTabu(0, 0, 1);
		list.addTabu(0, 1, 2);

		// Gene 0 moved from date 0 to 1, then from 1 to 2. Returning from 2 to 0 undoes the first
		// move and is tabu.
		assertTrue(list.isTabu(0, 2, 0));
	}

	@Test
	void aShrunkTabuListKeepsItsNewestEntries()
	{
		final TabuList list = filledList();

		// Shrinking to 3 keeps genes 3 to 5 and drops gene 2. Adding gene 6 then pushes out gene
		// 3, leaving 4, 5 and 6.
		list.resize(3);

		// Each entry recorded a move from 0 to 1, so the move from 1 to 0 is the tabu one.
		assertTrue(list.isTabu(5, 1, 0));
		assertTrue(list.isTabu(4, 1, 0));
		assertFalse(list.isTabu(2, 1, 0));
		list.addTabu(6, 0, 1);
		assertTrue(list.isTabu(6, 1, 0));
		assertTrue(list.isTabu(5, 1, 0));
		assertEquals(3, list.activeTabus());
	}

	@Test
	void aGrownTabuListStillFindsAllItsEntries()
	{
		final TabuList list = filledList();

		// Growing to 8 keeps all four entries and leaves free slots. Gene 6 takes a free slot, so
		// gene 2, the oldest, is still held.
		list.resize(8);

		for (int index = 2; index <= 5; index++)
			assertTrue(list.isTabu(index, 1, 0), Integer.toString(index));
		list.addTabu(6, 0, 1);
		assertTrue(list.isTabu(6, 1, 0));
		assertTrue(list.isTabu(2, 1, 0));
	}

	/**
	 * Four slots after six moves: the ring has wrapped and holds the moves of genes 2 to 5.
	 */
	private static TabuList filledList()
	{
		final TabuList list = new TabuList(4);
		for (int index = 0; index < 6; index++)
			list.addTabu(index, 0, 1);
		return list;
	}
}
