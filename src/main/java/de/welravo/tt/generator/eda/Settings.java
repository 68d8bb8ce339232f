/*
 * Run parameters with default values, held in public fields that callers set directly.
 */
package de.welravo.tt.generator.eda;

import java.io.File;

public class Settings {
  public int populationSize = 2000;
  public int maxIndividuals = 50000000;
  public int noChangeThreshold = 105000;
  public int restartThreshold = Integer.MAX_VALUE;
  public float parentPercentage = 0.25f;
  public File outputFile;
}
