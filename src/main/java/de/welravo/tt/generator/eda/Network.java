package de.welravo.tt.generator.eda;

import java.util.ArrayList;
import java.util.List;

/**
 * Bayesian-style network with one node per gene; parents of a node always have a lower gene index.
 */
public class Network<T extends Solution> {
  private final List<NetworkNode> m_nodes = new ArrayList<NetworkNode>(128);

  /**
   * <p>Sets the genes of the given solution based on the coded knowledge. This uses an internal state for the probability trees so
   * to get exactly the desired result each time, reset the tree using {@link NetworkNode#reset()} on all nodes.</p>
   *
   * @param newSolution the solution to change
   */
  public void setStates(T newSolution) {
    for (NetworkNode node : m_nodes) {
      node.reset();
    }

    // Each gene is drawn with a random value of its own; parents come first and keep their state.
    for (int i = 0; i < m_nodes.size(); i++) {
      newSolution.m_genes[i] = m_nodes.get(i).getState(Math.random());
      assert newSolution.m_genes[i] >= 0 && newSolution.m_genes[i] < newSolution.m_alphabetSize[i];
    }

    newSolution.m_violations = null;
    newSolution.m_hashcode = -1;
  }

  /**
   * <p>Learns the coded knowledge from the given samples.</p>
   *
   * @param samples a list of samples to learn from
   */
  public void learn(List<T> samples) {
    // The matrix is lower-triangular: row k holds entries only for columns below k.
    double[][] corrMat = Solution.computeCorrelationMatrix(samples);

    //build nodes
    for (int i = 0; i < corrMat.length; i++) {
      m_nodes.add(new NetworkNode(i));
    }

    //relate nodes
    for (int i = 0; i < corrMat.length; i++) {
      NetworkNode node = m_nodes.get(i);
      for (int k = i + 1; k < corrMat.length; k++) {
        // Only pairs with absolute correlation above 0.4 become edges; the later gene gets the
        // earlier one as parent.
        if (Math.abs(corrMat[k][i]) > 0.4) {
          m_nodes.get(k).addParent(node);
        }
      }
    }

    //determine distributions
    for (NetworkNode node : m_nodes) {
      node.learnDistribution(samples);
      node.smoothDistribution();
    }
  }
}
