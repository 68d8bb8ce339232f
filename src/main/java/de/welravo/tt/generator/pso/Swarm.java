/*
 * Runs particle swarm optimisation until stop is called. It creates the particles, keeps them
 * sorted best first, and in each pass moves every particle toward its own best, the global best
 * and the best of its nearest neighbours. Listeners hear of the start, of each new global best, of
 * progress about every two seconds and of the finish. getCurrentBest returns null until run has
 * cloned the first best.
 */
package de.welravo.tt.generator.pso;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public abstract class Swarm<T extends Particle>
{
	protected T m_best;

	protected final List<ProgressListener> m_progressListeners = new Vector<>( );

	protected final Settings m_settings = new Settings( );

	/**
	 * Declared volatile so the run loop sees a stop set from another thread.
	 */
	protected volatile boolean m_stop = false;

	public void addProgressListener( ProgressListener progressListener )
	{
		// Duplicate registrations are ignored.
		if (!m_progressListeners.contains( progressListener ))
			m_progressListeners.add( progressListener );
	}

	public T getCurrentBest( )
	{
		return m_best;
	}

	public void removeProgressListener( ProgressListener progressListener )
	{
		m_progressListeners.remove( progressListener );
	}
	
	protected abstract T newParticle( );

	public List<T> run( )
	{
		long startTime = System.currentTimeMillis( );
		for (final ProgressListener pl : m_progressListeners)
			pl.start( );

		m_stop = false;

		Particle[] particles = new Particle[m_settings.particles];
		for (int i = 0; i < m_settings.particles; ++i)
			particles[i] = newParticle( );

		// Sorting evaluates every particle and puts the highest penalty value first.
		Arrays.sort( particles );

		// Cloned so that later moves of particles[0] do not change the global best.
		m_best = (T) particles[0].clone( );
		for (final Particle particle : particles)
			particle.m_bestViolations = particle.getPenalties( );

		// One neighbour row per particle; each row is re-sorted by distance to its particle in
		// every pass.
		Particle[][] sortedNeighbours = new Particle[particles.length][particles.length];
		for (int j = 0; j < particles.length; ++j)
			for (int k = 0; k < particles.length; ++k)
				sortedNeighbours[j][k] = particles[k];

		double c1, c2, c3;
		int neighborhoodSize;

		c1 = m_settings.c1;
		c2 = m_settings.c2;
		c3 = m_settings.c3;
		neighborhoodSize = m_settings.neighborhoodSize;
		long lastTime = startTime;
		int generated = 0;
		while (!m_stop)
		{
			++generated;
			long nextTime = System.currentTimeMillis( );
			// Because of integer division, a notification goes out only after at least 2000 ms
			// since the last one.
			if ((nextTime - lastTime) / 1000 >= 2)
			{
				for (final ProgressListener pl : m_progressListeners)
					pl.generationNotification( (int) (nextTime - startTime), generated
							* particles.length, 0, m_best );
				lastTime = nextTime;
			}

			// particles[0] is the best particle here because of the sort at the end of each pass.
			if (particles[0].getPenalties( ).getPenalty( ) > m_best.getPenalties( )
					.getPenalty( ))
			{
				m_best = (T) particles[0].clone( );

				for (final ProgressListener pl : m_progressListeners)
					pl.newBestSchedule( (int) (nextTime - startTime), generated
							* particles.length, 0, m_best );
			}

			for (int i = 0; i < particles.length; ++i)
				particles[i].index = i;
			for (int i = 0; i < particles.length; ++i)
			{
				final T part = (T) particles[i];
				Arrays.sort( sortedNeighbours[i], new Comparator<Particle>( ) {
					@Override
					public int compare( Particle o1, Particle o2 )
					{
						return computeDistance( part, (T) o1 )
								- computeDistance( part, (T) o2 );
					}
				} );

				// Elements 1 to neighborhoodSize-1, the nearest ones, are re-sorted by penalty, so
				// index 1 becomes the best of them. Index 0 is left out because it holds a
				// particle at distance 0, such as the particle itself.
				Arrays.sort( sortedNeighbours[i], 1, neighborhoodSize );
				for (int j = 0; j < part.m_velocity.length; ++j)
				{
					// Weighted random pulls toward the particle's own best position (c1), the
					// global best (c2) and the best near neighbour (c3).
					double delta = c1 * Math.random( )
							* (part.m_bestPos[j] - part.m_pos[j]) + c2 * Math.random( )
							* (m_best.m_pos[j] - part.m_pos[j]) + c3 * Math.random( )
							* (sortedNeighbours[i][1].m_pos[j] - part.m_pos[j]);

					part.m_velocity[j] += delta;

					part.m_pos[j] = (int) Math.round( part.m_pos[j] + part.m_velocity[j] );

					// Position an den Grenzen des Wertebereichs spiegeln
					while (true)
					{
						if (part.m_pos[j] >= part.m_alphabetSize[j])
						{
							// Reflection at the bounds: with size 10, position 12 becomes 7, and
							// position -3 becomes 3. The velocity flips each time, and the loop
							// repeats until the position is in range.
							part.m_pos[j] = 2 * part.m_alphabetSize[j] - part.m_pos[j] - 1;
							part.m_velocity[j] *= -1;
						}
						else if (part.m_pos[j] < 0)
						{
							part.m_pos[j] -= 2 * part.m_pos[j];
							part.m_velocity[j] *= -1;
						}
						else
							break;
					}
				}

				// Clearing the cache forces re-evaluation at the new position. The result is
				// compared with the score of the particle's best position.
				part.m_violations = null;
				if (part.getPenalties( ).getPenalty( ) > part.m_bestViolations.getPenalty( ))
				{
					part.m_bestPos = part.m_pos.clone( );
					// The getPenalties call above filled m_violations, so it holds the new best
					// score.
					part.m_bestViolations = part.m_violations;
				}
				System.out.println( part.speed( ) );
			}

			// The re-sort evaluates the moved particles, so particles[0] is the best at the next
			// check.
			Arrays.sort( particles );
		}

		for (final ProgressListener pl : m_progressListeners)
			pl.finished( (int) (System.currentTimeMillis( ) - startTime), generated
					* particles.length, 0, m_best );

		// The returned list follows the order of the last sort.
		List<T> ret = new ArrayList<T>( particles.length );
		for (int i = 0; i < particles.length; ++i)
			ret.add( (T) particles[i] );

		return ret;
	}

	public synchronized void stop( )
	{
		m_stop = true;
	}

	private int computeDistance( T p1, T p2 )
	{
		return computeDistance( p1.m_pos, p2.m_pos );
	}

	private static int computeDistance( int[] pos1, int[] pos2 )
	{
		long dist = 0;
		for (int m = 0; m < pos1.length; ++m)
		{
			int x = pos1[m] - pos2[m];
			dist += x * x;
		}
		// Euclidean distance truncated to int; for example, differences of 3 and 4 give 5.
		return (int) Math.sqrt( dist );
	}
}
