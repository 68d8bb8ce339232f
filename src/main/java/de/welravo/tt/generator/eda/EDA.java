/*
 * Runs an estimation-of-distribution search over Solution objects that the subclass supplies
 * through newSolution. run creates a population, then in each generation learns a Network from the
 * better half and resamples members from the worst upward into distinct individuals. After
 * sorting, it restarts with fresh solutions once there has been no improvement for too long. The
 * search ends when stopped, when the individual budget runs out, or when the best penalty reaches
 * 0 or more. m_settings serves as both tuning data and lock: the Listener thread changes it only
 * between generations, because run holds it for each generation's body. Progress listeners hear of
 * the start, periodic progress, new bests and the end.
 */
package de.welravo.tt.generator.eda;

import de.welravo.tt.generator.ProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of an estimation of distribution algorithm (EDA).
 */
public abstract class EDA<T extends Solution>
{
    /**
     * Best solution of the current run; cleared at each run start and replaced only by a clone
     * with a greater penalty value.
     */
    protected T m_best;

    /**
     * Daemon thread taking name=value commands from standard input, so it does not keep the JVM
     * alive on its own.
     */
    protected class Listener extends Thread
    {
        public Listener()
        {
            setDaemon(true);
        }

        @Override
        public void run()
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true)
            {
                try
                {
                    String line = in.readLine();
                    // End of input ends the thread.
                    if (line == null)
                        break;

                    // A value-taking command without "=" or with a non-numeric value is
                    // reported, and the thread reads the next command.
                    String[] tokens = line.split("=");
                    // run holds this lock through each generation's body, so a command takes
                    // effect between generations.
                    synchronized (m_settings)
                    {
                        if ("stop".equals(tokens[0]))
                        {
                            m_stop = true;
                        }
                        else if ("populationSize".equals(tokens[0]))
                        {
                            // Applied at the next generation, where run grows or trims the
                            // population to this size.
                            m_settings.populationSize = Integer.parseInt(tokens[1]);

                            for (ProgressListener listener : m_progressListeners)
                                listener.newParameter("population size", m_settings.populationSize);
                        }
                        else if ("maxIndividuals".equals(tokens[0]))
                        {
                            m_settings.maxIndividuals = Integer.parseInt(tokens[1]);

                            for (ProgressListener listener : m_progressListeners)
                                listener.newParameter("maxIndividuals", m_settings.maxIndividuals);
                        }
                        else if ("noChangeThreshold".equals(tokens[0]))
                        {
                            m_settings.noChangeThreshold = Integer.parseInt(tokens[1]);

                            for (ProgressListener listener : m_progressListeners)
                                listener.newParameter(
                                        "no change threshold",
                                        m_settings.noChangeThreshold);
                        }
                        else if ("restartThreshold".equals(tokens[0]))
                        {
                            // run reads restartThreshold once at its start, so this only affects
                            // later runs.
                            m_settings.restartThreshold = Integer.parseInt(tokens[1]);

                            for (ProgressListener listener : m_progressListeners)
                                listener.newParameter(
                                        "restart threshold",
                                        m_settings.restartThreshold);
                        }
                        else if ("printBest".equals(tokens[0]))
                        {
                            // Prints null until run has found a first solution.
                            System.out.println(m_best);
                        }
                        else if (tokens[0].length() > 0)
                            System.err.println("Unknown command '" + tokens[0] + "'");
                    }
                }
                catch (IOException | RuntimeException ex)
                {
                    ex.printStackTrace();
                }

                // The interrupt flag is checked only after readLine returns, so a thread blocked
                // waiting for input keeps waiting.
                if (Thread.interrupted())
                    break;
            }
        }
    }


    /**
     * Reads -name=value options starting at args[1], because args[0] is the input file in main. A
     * value containing = is cut there: -outputFile=a=b gives file a. An option without = throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static void parseSettings(String[] args, Settings settings)
    {
        for (int i = 1; i < args.length; i++)
        {
            String[] tokens = args[i].split("=");
            if ("-populationSize".equals(tokens[0]))
                settings.populationSize = Integer.parseInt(tokens[1]);
            else if ("-maxIndividuals".equals(tokens[0]))
                settings.maxIndividuals = Integer.parseInt(tokens[1]);
            else if ("-noChangeThreshold".equals(tokens[0]))
                settings.noChangeThreshold = Integer.parseInt(tokens[1]);
            else if ("-restartThreshold".equals(tokens[0]))
                settings.restartThreshold = Integer.parseInt(tokens[1]);
            else if ("-parentPercentage".equals(tokens[0]))
                settings.parentPercentage = Float.parseFloat(tokens[1]);
            else if ("-outputFile".equals(tokens[0]))
                settings.outputFile = new File(tokens[1]);
            else
                System.err.println("!!! Unknown option '" + tokens[0] + "' !!!");
        }
    }

    /**
     * The progress listeners.
     */
    protected final List<ProgressListener> m_progressListeners = new Vector<ProgressListener>();

    /**
     * This class' settings object.
     */
    protected final Settings m_settings = new Settings();

    /**
     * Set from the command thread and from stop() without a shared lock, hence volatile.
     */
    protected volatile boolean m_stop = false;


    /**
     * A listener already present is not added twice.
     */
    public void addProgressListener(ProgressListener progressListener)
    {
        if (!m_progressListeners.contains(progressListener))
            m_progressListeners.add(progressListener);
    }

    /**
     * Returns the best solution found so far.
     */
    public T getCurrentBest()
    {
        return m_best;
    }

    /**
     * Reads child nodes with matching names and parses the text of their first child. Nodes whose
     * name starts with #, such as text and comment nodes, are skipped silently. An empty setting
     * element has no first child and throws NullPointerException.
     */
    protected static void parseSettings(Element settingsNode, Settings settings)
    {
        if (settingsNode == null)
            return;

        for (Node node = settingsNode.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if ("populationSize".equals(node.getNodeName()))
                settings.populationSize = Integer.parseInt(node.getFirstChild().getNodeValue());
            else if ("maxIndividuals".equals(node.getNodeName()))
                settings.maxIndividuals = Integer.parseInt(node.getFirstChild().getNodeValue());
            else if ("noChangeThreshold".equals(node.getNodeName()))
                settings.noChangeThreshold = Integer.parseInt(node.getFirstChild().getNodeValue());
            else if ("restartThreshold".equals(node.getNodeName()))
                settings.restartThreshold = Integer.parseInt(node.getFirstChild().getNodeValue());
            else if ("parentPercentage".equals(node.getNodeName()))
                settings.parentPercentage = Float.parseFloat(node.getFirstChild().getNodeValue());
            else if (!node.getNodeName().startsWith("#"))
                System.err.println("Unknown setting '" + node.getNodeName() + "'");
        }
    }

    public void removeProgressListener(ProgressListener progressListener)
    {
        m_progressListeners.remove(progressListener);
    }

    /**
     * Called for the initial population, to fill up after a size increase, and for every restart.
     */
    protected abstract T newSolution();

    /**
     * Starts the evolutionary algorithm.
     */
    public List<T> run()
    {
        long startTime = System.currentTimeMillis();
        for (ProgressListener listener : m_progressListeners)
            listener.start();
        // Cleared so a run can start after an earlier stop; a stop() issued before run is
        // therefore lost.
        m_stop = false;

        m_best = null;
        // Counts every solution sampled, starting with the initial population, against
        // maxIndividuals.
        int individualCounter = m_settings.populationSize;
        List<T> population = new ArrayList<T>(
                (int) ((1 + m_settings.parentPercentage) * m_settings.populationSize));


        try
        {
            // Initialisierung
            for (int i = 0; i < m_settings.populationSize; i++)
                population.add(newSolution());

            // With EDASchedule.compareTo, sorting puts the greatest penalty value, the best
            // solution, at index 0. m_best was cleared above, so it starts as a clone of that one.
            Collections.sort(population);
            if (m_best == null)
                m_best = (T) population.get(0).clone();
            else if (m_best.getPenalties().getPenalty() < population.get(0).getPenalties()
                    .getPenalty())
            {
                m_best = (T) population.get(0).clone();
            }

            // Hauptschleife
            int lastChange = 0;
            // Local copy: it grows at each restart without touching m_settings, and later changes
            // to the setting do not reach this run.
            int restartThreshold = m_settings.restartThreshold;
            
            long totalFitness = 0L;
            // Time of the last progress notification
            long lastTime = 0L;

            // Filter duplicates
            Set<T> dupFilter = new HashSet<T>(3 * m_settings.populationSize);
            
            T localBest = m_best;
            do
            {
                // Held for the whole generation so Listener commands cannot change sizes
                // mid-generation.
                synchronized (m_settings)
                {
                    // Fortschritt an Oberflaeche leiten
                    long currentTime = System.currentTimeMillis();
                    // Notifies at most every two seconds, counted in whole seconds: 1999 ms since
                    // the last notice gives 1 and waits. lastTime starts at 0, so the first
                    // generation always notifies.
                    if ((currentTime - lastTime) / 1000 >= 2)
                    {
                        for (ProgressListener listener : m_progressListeners)
                            listener.generationNotification(
                                    (int) (currentTime - startTime),
                                    individualCounter,
                                    0,
                                    m_best);
                        lastTime = currentTime;
                    }
                    
                    totalFitness = 0L;

                    // A population size changed through the command thread takes effect here.
                    while (population.size() < m_settings.populationSize)
                        population.add(newSolution());
                    while (population.size() > m_settings.populationSize)
                        population.remove(population.size() - 1);

                    // Berechne Netzwerk
                    Network<T> network = new Network<T>();
                    // Learns only from the better half after sorting, with the size truncated: a
                    // population of 10 trains on indices 0 to 4, one of 7 on 0 to 2.
                    network.learn(population.subList(0, (int) (0.5 * m_settings.populationSize)));

                    // Verhindere doppelte Individuen
                    
                    // Ersetze unpassende Individuen
                    int index = population.size() - 1;
                    // Walks up from the worst solution, resampling each one until its genes are
                    // new in this generation. Every sample counts as an individual, so a
                    // distribution with too few distinct samples ends at the limit or on stop.
                    while (dupFilter.size() < m_settings.populationSize && !m_stop
                            && individualCounter++ < m_settings.maxIndividuals)
                    {
                        // The slot keeps the same object, and the network sample overwrites its
                        // genes. After k accepted samples index is populationSize - 1 - k, so the
                        // size check ends the loop before index drops below 0.
                        T newSolution = population.get(index);
                        network.setStates(newSolution);
                        
                        // A rejected duplicate leaves index unchanged, so the same slot is sampled
                        // again.
                        if (dupFilter.add(newSolution))
                        {
                            index--;
                            // lastChange counts accepted samples since the last new best and
                            // drives the restart test.
                            lastChange++;
                            // A greater penalty value is better; 0 is the target the main loop
                            // stops at.
                            if (newSolution.getPenalties().getPenalty() > m_best.getPenalties()
                                    .getPenalty())
                            {
                                lastChange = 0;
                                m_best = (T) newSolution.clone();
                                
                                currentTime = System.currentTimeMillis();
                                for (ProgressListener listener : m_progressListeners)
                                    listener.newBestSchedule(
                                            (int) (currentTime - startTime),
                                            individualCounter,
                                            0,
                                            m_best);
                                lastTime = currentTime;
                            }
                        }
                    }
                    // Emptied so the next generation's duplicate check starts fresh.
                    dupFilter.clear();

                    Collections.sort(population);

                    for (int i = 0; i < m_settings.populationSize; i++)
                        totalFitness += population.get(i).getPenalties().getPenalty();
                }
                                

                // ggf. Neustart mit neuer zufaelliger Population
                if (lastChange > restartThreshold)
                {
                    localBest= null;
                    final int max = population.size();
                    lastChange = 0;
                    restartThreshold *= 1.2;
                    for (int i = 0; i < max; i++)
                    {
                        T temp = newSolution();
                        if (localBest == null
                                || temp.getPenalties().getPenalty() > localBest.getPenalties()
                                        .getPenalty())
                            localBest = temp;
                        population.set(i, temp);
                    }
                    Collections.sort(population);
                }
            }
            // The post-increment also charges one individual per generation. The loop continues
            // only while the best penalty is still below 0, and Thread.interrupted clears the flag
            // it reads.
            while (!Thread.interrupted() && !m_stop && individualCounter++ < m_settings.maxIndividuals
                    && m_best.getPenalties().getPenalty() < 0);
        }
        finally
        {
            for (ProgressListener listener : m_progressListeners)
                listener.finished((int) (System.currentTimeMillis() - startTime), individualCounter, 0, m_best);
        }
        // Returns the last population in sorted order; the run's best solution is m_best,
        // available through getCurrentBest.
        return population;
    }

    /**
     * m_stop is volatile, so run and the Listener see this change without the m_settings lock.
     */
    public synchronized void stop()
    {
        m_stop = true;
    }
}
