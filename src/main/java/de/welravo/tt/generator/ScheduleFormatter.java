package de.welravo.tt.generator;

import de.welravo.tt.generator.gui.Configuration;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Writes a schedule in one format and reads it back onto the games of the date wishes.
 */
public abstract class ScheduleFormatter
{
	/**
	 * Date and time order, games without a date last.
	 */
	protected static final Comparator<Game> GAME_DATE_COMPARATOR = Team.GAME_DATE_COMPARATOR;

	/**
	 * How much later the second game of a home couple is printed.
	 */
	private static final long HOME_COUPLE_OFFSET = 4L * 3600L * 1000L;

	/**
	 * Games before it belong to the winter term, games after it to the summer term.
	 */
	protected Date m_mid;
	/**
	 * Both terms are shown by default; with a null mid both must stay true, since
	 * Date.before(null) throws.
	 */
	protected boolean m_showWinterTerm = true;
	protected boolean m_showSummerTerm = true;

	public ScheduleFormatter(final Date mid)
	{
		m_mid = mid;
	}

	public void showWinterTerm(final boolean show)
	{
		m_showWinterTerm = show;
	}

	public void showSummerTerm(final boolean show)
	{
		m_showSummerTerm = show;
	}

	/**
	 * The time to print for game i of a list sorted by date: two home games of one team at the
	 * same date and time are a home couple, and the later of the two is printed some hours later so
	 * that the pair does not read as a clash.
	 */
	protected Date fixHomeCoupleDates(final List<Game> games, final int i)
	{
		final Game game = games.get(i);

		// Walks back only across games at exactly the same date and time. This needs the list
		// sorted by date, so such games sit next to each other. Because games without a date sort
		// last, every earlier game has a date when game i does.
		for (int k = i - 1; k >= 0 && games.get(k).getDate().compareToFullDate(game.getDate()) == 0; k--)
		{
			// Any further game at that time also gets the same shift, e.g. 15:00 becomes 19:00.
			if (games.get(k).getHomeTeam() == game.getHomeTeam())
				return new Date(game.getDate().getTime() + HOME_COUPLE_OFFSET);
		}

		return game.getDate();
	}

	/**
	 * @param conflictGames games to mark, can be null
	 */
	public abstract String format(String name, List<Game> games, ConstraintViolation penalties,
	        Set<Game> conflictGames);

	/**
	 * Reads the date wishes and sets the dates of the saved schedule on their games.
	 *
	 * @return the teams of the wishes with their games
	 */
	public abstract List<Team> parse(InputStream wishes, InputStream schedule, Configuration config)
	        throws Exception;
}
