/*
 * Adapts the generic scatter search to schedule generation. The constructor reads the reference
 * set size from the settings node, and run stores the teams that newSolution needs to build random
 * schedules. It then runs the search and returns its final reference set as schedules.
 */
package de.welravo.tt.generator.ss;

import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;

import java.util.List;

public class SSGenerator extends ScatterSearch<SSSchedule> implements ScheduleGenerator {
    
    private final InputParser m_inputParser;
    private List<Team> m_teams;
    private boolean m_isRunning;
    
    public SSGenerator (InputParser inputParser) {
        m_inputParser = inputParser;

        parseSettings(m_inputParser.getSettingsNode(), this);
    }

    public List<Schedule> run(List<Team> teams, List<Game> game) {
        m_isRunning = true;
        try {
            m_teams = teams;
            // The teams must be set before this call, because the search creates its first pool
            // through newSolution.
            return (List<Schedule>)(List)super.run();
        } finally {
            m_isRunning = false;
        }
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#getCurrentBest()
     */
    public Schedule getCurrentBest() {
        // Null until a search has chosen its first best solution.
        return m_best;
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#setHighQuality(boolean)
     */
    public void setHighQuality(boolean highQuality) {
        // The search resets its pool size to ten times this value when run starts, so this also
        // means 400 instead of 200 random solutions; either branch overrides a refSetSize read
        // from the settings.
        if (highQuality) {
            // if high quality is requested increase the reference set size
            m_refSetSize = 40;
        } else {
            m_refSetSize = 20;
        }
        
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ss.ScatterSearch#newSolution()
     */
    @Override
    public SSSchedule newSolution() {
        // allocations constructor in SSSchedule does random allocation
        return new SSSchedule (m_inputParser.getName(), m_teams);
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#isRunning()
     */
    public boolean isRunning() {
        return m_isRunning;
    }
}
