/*
 * Adapts the EDA search to schedules: each new solution is an EDASchedule over the current teams
 * and the input's name, and settings come from the input's settings node. run(teams, games) must
 * store the teams before the search starts, since newSolution reads them, and marks the generator
 * as running for its duration. main runs the search from the command line, with options after the
 * input file overriding the file's settings, and prints each final schedule to the output file if
 * one is given.
 */
package de.welravo.tt.generator.eda;

import de.welravo.tt.generator.ConsoleProgressReporter;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;
import de.welravo.tt.generator.gui.Configuration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

public class EDAScheduleGenerator extends EDA<EDASchedule> implements ScheduleGenerator
{
    private List<Team> m_teams;
    private final InputParser m_inputParser;

    private boolean m_isRunning;

    public EDAScheduleGenerator(InputParser inputParser)
    {
        m_inputParser = inputParser;

        // A null settings node leaves the Settings defaults in place.
        parseSettings(m_inputParser.getSettingsNode(), m_settings);
    }

    @Override
    protected EDASchedule newSolution()
    {
        // m_teams is set only by run(teams, games); before that, teams.get(0) in EDASchedule's
        // constructor throws NullPointerException.
        return new EDASchedule(m_inputParser.getName(), m_teams);
    }

    public List<? extends Schedule> run(List<Team> teams, List<Game> games)
    {
        m_isRunning = true;
        try
        {
            m_teams = teams;
            return super.run();
        }
        finally
        {
            // Cleared even when the search throws.
            m_isRunning = false;
        }
    }

    /**
     * {@inheritDoc}<br>
     * Adjusts the evolutionary EDA's population size.
     * 
     * @param highQuality
     *            <code>true</code> if high quality schedules are desired
     */
    @Override
    public void setHighQuality(boolean highQuality)
    {
        // Integer arithmetic: 10 becomes 30 and goes back to 10, but 10 divided by 3 gives 3, and
        // 3 times 3 gives 9.
        if (highQuality)
            m_settings.populationSize *= 3;
        else
            m_settings.populationSize /= 3;
    }

    public static void main(String[] args) throws Exception
    {
        InputParser parser = new InputParser(new FileInputStream(args[0]),
                Configuration.loadNamedConfig("BTTV"));
        parser.reset();

        EDAScheduleGenerator generator = new EDAScheduleGenerator(parser);
        // Runs after the constructor has read the XML settings, so command-line options win.
        parseSettings(args, generator.m_settings);
        generator.addProgressListener(new ConsoleProgressReporter());

        // Inner class instance bound to this generator's settings and stop flag.
        Listener keyboardListener = generator.new Listener();
        keyboardListener.start();

        List<? extends Schedule> schedules = generator.run(parser.getTeams(), parser.getGames());
        if (generator.m_settings.outputFile != null)
        {
            // Written only when -outputFile was given; each EDASchedule prints through
            // StandardFormatter via toString.
            PrintStream out = new PrintStream(new FileOutputStream(generator.m_settings.outputFile));
            for (Schedule sched : schedules)
                out.println(sched);

            out.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.welravo.tt.generator.ScheduleGenerator#isRunning()
     */
    @Override
    public boolean isRunning()
    {
        return m_isRunning;
    }
}
