/*
 * Runs PSOScheduleGenerator on the example leagues until Leagues.runAndStop stops it. The first
 * test checks that the current best is an object of its own, not one of the returned particles.
 * The second test replaces each particle with a subclass that records its highest evaluated
 * penalty, then checks that the position each particle kept as its best reproduces that penalty.
 */
package de.welravo.tt.generator.pso;

import static de.welravo.tt.generator.Leagues.assertFinishedBest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.Team;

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
		// No particle may be the best object itself, so later moves of a particle cannot alter the
		// stored best.
		for (final Schedule particle : particles)
			assertNotSame(best, particle);
		assertFinishedBest(best, (PSOSchedule) best.clone(), recorder);
	}

	@Test
	void eachParticleKeepsTheBestPositionItHasBeenAt() throws Exception
	{
		final InputParser parser = Leagues.example();
		// Overriding the factory makes every particle a Tracked, which the cast below relies on.
		final PSOScheduleGenerator generator = new PSOScheduleGenerator(parser)
		{
			@Override
			protected PSOSchedule newParticle()
			{
				return new Tracked(parser.getName(), parser.getTeams());
			}
		};
		generator.setHighQuality(false);

		final List<? extends Schedule> particles = Leagues.runAndStop(generator,
		        () -> generator.run(parser.getTeams(), parser.getGames()), 1000);

		for (final Schedule schedule : particles)
		{
			final Tracked particle = (Tracked) schedule;
			// The copy is a plain PSOSchedule, so evaluating it does not touch the particle's
			// recorded maximum; it is moved to the stored best position before comparing.
			final PSOSchedule best = new PSOSchedule(particle);
			System.arraycopy(particle.m_bestPos, 0, best.m_pos, 0, best.m_pos.length);
			assertEquals(particle.bestPenalty, best.getPenalties().getPenalty());
		}
	}

	/**
	 * A particle that notes the best penalty of all the positions it has been at.
	 */
	private static class Tracked extends PSOSchedule
	{
		/**
		 * Starting at the smallest int lets the first evaluated penalty always replace it.
		 */
		int bestPenalty = Integer.MIN_VALUE;

		Tracked(final String name, final List<Team> teams)
		{
			super(name, teams);
		}

		@Override
		public ConstraintViolation getPenalties()
		{
			final ConstraintViolation penalties = super.getPenalties();
			// Every evaluation, at any position, raises the running maximum, so the highest value
			// counts as best here.
			bestPenalty = Math.max(bestPenalty, penalties.getPenalty());
			return penalties;
		}
	}
}
