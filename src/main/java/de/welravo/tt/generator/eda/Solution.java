package de.welravo.tt.generator.eda;

import de.welravo.tt.generator.ConstraintViolation;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * <p>A solution represents an abstract combinatorial solution which
 * consist of a set of genes each with an own alphabet. The knowledge
 * about the alphabet is required for the network functions.</p>
 */
public abstract class Solution implements Comparable<Solution>, Cloneable {
  /**
   * A set of genes represented as integer, each within the range
   * of its alphabet.
   */
  protected final int[] m_genes;

  /**
   * The size of the alphabet for each gene as an integer range
   * <code>0 ... (alphabetSize[i]-1)</code>.
   */
  protected final int[] m_alphabetSize;
  /**
   * -1 marks the hash as not yet computed; a computed -1 is stored as 0 so it is not recomputed.
   */
  protected int m_hashcode = -1;
  protected ConstraintViolation m_violations;

  /**
   * Initializes a new random chromosome with the given size.
   *
   * @param size the number of genes of the chromosome
   * @param alphabetSize the size of the alphabet for each gene
   */
  public Solution(int size, int[] alphabetSize) {
    m_genes = new int[size];
    m_alphabetSize = alphabetSize;

    for (int i = 0; i < size; i++) {
      m_genes[i] = (int) (Math.random() * m_alphabetSize[i]);
    }
  }

  /**
   * Clones the given chromosome.
   *
   * @param copy the chromosome to copy
   */
  public Solution(Solution copy) {
    // Genes are copied but the alphabet array is shared with the original.
    m_genes = copy.m_genes.clone();
    m_alphabetSize = copy.m_alphabetSize;
  }

  @Override
  public abstract Object clone();

  public int getLength() {
    return m_genes.length;
  }

  public abstract ConstraintViolation getPenalties();

  /**
   * Euclidean distance between gene vectors, truncated to a whole number; both solutions must have
   * at least this solution's length.
   */
  public long getDistance(Solution c) {
    long d = 0;
    for (int i = 0; i < m_genes.length; i++) {
      d += (m_genes[i] - c.m_genes[i]) * (m_genes[i] - c.m_genes[i]);
    }
    return (long) Math.sqrt(d);
  }

  /**
   * Sum of all pairwise distances divided by the list size, not the pair count; an empty list
   * divides by zero.
   */
  public static long getDiversity(List<? extends Solution> l) {
    long div = 0;
    for (int i = 0; i < l.size(); i++) {
      for (int k = 0; k < i; k++) {
        div += l.get(i).getDistance(l.get(k));
      }
    }

    return div/l.size();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Solution)) {
      return false;
    }

    Solution c = (Solution) obj;
    // Compares only as many genes as this solution has; hashCode is cached, so genes must not
    // change after hashing.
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
      // Only every second gene contributes to the hash.
      for (int i = 0; i < m_genes.length; i += 2) {
        m_hashcode ^= m_genes[i] << (i % 32);
      }
      if (m_hashcode == -1) {
        m_hashcode = 0;
      }
    }
    return m_hashcode;
  }

  public static double[][] computeCorrelationMatrix(List<? extends Solution> chromosomes) {
    // Fewer than two samples give an empty matrix, so learn builds no nodes.
    if (chromosomes.size() < 2) {
      return new double[0][0];
    }

    int max = chromosomes.get(0).m_genes.length;

    double[] means = new double[max];
    double[] stdev = new double[max];

    for (int i = 0; i < max; i++) {
      int sum = 0;
      for (Solution c : chromosomes) {
        sum += c.m_genes[i];
      }
      means[i] = (double) sum / chromosomes.size();
    }

    for (int i = 0; i < max; i++) {
      double sum = 0;
      for (Solution c : chromosomes) {
        double x = (c.m_genes[i] - means[i]);
        sum += x * x;
      }

      // Sample standard deviation; a gene that never varies gets 0, making its correlations NaN or
      // infinite.
      stdev[i] = Math.sqrt(sum / (chromosomes.size() - 1));
    }


    double[][] corrMat = new double[max][];


    for (int i = 0; i < max; i++) {
      // Row i has length i, storing only the part below the diagonal.
      corrMat[i] = new double[i];
      for (int k = 0; k < i; k++) {
        double sum = 0;
        for (Solution c : chromosomes) {
          sum += (c.m_genes[i] - means[i]) * (c.m_genes[k] - means[k]);
        }

        // covariance = sum/(chromosomes.size()-1)
        corrMat[i][k] = sum / ((chromosomes.size() - 1) * stdev[i] * stdev[k]);
      }
    }

    return corrMat;
  }

  public static void printCorrelationMatrix(List<? extends Solution> chromosomes) {
    double[][] corrMat = Solution.computeCorrelationMatrix(chromosomes);

    StringBuilder b = new StringBuilder();
    NumberFormat f = new DecimalFormat("+#0.000;-#0.000");
    for (int i = 0; i < corrMat.length; i++) {
      for (int k = 0; k < corrMat[i].length; k++) {
        b.append(f.format(corrMat[i][k]));
        b.append(' ');
      }
      b.append('\n');
    }

    System.out.println(b.toString());
  }
}
