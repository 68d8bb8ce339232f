/*
 * Evolves one subpopulation of chromosomes: call runs 100 generations and returns the best
 * individual found. Each generation pairs tournament winners and combines them into offspring
 * until there are twice the population size or the GA stops. It then keeps the top-ranked mix of
 * offspring and carried-over parents. A larger getPenalty() value counts as better, and the
 * population is kept sorted best first. ferry inserts an outside individual that is at least as
 * good as the current worst, and a long run without improvement replaces the whole population.
 */
package de.welravo.tt.generator.ga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A Island is a Population subgroup of a {@link GA}.
 */
public abstract class Island<T extends Chromosome> implements Callable<T>
{
    /**
     * Highest-valued chromosome seen; it is replaced outright when the population restarts.
     */
    private T                  m_best;
    /**
     * Counts the individuals created, including the count returned by local optimization.
     */
    private int                m_individualCounter;
    private long               m_averageViolations;
    private final GA<T>        m_ga;
    private final Settings     m_settings;
    private final List<T>      m_population;
    private final Set<T>       m_dupFilter;
    private final List<T>      m_offSpring;
    private final ChromosomeCombiner m_combiner;
    private final int          m_id = ++s_counter;
    private static int         s_counter;
    private final Random       m_rand = new Random();
    /**
     * Offspring produced since m_best last improved, carried across generations.
     */
    private long               m_lastBestChange;

    public Island(GA<T> ga, Settings settings)
    {
        m_ga = ga;
        m_settings = settings;
        // Capacity of three times the population covers the parents plus up to twice the
        // population in offspring.
        m_dupFilter = new HashSet<T>(3 * m_settings.populationSize);
        m_offSpring = new ArrayList<T>(m_settings.populationSize);
        m_combiner = new ChromosomeCombiner(m_settings.populationSize);
        m_population = new ArrayList<T>(m_settings.populationSize);
    }

    /**
     * Must run once before call or ferry, because both read the population and m_best.
     */
    protected void populate()
    {
        for (int i = 0; i < m_settings.populationSize; ++i)
        {
            m_population.add(newChromosome());
        }

        // Sorting puts the largest getPenalty() first, so index 0 is the best.
        Collections.sort(m_population);
        m_best = m_population.get(0);
        m_individualCounter = m_settings.populationSize;
    }

    protected abstract T newChromosome();

    protected abstract T copyChromosome(T sol);

    public long getAverageViolations()
    {
        return m_averageViolations;
    }

    public T getBest()
    {
        return m_best;
    }

    public int getGeneratedIndividuals()
    {
        return m_individualCounter;
    }

    @Override
    public T call() throws Exception
    {
        for (int i = 0; i < 100; ++i)
        {
            internalRun();
        }

        return m_best;
    }

    @SuppressWarnings("unchecked")
    private void internalRun()
    {
        m_dupFilter.clear();
        m_offSpring.clear();
        // Seeding with the parents rejects offspring equal to an existing parent as well as
        // offspring repeated within this generation.
        m_dupFilter.addAll(m_population);
        long penaltySum = 0;

        while (m_offSpring.size() < 2 * m_settings.populationSize && !m_ga.isStopped())
        {
            // Randomize the population order
            List<T> permutation = new ArrayList<T>(m_population);
            // j is drawn strictly below i, so no element stays in place and every index is paired
            // with a different individual.
            for (int i = permutation.size() - 1; i > 0; --i)
            {
                int j = m_rand.nextInt(i);
                T temp = permutation.get(i);
                permutation.set(i, permutation.get(j));
                permutation.set(j, temp);
            }

            // An odd size drops the last index, e.g. 101 becomes 100, because pairs are read at i
            // and i + 1.
            int max = 2 * (m_population.size() / 2); // Only use even numbers

            for (int i = 0; i < max && !m_ga.isStopped(); i += 2)
            {
                T a = m_population.get(i);
                T b = permutation.get(i);
                // Binary tournament: the larger value wins, and ties go to the permuted
                // individual.
                T c1 = (a.getPenalties().getPenalty() > b.getPenalties().getPenalty()) ? a : b;
                a = m_population.get(i + 1);
                b = permutation.get(i + 1);
                T c2 = (a.getPenalties().getPenalty() > b.getPenalties().getPenalty()) ? a : b;
                Chromosome[] newChromosomes = m_combiner.combine(c1, c2);

                for (int k = 0; k < newChromosomes.length; ++k)
                {
                    ++m_lastBestChange;
                    // Only offspring new to this generation are counted, kept and scored.
                    if (m_dupFilter.add((T)newChromosomes[k]))
                    {
                        ++m_individualCounter;
                        m_offSpring.add((T)newChromosomes[k]);
                        // Children not above the current best are mutated before their scores are
                        // summed; better children are kept as combined.
                        if (newChromosomes[k].getPenalties().getPenalty() <= m_best.getPenalties().getPenalty())
                        {
                            newChromosomes[k].mutate(m_settings.mutationRate);
                        }
                        penaltySum += newChromosomes[k].getPenalties().getPenalty();

                        // An improvement resets the stagnation count and gets local optimization,
                        // whose returned count adds to the individual counter; it then becomes
                        // m_best and is reported to the GA.
                        if (newChromosomes[k].getPenalties().getPenalty() > m_best.getPenalties().getPenalty())
                        {
                            m_lastBestChange = 0;
                            m_individualCounter += newChromosomes[k].performLocalOptimization();
                            m_best = (T)newChromosomes[k];
                            m_ga.newLocalBest(m_best);
                        }
                    }
                }
            }
        }
        
        if (m_offSpring.size() > 0)
        {
            // Integer average over the kept offspring; it is zero when the GA stopped before any
            // were produced.
            m_averageViolations = penaltySum / m_offSpring.size();
        }
        else
        {
            m_averageViolations = 0;
        }

        m_dupFilter.clear();
        // Carries over the top ceil(parentPercentage * populationSize) parents, e.g. 0.1 * 100
        // keeps indices 0 to 9, and ranks them together with the offspring.
        for (int i = (int) Math.ceil(m_settings.parentPercentage * m_settings.populationSize) - 1; i >= 0; --i)
        {
            m_offSpring.add(m_population.get(i));
        }
        Collections.sort(m_offSpring);

        m_population.clear();
        // With fewer candidates than populationSize the population shrinks; each survivor's rank
        // is passed to the combiner.
        int min = Math.min(m_settings.populationSize, m_offSpring.size());
        for (int i = 0; i < min; ++i)
        {
            m_population.add(m_offSpring.get(i));
            m_combiner.updateCombinationProbabilities(m_population.get(i), i);
        }
        m_offSpring.clear();

        // m_lastBestChange counts the offspring since the island's last improvement, across
        // generations.
        if (m_lastBestChange > m_settings.noChangeThreshold)
        {
            // The restart discards every individual, so the new m_best can be worse than the old
            // one; the combiner's probabilities are reset along with it.
            System.out.println("Adding new individuals to island " + m_id);
            m_lastBestChange = 0;
            for (int i = 0; i < m_population.size(); ++i)
            {
                m_population.set(i, newChromosome());
            }
            Collections.sort(m_population);
            m_best = m_population.get(0);
            m_ga.newLocalBest(m_best);
            m_combiner.resetCombinationProbabilities();
        }
    }

    /**
     * Add a new individual to this population.
     * 
     * @param individual
     *            the individual that will be added to the population
     */
    public synchronized void ferry(T individual)
    {
        // Only an individual at least as good as the current worst is admitted. It is copied so
        // that it decodes onto this island's objects.
        if (individual.getPenalties().getPenalty() >= m_population.get(m_population.size()-1).getPenalties().getPenalty())
        {
            individual = copyChromosome(individual);
            m_combiner.resetCombinationProbabilities();
            m_population.remove(m_population.size()-1);
            // Scanning from the worst end, the newcomer goes just below the first individual that
            // beats it. Example: values [9, 7, 4] and an incoming 6 remove the 4, stop at the 7
            // and give [9, 7, 6]; an incoming 10 reaches the front.
            for (int i = m_population.size()-1; i >= 0; --i)
            {
                if (individual.getPenalties().getPenalty() < m_population.get(i).getPenalties().getPenalty())
                {
                    m_population.add(i+1, individual);
                    return;
                }
            }
            m_population.add(0, individual);
        }
    }
}
