package de.welravo.tt.generator.ss;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SSSchedule constitutes a schedule object used by the SSGenerator. 
 */
public class SSSchedule extends Solution implements Schedule, Cloneable {
    /**
     * Schedule coded as genes in the Solution superclass: gene i is the date index of the i-th
     * home game.
     */
    private List<Team> m_teams;
    private List<Game> m_allGames;
    private final String m_name;
    private final List<ConstraintViolation> m_allViolations =
        new ArrayList<ConstraintViolation>();
    
    public SSSchedule (String name, List<Team> teams) {
        // Assumes all teams have the same number of games; each game is counted once as a home
        // game.
        super(teams.get(0).getGames().size()*teams.size()/2,
              getAlphabetSize(teams));

        List<Game> allGames = new ArrayList<Game> (teams.get(0).getGames().size()*teams.size()/2);
        for (Team team: teams) {
            for (Game game: team.getGames()) {
                if (game.isHomeGame(team)) { // just look at home games, this implicitly builds the phenotype
                    allGames.add(game);
                }
            }
        }

        m_teams = teams;
        m_allGames = allGames;
        m_name = name;
    }

    public SSSchedule (SSSchedule parent) {
        super(parent);
        m_teams = parent.m_teams;
        m_allGames = parent.m_allGames;
        m_name = parent.m_name;
    }
    
    /* (non-Javadoc)
     * @see de.welravo.tt.generator.Schedule#getGames()
     */
    public List<Game> getGames() {
        return m_allGames;
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.Schedule#toString(de.welravo.tt.generator.ScheduleFormatter)
     */
    @Override
    public String toString(ScheduleFormatter formatter) {
        // The games are shared by all schedules, so the dates are set and read under one lock.
        synchronized (m_allGames) {
            makePhenotype();
            return formatter.format(m_name, new ArrayList<Game>(m_allGames), 
                                    getPenalties(), getConflictGames());
        }
    }
    
    /**
     * Calculate the number of penalty points.
     * @return number of penalty points S(x) for the given schedule
     */
    public ConstraintViolation getPenalties() {
        // The penalty is cached, so the genes must not change after the first evaluation.
        if (m_violations != null) return m_violations;
        
        // As in toString, the dates are set and the violations read under one lock.
        synchronized (m_allGames) {
            m_violations = new ConstraintViolation();
            m_allViolations.clear();
            makePhenotype();
            for (Team t: m_teams) {
                ConstraintViolation violation = t.getConstraintViolations();
                m_violations.add(violation);
                m_allViolations.add(violation);
            }
        }

        if (ConstraintViolation.getJusticeFactor() > 0.0) {
            // justice penalty relative to the total penalty of the schedule
            m_violations.justicePenalty = (int)(-200000.0f*ConstraintViolation.standardDeviation(m_allViolations)/
                                                               m_violations.getPenalty());
        }
    
        return m_violations;
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ss.Solution#clone()
     */
    @Override
    public Object clone() {
        return new SSSchedule(this);
    }
    
    private void makePhenotype() {
        synchronized (m_allGames) {
            int i = 0;
            for (Game game: m_allGames) {
                game.setDate(m_genes[i++]);
            }
            for (Team t: m_teams) {
                t.gameDatesChanged();
            }
        }
    }

    /**
     * The alphabet size of each gene is the number of possible dates for that home game, in the
     * same order as m_allGames.
     */
    private static int [] getAlphabetSize (List<Team> teams) {
        int [] sizes = new int[teams.get(0).getGames().size()*teams.size()/2];

        int i = 0;
        for (Team team: teams) {
            for (Game game: team.getGames()) {
                if (game.isHomeGame(team)) { // just look at home games, this implicitly builds the phenotype
                    sizes[i++] = game.getPossibleGameDateCount();
                }
            }
        }
        return sizes;
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.Schedule#getConflictGames()
     */
    public Set<Game> getConflictGames() {
        return null;
    }
}
