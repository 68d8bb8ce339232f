package de.welravo.tt.generator;

/**
 * Is told by a {@link ScheduleGenerator} how its run progresses. The best schedule is handed over
 * as an Object; it is a {@link Schedule}.
 */
public interface ProgressListener
{
	void start();

	/**
	 * best is the Schedule found so far; the other methods hand over the same figures.
	 */
	void newBestSchedule(int time, long generatedSchedules, long averageViolations, Object best);

	void generationNotification(int time, long generatedSchedules, long averageViolations, Object best);

	/**
	 * best is the schedule the run ended with.
	 */
	void finished(int time, long generatedSchedules, long averageViolations, Object best);

	void newParameter(String parameter, Number value);

	void warning(String text);

	void info(String text);
}
