/*
 * Runs the island-based genetic algorithm over the teams and games read by an InputParser and
 * returns the resulting schedules. Each island built by newIsland re-reads the input under the
 * parser's monitor and turns the mandatory game days into week numbers. It also gets its own
 * ReentrantLock, shared by all chromosomes on that island. run wraps the inherited run, turning
 * off the no-road-couple weight when no team has road-couple wishes and restoring it afterwards.
 * main wires these together for command-line use.
 */
package de.welravo.tt.generator.ga;

import de.welravo.tt.generator.BensonFormatter;
import de.welravo.tt.generator.ConsoleProgressReporter;
import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;
import de.welravo.tt.generator.gui.Configuration;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An execution of the <a
 * href="http://de.wikipedia.org/wiki/Genetischer_Algorithmus">Genetic Algorithm</a> (GA) for ideal game dates.
 * 
 */
public class GAScheduleGenerator extends GA<GASchedule> implements ScheduleGenerator
{
    /**
     * Population of GASchedule chromosomes bound to one set of teams, games and mandatory weeks;
     * its lock serialises the decoding that all its chromosomes do onto those shared objects.
     */
    private static class ScheduleIsland extends Island<GASchedule>
    {
        private final List<Team>          m_teams;
        private final List<Game>          m_allGames;
        private final int[] m_mandatoryGameDays;
        private final String              m_name;
        private final ReentrantLock m_teamsLock = new ReentrantLock();
        
        ScheduleIsland(GA<GASchedule> ga, Settings settings, List<Team> teams, List<Game> allGames, int[] mandatoryGameDays, String name)
        {
            super(ga, settings);
            m_teams = teams;
            m_allGames = allGames;
            m_mandatoryGameDays = mandatoryGameDays;
            m_name = name;
            
            // The population is filled only after every field is set, because newChromosome reads
            // them.
            populate();
        }
        
        @Override
        protected GASchedule newChromosome()
        {
            return new GASchedule(m_name, m_teams, m_allGames, m_mandatoryGameDays, m_teamsLock);
        }

        @Override
        protected GASchedule copyChromosome(GASchedule sol)
        {
            // Rebinds an incoming chromosome, such as one ferried from another island, to this
            // island's teams, games and lock.
            return new GASchedule(sol, m_teams, m_allGames, m_teamsLock);
        }
    }

    private final InputParser m_inputParser;

    /**
     * Setup the new {@link Schedule} generator.
     * 
     * @param inputParser
     *            The input parser has to be provided in a synchronized (configured) state.
     */
    public GAScheduleGenerator(InputParser inputParser)
    {
        m_inputParser = inputParser;
        // Settings from the parser's settings node are applied at construction; main may override
        // them afterwards from the command-line arguments.
        parseSettings(m_inputParser.getSettingsNode(), m_settings);
    }

    /**
     * volatile so that isRunning, called from other threads, reads the current value of the flag.
     */
    private volatile boolean m_isRunning;

    @Override
    public List<GASchedule> run()
    {
        m_isRunning = true;
        // The weight is a static value on ConstraintViolation, so it is saved first and restored
        // in the finally block even if the run throws.
        final float roadCoupleWeight = ConstraintViolation.getNoRoadCoupleWeight();
        try
        {
            boolean roadCouples = false;
            for (Team t : m_inputParser.getTeams())
            {
                if (t.hasRoadCoupleWishes())
                {
                    roadCouples = true;
                    break;
                }
            }
            // With no road-couple wishes anywhere, that weight is set to 0 for the run.
            if (!roadCouples)
            {
                ConstraintViolation.setNoRoadCoupleWeight(0);
            }
            return super.run();
        }
        finally
        {
            ConstraintViolation.setNoRoadCoupleWeight(roadCoupleWeight);
            m_isRunning = false;
        }
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] names the input file. The parser is reset before the generator reads its
        // settings node.
        InputParser parser = new InputParser(new FileInputStream(args[0]), Configuration
                .loadNamedConfig("BTTV"));
        parser.reset();
        GAScheduleGenerator generator = new GAScheduleGenerator(parser);
        GA.parseSettings(args, generator.m_settings, parser);
        generator.addProgressListener(new ConsoleProgressReporter());
        Listener keyboardListener = generator.new Listener();
        keyboardListener.start();
        List<? extends Schedule> schedules = generator.run();
        // When an output file is set, each schedule is written there with the BensonFormatter; the
        // console output always uses toString, which means the standard formatter.
        if (generator.m_settings.outputFile != null)
        {
            PrintWriter out = new PrintWriter(new FileWriter(generator.m_settings.outputFile));
            for (Schedule s : schedules)
            {
                out.println(s.toString(new BensonFormatter(parser.getOfficialSeasonMid())));
            }
            out.close();
        }
        for (Schedule s : schedules)
        {
            System.out.println(s);
        }
    }

    @Override
    public void setHighQuality(boolean b)
    {
        if (b)
        {
            // On 8 processors, high quality gives 20 islands of 250 and normal gives 12 islands of
            // 100. The parent percentages then keep ceil(0.01 * 250) = 3 or ceil(0.1 * 100) = 10
            // parents per generation in Island.
            m_settings.islands = (int) (Runtime.getRuntime().availableProcessors() * 2.5);
            m_settings.populationSize = 250;
            m_settings.parentPercentage = 0.01F;
        }
        else
        {
            m_settings.islands = (int) (Runtime.getRuntime().availableProcessors() * 1.5);
            m_settings.populationSize = 100;
            m_settings.parentPercentage = 0.1F;
        }
    }

    @SuppressWarnings("boxing")
    @Override
    protected Island<GASchedule> newIsland()
    {
        // The reset and the reads that follow run as one step under the parser's monitor, so
        // concurrent calls cannot interleave one reset with another call's reads.
        synchronized (m_inputParser)
        {
            try
            {
                m_inputParser.reset();
            }
            catch (ParseException ex)
            {
                // A failed reset is only printed; the island is still built from whatever the
                // parser then returns.
                ex.printStackTrace();
            }
            int[] mandatoryWeeks;
            if (!m_inputParser.getMandatoryGameDays().isEmpty())
            {
                // Week numbers follow the German locale's calendar rules. Dates are sorted so
                // equal weeks sit next to each other, and a week is stored only when it differs
                // from the previous one. -2 matches no real week, so the first is always kept.
                // Example: dates in weeks 10, 10 and 12 give [10, 12] after trimming with copyOf.
                Calendar cal = Calendar.getInstance(Locale.GERMANY);
                List<Date> sortedDays = new ArrayList<Date>(m_inputParser.getMandatoryGameDays());
                Collections.sort(sortedDays);
                int previousWeek = -2;
                mandatoryWeeks = new int[sortedDays.size()];
                int count = 0;
                for (Date day : sortedDays)
                {
                    cal.setTime(day);
                    int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
                    if (currentWeek != previousWeek)
                    {
                        mandatoryWeeks[count++] = currentWeek;
                    }
                    previousWeek = currentWeek;
                }
                mandatoryWeeks = Arrays.copyOf(mandatoryWeeks, count);
            }
            else
            {
                mandatoryWeeks = new int[0];
            }
            return new ScheduleIsland(this, m_settings, m_inputParser.getTeams(), m_inputParser.getGames(), mandatoryWeeks, m_inputParser.getName());
        }
    }

    @Override
    public boolean isRunning()
    {
        return m_isRunning;
    }
}
