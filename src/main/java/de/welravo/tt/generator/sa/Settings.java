package de.welravo.tt.generator.sa;

/**
 * Settings contain the definition for parameters that are valid per generator
 * run.
 */
public class Settings {
    
    /** multiplicative factor for temperature reduction in each round */
    public double temperatureFactor = 0.99;
}
