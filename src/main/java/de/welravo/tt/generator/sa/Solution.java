package de.welravo.tt.generator.sa;

import de.welravo.tt.generator.ConstraintViolation;

/** Abstraction of a solution for the schedule generator. */
public interface Solution {
    /** 
     * Return the penalty points of the solution.
     * @return generated penalties of the schedule
     */
    public ConstraintViolation getPenalties();

    /**
     * Construct a new solution by randomly modifying this solution. 
     * @return new solution
     */
    public Solution newSolution();
    
}
