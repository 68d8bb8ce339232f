/*
 * Base of a swarm particle, holding an integer position per dimension bounded by m_alphabetSize, a
 * real velocity, the best position seen and penalty results that subclasses compute in
 * getPenalties.
 */
package de.welravo.tt.generator.pso;

import de.welravo.tt.generator.ConstraintViolation;

public abstract class Particle implements Comparable<Particle>, Cloneable
{
	protected final int[] m_pos;

	protected final double[] m_velocity;

	protected final int[] m_alphabetSize;

	protected int[] m_bestPos;

	protected ConstraintViolation m_bestViolations;

	/**
	 * Slot number that the swarm sets at the start of each pass.
	 */
	int index;

	protected ConstraintViolation m_violations;

	public Particle( int size, int[] alphabetSize )
	{
		m_pos = new int[size];
		m_velocity = new double[size];
		m_alphabetSize = alphabetSize;

		for (int i = 0; i < size; ++i)
		{
			// The position starts uniform in 0 to size-1 and the velocity in -size/2 to size/2;
			// for example, size 10 gives a velocity in [-5, 5).
			m_pos[i] = (int) (Math.random( ) * m_alphabetSize[i]);
			m_velocity[i] = (Math.random( ) - .5) * m_alphabetSize[i];
		}

		m_bestPos = m_pos.clone( );
	}

	public Particle( Particle copy )
	{
		// The best position and penalties are not copied, so a copy evaluates itself afresh on
		// getPenalties.
		m_pos = copy.m_pos.clone( );
		m_velocity = copy.m_velocity.clone( );
		m_alphabetSize = copy.m_alphabetSize;
	}

	public abstract Object clone( );

	public abstract ConstraintViolation getPenalties( );

	public double speed( )
	{
		double sum = 0;
		for (int i = 0; i < m_velocity.length; ++i)
			sum += m_velocity[i] * m_velocity[i];

		// Euclidean length of the velocity vector.
		return Math.sqrt( sum );
	}
}
