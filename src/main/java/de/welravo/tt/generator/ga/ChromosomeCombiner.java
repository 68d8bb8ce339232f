package de.welravo.tt.generator.ga;

/**
 * Klasse zur Durchführung der Crossover-Operation für Chromosomen
 * 
 */
class ChromosomeCombiner {

	private int[] m_combineCount;
	private double[] m_combineProbability;
	private double m_combineSum;
	private final int m_populationSize;

	public ChromosomeCombiner(int populationSize) {
		resetCombinationProbabilities();
		m_populationSize = populationSize;
	}

	public void updateCombinationProbabilities(Chromosome c, int rank) {
		// Method 0 means the chromosome was not produced by combine().
		if (c.m_combineMethod == 0) {
			// not created by combination, nothing to update
			return;
		}
		
		// Better ranks add more weight: with populationSize 50, rank 0 adds 50 and rank 49 adds 1.
		m_combineCount[c.m_combineMethod] += m_populationSize - rank;
		m_combineSum += m_populationSize - rank;
		for (int i = 1; i < m_combineProbability.length; i++) {
			// Rebuilds the cumulative distribution, so entry i is the summed share of methods 1..i
			// and the last entry is 1.
			m_combineProbability[i] = m_combineProbability[i - 1] + m_combineCount[i] / m_combineSum;
		}

		// Reset so the same child is not credited twice.
		c.m_combineMethod = 0;
	}

	/**
	 * Kombiniert zwei Chromosomen auf verschiedene Weisen. Die Crossover-Methode wird je nach
	 * Erfolgsrate der Methoden dynamisch gewählt.
	 * <ul>
	 * <li>1: Crossing over: ab einem zufälligen Lokus kommen alle Gene von dem anderen Chromosom</li>
	 * <li>2: jedes zweite Gen kommt von dem anderen Chromosom</li>
	 * <li>3: Mehrere Crossovers</li>
	 * <li>4: Gewichtete Zufallskombination</li>
	 * </ul>
	 * Die Methode wird in <code>Chromosome</code> gespeichert.
	 * 
	 * @param c1
	 *            Das erste Eltern-Chromosom
	 * @param c2	
	 *            Das zweite Eltern-Chromosom
	 * @return Liefert zwei neue Chromosomen, die Merkmale von <code>c1</code> und von <code>c2</code> enthalten.
	 */
	public Chromosome[] combine(Chromosome c1, Chromosome c2) {
		// Children start as full copies of the parents; the branches below overwrite only some
		// genes.
		Chromosome[] newChromosomes = new Chromosome[] { (Chromosome) c1.clone(), (Chromosome) c2.clone() };

		double r = Math.random();
		// r is drawn once and compared against the cumulative probabilities to pick a method. Only
		// indices 1 to 3 are tested here, so everything above them falls to method 4.
		if (m_combineProbability[1] >= r) {
			// ab einem zufälligen Lokus
			for (int i = (int) (Math.random() * c1.m_genes.length); i < c1.m_genes.length; i++) {
				newChromosomes[0].m_genes[i] = c2.m_genes[i];
				newChromosomes[1].m_genes[i] = c1.m_genes[i];
			}
			newChromosomes[0].m_combineMethod = newChromosomes[1].m_combineMethod = 1;

		} else if (m_combineProbability[2] >= r) {
			// jedes zweite Gen vom anderen Elternteil
			for (int i = 0; i < c1.m_genes.length; i += 2) {
				newChromosomes[0].m_genes[i] = c2.m_genes[i];
			}
			for (int i = 0; i < c1.m_genes.length; i += 2) {
				newChromosomes[1].m_genes[i] = c1.m_genes[i];
			}
			newChromosomes[0].m_combineMethod = newChromosomes[1].m_combineMethod = 2;

		} else if (m_combineProbability[3] >= r) {
			// d is the chance of staying with the same parent at each locus. The swaps below
			// exchange only the local references, not the callers' objects.
			double d = Math.random(); // Wahrscheinlichkeit, beim selben Elternteil zu bleiben

			// mehrere Crossovers
			int max = c1.m_genes.length;
			for (int i = 0; i < max; i++) {
				if (Math.random() > d) {
					// Swapping the parent references produces a crossover point at this locus.
					Chromosome temp = c1;
					c1 = c2;
					c2 = temp;
				}

				newChromosomes[0].m_genes[i] = c1.m_genes[i];
				newChromosomes[1].m_genes[i] = c2.m_genes[i];

			}
			newChromosomes[0].m_combineMethod = newChromosomes[1].m_combineMethod = 3;

		} else {
			// Zufallskombination nach Güte der Eltern
			double selectionProbability = 1 - (double) c1.getPenalties().getPenalty()
					/ (c1.getPenalties().getPenalty() + c2.getPenalties().getPenalty());

			for (int i = 0; i < c1.m_genes.length; i++) {
				if (Math.random() <= selectionProbability) {
					newChromosomes[0].m_genes[i] = c1.m_genes[i];
				} else {
					newChromosomes[0].m_genes[i] = c2.m_genes[i];
				}
			}

			for (int i = 0; i < c1.m_genes.length; i++) {
				if (Math.random() <= selectionProbability) {
					newChromosomes[1].m_genes[i] = c1.m_genes[i];
				} else {
					newChromosomes[1].m_genes[i] = c2.m_genes[i];
				}
			}
			newChromosomes[0].m_combineMethod = newChromosomes[1].m_combineMethod = 4;
		}

		// The genes have changed, so cached penalties and hash must be recomputed.
		newChromosomes[0].m_violations = newChromosomes[1].m_violations = null;
		newChromosomes[0].m_hashcode = newChromosomes[1].m_hashcode = -1;
		return newChromosomes;
	}

	/**
	 * Setzt die Wahrscheinlichkeit der Kombinationsmethoden auf den Standardwert zurück. Alle
	 * Methoden erhalten dabei die selbe Chance.
	 */
	public final void resetCombinationProbabilities() {
		// Index 0 stays 0 because method 0 means "not combined". Each of the methods 1..4 starts
		// with equal weight, 100 out of 400.
		m_combineCount = new int[] { 0, 100, 100, 100, 100 };
		// Start from zero before summing the counts into the total.
		m_combineSum = 0;

		for (int i = 0; i < m_combineCount.length; i++) {
			m_combineSum += m_combineCount[i];
		}

		m_combineProbability = new double[m_combineCount.length];
		for (int i = 1; i < m_combineProbability.length; i++) {
			// Example: with 400 in total, each step adds 0.25, so entry 1 is 0.25 and entry 3 is
			// 0.75.
			m_combineProbability[i] = m_combineProbability[i - 1] + m_combineCount[i] / m_combineSum;
		}
	}
}
