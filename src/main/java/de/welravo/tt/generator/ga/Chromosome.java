package de.welravo.tt.generator.ga;

import de.welravo.tt.generator.ConstraintViolation;

import java.util.List;

/**
 * Basis-Klasse für ein Chromosom. Das <code>Chromosome</code> kann mutiert
 * werden und eine einfache lokale Optimierung durchführen.<br>
 * Jede abgeleitete Klasse muss die Methode {@link #getPenalties()} zur
 * Berechnung der Constraints überschreiben.
 * 
 */
abstract public class Chromosome implements Comparable<Chromosome>, Cloneable {

	protected final int[] m_genes;

	protected final int[] m_alphabetSize;

	/**
	 * Hashcode des Chromosoms. Ist dieser Wert <code>-1</code>, dann
	 * bedeutet das, dass <code>m_genes</code> geändert wurde und der Hashcode
	 * neu ermittelt werden muss.
	 */
	protected int m_hashcode;

	protected int m_combineMethod;
	protected ConstraintViolation m_violations;

	/**
	 * Erzeugt ein neues zufälliges Chromosom mit der angegebenen Anzahl an
	 * Genen.
	 * 
	 * @param size
	 *            Anzahl der Gene im Chromosom
	 * @param alphabetSize
	 *            Anzahl der möglichen Werte pro Gen
	 */
	public Chromosome(int size, int[] alphabetSize) {
		// -1 marks the hash as stale; hashCode() recomputes it on first use.
		m_hashcode = -1;
		m_genes = new int[size];
		m_alphabetSize = alphabetSize;
		for (int i = 0; i < size; i++) {
			// Each gene gets a value in 0..m_alphabetSize[i]-1, so alphabetSize needs at least
			// size entries.
			m_genes[i] = (int) (Math.random() * m_alphabetSize[i]);
		}
	}

	public Chromosome(Chromosome copy) {
		m_hashcode = -1;
		// Genes are cloned so children can be changed without touching the parent; the alphabet
		// array is shared.
		m_genes = copy.m_genes.clone();
		m_alphabetSize = copy.m_alphabetSize;
	}

	@Override
	abstract public Object clone();

	/**
	 * Liefert die Anzahl der Gene in diesem Chromosom.
	 * 
	 * @return Anzahl
	 */
	public int getLength() {
		return m_genes.length;
	}

	/**
	 * Mutiert das Chromosom, in dem an jedem Locus zu einer
	 * Wahrscheinlichkeit von <code>probability</code> ein neuer Wert ermittelt wird.
	 * 
	 * @param probability
	 *            Wahrscheinlichkeit pro Locus für einen neuen Wert
	 */
	public void mutate(double probability) {
		for (int i = 0; i < m_genes.length; i++) {
			if (Math.random() <= probability) {
				// Any changed gene invalidates both the cached violations and the hash.
				m_violations = null;
				m_hashcode = -1;
				// With more than two values, redraw until the value differs so a mutation always
				// changes the gene; this loop needs at least two values.
				if (m_alphabetSize[i] > 2) {
					int b;
					do {
						b = (int) (Math.random() * m_alphabetSize[i]);
					} while (b == m_genes[i]);
					m_genes[i] = b;
				} else if (m_alphabetSize[i] == 2) {
					m_genes[i] = m_genes[i] == 0 ? 1 : 0;
				}
			}
		}
	}

	/**
	 * Liefert die Constraint Violations für dieses Chromosom.
	 * 
	 * @return die Violations
	 */
	abstract public ConstraintViolation getPenalties();

	/**
	 * Ermittelt die Distanz zwischen zwei Chromosomen, also die Wurzel aus der
	 * Summe der quadrierten Abstände zwischen den einzelnen Loci.
	 * 
	 * @param c
	 *            das zweite Chromosom
	 * @return die Distanz
	 */
	public long getDistance(Chromosome c) {
		long d = 0;

		for (int i = 0; i < m_genes.length; i++) {
			// Example: genes {1,4} and {3,1} give 4 + 9 = 13, and sqrt truncates to 3.
			d += (m_genes[i] - c.m_genes[i]) * (m_genes[i] - c.m_genes[i]);
		}

		// The root is truncated to a whole number.
		return (long) Math.sqrt(d);
	}

	/**
	 * Liefert die Diversität einer Population: die Distanzen zwischen allen
	 * Paaren von Chromosomen werden addiert und durch die Anzahl der
	 * Chromosomen dividiert.
	 * 
	 * @param l
	 *            Liste von Chromosomen
	 * @return Diversität
	 */
	public static long getDiversity(List<? extends Chromosome> l) {
		long div = 0;
		for (int i = 0; i < l.size(); i++) {
			// Each unordered pair is counted once, since k < i.
			for (int k = 0; k < i; k++) {
				div += l.get(i).getDistance(l.get(k));
			}
		}

		// An empty list divides by zero and throws ArithmeticException.
		return div / l.size();
	}

	/**
	 * Führt eine lokale Optimierung mit einem Hillclimbing-Algorithmus durch.
	 * 
	 * @return die Anzahl der Bewertungen
	 */
	public int performLocalOptimization() {
		int evaluationCounter = 0;

		ConstraintViolation violations = getPenalties();

		for (int i = 0; i < m_genes.length; i++) {
			int origValue = m_genes[i];
			// First try the previous value, wrapping around: with an alphabet of 5, value 0
			// becomes 4.
			m_genes[i] = (origValue + m_alphabetSize[i] -1) % m_alphabetSize[i];
			m_violations = null;
			ConstraintViolation newViolations = getPenalties();
			evaluationCounter++;

			// Stops at the first improvement and keeps the changed gene; the rest of the genes are
			// not tried.
			if (newViolations.compareTo(violations) < 0) {
				break;
			}

			// Then try the next value, wrapping around: 4 becomes 0 with an alphabet of 5.
			m_genes[i] = (origValue + 1) % m_alphabetSize[i];
			m_violations = null;
			newViolations = getPenalties();
			evaluationCounter++;

			if (newViolations.compareTo(violations) < 0) {
				break;
			}

			// Neither neighbour improved, so the gene and its penalties are restored.
			m_genes[i] = origValue;
			m_violations = violations;
		}
		m_hashcode = -1;

		return evaluationCounter;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Chromosome)) {
			return false;
		}

		Chromosome c = (Chromosome) obj;
		// Only the genes are compared, and they are indexed by this chromosome's length.
		for (int i = 0; i < m_genes.length; i++) {
			if (m_genes[i] != c.m_genes[i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		if (m_hashcode == -1) {
			for (int i = 0; i < m_genes.length; i += 2) {
				// Only even loci feed the hash. The shift uses i % 32 because precedence binds %
				// tighter than <<.
				m_hashcode ^= m_genes[i] << i % 32;
			}
			// -1 is reserved for "not computed", so a real hash of -1 is stored as 0.
			if (m_hashcode == -1) {
				m_hashcode = 0;
			}
		}
		return m_hashcode;
	}
}
