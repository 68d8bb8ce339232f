/*
 * Prints the schedule search's progress to the console, casting each reported best object to
 * Schedule to show its penalties. Warnings go to standard error, everything else to standard
 * output.
 */
package de.welravo.tt.generator;

public class ConsoleProgressReporter implements ProgressListener {

	@Override
	public void newBestSchedule(int time, long generatedSchedules, long averageViolations, Object best) {
		// A schedule with zero hard constraint violations is reported as perfect, otherwise only
		// as the best so far.
		if (((Schedule) best).getPenalties().getHardConstraintViolations() == 0) {
			// time is in milliseconds; the rate is schedules per second, e.g. 5000 schedules after
			// 2500 ms gives 2000/s, and Math.max keeps a time of 0 from dividing by zero.
			System.out.printf("[%1$8.3fs - %2$7d inds (%3$5d/s) - %4$9d avg]\tnew perfect individual: "
					+ ((Schedule) best).getPenalties() + "\n", time / 1000.0, generatedSchedules,
					(int) (1000L * generatedSchedules / Math.max(time, 1)), averageViolations);
		} else {
			System.out.printf("[%1$8.3fs - %2$7d inds (%3$5d/s) - %4$9d avg]\tnew best individual: "
					+ ((Schedule) best).getPenalties() + "\n", time / 1000.0, generatedSchedules,
					(int) (1000L * generatedSchedules / Math.max(time, 1)), averageViolations);
		}
	}

	@Override
	public void newParameter(String parameter, Number value) {
		System.out.println("Changed parameter '" + parameter + "' to " + value.floatValue());
	}

	@Override
	public void generationNotification(int time, long generatedSchedules, long averageViolations, Object best) {
		// Nothing is printed while no best schedule exists yet.
		if (best != null) {
			System.out.printf("[%1$8.3fs - %2$7d inds (%3$5d/s) - %4$9d avg] best individual "
					+ ((Schedule) best).getPenalties() + "\n", time / 1000.0, generatedSchedules,
					(int) (1000L * generatedSchedules / Math.max(time, 1)), averageViolations);
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void finished(int time, long generatedSchedules, long averageViolations, Object best) {
		if (best != null) {
			// Integer division truncates, so 2999 ms prints as 2s.
			System.out.println("Done in " + (time / 1000) + "s. Created " + generatedSchedules + " schedules, "
				+ ", best schedule " + ((Schedule) best).getPenalties());
			System.out.println(best);
		}
	}

	@Override
	public void warning(String text) {
		System.err.println(text);
	}

	@Override
	public void info(String text) {
		System.out.println(text);
	}

}
