/*
 * Mutable tuning values shared by the GA, its islands and the generator. islands defaults to 1.5
 * times the processor count, and noChangeThreshold counts offspring without improvement before an
 * island restarts.
 */
package de.welravo.tt.generator.ga;

import java.io.File;

public class Settings
{
    public int     populationSize    = 100;
    public int     islands           = (int) (Runtime.getRuntime().availableProcessors() * 1.5);
    public int     ferryTime         = 500000;
    public double  mutationRate      = 0.02;
    public int     maxIndividuals    = 500000000;
    public int     noChangeThreshold = 105000;
    public int     restartThreshold  = Integer.MAX_VALUE;
    public float   parentPercentage  = 0.1f;
    public int     threads           = -1;
    public File    outputFile;
}
