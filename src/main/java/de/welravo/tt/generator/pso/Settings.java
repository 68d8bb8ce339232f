/*
 * Mutable swarm tuning values; neighborhoodSize is computed once from the initial 100 particles,
 * giving 20.
 */
package de.welravo.tt.generator.pso;

public class Settings
{
	public int particles = 100;

	public int vMax = 20;

	public int neighborhoodSize = (int) (.2 * particles);

	public double c1 = .01, c2 = .01, c3 = .02;
}
