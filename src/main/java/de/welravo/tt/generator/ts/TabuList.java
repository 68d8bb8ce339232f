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
        // every move that gives the position back its old value becomes tabu
        m_list[m_head] = new PartialTabu(index, oldVal);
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

    /**
     * Keeps the newest entries that fit, oldest first from slot 0, so the ring goes on behind them.
     */
    public void resize(int newSize) {
        if (newSize == m_list.length)
            return;
        Tabu[] newList = new Tabu[newSize];
        int kept = Math.min(m_active, newSize);

        int p = m_head;
        for (int i = kept - 1; i >= 0; i--) {
            p = (p == 0) ? m_list.length - 1 : p - 1;
            newList[i] = m_list[p];
        }
        m_list = newList;
        m_active = kept;
        m_head = kept % newSize;
    }

    public int size() {
        return m_list.length;
    }

    public int activeTabus() {
        return m_active;
    }

}
