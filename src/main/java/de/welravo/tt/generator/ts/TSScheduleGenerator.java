/*
 * Connects parsed input to the tabu search: the constructor reads teams, games and name from the
 * parser, newSolution builds random schedules that all share these lists and one reentrant lock,
 * and run wraps the inherited search with a temporary constraint-weight change and a running flag.
 */
package de.welravo.tt.generator.ts;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Generates a new schedule based on the given input.
 */
public class TSScheduleGenerator extends TabuSearch<TSSchedule> implements
        ScheduleGenerator {
    private List<Team> m_teams;
    private boolean m_isRunning;

    private final List<Game> m_allGames;
    private final String m_name;

    private final ReentrantLock m_teamsLock = new ReentrantLock();

    public TSScheduleGenerator(InputParser inputParser) throws ParseException {
        inputParser.reset();
        m_teams = inputParser.getTeams();

        m_allGames = inputParser.getGames();
        m_name = inputParser.getName();
    }

    @Override
    protected TSSchedule newSolution() {
        return new TSSchedule(m_name, m_teams, m_allGames, m_teamsLock);
    }

    /**
     * TODO not implemented for tabu search
     * 
     * @see de.welravo.tt.generator.ScheduleGenerator#setHighQuality(boolean)
     */
    @Override
    public void setHighQuality(boolean b) {
    }

    @Override
    public List<TSSchedule> run() {
        // isRunning reports true from here until the finally block clears it.
        m_isRunning = true;
        // Saved so the finally block restores the global weight however the search ends, including
        // by an exception.
        final float roadCoupleWeight = ConstraintViolation.getNoRoadCoupleWeight();
        try {
            boolean roadCouples = false;
            for (Team t : m_teams)
                if (t.hasRoadCoupleWishes()) {
                    roadCouples = true;
                    break;
                }

            // When no team has road couple wishes, that penalty is switched off for this run only.
            if (!roadCouples)
                ConstraintViolation.setNoRoadCoupleWeight(0.0F);

            return super.run();
        } finally {
            ConstraintViolation.setNoRoadCoupleWeight(roadCoupleWeight);
            m_isRunning = false;
        }
    }

    @Override
    public boolean isRunning() {
        return m_isRunning;
    }

}
