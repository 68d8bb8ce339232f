/*
 * Represents one candidate schedule for simulated annealing as an array that holds, for each home
 * game, an index into that game's possible dates. The Game and Team objects are shared by every
 * solution copied from the same instance. So getPenalties, getConflictGames and toString first
 * write this solution's indices into the games through setGameDates, under a lock on the shared
 * game list. newSolution copies the index array and changes one to three entries, and each copy
 * computes its penalties once on first request and then caches them.
 */
package de.welravo.tt.generator.sa;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SASchedule implements Solution, Schedule {
    /**
     * Chosen date index per home game: entry i lies in 0 to m_slotCount[i]-1 and belongs to
     * m_allGames.get(i).
     */
    private final int [] m_slots;
    private final int [] m_slotCount;
    private final List<Team> m_teams;
    private final List<Game> m_allGames;
    private final String m_name;
    /**
     * Cached result of getPenalties, null until first computed and never reset here, so the slots
     * of an instance must not change once it has been evaluated.
     */
    private ConstraintViolation m_violations;
    private final List<ConstraintViolation> m_allViolations =
        new ArrayList<ConstraintViolation>();
    private final Random m_random = new Random();
    
    public SASchedule (String name, List<Team> teams) {
        // Each game appears in the lists of both its teams, so games per team times teams, halved,
        // counts each game once; for 6 teams with 10 games each this gives 30 entries, filled
        // below from the home side only.
        m_slots = new int[teams.get(0).getGames().size()*teams.size()/2];
        m_slotCount = new int[m_slots.length];
        m_allGames = new ArrayList<Game> (teams.get(0).getGames().size()*teams.size()/2);
        
        int i = 0;
        for (Team team: teams) {
            for (Game game: team.getGames()) {
                if (game.isHomeGame(team)) { // just look at home games, this implicitly builds the phenotype
                    m_slotCount[i] = game.getPossibleGameDateCount();
                    m_slots[i] = (int)(Math.random()*m_slotCount[i]);
                    m_allGames.add(game);
                    i++;
                }
            }
        }

        m_teams = teams;
        m_name = name;
    }

    /**
     * Shares the games, teams and date counts with the parent but copies the index array, so
     * newSolution can change the child without touching the parent; the child's penalty cache
     * starts empty.
     */
    public SASchedule (SASchedule parent) {
        m_teams = parent.m_teams;
        m_slots = new int[parent.m_slots.length];
        m_slotCount = parent.m_slotCount;
        m_allGames = parent.m_allGames;
        m_name = parent.m_name;

        System.arraycopy(parent.m_slots, 0, m_slots, 0, m_slots.length);
    }
    
    /**
     * Writes this solution's indices into the shared games in list order, then tells every team so
     * that its derived data follow the new dates; the callers hold the m_allGames lock while doing
     * so.
     */
    private void setGameDates() {
        int i = 0;
        for (Game game: m_allGames) {
            game.setDate(m_slots[i++]);
        }
        for (Team t: m_teams) {
            t.gameDatesChanged();
        }
    }
    
    /** 
     * Calculate the number of penalty points.
     * @return number of penalty points S(x) for the solution
     */
    public ConstraintViolation getPenalties() {
        if (m_violations != null) return m_violations;
        
        synchronized (m_allGames) {
            this.m_violations = new ConstraintViolation();
            this.m_allViolations.clear();
            
            setGameDates();
            for (Team t: m_teams) {
                ConstraintViolation violation = t.getConstraintViolations();
                m_violations.add(violation);
                m_allViolations.add(violation);
            }
        }

        // The spread of the per-team violations becomes the justice penalty, truncated to an int.
        if (ConstraintViolation.getJusticeFactor() > 0.0) {
            m_violations.justicePenalty = (int)(ConstraintViolation.standardDeviation(m_allViolations));
        }

        return m_violations;
    }

    public Solution newSolution () {
        SASchedule newSched = new SASchedule (this);
        // Makes one to three changes; the same slot may be drawn twice or given its old value, so
        // the child can equal the parent.
        int max = m_random.nextInt(3)+1;
        for (int i = 0; i < max; i++) {
            int slot = m_random.nextInt(m_slots.length);
            newSched.m_slots[slot] = m_random.nextInt(m_slotCount[slot]);
        }
        return newSched;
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
    public String toString(ScheduleFormatter formatter) {
        // Sets the shared game dates to this solution before formatting, because the game objects
        // may hold the dates of another solution; the lock keeps other solutions out meanwhile.
        synchronized (m_allGames) {
            setGameDates();
            return formatter.format(m_name, new ArrayList<Game>(m_allGames), 
                                    getPenalties(), getConflictGames());
        }
    }
    
    /**
     * get list of all games that are conflicted
     * @return set of conflicted games
     */
    public Set<Game> getConflictGames() {
        Set<Game> conflictGames = new HashSet<Game>(64);
        
        synchronized (m_allGames) {
            setGameDates();
            for (Team t: m_teams) {
                t.getConflictGames(conflictGames);
            }

            return conflictGames;
        }
    }

}
