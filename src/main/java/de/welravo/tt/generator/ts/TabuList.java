package de.welravo.tt.generator.ts;

public class TabuList {
    private Tabu[] m_list;
    private int m_head;
    private int m_active;

    public TabuList(int size) {
        m_list = new Tabu[size];
    }

    /**
     * The array is used as a ring, and once it is full the oldest entry is overwritten.
     */
    public void addTabu(int index, int oldVal, int newVal) {
        if (m_list[m_head] == null)
            m_active++;
        // the reverse move becomes tabu
        m_list[m_head] = new FullTabu(index, newVal, oldVal);
        m_head = (m_head + 1) % m_list.length;
    }

    public boolean isTabu(int index, int oldVal, int newVal) {
        int i = m_head;

        do {
            // Walks backwards from newest to oldest and stops at an empty slot or after a full
            // round.
            i = (i == 0) ? m_list.length - 1 : i - 1;

            if (m_list[i] == null || i == m_head)
                return false;
        } while (!m_list[i].isTabu(index, oldVal, newVal));
        return true;
    }

    public void resize(int newSize) {
        if (newSize > m_list.length) {
            Tabu[] temp = new Tabu[newSize];
            // When growing, the slots keep their positions, so m_head may now point into the
            // middle of the new free space.
            System.arraycopy(m_list, 0, temp, 0, m_list.length);
            m_list = temp;
        } else if (newSize < m_list.length) {
            Tabu[] temp = new Tabu[newSize];

            int p = m_head;
            for (int i = 0; i < newSize; i++) {
                // When shrinking, the newest entries are kept, read backwards starting at m_head.
                temp[i] = m_list[p];
                p = (p == 0) ? m_list.length - 1 : p - 1;
            }
            m_list = temp;
            m_active = Math.min(m_active, newSize);
        } else
            return;
    }

    public int size() {
        return m_list.length;
    }

    public int activeTabus() {
        return m_active;
    }

}
