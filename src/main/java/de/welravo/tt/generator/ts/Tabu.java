/*
 * Test of whether moving the gene at index from oldVal to newVal is forbidden.
 */
package de.welravo.tt.generator.ts;

public interface Tabu {
    boolean isTabu(int index, int oldVal, int newVal);
}
