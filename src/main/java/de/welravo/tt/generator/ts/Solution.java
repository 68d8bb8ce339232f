/*
 * Holds a candidate as an array of genes, gene i being an index below m_alphabetSize[i], and
 * produces the one-step moves tabu search walks. getNeighbours builds them through the subclass's
 * createNeighbour and orders them by compareTo. Each neighbour remembers the position it changed
 * and that position's prior value, so isTabu can ask a TabuList about that move, while addTabu
 * records a taken move. Copies clone the gene array but share the alphabet sizes.
 */
package de.welravo.tt.generator.ts;

import de.welravo.tt.generator.ConstraintViolation;

import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;

/**
 * Base class for chromosome based solutions of the tabu search implementation.
 */
public abstract class Solution implements Comparable<Solution>, Cloneable {

    protected final int[] m_pos;

    protected final int[] m_alphabetSize;

    protected ConstraintViolation m_violations;

    private final int m_changePos; // -1 if no change took place

    private final int m_oldVal;

    protected Solution(int size, int[] alphabetSize) {
        m_pos = new int[size];
        m_alphabetSize = alphabetSize;

        Random rand = new Random();

        for (int i = 0; i < size; i++)
            m_pos[i] = rand.nextInt(m_alphabetSize[i]);
        m_changePos = -1;
        m_oldVal = -1;
    }

    protected Solution(Solution copy) {
        m_pos = copy.m_pos.clone();
        m_alphabetSize = copy.m_alphabetSize;
        m_changePos = copy.m_changePos;
        m_oldVal = copy.m_oldVal;
    }

    protected Solution(Solution copy, int pos, int newVal) {
        m_pos = copy.m_pos.clone();
        m_alphabetSize = copy.m_alphabetSize;
        m_changePos = pos;
        // Read before the overwrite below, so m_oldVal holds the value the move replaces;
        // m_violations is reset so penalties are recomputed for the new genes.
        m_oldVal = m_pos[pos];
        m_pos[pos] = newVal;
        m_violations = null;
    }

    @Override
    public abstract Object clone();

    public abstract ConstraintViolation getPenalties();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(m_alphabetSize);
        result = prime * result + Arrays.hashCode(m_pos);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Solution))
            return false;
        Solution other = (Solution) obj;
        if (!Arrays.equals(m_alphabetSize, other.m_alphabetSize))
            return false;
        if (!Arrays.equals(m_pos, other.m_pos))
            return false;
        return true;
    }

    protected abstract Solution createNeighbour(int pos, int newVal);

    public Queue<Solution> getNeighbours() {
        PriorityQueue<Solution> neighbours = new PriorityQueue<Solution>(
                2 * m_pos.length);
        for (int i = 0; i < m_pos.length; i++) {
            // A gene with a single possible value has no neighbour but the solution itself.
            if (m_alphabetSize[i] == 1)
                continue;
            // Steps wrap around: with alphabet size 5 and value 4 the upper neighbour is 0 and the
            // lower is 3; with size 2 both steps give the same value, so that neighbour is queued
            // twice.
            int newVal = (m_pos[i] + 1) % m_alphabetSize[i];
            neighbours.add(createNeighbour(i, newVal));

            newVal = (m_pos[i] - 1 + m_alphabetSize[i]) % m_alphabetSize[i];
            neighbours.add(createNeighbour(i, newVal));
        }
        return neighbours;
    }

    /**
     * Each differing position is passed on as index, previous value, new value; TabuList stores a
     * PartialTabu on the previous value, so setting that position back to it becomes tabu.
     */
    public void addTabu(Solution previous, TabuList tabuList) {
        for (int i = 0; i < m_pos.length; i++) {
            if (m_pos[i] != previous.m_pos[i])
                tabuList.addTabu(i, previous.m_pos[i], m_pos[i]);
        }
    }

    public boolean isTabu(TabuList tabuList) {
        return tabuList.isTabu(m_changePos, m_oldVal, m_pos[m_changePos]);
    }
}
