package de.welravo.tt.generator.ts;

/**
 * Parameters and runtime settings for tabu search.
 */
public class Settings {
}
