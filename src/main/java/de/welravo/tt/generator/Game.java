package de.welravo.tt.generator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A game of a home team against a guest team. Its possible dates are fixed when it is created; a
 * generator picks one of them by index.
 */
public class Game
{
	/**
	 * FridayToSunday lets a Friday count as a weekend day for a noWeekGame pair. SaturdayToSunday
	 * allows only Saturday and Sunday.
	 */
	public enum WeekendDefinition
	{
		FridayToSunday, SaturdayToSunday
	};

	/**
	 * Days a game with a noWeekGame wish may be played on.
	 */
	public static WeekendDefinition weekendDefinition = WeekendDefinition.FridayToSunday;

	private final Team m_homeTeam;
	private final Team m_guestTeam;
	private final Date m_mid;
	private List<GameDate> m_possibleDates = new ArrayList<GameDate>();
	private GameDate m_date;
	/**
	 * -1 means the date is not one of the possible dates: either there is no date, or
	 * setDate(Date) kept a date found nowhere in the list.
	 */
	private int m_dateIndex = -1;
	private Game m_counterGame;

	/**
	 * A game of one term of a double round: only the home game days from start to end count.
	 */
	public Game(final Team homeTeam, final Team guestTeam, final Date end, final Date start, final Date mid,
	        final Set<Game> ignoreNoWeekGames)
	{
		m_homeTeam = homeTeam;
		m_guestTeam = guestTeam;
		m_mid = mid;

		// A guest with a noWeekGame wish against the host plays there on weekends only, unless the
		// game is one of the exceptions
		final boolean weekendOnly = guestTeam.noWeekGameAgainst(homeTeam) && !ignoreNoWeekGames.contains(this);
		final Calendar cal = new GregorianCalendar();

		for (final GameDate date : homeTeam.getHomeGameDays())
		{
			// Both bounds are inclusive and compare by calendar day, so a home day on the start or
			// end day still counts; a null bound leaves that side open.
			if (start != null && date.compareTo(start) < 0 || end != null && date.compareTo(end) > 0
			        || !guestTeam.isRoadGameDay(date))
				continue;

			cal.setTime(date);
			final int weekday = cal.get(Calendar.DAY_OF_WEEK);
			// Saturday and Sunday always pass; Friday passes only under FridayToSunday, read here
			// at construction time, so later changes do not affect existing games.
			if (weekendOnly && weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY
			        && (weekday != Calendar.FRIDAY || weekendDefinition != WeekendDefinition.FridayToSunday))
				continue;

			m_possibleDates.add(date);
		}
	}

	/**
	 * A game of a single round, on any home game day of the season.
	 */
	public Game(final Team homeTeam, final Team guestTeam, final Date mid, final Set<Game> ignoreNoWeekGames)
	{
		this(homeTeam, guestTeam, null, null, mid, ignoreNoWeekGames);
	}

	public Game(final Team homeTeam, final Team guestTeam, final Date mid)
	{
		this(homeTeam, guestTeam, mid, Collections.<Game> emptySet());
	}

	/**
	 * A predefined game, whose only possible date is its own.
	 */
	public Game(final Team homeTeam, final Team guestTeam, final GameDate date, final Date mid)
	{
		m_homeTeam = homeTeam;
		m_guestTeam = guestTeam;
		m_mid = mid;
		m_possibleDates.add(date);
		// Index 0 is the only entry, so the game is dated from the start.
		setDate(0);
	}

	public Team getHomeTeam()
	{
		return m_homeTeam;
	}

	public Team getGuestTeam()
	{
		return m_guestTeam;
	}

	public Team getOtherTeam(final Team team)
	{
		return team == m_homeTeam ? m_guestTeam : m_homeTeam;
	}

	public boolean isHomeGame(final Team team)
	{
		return team == m_homeTeam;
	}

	/**
	 * @return the date, or null while the game has none
	 */
	public GameDate getDate()
	{
		return m_date;
	}

	public int getDateIndex()
	{
		return m_dateIndex;
	}

	/**
	 * @param index index into the possible dates; -1 takes the date away
	 */
	public void setDate(final int index)
	{
		m_dateIndex = index;
		// A negative index clears the date; any other index must be below
		// getPossibleGameDateCount().
		m_date = index < 0 ? null : m_possibleDates.get(index);
	}

	/**
	 * Sets a date read back from a saved schedule: the possible date at that time, else the first
	 * one on that day, else the date itself.
	 */
	public void setDate(final Date date)
	{
		final GameDate gameDate = new GameDate(date, 0);
		int sameDay = -1;

		for (int i = 0; i < m_possibleDates.size(); i++)
		{
			// An exact match of date and time wins at once; failing that, the first entry on the
			// same calendar day is kept as the fallback.
			if (m_possibleDates.get(i).compareToFullDate(gameDate) == 0)
			{
				setDate(i);
				return;
			}
			if (sameDay < 0 && m_possibleDates.get(i).equals(gameDate))
				sameDay = i;
		}

		if (sameDay >= 0)
			setDate(sameDay);
		else
		{
			// The date lies outside the possible dates, so there is no index for it, yet getDate()
			// still returns it.
			m_dateIndex = -1;
			m_date = gameDate;
		}
	}

	public List<GameDate> getPossibleGameDates()
	{
		return m_possibleDates;
	}

	public int getPossibleGameDateCount()
	{
		return m_possibleDates.size();
	}

	/**
	 * Date.before compares the full time, not the day, so a date earlier on the same day is
	 * removed too. The current index is left as it is.
	 */
	public void removeGameDatesBefore(final Date date)
	{
		for (final Iterator<GameDate> it = m_possibleDates.iterator(); it.hasNext();)
		{
			if (it.next().before(date))
				it.remove();
		}
	}

	/**
	 * Keeps only the dates within a day of a home game day of the other host of the guest's road
	 * couple, unless none would be left.
	 */
	public void restrictForRoadCoupleGame(final Team guest, final Team teamA, final Team teamB)
	{
		// The other host is teamB when this game's host equals teamA, and teamA in every other
		// case.
		final Team otherHost = m_homeTeam.equals(teamA) ? teamB : teamA;
		final List<GameDate> restricted = new ArrayList<GameDate>();

		for (final GameDate date : m_possibleDates)
		{
			for (final GameDate otherDate : otherHost.getHomeGameDays())
			{
				// A gap of 0 or 1 means the same day or the day next to it, e.g. Saturday against
				// Sunday.
				if (date.dayGap(otherDate) <= 1)
				{
					restricted.add(date);
					break;
				}
			}
		}

		// When no date lies near, all dates stay, so the game is never left without a possible
		// date.
		if (!restricted.isEmpty())
			m_possibleDates = restricted;
	}

	public Game getCounterGame()
	{
		return m_counterGame;
	}

	public void setCounterGame(final Game counterGame)
	{
		m_counterGame = counterGame;
	}

	public boolean inWinterTerm()
	{
		// Requires a date; m_date is null until one is set. The comparison uses the full time.
		return m_date.before(m_mid);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Equality goes by home and guest only, so a freshly built game with the same teams equals
		// the parser's game, as ignoreNoWeekGames lookups need.
		if (!(obj instanceof Game))
			return false;
		final Game other = (Game) obj;
		return m_homeTeam.equals(other.m_homeTeam) && m_guestTeam.equals(other.m_guestTeam);
	}

	@Override
	public int hashCode()
	{
		// Uses the same two teams as equals, so equal games hash alike.
		return 31 * m_homeTeam.hashCode() + m_guestTeam.hashCode();
	}

	@Override
	public String toString()
	{
		return m_homeTeam + " - " + m_guestTeam;
	}
}
