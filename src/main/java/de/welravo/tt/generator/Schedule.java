package de.welravo.tt.generator;

import java.util.List;
import java.util.Set;

/**
 * A date for every game of a league, with the penalties of those dates.
 */
public interface Schedule
{
	/**
	 * Tests check it against the penalty a copy computes afresh.
	 */
	ConstraintViolation getPenalties();

	List<Game> getGames();

	/**
	 * @return the games that violate a constraint, or null if the schedule does not tell
	 */
	Set<Game> getConflictGames();

	/**
	 * Also writes the schedule's dates into its games.
	 */
	String toString(ScheduleFormatter formatter);
}
