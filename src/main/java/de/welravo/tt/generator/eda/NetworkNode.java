/*
 * Models one gene as a node holding a conditional distribution. learnDistribution fills a table
 * with one row per combination of parent states and one column per own state. smoothDistribution
 * adds noise and renormalizes each row. getState then draws a state from the row picked by the
 * parents' states. A drawn state is cached until reset, which also resets the parents, so each
 * parent is drawn once per round and shared by all its children.
 */
package de.welravo.tt.generator.eda;

import java.util.ArrayList;
import java.util.List;

public class NetworkNode {
  /**
   * Rows use parent 0 as the least significant digit. For example, parents with 3 and 4 states
   * give 12 rows, and parent states (2, 1) map to row 2 + 1*3 = 5.
   */
  private float[][] m_distribution;

  private int m_states;
  private final int m_index;

  private List<NetworkNode> m_parents = new ArrayList<NetworkNode>(4);

  private boolean m_learned;

  /**
   * Integer.MIN_VALUE marks that no state has been drawn since the last reset.
   */
  private int m_currentState = Integer.MIN_VALUE;

  public NetworkNode(int index) {
    m_index = index;
  }

  public void addParent(NetworkNode parent) {
    // At most two parents are kept and further calls are ignored, which bounds the table at the
    // product of two alphabet sizes.
    if (m_parents.size() < 2) {
      m_parents.add(parent);
    }
  }

  public void reset() {
    m_currentState = Integer.MIN_VALUE;
    for (NetworkNode parent : m_parents) {
      parent.reset();
    }
  }

  public int getState(double random) {
    if (m_currentState != Integer.MIN_VALUE) {
      return m_currentState;
    }
    // Builds the row index from the parents' states, drawing them first if needed, in the same
    // digit order that learnDistribution counts in.
    int dim = 0;
    if (m_parents.size() > 0) {
      for (int i = m_parents.size() - 1; i >= 0; i--) {
        dim += m_parents.get(i).getState(random);
        if (i > 0) {
          dim *= m_parents.get(i - 1).m_states;
        }
      }
    }

    if (dim >= m_distribution.length) {
      for (int i = m_parents.size() - 1; i >= 0; i--) {
        dim += m_parents.get(i).getState(random);
        if (i > 0) {
          dim *= m_parents.get(i - 1).m_states;
        }
      }
    }

    // Starts at -1 so the first increment reads state 0. For example, row [0.2, 0.5, 0.3] with
    // random 0.6 sums to 0.2, then 0.7, and stops at state 1.
    m_currentState = -1;
    float sum = 0;
    // Walks the cumulative sum until it reaches the random value; a row whose float sum stays
    // just under 1 ends at its last state.
    do {
      m_currentState++;
      sum += m_distribution[dim][m_currentState];
    } while (sum < random && m_currentState < m_distribution[dim].length - 1);

    return m_currentState;
  }

  public void learnDistribution(List<? extends Solution> samples) {
    if (samples.size() < 1) {
      return;
    }
    if (m_learned) {
      return;
    }

    // The parents must be learned before the table is sized, because their state counts set the
    // number of rows.
    m_states = samples.get(0).m_alphabetSize[m_index];

    if (m_parents.size() == 0) {
      m_distribution = new float[1][m_states];
      for (Solution c : samples) {
        m_distribution[0][c.m_genes[m_index]]++;
      }

      for (int i = 0; i < m_distribution[0].length; i++) {
        m_distribution[0][i] /= samples.size();
      }
    } else {
      int dim = 1;
      for (NetworkNode parent : m_parents) {
        if (!parent.m_learned) {
          parent.learnDistribution(samples);
        }
        dim *= parent.m_states;
      }
      m_distribution = new float[dim][m_states];

      // parentStates advances like an odometer with parent 0 as the fastest digit, so row i
      // matches the index that getState computes.
      int[] parentStates = new int[m_parents.size()];
      for (int i = 0; i < dim; i++) {
        int count = 0;
        for (Solution c : samples) {
          // check if all parents have the given state
          int m = 0;
          boolean matches = true;
          for (NetworkNode parent : m_parents) {
            if (c.m_genes[parent.m_index] != parentStates[m++]) {
              matches = false;
              break;
            }
          }

          if (matches) {
            count++;
            m_distribution[i][c.m_genes[m_index]]++;
          }
        }
        for (int k = 0; k < m_states; k++) {
          // If no sample matches this parent combination, the row stays 0 and smoothing spreads it.
          m_distribution[i][k] /= Math.max(count, 1);
        }

        // set next parent states
        for (int k = 0; k < m_parents.size(); k++) {
          if (++parentStates[k] >= m_parents.get(k).m_states) {
            parentStates[k] = 0;
          }
          else {
            break;
          }
        }
      }
    }

    m_learned = true;
  }

  public void smoothDistribution() {
    // add a bit of noise
    for (int i = 0; i < m_distribution.length; i++) {
      float sum = 0;

      for (int k = 0; k < m_distribution[i].length; k++) {
        // Each cell gains up to 0.1 and is then divided by the row sum, so each row sums to 1
        // again and states never seen in the samples keep a small chance.
        m_distribution[i][k] += 0.1 * Math.random();
        sum += m_distribution[i][k];
      }

      for (int k = 0; k < m_distribution[i].length; k++) {
        m_distribution[i][k] = m_distribution[i][k] / sum;
      }
    }
  }
}
