/*
 * Encodes a schedule as a particle whose position holds one date index for each game collected
 * from the teams' home games. Before teams or games are read, makePhenotype writes the position
 * into the Game objects, which all particles built from the same teams share, and tells each team
 * its dates changed. Evaluation, formatting and conflict lookup do this while holding the lock on
 * the game list. The penalty stays cached in m_violations until the swarm clears it after a move.
 */
package de.welravo.tt.generator.pso;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PSOSchedule extends Particle implements Schedule,
		Cloneable
{
	private List<Team> m_teams;
	private List<Game> m_allGames;
	private final String m_name;
	private final List<ConstraintViolation> m_allViolations = new ArrayList<>();

	public PSOSchedule( String name, List<Team> teams )
	{
		// The gene count is the first team's game count times the team count, halved; for example,
		// 10 teams with 18 games each give 90 genes.
		super( teams.get( 0 ).getGames( ).size( ) * teams.size( ) / 2,
				getAlphabetSize( teams ) );

		List<Game> allGames = new ArrayList<>(
				teams.get( 0 ).getGames( ).size( ) * teams.size( ) / 2 );
		for (Team t : teams)
			for (Game g : t.getGames( ))
				if (g.isHomeGame( t ))
					allGames.add( g );

		m_teams = teams;
		m_allGames = allGames;
		m_name = name;
	}

	private static int[] getAlphabetSize( List<Team> teams )
	{
		// Each entry is the number of possible dates of one game, in the same order as the game
		// list, so gene i ranges over 0 to size-1.
		int[] sizes = new int[teams.get( 0 ).getGames( ).size( )
			* teams.size( ) / 2];
		int i = 0;
		for (Team t : teams)
			for (Game g : t.getGames( ))
				if (g.isHomeGame( t ))
					sizes[i++] = g.getPossibleGameDateCount( );

		return sizes;
	}

	/**
	 * A copy shares the team and game lists with the original; the base class copies only the
	 * position and velocity arrays.
	 */
	public PSOSchedule( PSOSchedule copy )
	{
		super( copy );
		m_teams = copy.m_teams;
		m_allGames = copy.m_allGames;
		m_name = copy.m_name;
	}

	private void makePhenotype( )
	{
		int i = 0;
		for (Game g : m_allGames)
			g.setDate( m_pos[i++] );
		for (Team t : m_teams)
			t.gameDatesChanged( );
	}

	@Override
	public ConstraintViolation getPenalties( )
	{
		// Returns the cached result until the swarm resets m_violations to null after moving the
		// particle.
		if (m_violations != null)
			return m_violations;

		synchronized (m_allGames)
		{
			m_violations = new ConstraintViolation( );
			m_allViolations.clear( );

			makePhenotype( );

			for (Team t : m_teams)
			{
				ConstraintViolation violation = t.getConstraintViolations( );
				m_violations.add( violation );
				m_allViolations.add( violation );
			}
		}

		// With a positive justice factor, the standard deviation of the per-team violations
		// becomes the justice penalty.
		if (ConstraintViolation.getJusticeFactor( ) > 0)
			m_violations.justicePenalty = (int) ConstraintViolation
					.standardDeviation( m_allViolations );

		return m_violations;
	}

	@Override
	public String toString( )
	{
		return toString( StandardFormatter.instance );
	}

	@Override
	public String toString( ScheduleFormatter formatter )
	{
		synchronized (m_allGames)
		{
			// The dates must be rewritten first, because other particles write their own dates
			// into the same game objects.
			makePhenotype( );
			return formatter.format( m_name, new ArrayList<>( m_allGames ), getPenalties( ),
					getConflictGames( ) );
		}
	}

	@Override
	public int compareTo( Particle o )
	{
		// The negated difference sorts higher penalty values first; for example, -5 against -10
		// gives -5, so the -5 schedule ranks ahead.
		return -(getPenalties( ).getPenalty( ) - o.getPenalties( ).getPenalty( ));
	}

	@Override
	public Object clone( )
	{
		return new PSOSchedule( this );
	}

	@Override
	public List<Game> getGames( )
	{
		return m_allGames;
	}

	@Override
	public Set<Game> getConflictGames( )
	{
		final Set<Game> conflictGames = new HashSet<>( 64 );

		synchronized (m_allGames)
		{
			makePhenotype( );
			for (Team t : m_teams)
				t.getConflictGames( conflictGames );

			return conflictGames;
		}
	}
}
