package de.welravo.tt.generator.ss;

import de.welravo.tt.generator.ConstraintViolation;

import java.util.Arrays;

/**
 * Base class for chromosome based solutions of the scatter search
 * implementation.
 */
public abstract class Solution implements Comparable<Solution>, Cloneable {

    /**
     * Gene i holds a value in [0, m_alphabetSize[i]); every operator below keeps genes in that
     * range.
     */
    protected final int[] m_genes;

    /**
     * Shared with parents and clones, never copied, so it must not be modified.
     */
    protected final int[] m_alphabetSize;

    protected int m_combineMethod;

    protected ConstraintViolation m_violations;

    // TODO: access combination probabilities of all solution objects
    // synchronized?

    /**
     * Cumulated probability for each combination method to be applied to a
     * solution.
     **/
    protected static double[] s_combineProbability;

    /**
     * #solutions that have been generated with each combination method.
     **/
    protected static int[] s_combineCount;

    /**
     * Sum of all entries of s_combineCount, used to normalise them into the cumulative table.
     */
    protected static double s_combineSum;

    /**
     * reset() must have run first, since s_combineProbability is read here and is null until then.
     */
    public Solution(int size, int[] alphabetSize) {
        m_genes = new int[size];
        m_alphabetSize = alphabetSize;
        for (int i = 0; i < size; i++) {
            m_genes[i] = (int) (Math.random() * m_alphabetSize[i]);
        }

        /**
         * Method 0 is not used for initial generation of solutions.
         */
        m_combineMethod = (int) (Math.random() * (s_combineProbability.length - 1)) + 1;
    }

    /**
     * Copies genes but not m_violations, so the copy recomputes its penalties on first use.
     */
    public Solution(Solution parent) {
        m_genes = new int[parent.m_genes.length];
        System.arraycopy(parent.m_genes, 0, m_genes, 0, m_genes.length);
        m_alphabetSize = parent.m_alphabetSize;
        m_combineMethod = parent.m_combineMethod;
    }

    @Override
    public abstract Object clone();

    public int getLength() {
        return m_genes.length;
    }

    public abstract ConstraintViolation getPenalties();

    /**
     * Calculates the euclidean distance between the genes of two solutions.
     * 
     * @param c
     *            The other chromosome.
     * @return the distance.
     */
    public double getDistance(Solution c) {
        // The sum is a long so that many large squared differences do not overflow.
        long d = 0;
        for (int i = 0; i < m_genes.length; i++) {
            int x = m_genes[i] - c.m_genes[i];
            d += x * x;
        }
        return Math.sqrt(d);
    }

    @Override
    public int compareTo(Solution o) {
        // Lower penalties sort first, so compareTo(...) < 0 means "better than".
        return getPenalties().compareTo(o.getPenalties());
    }

    /**
     * Hill climbing over single genes: for each position try the next higher and next lower value,
     * wrapping around, and keep the best found across all positions.
     */
    public void improve() {
        Solution s = (Solution) clone();
        Solution best = this;
        int max = s.m_genes.length;
        for (int i = 0; i < max; i++) {
            int startValue = s.m_genes[i];

            // try next higher value
            s.m_genes[i] = startValue + 1;
            // Wraps the top value to 0, e.g. 4 with alphabet size 5 becomes 0.
            s.m_genes[i] %= s.m_alphabetSize[i];
            // Clearing the cached violations forces getPenalties to evaluate the changed genes.
            s.m_violations = null;
            if (s.compareTo(best) < 0) {
                best = s;
                // Work continues on a fresh clone so the stored best is not changed by later
                // trials.
                s = (Solution) s.clone();
            }

            // try next lower value
            s.m_genes[i] = startValue - 1 + s.m_alphabetSize[i];
            s.m_genes[i] %= s.m_alphabetSize[i];
            s.m_violations = null;
            if (s.compareTo(best) < 0) {
                best = s;
                s = (Solution) s.clone();
            }

            // Restore the gene so each position is tried on its own against the start values.
            s.m_genes[i] = startValue;
        }
        // Only the genes and cached violations are taken over; m_combineMethod stays unchanged.
        if (best.compareTo(this) < 0) {
            System.arraycopy(best.m_genes, 0, m_genes, 0, m_genes.length);
            m_violations = best.m_violations;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(m_alphabetSize);
        result = prime * result + Arrays.hashCode(m_genes);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Solution)) {
            return false;
        }
        Solution other = (Solution) obj;
        if (!Arrays.equals(m_alphabetSize, other.m_alphabetSize)) {
            return false;
        }
        if (!Arrays.equals(m_genes, other.m_genes)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the first solution with all others to create a new solution and
     * returns it.
     * 
     * @param solutions
     *            the array to combine with.
     * @return the new combined solution.
     */

    public Solution combine(Solution[] solutions) {
        // With no partners there is nothing to combine, and a single solution is returned as is,
        // not cloned.
        if (solutions.length == 0)
            return this;
        if (solutions.length == 1) {
            return solutions[0];
        }
        Solution sol = (Solution) solutions[0].clone();

        // calculate random number for combination method
        double r = Math.random();

        // r is looked up in the cumulative table: method k is chosen when r <=
        // s_combineProbability[k], so its chance is the share of s_combineCount[k].
        if (s_combineProbability[1] >= r) {
            // method 1
            // change genes starting from a random position, each gene
            // taken from a randomly chosen solution
            for (int i = (int) (Math.random() * sol.m_genes.length); i < sol.m_genes.length; i++) {
                int x = (int) (Math.random() * solutions.length);
                sol.m_genes[i] = solutions[x].m_genes[i];
            }
            sol.m_combineMethod = 1;
        } else if (s_combineProbability[2] >= r) {
            // method 2
            // choose a new solution using every n-th gene of an
            // existing solution.
            for (int i = 0; i < sol.m_genes.length; i++) {
                sol.m_genes[i] = solutions[i % solutions.length].m_genes[i];
            }
            sol.m_combineMethod = 2;
        } else if (s_combineProbability[3] >= r) {
            // method 3
            // choose n random positions to divide a new solution in n + 1
            // parts. Then take uniformly distributed selections of the
            // solution parents.

            // cut solution into parts and copy every part from another
            // solution
            int[] cuts = new int[solutions.length + 2];
            // The last cut is fixed at the length and the first, cuts[0], stays 0, so the segments
            // cover every gene.
            cuts[cuts.length - 1] = sol.m_genes.length;
            for (int i = 1; i <= solutions.length; i++) {
                cuts[i] = (int) (Math.random() * sol.m_genes.length);
            }
            Arrays.sort(cuts);
            for (int i = 1; i < cuts.length; i++) {
                for (int k = cuts[i - 1]; k < cuts[i]; k++) {
                    // Segment i - 1 comes from solution (i - 1) modulo the number of solutions, so
                    // with 3 solutions segment 3 comes from solution 0 again.
                    sol.m_genes[k] = solutions[(i - 1) % solutions.length].m_genes[k];
                }
            }
            sol.m_combineMethod = 3;
        } else if (s_combineProbability[4] >= r) {
            // method 4
            // choose two random positions and mirror the gene values
            // within this part of the gene list
            int x = (int) (Math.random() * sol.m_genes.length);
            int y = (int) (Math.random() * sol.m_genes.length);
            if (x > y) {
                int t = x;
                x = y;
                y = t;
            }
            for (int i = x; i <= y; i++) {
                // Maps value v to size - 1 - v, e.g. 1 with size 5 becomes 3.
                sol.m_genes[i] = sol.m_alphabetSize[i] - sol.m_genes[i] - 1;
            }
            sol.m_combineMethod = 4;
        } else if (s_combineProbability[5] >= r) {
            // method 5
            // changes a 'random' part of the string to altered genes
            int x = (int) (Math.random() * sol.m_genes.length);
            int y = (int) (Math.random() * sol.m_genes.length);
            if (x > y) {
                int t = x;
                x = y;
                y = t;
            }
            for (int i = x; i <= y; i++) {
                sol.m_genes[i] = (int) (Math.random() * sol.m_alphabetSize[i]);
            }
            sol.m_combineMethod = 5;
        } else if (s_combineProbability[6] >= r) {
            // method 6
            // changes the beginning of the string to altered genes
            int x = (int) (Math.random() * sol.m_genes.length / 2) + 1;
            for (int i = 0; i <= x; i++) {
                sol.m_genes[i] = (int) (Math.random() * sol.m_alphabetSize[i]);
            }
            sol.m_combineMethod = 6;
        } else if (s_combineProbability[7] >= r) {
            // method 7
            // add the genes of all other solutions modulo the alphabet size
            for (int i = 0; i < sol.m_genes.length; i++) {
                for (int k = 1; k < solutions.length; k++) {
                    sol.m_genes[i] += solutions[k].m_genes[i];
                }
                // Solution 0's genes are already in the clone, so the loop from k = 1 adds the
                // others to them before the modulo.
                sol.m_genes[i] %= sol.m_alphabetSize[i];
            }
            sol.m_combineMethod = 7;
        } else {
            // method 8
            // use biased roulette, weighted by penalty, to choose from
            // which solution each gene is taken
            double[] props = new double[solutions.length];

            double penaltySum = 0;
            for (int i = 0; i < solutions.length; i++) {
                // Penalties are at most 0, so less penalised solutions get a larger share, and a
                // penalty of 0 gets the largest.
                props[i] = 1.0 / (1 - solutions[i].getPenalties().getPenalty());
                penaltySum += props[i];
            }

            // create list of ranges and their probabilities
            props[0] /= penaltySum;
            for (int i = 1; i < solutions.length; i++) {
                props[i] = props[i - 1] + props[i] / penaltySum;
            }

            for (int i = 0; i < sol.m_genes.length; i++) {
                double x = Math.random();
                for (int k = 0; k < solutions.length; k++) {
                    if (props[k] >= x) {
                        sol.m_genes[i] = solutions[k].m_genes[i];
                        break;
                    }
                }
            }

            sol.m_combineMethod = 8;
        }
        sol.m_violations = null;
        return sol;
    }

    /**
     * Rewards this solution's method by refSetSize - refSetPosition, e.g. position 0 of 10 adds
     * 10.
     */
    public void updateCombinationProbabilities(int refSetPosition,
            int refSetSize) {
        // the better the position in the reference set, the higher the weight
        s_combineCount[m_combineMethod] += refSetSize - refSetPosition;
        s_combineSum += refSetSize - refSetPosition;

        // Index 0 stays 0, so method 0 is never picked by combine.
        for (int i = 1; i < s_combineProbability.length; i++) {
            s_combineProbability[i] = s_combineProbability[i - 1]
                    + s_combineCount[i] / s_combineSum;
        }

    }

    /**
     * Reset all combination history weightings. This will remove all
     * recalculated probabilities.
     */
    public static void reset() {
        // initial combination counts
        s_combineCount = new int[] { 0, 100, 100, 100, 100, 350, 350, 350, 100 };
        // With these counts the sum is 1550, so method 5 starts with 350 / 1550, about 0.23.
        s_combineSum = 0;
        for (int i = 0; i < s_combineCount.length; i++) {
            s_combineSum += s_combineCount[i];
        }
        s_combineProbability = new double[s_combineCount.length];
        for (int i = 1; i < s_combineProbability.length; i++) {
            s_combineProbability[i] = s_combineProbability[i - 1]
                    + s_combineCount[i] / s_combineSum;
        }
    }

    /**
     * Degrades all combination history counts so that recent changes are more
     * significant to solution combination.
     */
    public static void degrade() {
        s_combineSum = 0;
        for (int i = 0; i < s_combineCount.length; i++) {
            // Raises each count to the power 0.9, e.g. 350 becomes about 194, so large counts
            // shrink the most.
            s_combineCount[i] = (int) Math.pow(s_combineCount[i], 0.90);
            s_combineSum += s_combineCount[i];
        }
        for (int i = 1; i < s_combineProbability.length; i++) {
            s_combineProbability[i] = s_combineProbability[i - 1]
                    + (s_combineCount[i] / s_combineSum);
        }
    }

}
