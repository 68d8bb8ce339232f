package de.welravo.tt.generator.sa;

import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.ProgressListener;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the table tennis schedule optimization by simulated annealing
 * metaheuristic.
 */
public class SAScheduleGenerator implements ScheduleGenerator {
    private List<Team> m_teams;
    private final InputParser m_inputParser;
    private Solution m_best;
    private final Settings m_settings = new Settings();
    private final List<ProgressListener> m_progressListeners = new Vector<ProgressListener>();
    private volatile boolean m_stop;
    /* the following field is defined double value along with the settings
     * temperatureFactor in order to support the high quality switch.
     */
    private double m_tempFactor;
    /** is the generator running */
    private volatile boolean m_isRunning;
    
    /**
     * Create the generator with the resolved inputs. The inputs are all
     * gathered by the inputParser argument.
     * @param inputParser
     *                      inputs of the generator
     */
    public SAScheduleGenerator(InputParser inputParser) {
        m_inputParser = inputParser;

        parseSettings(m_inputParser.getSettingsNode(), m_settings);    
        m_tempFactor = m_settings.temperatureFactor;
    }
    
    
    /**
     * Execute the simulated annealing optimization. 
     * 
     * @see de.welravo.tt.generator.ScheduleGenerator#run()
     */
    public List<Schedule> run() {
        m_isRunning = true;
        try {
            m_teams = m_inputParser.getTeams();
        
            m_stop = false;
            for (ProgressListener pl: m_progressListeners){
                pl.start();
            }
            long startTime = System.currentTimeMillis();

            // configure the annealing process
        
            Solution solution = m_best = new SASchedule (m_inputParser.getName(), m_teams);
            // The start temperature is a fifth of the penalty spread among 1000 neighbours; the
            // sampling can already replace m_best.
            double temperature = 0.2*getSampleDeviation(solution, 1000);
            double minTemp = 0.02;
            int generation = 1;
            int lastLocalChange = 0;
            int lastGlobalChange = 0;
            long lastTime = 0;
        
            // Penalties are at most zero and larger is better; the loop ends once the penalty reaches
            // 0, the temperature falls to minTemp, or a stop or interrupt arrives.
            while (temperature - minTemp > 0 && solution.getPenalties().getPenalty() < 0 &&
                   !Thread.interrupted() && !m_stop) {
                long currentTime = System.currentTimeMillis();
                // Reports progress to the listeners at most once every two seconds.
                if ((currentTime-lastTime)/1000 >= 2) {
                    for (ProgressListener pl: m_progressListeners) {
                        pl.generationNotification((int)(currentTime-startTime), generation, 0, m_best);
                    }

                    lastTime = currentTime;
                }

                // decide how to set the temperature
                if (lastGlobalChange < 300000 && (lastLocalChange > 30000 || lastGlobalChange > 75000)) {
                    temperature = temperature/(m_tempFactor*0.98);
                    System.out.println("Reheating to " + temperature);
                } else if (solution.getPenalties().getHardConstraintViolations() > 0) {
                    // Cools faster while hard constraints are still violated.
                    temperature = 0.97*m_tempFactor*temperature;
                } else {
                    temperature = m_tempFactor*temperature;
                }
                System.out.println("Temperature = " + temperature);
            
                // Runs 15000 neighbour steps at each temperature; only the stop flag can end this
                // inner loop early.
                for (int k = 0; k < 15000 && !m_stop; k++) {
                    generation++;
                    lastLocalChange++;
                    lastGlobalChange++;

                    // generate the new solution
                    Solution newSolution = solution.newSolution();

                    // evaluate the solution
                    int penaltyDiff = -(newSolution.getPenalties().getPenalty()
                                        - solution.getPenalties().getPenalty());

                    // if it is a better solution take it
                    if (penaltyDiff < 0) {
                        solution = newSolution;
                        lastLocalChange = 0;
                    } else if (Math.random() < Math.exp(-penaltyDiff/temperature)) {
                        // the new solution is worse, so use it with probability
                        // depending on the extra penalty vs. temperature
                        solution = newSolution;
                    }
                
                    // update the status
                    if (m_best.getPenalties().getPenalty() < newSolution.getPenalties().getPenalty()) {
                        // Reaching zero hard violations for the first time resets the temperature from
                        // the spread around the new best.
                        if (newSolution.getPenalties().getHardConstraintViolations() == 0 &&
                            m_best.getPenalties().getHardConstraintViolations() > 0) {
                            // re-calculate the sample deviation to obtain a better estimate
                            // of the current deviation: 
                            temperature = 0.2*getSampleDeviation(newSolution, 1000);
                        }
                        // The sampling above may have found a better one still.
                        if (m_best.getPenalties().getPenalty() < newSolution.getPenalties().getPenalty())
                            m_best = newSolution;
                        lastGlobalChange = 0;
                        for (ProgressListener pl: m_progressListeners) {
                            pl.newBestSchedule((int)(System.currentTimeMillis()-startTime), generation, 0, m_best);
                        }
                    
                    }
                }            
            }

            for (ProgressListener pl: m_progressListeners) {
                pl.finished((int)(System.currentTimeMillis()-startTime), generation, 0, m_best);
            }

            ArrayList<Schedule> l = new ArrayList<Schedule>();
            l.add((Schedule)m_best);
            return l;
        } finally {
            m_isRunning = false;
        }
    }

    
    /**
     * Population standard deviation of the penalties of sampleSize neighbours around oneSample's
     * penalty; the best sample found also updates m_best.
     */
    private double getSampleDeviation (Solution oneSample, int sampleSize) {
        double mean = oneSample.getPenalties().getPenalty();
        double variance = 0;
        
        for (int i = 0; i < sampleSize; i++) {
            Solution sol = oneSample.newSolution();
            double x =sol.getPenalties().getPenalty() - mean;
            variance += (x*x)/sampleSize;
            
            if (m_best == null || m_best.getPenalties().getPenalty() < sol.getPenalties().getPenalty()) {
                m_best = sol;
            }
        }
        
        return Math.sqrt(variance);
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#getCurrentBest()
     */
    public Schedule getCurrentBest() {
        return (Schedule)m_best;
    }
    

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#stop()
     */
    public void stop() {
        m_stop = true;
    }
    
    /**
     * Add progress listeners to receive progress notifications. If the listener
     * was already added, nothing happens.
     * 
     * @param progressListener
     *   The listener that should be added
     */
    public void addProgressListener(ProgressListener progressListener) {
        if (!m_progressListeners.contains(progressListener)) m_progressListeners.add(progressListener);
    }
    
    /**
     * Remove a listener that was previously added to generator. If the listener
     * wasn't added before, nothing happens.
     * 
     * @param progressListener
     *   the listener that should be removed
     */
    public void removeProgressListener(ProgressListener progressListener) {
        m_progressListeners.remove(progressListener);
    }

    /**
     * Walk through the settings of the DOM node. No setting is taken over
     * into the Settings instance at the moment.
     * @param settingsNode
     *  DOM node with the settings to parse
     * @param settings
     *  instance of settings for the parsed settings 
     */
    protected static void parseSettings(Element settingsNode, Settings settings) {
        if (settingsNode == null) {
            return;
        }
        
        for (Node n = settingsNode.getFirstChild(); n != null; n = n.getNextSibling()) {
            // no setting is evaluated for this generator
        }
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#setHighQuality(boolean)
     */
    public void setHighQuality(boolean highQuality) {
        if (highQuality) {
            // High quality cools by 0.01 percent per round instead of the configured factor, so
            // the run takes longer.
            m_tempFactor = 0.9999;
        } else {
            m_tempFactor = m_settings.temperatureFactor;
        }
        
    }

    /* (non-Javadoc)
     * @see de.welravo.tt.generator.ScheduleGenerator#isRunning()
     */
    public boolean isRunning() {
        return m_isRunning;
    }
}
