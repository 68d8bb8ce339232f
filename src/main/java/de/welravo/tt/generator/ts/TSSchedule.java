/*
 * Ties a tabu-search gene array to a real timetable: gene i is the date index of game i, bounded
 * by that game's possible date count. All instances share the same team and game objects and one
 * lock, so every evaluation first writes its genes into the games under that lock and then queries
 * the teams. Penalties stay cached in m_violations until a neighbour or clone starts without them.
 */
package de.welravo.tt.generator.ts;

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
import java.util.concurrent.locks.Lock;

public class TSSchedule extends Solution implements Schedule, Cloneable {

    private List<Team> m_teams;

    private List<Game> m_allGames;

    private final String m_name;

    private final List<ConstraintViolation> m_allViolations = new ArrayList<ConstraintViolation>();

    private final Lock m_teamsLock;

    TSSchedule(String name, List<Team> teams, List<Game> allGames,
            Lock teamsLock) {
        super(allGames.size(), getAlphabetSize(allGames));
        m_teams = teams;
        m_allGames = allGames;
        m_name = name;
        m_teamsLock = teamsLock;
    }

    private static int[] getAlphabetSize(List<Game> allGames) {
        int[] sizes = new int[allGames.size()];
        int i = 0;
        for (Game game : allGames)
            sizes[i++] = game.getPossibleGameDateCount();
        return sizes;
    }

    TSSchedule(TSSchedule copy) {
        super(copy);
        m_teams = copy.m_teams;
        m_allGames = copy.m_allGames;
        m_name = copy.m_name;
        m_teamsLock = copy.m_teamsLock;
    }

    TSSchedule(TSSchedule copy, int pos, int newVal) {
        super(copy, pos, newVal);
        m_teams = copy.m_teams;
        m_allGames = copy.m_allGames;
        m_name = copy.m_name;
        m_teamsLock = copy.m_teamsLock;
    }

    /**
     * Changes shared state: every Game in the shared list gets this solution's date and each Team
     * is notified, so callers must hold m_teamsLock until they have read what they need.
     */
    private void makePhenotype() {
        int i = 0;
        for (Game game : m_allGames) {
            game.setDate(m_pos[i++]);
        }
        for (Team t : m_teams)
            t.gameDatesChanged();
    }

    @Override
    public ConstraintViolation getPenalties() {
        if (m_violations != null)
            return m_violations;

        try {
            m_teamsLock.lock();
            m_violations = new ConstraintViolation();
            // m_allViolations keeps the per-team results for the justice step below.
            m_allViolations.clear();

            makePhenotype();
            ConstraintViolation violation;
            for (Team t : m_teams) {
                violation = t.getConstraintViolations();
                m_violations.add(violation);
                m_allViolations.add(violation);
            }
        } finally {
            m_teamsLock.unlock();
        }

        // justice factor
        if (ConstraintViolation.getJusticeFactor() > 0) {
            m_violations.justicePenalty = (int) ConstraintViolation
                    .standardDeviation(m_allViolations);
        }

        return m_violations;
    }

    @Override
    public String toString() {
        return toString(StandardFormatter.instance);
    }

    @Override
    public String toString(ScheduleFormatter formatter) {
        try {
            // getPenalties and getConflictGames take the same lock again inside; that works
            // because the generator hands in a ReentrantLock.
            m_teamsLock.lock();
            makePhenotype();
            return formatter.format(m_name, new ArrayList<Game>(m_allGames),
                    getPenalties(), getConflictGames());
        } finally {
            m_teamsLock.unlock();
        }
    }

    @Override
    public int compareTo(Solution o) {
        // Negative when this solution's getPenalty() is higher than o's, so a PriorityQueue of
        // neighbours yields the highest value first and TabuSearch treats a higher value as
        // better.
        return (o.getPenalties().getPenalty() - this.getPenalties().getPenalty());
    }

    @Override
    public Object clone() {
        // The copy does not carry m_violations over, so the clone recomputes its penalties on
        // first use.
        return new TSSchedule(this);
    }

    @Override
    public List<Game> getGames() {
        return m_allGames;
    }

    @Override
    public Set<Game> getConflictGames() {
        Set<Game> conflictGames = new HashSet<Game>(64);
        try {
            m_teamsLock.lock();
            makePhenotype();
            for (Team t : m_teams) {
                t.getConflictGames(conflictGames);
            }
            return conflictGames;
        } finally {
            m_teamsLock.unlock();
        }
    }

    @Override
    protected Solution createNeighbour(int pos, int newVal) {
        return new TSSchedule(this, pos, newVal);
    }

}
