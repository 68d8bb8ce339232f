/*
 * Tabu entry that forbids one exact move: the gene at one index going from a given old value to a
 * given new value, with all three matching.
 */
package de.welravo.tt.generator.ts;

public class FullTabu implements Tabu {

    private final int m_index;
    private final int m_oldVal;
    private final int m_newVal;

    public FullTabu(int index, int oldVal, int newVal) {
        m_index = index;
        m_oldVal = oldVal;
        m_newVal = newVal;
    }

    @Override
    public boolean isTabu(int index, int oldVal, int newVal) {
        if ((m_index == index) && (m_oldVal == oldVal) && (m_newVal == newVal))
            return true;
        return false;
    }
}
