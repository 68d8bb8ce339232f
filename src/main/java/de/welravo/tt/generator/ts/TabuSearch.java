/*
 * Runs tabu search until stop is called. From a random start, each step takes the first polled
 * neighbour that beats the best so far or is not tabu, records its move in a ring-buffer TabuList
 * and continues from it. The list grows by 1% when a step returns to the best solution and shrinks
 * by 1% when every neighbour is rejected, and then the search restarts from a new random solution.
 * Listeners get start, periodic, new-best and finish callbacks.
 */
package de.welravo.tt.generator.ts;

import de.welravo.tt.generator.ProgressListener;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

public abstract class TabuSearch<T extends Solution> {

    protected T m_best;

    protected final List<ProgressListener> m_progressListeners = new Vector<ProgressListener>();

    /**
     * Settings for running tabu search.
     */
    protected final Settings m_settings = new Settings();

    protected volatile boolean m_stop = false;

    private long m_lastTime;

    private long m_startTime;

    private int m_counter;

    public void addProgressListener(ProgressListener progressListener) {
        if (!m_progressListeners.contains(progressListener))
            m_progressListeners.add(progressListener);
    }

    /**
     * Returns the best solution found so far.
     */
    public T getCurrentBest() {
        return m_best;
    }

    public void removeProgressListener(ProgressListener progressListener) {
        m_progressListeners.remove(progressListener);
    }

    protected abstract T newSolution();

    /**
     * TODO not multi-threaded ready
     */
    public List<T> run() {
        m_startTime = System.currentTimeMillis();
        // initialize phase
        for (ProgressListener pl : m_progressListeners)
            pl.start();
        T currentSol = newSolution();
        m_stop = false;

        m_best = currentSol;
        m_counter = 0;

        // create tabu list
        TabuList tabuList = new TabuList(2000);

        // loop until we are told to stop
        try {
            while (!m_stop) {
                long currentTime = System.currentTimeMillis();
                // Integer division means at least 2000 ms since the last notification; m_lastTime
                // starts at 0, so a first run notifies at once.
                if ((currentTime - m_lastTime) / 1000 >= 2) {
                    // notify the progress listeners
                    for (ProgressListener pl : m_progressListeners)
                        pl.generationNotification((int) (currentTime - m_startTime),
                                m_counter, 0, m_best);
                    m_lastTime = currentTime;
                }
                @SuppressWarnings("unchecked")
                Queue<T> neighbours = (Queue<T>) currentSol.getNeighbours();

                // Counts every generated neighbour, evaluated or not, as the work figure passed to
                // listeners.
                m_counter += neighbours.size();
                T nextSol = null, n;
                while ((n = neighbours.poll()) != null) {
                    // A neighbour better than the best is accepted even if its move is tabu. Since
                    // the queue yields the highest-ranked neighbour first, only the first polled
                    // one can pass this test.
                    if (n.compareTo(m_best) < 0) {
                        // The stored clone recomputes its penalties once, and the search continues
                        // from that same object.
                        m_best = (T) n.clone();

                        currentTime = System.currentTimeMillis();

                        for (ProgressListener pl : m_progressListeners)
                            pl.newBestSchedule((int) (currentTime - m_startTime),
                                    m_counter, 0, m_best);
                        m_lastTime = currentTime;
                        n.addTabu(currentSol, tabuList);
                        nextSol = m_best;

                        break;
                    } else if (!n.isTabu(tabuList)) {
                        // Reaching a solution equal to the best again counts as a cycle and the
                        // list grows; e.g. 2000 becomes 2020, and 50 becomes ceil(50.5) = 51, so
                        // it grows by at least one.
                        if (n.equals(m_best)) {
                            // cycle!
                            int newSize = (int) Math.ceil(1.01 * tabuList.size());
                            System.out
                                    .println("External cycle detected, increasing tabu list size to "
                                            + newSize);
                            tabuList.resize(newSize);
                        }
                        n.addTabu(currentSol, tabuList);
                        nextSol = n;
                        break;
                    }
                }
                // no new neighbour found - take a random solution again
                if (nextSol == null) {
                    // E.g. 2000 becomes 1980 and 50 becomes 49. The fresh random solution replaces
                    // the current one, while m_best is kept.
                    final int newSize = (int) Math.floor(0.99 * tabuList.size());
                    System.out
                            .println("All neighbours taboo, decreasing tabu list size to "
                                    + newSize);
                    tabuList.resize(newSize);
                    nextSol = newSolution();
                }
                currentSol = nextSol;
            }
        } finally {

            // notify the progress listeners that the search has finished
            for (ProgressListener pl : m_progressListeners)
                pl.finished((int) (System.currentTimeMillis() - m_startTime),
                        m_counter, 9, m_best);
        }

        return Collections.singletonList(m_best);
    }

    public synchronized void stop() {
        m_stop = true;
    }
}
