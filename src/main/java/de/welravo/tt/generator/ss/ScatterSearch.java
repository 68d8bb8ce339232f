package de.welravo.tt.generator.ss;

import de.welravo.tt.generator.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ScatterSearch is a general heuristics to find a good solution.
 * The approach maintains a pool of solutions and combines them.
 * 
 * @param <Sol> type of search space points to return
 */
public abstract class ScatterSearch <Sol extends Solution> {
    /** number of individuals in reference set */
    protected int m_refSetSize = 20;
    /** pool size to use for random generation */
    protected int m_poolSize = 10*m_refSetSize;
    private volatile boolean m_stop;
    protected Sol m_best;
    
    protected final List<ProgressListener> m_progressListeners = new Vector<ProgressListener>();
    
    /**
     * Create new solution for the current problem class. The returned solution can be assumed to be
     * random.
     * @return new solution
     */
    public abstract Sol newSolution();
    
    /**
     * Keeps a reference set sorted best first and combines pairs of it until nothing new enters or
     * stop is called. Because refreshing sets newSolutions to true again, only stop ends the loop.
     */
    public List<Sol> run() {
        m_stop = false;
        m_poolSize = 10*m_refSetSize;
        long startTime = System.currentTimeMillis();
        Solution.reset();

        for (ProgressListener pl: m_progressListeners) {
            pl.start();
        }
        
        long individualCounter = 0;
        
        //  
        //  initialize the reference set
        //
        
        // create random solutions
        List<Sol> pool = generateRandomSolutions(m_poolSize, new LinkedList<Sol>());
        individualCounter += m_poolSize;
        
        // sort by rank
        Collections.sort(pool);
        
        List<Sol> refSet = new ArrayList<Sol>(m_refSetSize);
        
        // select first half of the reference set by rank criterion
        for (int i = 0; i < m_refSetSize/2; i++) {
            // Takes the best-ranked half from the front of the pool, which is sorted best first.
            refSet.add(pool.remove(0));
        }
        
        // select other half by diversity criterion
        addDiverseSolutions(refSet, pool, m_refSetSize/2);
        

        // sort by descending quality
        Collections.sort(refSet);

        boolean newSolutions = true;
        
        // counter for notifying progress listeners
        long lastTime = startTime;

        // best individual generated so far
        m_best = refSet.get(0);
        
        while (newSolutions && !m_stop) {
            newSolutions = false;

            // enumerate all pairs of the reference set
            List<Sol[]> subsets = generateSubsets(refSet);
            
            pool = new ArrayList<Sol>();
            while (subsets.size() > 0 && !m_stop) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime-lastTime)/1000 >= 2) {
                    for (ProgressListener pl: m_progressListeners) {
                        pl.generationNotification((int)(currentTime-startTime), 
                                                  individualCounter, 0, m_best);
                    }

                    lastTime = currentTime;
                }

                // combine and add to pool if it is better than the worst element in reference set
                Sol[] subset = subsets.remove(subsets.size()-1);
                // Keeps a combination only if it beats the worst member and is not already in the
                // reference set.
                Sol newSolution = (Sol)subset[0].combine(subset);
                individualCounter++;
                
                if (newSolution.compareTo(refSet.get(refSet.size()-1)) < 0 &&
                    !refSet.contains(newSolution)) {
                    pool.add(newSolution);
                    newSolutions = true;
                }
            }
            
            // if new solutions have been found (and we didn't stop) update refSet
            if (pool.size() > 0) {
                // sort combined solutions by descending rank
                Collections.sort(pool);
                // After the reverse the best pool entries are at the end, so removing from the end
                // takes the best first.
                Collections.reverse(pool);

                // add up to 1/4 of the refSetSize to refSet, discard lowest
                // ranked elements in refSet but only if the new elements have
                // a better rank
                for (int i = 0; i < m_refSetSize/4 && pool.size() > 0; i++) {
                    // Drops the worst member before inserting, so the reference set keeps its
                    // size.
                    refSet.remove(refSet.size()-1);
                    Sol newSolution = pool.remove(pool.size()-1);
                    int pos = Collections.binarySearch(refSet, newSolution);
                    // if we didn't find the new solution, binary search returns
                    // the negative position where a element would have to be
                    // inserted - we convert this to the corresponding 
                    // insertion point.
                    if (pos < 0) pos = -pos-1;
                    refSet.add(pos, newSolution);

                    // update combination probabilities
                    newSolution.updateCombinationProbabilities(pos, refSet.size());
                    
                    // Position 0 in the sorted set means a new best schedule.
                    if (pos == 0) {     // new best  schedule?
                        m_best = newSolution;
                        long currentTime = System.currentTimeMillis();
                        for (ProgressListener pl: m_progressListeners) {
                            pl.newBestSchedule((int)(currentTime-startTime), individualCounter, 0, m_best);
                        }

                        lastTime = currentTime;
                    }
                }
                
                // replace the worst members by remaining diverse solutions from the pool, so the
                // reference set keeps its size
                int diverse = Math.min(pool.size(), m_refSetSize/4);
                for (int i = 0; i < diverse; i++) {
                    refSet.remove(refSet.size()-1);
                }
                addDiverseSolutions(refSet, pool, diverse);
                Collections.sort(refSet);
            }
            
            if (!newSolutions) {
                // refSet didn't change -> add a fresh set of diverse solutions
                // to the reference set discarding half of the old solutions
                for (int i = 0; i < m_refSetSize/2; i++) {
                    refSet.remove(refSet.size()-1);
                }
                
                // The pool is refilled with fresh random solutions, and the most diverse half of
                // them replaces the discarded worse half.
                pool = generateRandomSolutions(m_poolSize, new LinkedList<Sol>());
                individualCounter += m_poolSize;
                
                addDiverseSolutions(refSet, pool, m_refSetSize/2);
                
                // sort by descending quality
                Collections.sort(refSet);

                newSolutions = true;
            }
        }
        
        for (ProgressListener pl: m_progressListeners) {
            pl.finished((int)(System.currentTimeMillis()-startTime),
                         individualCounter, 0, m_best);
        }

        return refSet;
    }

    /**
     * Create all sets of size two containing at least on element from the refSet.
     * @param refSet
     *  reference set for combination
     * @return list of combination subsets
     */
    protected List<Sol[]> generateSubsets (List<Sol> refSet) {
        // Only pairs are added; the three-element sets built below are never stored. With a
        // reference set of 20 this gives 190 subsets.
        ArrayList<Sol[]> subsets = new ArrayList<Sol[]> (refSet.size()*(refSet.size()-1)/2);
        for (int i = 0; i < refSet.size(); i++) {
            for (int k = 0; k < i; k++) {
                Solution [] ss2 = { refSet.get(i), refSet.get(k) };
                subsets.add((Sol[])ss2);
                Solution [] ss3;
                
                if (i == 0 && k == 1) {
                    ss3 = new Solution[]{ refSet.get(i), refSet.get(k), refSet.get(2) };
                } else if (i == 0) {
                    ss3 = new Solution[]{ refSet.get(i), refSet.get(k), refSet.get(1) };
                } else {
                    ss3 = new Solution[]{ refSet.get(i), refSet.get(k), refSet.get(0) };
                }
            }
        }
        return subsets;
    }
    
    /**
     * create a random subset of the pool
     * @param size
     *  size of the pool
     * @param list
     *  list to add new elements to
     * @return new pool, must be equal to the argument list
     */
    protected List<Sol> generateRandomSolutions (int size, List<Sol> list) {
        for (int i = 0; i < size; i++) {
            Sol s;
            // Retries until the new solution is not equal to any solution already in the list;
            // this never ends if not enough distinct solutions exist.
            do {
                s = newSolution();
            } while (list.contains(s));
            
            list.add(s);
        }
        
        return list;
    }
    
    /**
     * add the that have the maximal distance to refSet solution from pool to refSet
     * @param refSet
     *  reference set
     * @param pool
     *  pool which elements to choose
     * @param count
     *  number of elements to remove from pool and add to refSet
     */
    protected void addDiverseSolutions (List<Sol> refSet, List<Sol> pool, int count) {
        // count instances
        for (int i = 0; i < count; i++) {
            // globalMaxDist is the maximal distance over all refSet
            // elements in for one element in the pool.
            double globalMaxDist = -1;
            // globalMaxIndex is the index in pool that has the
            // maximal distance of all solutions in pool to refSet.
            int globalMaxIndex = -1;
            
            // find the solution with the maximal distance
            int k = 0;
            // Max-min rule: chooses the pool solution whose nearest reference-set member is
            // farthest away.
            for (Sol s: pool) {
                // compute the distance to the nearest refSet solution
                double minDist = Double.MAX_VALUE;
                for (Sol ref: refSet) {
                    double dist = ref.getDistance(s);
                    if (dist < minDist) minDist = dist;
                }
                if (minDist > globalMaxDist) {
                    globalMaxDist = minDist;
                    globalMaxIndex = k;
                }
                k++;
            }
            
            // add the element with maximal minimal distance to refSet
            refSet.add(pool.remove(globalMaxIndex));
        }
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
     * Fetch the settings from the DOM node and set them in the scatter
     * search instance given as argument.
     * @param settingsNode
     *  DOM node with the settings to parse
     * @param ss
     *  scatter search instance that receives the parsed settings 
     */
    protected static void parseSettings(Element settingsNode, ScatterSearch<?> ss) {
        if (settingsNode == null) {
            return;
        }
        
        for (Node n = settingsNode.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("refSetSize".equals(n.getNodeName())) {
                // m_poolSize follows m_refSetSize when run starts.
                ss.m_refSetSize = Integer.parseInt(n.getFirstChild().getNodeValue());
            } else if (!n.getNodeName().startsWith("#")) { // allow comments
                System.err.println("Unknown setting '" + n.getNodeName() + "'");
            }
        }
    }
    
    /**
     * Stops the generation of schedules. non-blocking.
     * 
     * @see de.welravo.tt.generator.ScheduleGenerator#stop()
     */
    public synchronized void stop() {
        m_stop = true;
    }    
}
