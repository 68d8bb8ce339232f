package de.welravo.tt.generator;

import java.util.List;

/**
 * Searches game dates for the games of an {@link InputParser}.
 */
public interface ScheduleGenerator
{
	/**
	 * Runs the search in the calling thread until it ends or {@link #stop()} is called.
	 *
	 * @return the schedules found, best first
	 */
	List<? extends Schedule> run();

	/**
	 * Can be read from another thread while run() is going.
	 */
	Schedule getCurrentBest();

	/**
	 * Called from another thread; run() then returns.
	 */
	void stop();

	void addProgressListener(ProgressListener progressListener);

	void removeProgressListener(ProgressListener progressListener);

	void setHighQuality(boolean highQuality);

	boolean isRunning();
}
