package de.welravo.tt.generator.eda;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class represents a schedule within an evolutionary algorithm. As such,
 * it extends the {@link Solution} class.
 */
public class EDASchedule extends Solution implements Schedule, Cloneable
{
    /**
     * The teams referenced by this schedule.
     */
    private List<Team> m_teams;

    /**
     * A list of all games.
     */
    private List<Game> m_allGames;

    /**
     * The name of the schedule.
     */
    private final String m_name;

    /**
     * The per-team violations, used for the justice penalty.
     */
    private final List<ConstraintViolation> m_allViolations = new ArrayList<ConstraintViolation>();


    /**
     * Creates a new <code>Schedule</code> object.
     * 
     * @param name
     *            the schedule's name
     * @param teams
     *            the teams in this turniere. To build the schedule's genes, all
     *            home games are used
     */
    public EDASchedule(String name, List<Team> teams)
    {
        // Assumes a full round robin where every team has the same number of games: n teams with g
        // games each give n*g/2 distinct games, each becoming one gene.
        super(teams.get(0).getGames().size() * teams.size() / 2, getAlphabetSize(teams));

        // Create genes
        List<Game> allGames = new ArrayList<Game>(teams.get(0).getGames().size() * teams.size()
                / 2);

        for (Team team : teams)
            for (Game game : team.getGames())
                // Only take home games
                if (game.isHomeGame(team))
                    allGames.add(game);

        m_teams = teams;
        m_allGames = allGames;
        m_name = name;
    }


    private static int[] getAlphabetSize(List<Team> teams)
    {
        int[] sizes = new int[teams.get(0).getGames().size() * teams.size() / 2];
        int i = 0;
        for (Team team : teams)
            for (Game game : team.getGames())
                // Only take home games
                if (game.isHomeGame(team))
                    sizes[i++] = game.getPossibleGameDateCount();

        return sizes;
    }


    /**
     * Creates a copy of the given schedule. Teams and games are shared.
     * 
     * @param copy
     *            the schedule to copy
     */
    public EDASchedule(EDASchedule copy)
    {
        // Copies go through the Solution copy constructor; teams and games are shared, so every
        // copy writes its dates into the same Game objects.
        super(copy);
        this.m_teams = copy.m_teams;
        this.m_allGames = copy.m_allGames;
        this.m_name = copy.m_name;
    }

    /**
     * Writes this solution's gene values into the shared games. The lock keeps two schedules from
     * interleaving their dates.
     */
    private void makePhenotype()
    {
        synchronized (m_allGames)
        {
            int i = 0;
            for (Game game : m_allGames)
                game.setDate(m_genes[i++]);
            for (Team team : m_teams)
                team.gameDatesChanged();
        }
    }

    @Override
    public ConstraintViolation getPenalties()
    {
        // The cached result is reused until m_violations is reset to null.
        if (m_violations != null)
            return m_violations;

        m_violations = new ConstraintViolation();
        m_allViolations.clear();

        // The games are shared, so dates must be written from this schedule's genes before team
        // constraints are evaluated.
        makePhenotype();
        for (Team team : m_teams)
        {
            ConstraintViolation violation = team.getConstraintViolations();
            m_violations.add(violation);
            m_allViolations.add(violation);
        }

        if (ConstraintViolation.getJusticeFactor() > 0.0)
            m_violations.justicePenalty = (int) ConstraintViolation.standardDeviation(m_allViolations);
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
        // Holding the lock across the date write and the format keeps another schedule from
        // overwriting the shared dates mid-format.
        synchronized (m_allGames)
        {
            makePhenotype();
            return formatter.format(
                    m_name,
                    new ArrayList<Game>(m_allGames),
                    getPenalties(),
                    getConflictGames());
        }
    }

    @Override
    public int compareTo(Solution other)
    {
        // Reversed so that higher (better) penalty values sort first. The int subtraction can
        // overflow for very far-apart values.
        return -(getPenalties().getPenalty() - other.getPenalties().getPenalty());
    }

    @Override
    public Object clone()
    {
        return new EDASchedule(this);
    }

    @Override
    public List<Game> getGames()
    {
        return m_allGames;
    }

    @Override
    public Set<Game> getConflictGames()
    {
        // This schedule never reports conflict games, so formatters show no conflict markers.
        return null;
    }
}
