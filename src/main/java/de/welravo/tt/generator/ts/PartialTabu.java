/*
 * Tabu entry that matches any move setting the gene at one index to one value, whatever the old
 * value was; oldVal is ignored.
 */
package de.welravo.tt.generator.ts;

public class PartialTabu implements Tabu {

    private final int m_index;
    private final int m_newVal;

    public PartialTabu(int index, int newVal) {
        m_index = index;
        m_newVal = newVal;
    }

    @Override
    public boolean isTabu(int index, int oldVal, int newVal) {
        if ((m_index == index) && (m_newVal == newVal))
            return true;
        return false;
    }
}
