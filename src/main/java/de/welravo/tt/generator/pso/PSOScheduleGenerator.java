/*
 * Adapts the generic swarm to schedule generation: run stores the teams that newParticle needs to
 * build each PSOSchedule, then starts the swarm loop, and isRunning reports true while that loop
 * lasts.
 */
package de.welravo.tt.generator.pso;

import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;

import java.util.List;

public class PSOScheduleGenerator extends Swarm<PSOSchedule> implements
		ScheduleGenerator
{
	private List<Team> m_teams;

	private final InputParser m_inputParser;
	private boolean m_isRunning;

	public PSOScheduleGenerator( InputParser inputParser )
	{
		m_inputParser = inputParser;
	}

	public List<? extends Schedule> run( final List<Team> teams, final List<Game> games )
	{
		m_isRunning = true;
		try
		{
			m_teams = teams;
			return super.run( );
		}
		finally
		{
			// Reset in finally so that isRunning turns false even if the swarm throws.
			m_isRunning = false;
		}
	}

	@Override
	protected PSOSchedule newParticle( )
	{
		return new PSOSchedule( m_inputParser.getName( ), m_teams );
	}

	@Override
	public void setHighQuality( boolean b )
	{
		// Quality changes only the particle count; neighborhoodSize keeps its initial value.
		if (b)
			m_settings.particles = 60;
		else
			m_settings.particles = 30;
	}

	@Override
	public boolean isRunning( )
	{
		return m_isRunning;
	}
}
