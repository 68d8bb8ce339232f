/*
 * Encodes a schedule as a chromosome with one gene per game, each gene picking one of that game's
 * possible dates. Decoding writes every gene onto the shared Game objects and then tells each Team
 * that its dates changed. Penalties, conflict games and formatting therefore all decode first,
 * holding a lock shared by the chromosomes built with it. Penalties are computed once and kept in
 * the inherited violation field, which is returned as is while it is non-null.
 */
package de.welravo.tt.generator.ga;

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

/**
 * This is the genotype of the schedule generator.
 * 
 */
public class GASchedule extends Chromosome implements Schedule, Cloneable
{
    private final List<Team>          m_teams;
    private final List<Game>          m_allGames;
    private final int[] m_mandatoryGameDays;
    private final String              m_name;
    /**
     * Per-team violations from the last evaluation, used only for the justice penalty's standard
     * deviation.
     */
    private final List<ConstraintViolation> m_allViolations = new ArrayList<ConstraintViolation>();
    /**
     * Guards the shared Team and Game objects while a chromosome decodes onto them and reads them
     * back; the chromosomes of one island share it.
     */
    private final Lock m_teamsLock;

    @SuppressWarnings("boxing")
    GASchedule(String name, List<Team> teams, List<Game> allGames, int[] mandatoryGameDays, Lock teamsLock)
    {
        // The gene count is the number of games, and each gene's alphabet size is that game's
        // count of possible dates. For example, three games with 4, 6 and 5 possible dates give
        // sizes [4, 6, 5].
        super(allGames.size(), getAlphabetSize(allGames));
        m_teams = teams;
        m_allGames = allGames;
        m_name = name;
        m_mandatoryGameDays = mandatoryGameDays;
        m_teamsLock = teamsLock;
    }

    /**
     * Copies the genes of another chromosome but binds the copy to the given teams, games and
     * lock, so it decodes onto other objects than its source.
     */
    GASchedule(GASchedule copy, List<Team> teams, List<Game> allGames, Lock teamsLock)
    {
        super(copy);
        m_teams = teams;
        m_allGames = allGames;
        m_name = copy.m_name;
        m_mandatoryGameDays = copy.m_mandatoryGameDays;
        m_teamsLock = teamsLock;
    }

    private static int[] getAlphabetSize(List<Game> allGames)
    {
        int[] sizes = new int[allGames.size()];
        int i = 0;
        for (Game game : allGames)
        {
            sizes[i++] = game.getPossibleGameDateCount();
        }
        return sizes;
    }

    private GASchedule(GASchedule copy)
    {
        super(copy);
        m_teams = copy.m_teams;
        m_allGames = copy.m_allGames;
        m_name = copy.m_name;
        m_mandatoryGameDays = copy.m_mandatoryGameDays;
        m_teamsLock = copy.m_teamsLock;
    }

    private void makePhenotype()
    {
        // Gene i becomes the date of the i-th game, so gene order must match the list order of
        // m_allGames; callers hold m_teamsLock.
        int i = 0;
        for (Game game : m_allGames)
        {
            game.setDate(m_genes[i++]);
        }
        // Teams are told only after every game has its new date, so each team sees a complete
        // assignment.
        for (Team t : m_teams)
        {
            t.gameDatesChanged();
        }
    }

    @Override
    public ConstraintViolation getPenalties()
    {
        // The cached result lets later calls skip decoding and locking.
        if (m_violations != null)
        {
            return m_violations;
        }

        try
        {
            m_teamsLock.lock();
            m_violations = new ConstraintViolation();
            m_allViolations.clear();
            makePhenotype();

            for (Team t : m_teams)
            {
                ConstraintViolation violation = t.getConstraintViolations();
                m_violations.add(violation);
                m_allViolations.add(violation);
            }
            // The season-end and mandatory-week checks add only to the total, not to the per-team
            // list.
            Team.checkSeasonEnd(m_teams, m_violations);
            Team.checkMandatoryGameDays(m_teams, m_violations, m_mandatoryGameDays);
        }
        finally
        {
            m_teamsLock.unlock();
        }
        
        // This step runs outside the lock, on the per-team list: the standard deviation across
        // teams, truncated to int, is stored as the justice penalty.
        if (ConstraintViolation.getJusticeFactor() > 0)
        {
            m_violations.justicePenalty = (int) ConstraintViolation.standardDeviation(m_allViolations);
        }
        return m_violations;
    }

    @Override
    public String toString()
    {
        return toString(StandardFormatter.instance);
    }

    @Override
    public String toString(ScheduleFormatter formatter)
    {
        try
        {
            m_teamsLock.lock();
            makePhenotype();
            // getPenalties and getConflictGames lock again while the lock is held; the island
            // supplies a ReentrantLock, so this nested locking does not block. The formatter gets
            // a copy of the game list.
            return formatter.format(m_name, new ArrayList<Game>(m_allGames), getPenalties(), getConflictGames());
        }
        finally
        {
            m_teamsLock.unlock();
        }
    }

    /**
     * Compare by the Chromosome's penalty value.
     */
    @Override
    public int compareTo(Chromosome o)
    {
        // The reversed subtraction sorts larger getPenalty() values first. With values 5 and 9,
        // comparing the 5 against the 9 gives 9 - 5 = 4, so the 9 sorts ahead; Island treats index
        // 0 as the best.
        return o.getPenalties().getPenalty() - getPenalties().getPenalty();
    }

    @SuppressWarnings("boxing")
    @Override
    public Object clone()
    {
        // The clone shares teams, games and lock with this chromosome.
        return new GASchedule(this);
    }

    @Override
    public List<Game> getGames()
    {
        return m_allGames;
    }

    @Override
    public Set<Game> getConflictGames()
    {
        Set<Game> conflictGames = new HashSet<Game>(64);
        try
        {
            m_teamsLock.lock();
            makePhenotype();
            // Every team adds its conflicting games into the one set, so a game reported by both
            // of its teams appears once.
            for (Team t : m_teams)
            {
                t.getConflictGames(conflictGames);
            }
            return conflictGames;
        }
        finally
        {
            m_teamsLock.unlock();
        }
    }
}
