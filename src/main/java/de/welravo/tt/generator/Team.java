/*
 * Models one team during schedule generation and scores a candidate schedule against the team's
 * wishes. It holds the team's games, a calendar of allowed home and road game days indexed by day
 * of year, road couple wishes and a chain of sister teams. Setup calls such as addGame,
 * addHomeGameDay, addNoGameDay, addRoadCoupleGame and setSisterTeam fill that state. After dates
 * change, gameDatesChanged must rebuild the date-sorted game array before getConstraintViolations
 * or getConflictGames walk it in date order. getConstraintViolations leaves per-day, per-week and
 * per-month counters behind that the static checkMandatoryGameDays reads, while checkSeasonEnd
 * reads the sorted arrays of all teams.
 */
package de.welravo.tt.generator;

import de.welravo.util.MaxFlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Equality and hash code use only the numeric ID, whereas compareTo orders by name, so two teams
 * with equal names compare as 0 even when their IDs differ.
 */
public class Team implements Comparable<Team>
{
	private final String m_name;

	public enum HomeCouples
	{
		None, Soft, Hard
	};

	public enum RoadCoupleConstraint
	{
		OnSameDay, OnConsecutiveDays, NoRestriction
	};

	/**
	 * Pairs two road games of this team whose day gap must fit a constraint; both games map to
	 * this one instance in m_roadCoupleGames.
	 */
	private static final class RoadCouple
	{
		final Game gameA, gameB;

		final RoadCoupleConstraint constraint;

		RoadCouple (final Game gameA, final Game gameB, final RoadCoupleConstraint constraint)
		{
			this.gameA = gameA;
			this.gameB = gameB;
			this.constraint = constraint;
		}

		/**
		 * Compares the gap from GameDate.dayGap with the constraint: OnSameDay needs 0,
		 * OnConsecutiveDays needs exactly 1, and NoRestriction accepts any gap below 2. For
		 * example, a gap of 1 with OnSameDay returns false.
		 */
		public boolean roadCoupleOK ()
		{
			// Not violated while a game has no date yet
			if (gameA.getDate () == null || gameB.getDate () == null)
				return true;
			final int dayGap = gameA.getDate ().dayGap (gameB.getDate ());

			if (dayGap == 0 && constraint == RoadCoupleConstraint.OnSameDay
			        || dayGap == 1 && constraint == RoadCoupleConstraint.OnConsecutiveDays
			        || dayGap < 2 && constraint == RoadCoupleConstraint.NoRestriction)
				return true;

			return false;
		}

		/**
		 * Returns gameB for gameA, and gameA for any other argument, including a game that belongs
		 * to neither.
		 */
		public Game getOtherGame (final Game game)
		{
			return game == gameA ? gameB : gameA;
		}
	};

	/**
	 * Per-team calendar kept in arrays indexed by Calendar.DAY_OF_YEAR and sized 367, so day 366
	 * of a leap year fits. The calendar holds no year, so dates exactly a year apart share one
	 * slot.
	 */
	private static final class GameDays
	{
		private final ArrayList<GameDate> m_homeGames = new ArrayList<GameDate> ();
		private final Calendar m_cal = new GregorianCalendar ();
		private Date m_mid;

		/**
		 * Number of home games allowed that day: 0 none, 1 a single game, 2 a home couple, and -1
		 * a day blocked by addNoGameDay.
		 */
		private final int[] m_allowedHomeGames = new int[367];
		private final int[] m_allowedRoadGames = new int[367];
		/**
		 * 2 on hard home couple days, where two home games are required; -1 on blocked days.
		 */
		private final int[] m_requiredHomeGames = new int[367];
		/**
		 * Number of sister team games fixed on that day, raised by one per addSisterTeamGame call.
		 */
		private final int[] m_sisterTeamGames = new int[367];
		/**
		 * Remaining number of parallel home games allowed on that day.
		 */
		private final int[] m_maxParallelHomeGames = new int[367];

		public int[] getAllowedHomeGames ()
		{
			return m_allowedHomeGames;
		}

		public int[] getAllowedRoadGames ()
		{
			return m_allowedRoadGames;
		}

		public int[] getRequiredHomeGames ()
		{
			return m_requiredHomeGames;
		}

		public int[] getSisterTeamGames ()
		{
			return m_sisterTeamGames;
		}

		public int[] getMaxParallelHomeGames ()
		{
			return m_maxParallelHomeGames;
		}

		public Date getMid ()
		{
			return m_mid;
		}

		/**
		 * Marks every day of both term ranges as allowing one road game; home days start at 0 and
		 * are opened only by addHomeGameDay. When a term's start day is later in the year than its
		 * end day, the term crosses the new year and is marked in two pieces: start 250 and end 20
		 * marks days 250 to 366 and 0 to 20.
		 */
		public GameDays (final Date winterTermStart, final Date winterTermEnd, final Date summerTermStart,
		        final Date summerTermEnd)
		{
			m_cal.setTime (winterTermStart);
			int fromDay = m_cal.get (Calendar.DAY_OF_YEAR);
			m_cal.setTime (winterTermEnd);
			int untilDay = m_cal.get (Calendar.DAY_OF_YEAR);

			// m_mid is the day after the winter term ends; dates before it count as winter term
			// and dates after it as summer term.
			m_cal.add (Calendar.DAY_OF_YEAR, 1);
			m_mid = m_cal.getTime ();

			if (fromDay > untilDay)
			{
				for (int i = fromDay; i < m_allowedRoadGames.length; i++)
					m_allowedRoadGames[i] = 1;
				for (int i = 0; i <= untilDay; i++)
					m_allowedRoadGames[i] = 1;
			}
			else
			{
				// Both branches include the end day.
				for (int i = fromDay; i <= untilDay; i++)
					m_allowedRoadGames[i] = 1;
			}

			m_cal.setTime (summerTermStart);
			fromDay = m_cal.get (Calendar.DAY_OF_YEAR);
			m_cal.setTime (summerTermEnd);
			untilDay = m_cal.get (Calendar.DAY_OF_YEAR);

			if (fromDay > untilDay)
			{
				for (int i = fromDay; i < m_allowedRoadGames.length; i++)
					m_allowedRoadGames[i] = 1;
				for (int i = 0; i <= untilDay; i++)
					m_allowedRoadGames[i] = 1;
			}
			else
			{
				for (int i = fromDay; i <= untilDay; i++)
				{
					m_allowedRoadGames[i] = 1;
				}
			}

			// Days without an explicit limit start at 10000. The <= 0 check for too many home
			// games therefore fires only where addHomeGameDay set a limit or
			// addSameClubTeamHomeGame calls used the allowance up.
			Arrays.fill (m_maxParallelHomeGames, 10000);
		}

		/**
		 * Opens a home game day and records its penalty. With the global noHomeCouples flag, every
		 * day allows one game. Otherwise Hard allows and requires two, Soft allows two without
		 * requiring them, and None allows one.
		 */
		public void addHomeGameDay (final Date date, final int penalty, final HomeCouples homeCoupleDate,
		        int maxParallelGames)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			// A day already blocked with -1 stays blocked and is not added to the list of home
			// game days.
			if (m_allowedHomeGames[day] >= 0)
			{
				if (ConstraintViolation.noHomeCouples)
					m_allowedHomeGames[day] = 1;
				else
				{
					if (homeCoupleDate == HomeCouples.Hard)
					{
						m_allowedHomeGames[day] = 2;
						m_requiredHomeGames[day] = 2;
					}
					else if (homeCoupleDate == HomeCouples.Soft)
					{
						m_allowedHomeGames[day] = 2;
					}
					else
						m_allowedHomeGames[day] = 1;
				}

				m_homeGames.add (new GameDate (date, penalty));
			}

			// The parallel limit is stored even on a blocked day, and it overwrites any decrements
			// made earlier by addSameClubTeamHomeGame.
			m_maxParallelHomeGames[day] = maxParallelGames;
		}

		/**
		 * Blocks the day for home and road games alike and removes it from the list of home game
		 * days; any later addHomeGameDay for that day leaves it blocked.
		 */
		public void addNoGameDay (final Date date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);
			m_allowedHomeGames[day] = -1;
			m_allowedRoadGames[day] = -1;
			m_requiredHomeGames[day] = -1;

			GameDate gd = new GameDate (date, 0);
			for (Iterator<GameDate> it = m_homeGames.iterator (); it.hasNext ();)
			{
				if (gd.equals (it.next ()))
					it.remove ();
			}
		}

		/**
		 * Only lowers a day that allowed road games, so a -1 from addNoGameDay and an unset 0 stay
		 * as they are.
		 */
		public void addNoRoadGameDay (final Date date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			if (m_allowedRoadGames[day] > 0)
				m_allowedRoadGames[day] = 0;
		}

		public void addSisterTeamGame (final Date date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			m_sisterTeamGames[day]++;
		}

		/**
		 * Each call lowers the day's parallel home game allowance by one, and the value may drop
		 * to zero or below.
		 */
		public void addSameClubTeamHomeGame (final Date date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			m_maxParallelHomeGames[day]--;
		}

		public boolean isHomeGameDay (final GameDate date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			if (m_allowedHomeGames[day] > 0)
				return true;
			else
				return false;
		}

		public boolean isHomeGameDay (int dayOfYear)
		{
			if (m_allowedHomeGames[dayOfYear] > 0)
				return true;
			else
				return false;
		}

		/**
		 * True only when both counts are exactly zero; days set to -1 by addNoGameDay do not
		 * match.
		 */
		public boolean isNoGameDay (final GameDate date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			if (m_allowedHomeGames[day] == 0 && m_allowedRoadGames[day] == 0)
				return true;
			else
				return false;
		}

		public boolean isNoGameDay (int dayOfYear)
		{
			if (m_allowedHomeGames[dayOfYear] == 0 && m_allowedRoadGames[dayOfYear] == 0)
				return true;
			else
				return false;
		}

		public boolean isRoadGameDay (final GameDate date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			if (m_allowedRoadGames[day] > 0)
				return true;
			else
				return false;
		}

		public boolean isRoadGameDay (int dayOfYear)
		{
			if (m_allowedRoadGames[dayOfYear] > 0)
				return true;
			else
				return false;
		}

		public List<GameDate> getHomeGameDays ()
		{
			return m_homeGames;
		}

		/**
		 * A date equal to m_mid is neither before nor after it, so it is never in the same round
		 * as any other date.
		 */
		public boolean inSameRound (final GameDate gd1, final GameDate gd2)
		{
			if (gd1.after (m_mid) && gd2.after (m_mid) || gd1.before (m_mid) && gd2.before (m_mid))
				return true;
			else
				return false;
		}

		/**
		 * Hard couples are read from the required array and soft ones from the allowed array; a
		 * hard day also allows 2, so it passes the soft test as well.
		 */
		public boolean isHardHomeCoupleDate (final GameDate date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			if (m_requiredHomeGames[day] == 2)
				return true;
			else
				return false;
		}

		public boolean isSoftHomeCoupleDate (final GameDate date)
		{
			m_cal.setTime (date);
			int day = m_cal.get (Calendar.DAY_OF_YEAR);

			if (m_allowedHomeGames[day] == 2)
				return true;
			else
				return false;
		}

		public boolean isHardHomeCoupleDate (int dayOfYear)
		{
			if (m_requiredHomeGames[dayOfYear] == 2)
				return true;
			else
				return false;
		}

		public boolean isSoftHomeCoupleDate (int dayOfYear)
		{
			if (m_allowedHomeGames[dayOfYear] == 2)
				return true;
			else
				return false;
		}
	};

	/**
	 * All games added to this team, in insertion order. m_games is the date-sorted copy that
	 * gameDatesChanged builds and addGame clears.
	 */
	private final List<Game> m_gamesList = new ArrayList<Game> (100);
	private final GameDays m_gameDays;
	/**
	 * First day at or after m_mid that allows a home game, computed once by prepareTemplates; -1
	 * until then.
	 */
	private int m_firstSummerHomeDate = -1;
	/**
	 * Home teams registered through addNoWeekGame; this class only reads the set through
	 * noWeekGameAgainst.
	 */
	private final Set<Team> m_noWeekGames = new HashSet<Team> ();
	private Game[] m_games;
	private final int m_id;
	private final static Logger logger = Logger.getLogger (Team.class.getName ());
	private final boolean m_doubleRound;
	private final boolean m_noDoubleDays;
	/**
	 * Minimum number of days between a game and its return game, fixed in the constructor.
	 */
	private final long m_minimumCounterGameGap;
	private final GregorianCalendar m_cal = new GregorianCalendar ();
	private Map<Game, RoadCouple> m_roadCoupleGames;
	/**
	 * Counters filled during one evaluation pass and reset by prepareTemplates at the start of the
	 * next pass.
	 */
	private final int[] m_playedHomeGames = new int[367];
	private final int[] m_playedRoadGames = new int[367];
	private final int[] m_playedHomeGamesPerWeek = new int[54];
	private final int[] m_playedRoadGamesPerWeek = new int[54];
	private final int[] m_playedGamesPerMonth = new int[12];
	/**
	 * All-zero source that is copied over the counters to reset them; no code writes to it.
	 */
	private final static int[] EMPTY_ARRAY = new int[367];
	private Team m_sisterTeam;

	/**
	 * Puts undated games last, then orders by date and time through compareToFullDate, then by
	 * guest ID and home ID, so that games on the same date keep a fixed order.
	 */
	static final Comparator<Game> GAME_DATE_COMPARATOR = new Comparator<Game> ()
	{
		@Override
		public int compare (Game o1, Game o2)
		{
			if (o1.getDate () == null)
				return o2.getDate () == null ? 0 : 1;
			if (o2.getDate () == null)
				return -1;
			int diff = o1.getDate ().compareToFullDate (o2.getDate ());

			if (diff != 0)
				return diff;

			diff = o1.getGuestTeam ().getID () - o2.getGuestTeam ().getID ();

			if (diff != 0)
				return diff;

			return o1.getHomeTeam ().getID () - o2.getHomeTeam ().getID ();
		}
	};

	/**
	 * Builds the day calendar from the term dates and sets m_minimumCounterGameGap to half the
	 * span in days minus 7, because a millisecond span divided by 48 hours gives half the days.
	 * For example, a 120-day winter term with doubleRound gives 60 - 7 = 53. With doubleRound the
	 * span is the winter term alone; otherwise it runs from the winter term start to the summer
	 * term end.
	 */
	public Team (final String name, final int id, final Date winterTermStart, final Date winterTermEnd,
	        final Date summerTermStart, final Date summerTermEnd, final boolean doubleRound, final boolean noDoubleDays)
	{
		m_name = name;
		m_id = id;
		m_gameDays = new GameDays (winterTermStart, winterTermEnd, summerTermStart, summerTermEnd);
		m_doubleRound = doubleRound;
		m_noDoubleDays = noDoubleDays;

		if (doubleRound)
			m_minimumCounterGameGap = (winterTermEnd.getTime () - winterTermStart.getTime ()) / (1000L * 3600L * 48L)
			        - 7;
		else
			m_minimumCounterGameGap = (summerTermEnd.getTime () - winterTermStart.getTime ()) / (1000L * 3600L * 48L)
			        - 7;
	}

	/**
	 * Clearing m_games forces gameDatesChanged to copy the list again, so the new game is
	 * included.
	 */
	public void addGame(Game game)
	{
		assert game.getHomeTeam() == this || game.getGuestTeam() == this;

		m_gamesList.add(game);
		m_games = null;
	}

	private final List<Game> m_externalGamesList = Collections.unmodifiableList(m_gamesList);

	public List<Game> getGames()
	{
		return m_externalGamesList;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Must be called after games are added or rescheduled and before the conflict checks, hasGame
	 * or hasHomeGame, which read the array sorted by date. Games without a date are left out of it.
	 */
	public void gameDatesChanged()
	{
		// The array is copied from the list again only when it was cleared or is shorter than the
		// list, as it is after undated games were cut off. Otherwise the existing array is sorted
		// again in place.
		if (m_games == null || m_games.length < m_gamesList.size())
		{
			m_games = new Game[m_gamesList.size()];
			m_gamesList.toArray(m_games);
		}
		Arrays.sort(m_games, GAME_DATE_COMPARATOR);

		// Undated games sort last, so counting back from the end finds the first of them and the
		// array is cut there: 22 games with 2 undated leave 20.
		int dated = m_games.length;
		while (dated > 0 && m_games[dated - 1].getDate() == null)
			dated--;
		if (dated < m_games.length)
			m_games = Arrays.copyOf(m_games, dated);
	}

	/**
	 * Resets the evaluation counters. Both evaluation passes increment these counters per game, so
	 * this must run first in every pass.
	 */
	private void prepareTemplates()
	{
		System.arraycopy(EMPTY_ARRAY, 0, m_playedHomeGames, 0, EMPTY_ARRAY.length);
		System.arraycopy(EMPTY_ARRAY, 0, m_playedRoadGames, 0, EMPTY_ARRAY.length);
		System.arraycopy(EMPTY_ARRAY, 0, m_playedHomeGamesPerWeek, 0, m_playedHomeGamesPerWeek.length);
		System.arraycopy(EMPTY_ARRAY, 0, m_playedRoadGamesPerWeek, 0, m_playedRoadGamesPerWeek.length);
		System.arraycopy(EMPTY_ARRAY, 0, m_playedGamesPerMonth, 0, m_playedGamesPerMonth.length);

		if (m_firstSummerHomeDate == -1)
		{
			m_cal.setTime(m_gameDays.getMid());

			final int day = m_cal.get(Calendar.DAY_OF_YEAR);
			final int[] allowedHomeGames = m_gameDays.getAllowedHomeGames();

			// Scans forward from the day of m_mid, wrapping from index 366 to 0, and stops at the
			// first day that allows home games; if there is none, the field stays -1.
			for (int i = 0; i < allowedHomeGames.length; i++)
			{
				if (allowedHomeGames[(day + i) % allowedHomeGames.length] > 0)
				{
					m_firstSummerHomeDate = (day + i) % allowedHomeGames.length;
					break;
				}
			}
		}
	}

	/**
	 * Walks this team's dated games in date order, tracking the previous game and its day, week
	 * and year, and adds each rule's count and weight to a new ConstraintViolation.
	 * gameDatesChanged must have run on this team and on every sister team, because hasGame and
	 * hasHomeGame search their arrays. The counters it fills stay set for checkMandatoryGameDays.
	 */
	public ConstraintViolation getConstraintViolations()
	{
		final ConstraintViolation violations = new ConstraintViolation();

		prepareTemplates();

		Game lastGame = null;
		int lastGamesDay = 0;
		int lastGamesWeek = 0;
		// Starting at Integer.MAX_VALUE keeps the year-change test below false for the first game.
		int lastGamesYear = Integer.MAX_VALUE;
		int winterHomeGames = 0, summerHomeGames = 0, winterGames = 0, summerGames = 0;
		// Counts the games since the last switch between home and road. It is reset to 0 on a
		// switch and incremented before use, so the next same-location pair after a switch adds 1.
		int sameLocationCounter = 0;
		final int[] allowedHomeGames = m_gameDays.getAllowedHomeGames();
		final int[] allowedRoadGames = m_gameDays.getAllowedRoadGames();
		final int[] requiredHomeGames = m_gameDays.getRequiredHomeGames();
		final int[] sisterTeamGames = m_gameDays.getSisterTeamGames();
		final int[] maxParallelHomeGames = m_gameDays.getMaxParallelHomeGames();

		for (Game game : m_games)
		{
			final GameDate gameDate = game.getDate();
			m_cal.setTime(gameDate);
			final int day = m_cal.get(Calendar.DAY_OF_YEAR);
			final int year = m_cal.get(Calendar.YEAR);
			final int week = m_cal.get(Calendar.WEEK_OF_YEAR);
			final int month = m_cal.get(Calendar.MONTH);
			final boolean winterTerm = gameDate.before(m_gameDays.getMid());
			final boolean homeGame = game.isHomeGame(this);
			final int lastGameDayGap = lastGame != null ? gameDate.dayGap(lastGame.getDate()) : 0;
			// Null when this game belongs to no road couple or no wishes were added.
			final RoadCouple rc = m_roadCoupleGames != null ? m_roadCoupleGames.get(game) : null;

			sameLocationCounter++;

			if (winterTerm)
				winterGames++;
			else
				summerGames++;
			m_playedGamesPerMonth[month]++;

			if (homeGame)
			{
				m_playedHomeGames[day]++;
				m_playedHomeGamesPerWeek[week]++;
				if (winterTerm)
					winterHomeGames++;
				else
					summerHomeGames++;

				// A day whose parallel allowance is used up counts once per home game, without
				// looking at sister teams.
				if (maxParallelHomeGames[day] <= 0)
				{
					// Type D
					violations.tooManyHomeGames++;
				}
				else if (m_sisterTeam != null)
				{
					// Starts with this game and adds one for each team along the sister chain
					// whose home game the search finds within 4 hours. A sister that is the
					// opponent, or that hosts the same guest that day, is not counted.
					int parallelHomeGames = 1;

					for (Team sisterTeam = m_sisterTeam; sisterTeam != null; sisterTeam = sisterTeam.m_sisterTeam)
					{
						final Team guest = game.getOtherTeam(this);

						if (sisterTeam.hasHomeGame(gameDate) && guest != sisterTeam
						        && !hasSameGuest(sisterTeam, guest, gameDate))
						{
							parallelHomeGames++;
						}
					}

					// Type D
					if (maxParallelHomeGames[day] < parallelHomeGames)
						violations.tooManyHomeGames++;
				}

				// When the previous game fell in an earlier calendar year and this home game is
				// the first of the new year, the distance from m_firstSummerHomeDate beyond
				// maxGameDateDiff is squared: 3 days over adds 9.
				if (lastGamesYear < year)
				{
					if (day - m_firstSummerHomeDate > ConstraintViolation.maxGameDateDiff)
					{
						violations.gameGapTooBigSTCount++;
						int diff = day - m_firstSummerHomeDate - ConstraintViolation.maxGameDateDiff;
						violations.gameGapTooBigST += diff * diff;
					}
				}

				violations.additionalPenalty += gameDate.getPenalty();
			}
			else
			{
				m_playedRoadGames[day]++;
				m_playedRoadGamesPerWeek[week]++;
			}

			// With no previous game the gap is Integer.MAX_VALUE, so the home/road test below
			// fails before it reads lastGame. twoGamesPerDay then grows when home games exceed the
			// day's allowance, when home and road games share a day, or when a home/road switch
			// follows a game on another day by fewer than minimumHomeRoadGap hours. An extra road
			// game is excused only when its road couple holds, road couples are enabled and that
			// day has at most two road games.
			int hourGap;
			if (lastGame != null)
				hourGap = gameDate.hourGap(lastGame.getDate());
			else
				hourGap = Integer.MAX_VALUE;

			// Type B
			if (allowedHomeGames[day] < m_playedHomeGames[day]
			// Type C
			        || m_playedHomeGames[day] > 0 && m_playedRoadGames[day] > 0
			// Type C
			        || hourGap < ConstraintViolation.minimumHomeRoadGap && lastGamesDay != day
			                && lastGame.isHomeGame(this) != homeGame)
				violations.twoGamesPerDay++;

			// Type B
			if (allowedRoadGames[day] < m_playedRoadGames[day]
			// Type C
			        && (rc == null || !rc.roadCoupleOK() || m_playedRoadGames[day] > 2
			                || ConstraintViolation.noRoadCouples))
				violations.twoGamesPerDay++;

			// Only with a single round: a return game dated in the same term means the opponent is
			// met twice in one round.
			if (!m_doubleRound && game.getCounterGame().getDate() != null
			        && winterTerm == game.getCounterGame().inWinterTerm())
				// Type C
				violations.opponentTwicePerRound++;

			if (!ConstraintViolation.noRoadCouples && rc != null && !rc.roadCoupleOK())
				// Type C
				violations.noRoadCouple++;

			// Sister team games fixed on this day are added in full. Only when there are none is
			// the sister team's own schedule searched, and a game against the sister itself is not
			// a clash.
			if (sisterTeamGames[day] > 0)
			{
				// Type D
				if (winterTerm)
					violations.sisterTeamGameClashWT += sisterTeamGames[day];
				else
					violations.sisterTeamGameClashST += sisterTeamGames[day];
			}
			else if (m_sisterTeam != null && m_sisterTeam.hasGame(gameDate)
			        && game.getOtherTeam(this) != m_sisterTeam)
			{
				// Type D
				if (winterTerm)
					violations.sisterTeamGameClashWT++;
				else
					violations.sisterTeamGameClashST++;
			}

			// Type C
			if (m_noDoubleDays && lastGamesDay + 1 == day)
				violations.unwantedDoubleGameDays++;

			// Type C
			if (game.getCounterGame().getDate() != null
			        && gameDate.dayGap(game.getCounterGame().getDate()) < m_minimumCounterGameGap)
				violations.counterGameGapTooSmall++;

			// The gap and alternation rules are skipped when this game and the previous one form a
			// road couple that holds; any other road couple is still checked.
			if (lastGame != null && (rc == null || (rc.getOtherGame(game) != lastGame) || !rc.roadCoupleOK()))
			{
				// Type D
				if (ConstraintViolation.weekendBetweenGames && lastGamesWeek == week)
				{
					if (winterTerm)
					{
						violations.gameGapTooSmallWTCount++;
						violations.gameGapTooSmallWT += 7;
					}
					else
					{
						violations.gameGapTooSmallSTCount++;
						violations.gameGapTooSmallST += 7;
					}
				}
				else if (!ConstraintViolation.weekendBetweenGames
				        && lastGameDayGap < ConstraintViolation.minGameDateDiff)
				{
					// The penalty is tripled when this day and the day before hold more than two
					// games together. For example, a gap one day short of minGameDateDiff adds 1,
					// or 3 when those two days hold three games.
					final int factor = m_playedHomeGames[day] + m_playedRoadGames[day] + m_playedHomeGames[day - 1]
					        + m_playedRoadGames[day - 1] > 2 ? 3 : 1;

					if (winterTerm)
					{
						violations.gameGapTooSmallWTCount++;
						violations.gameGapTooSmallWT += factor * (ConstraintViolation.minGameDateDiff - lastGameDayGap);
					}
					else
					{
						violations.gameGapTooSmallSTCount++;
						violations.gameGapTooSmallST += factor * (ConstraintViolation.minGameDateDiff - lastGameDayGap);
					}
				}

				// Gaps across a change of year are left out here; the first home game of the new
				// year is judged against m_firstSummerHomeDate instead.
				if (lastGamesYear == year && lastGameDayGap > ConstraintViolation.maxGameDateDiff)
				{
					// Type D
					if (winterTerm)
					{
						violations.gameGapTooBigWTCount++;
						violations.gameGapTooBigWT += (lastGameDayGap - ConstraintViolation.maxGameDateDiff);
					}
					else
					{
						violations.gameGapTooBigSTCount++;
						violations.gameGapTooBigST += (lastGameDayGap - ConstraintViolation.maxGameDateDiff);
					}
				}

				// Two games in a row at the same location add sameLocationCounter, or 500 once the
				// counter exceeds maxNoAlteration. At the start, home then home adds 2 at the
				// second game, and a third home game adds 3.
				if (lastGame.isHomeGame(this) == homeGame)
				{
					if (winterTerm)
					{
						violations.noAlterationWTCount++;
						if (sameLocationCounter > ConstraintViolation.maxNoAlteration)
							violations.noAlterationWT += 500;
						else
							violations.noAlterationWT += sameLocationCounter;
					}
					else
					{
						violations.noAlterationSTCount++;
						if (sameLocationCounter > ConstraintViolation.maxNoAlteration)
							violations.noAlterationST += 500;
						else
							violations.noAlterationST += sameLocationCounter;
					}
				}
				else
					sameLocationCounter = 0;
			}

			lastGame = game;
			lastGamesDay = day;
			lastGamesWeek = week;
			lastGamesYear = year;
		}

		// After the pass, compares the home games played per day with the couple settings. Each
		// missing required home game counts, each unused soft couple day counts once, and days
		// with exactly two home games on a couple day are tallied as couples.
		if (!ConstraintViolation.noHomeCouples)
		{
			int homeCouples = 0;

			for (int i = 0; i < allowedHomeGames.length; i++)
			{
				// Type C
				if (requiredHomeGames[i] > m_playedHomeGames[i])
					violations.noHardHomeCouple += requiredHomeGames[i] - m_playedHomeGames[i];
				if (allowedHomeGames[i] > 1 && m_playedHomeGames[i] < 2 && requiredHomeGames[i] == 0)
					// Type D
					violations.noSoftHomeCouple++;
				if (m_playedHomeGames[i] == 2 && (allowedHomeGames[i] > 1 || requiredHomeGames[i] == 2))
					homeCouples++;
			}
			// Type C
			violations.noHardHomeCouple = Math.min(violations.noHardHomeCouple, this.m_games.length / 2 - homeCouples);
			// This count and the hard couple count above are capped at the couples still possible,
			// half the dated games minus the couples played; 20 games with 7 couples caps both at
			// 3.
			violations.noSoftHomeCouple = Math.min(violations.noSoftHomeCouple, this.m_games.length / 2 - homeCouples);
		}

		// Month indexes follow Calendar.MONTH, where January is 0; each month below its minimum
		// adds one.
		for (int i = 0; i < ConstraintViolation.minGamesPerMonth.length; i++)
		{
			// Type C
			if (m_playedGamesPerMonth[i] < ConstraintViolation.minGamesPerMonth[i])
				violations.noMandatoryGame++;
		}

		// Type D
		if (winterGames != summerGames)
			violations.unbalancedGamesPerRound += Math.abs(winterGames - summerGames);

		// A home game difference of one between the terms costs nothing. A larger difference adds
		// its square (2 adds 4), or 50 once it exceeds maxUnevenHomeGames.
		int diff = Math.abs(winterHomeGames - summerHomeGames);

		// Type D
		if (diff > 1)
		{
			violations.unbalancedHomeGamesPerRoundCount += diff;
			if (diff > ConstraintViolation.maxUnevenHomeGames)
				violations.unbalancedHomeGamesPerRound += 50;
			else
				violations.unbalancedHomeGamesPerRound += diff * diff;
		}

		return violations;
	}

	/**
	 * Takes one game of the sister team on exactly that date, whichever the stream yields, and
	 * reports whether that game's guest is the given team, that is, whether both teams host the
	 * same guest then.
	 */
	private static boolean hasSameGuest (final Team sisterTeam, final Team guestTeam, final GameDate gameDate)
	{
		return sisterTeam.getGames ().stream ().filter (g -> gameDate.equals (g.getDate ())).findAny ()
		        .map (g -> g.getGuestTeam ()).filter (t -> t == guestTeam).isPresent ();
	}

	public List<GameDate> getHomeGameDays ()
	{
		return m_gameDays.getHomeGameDays ();
	}

	public boolean noWeekGameAgainst(final Team homeTeam)
	{
		return m_noWeekGames.contains(homeTeam);
	}

	/**
	 * Sums the allowed home entries as they are, so each day blocked with -1 lowers the total by
	 * one.
	 */
	public int getHomeGameSlots ()
	{
		final int[] homeGames = m_gameDays.getAllowedHomeGames ();
		int sum = 0;

		for (int element : homeGames)
			sum += element;

		return sum;
	}

	@Override
	public String toString()
	{
		return m_name;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Team))
			return false;
		if (m_id == ((Team) obj).m_id)
			return true;
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		return m_id;
	}

	public int getID()
	{
		return m_id;
	}

	public void addHomeGameDay(final Date date, final int penalty, final HomeCouples homeCoupleDate,
	        final int maxParallelGames)
	{
		m_gameDays.addHomeGameDay(date, penalty, homeCoupleDate, maxParallelGames);
	}

	public void addNoGameDay(final Date date)
	{
		m_gameDays.addNoGameDay(date);
	}

	public void addNoWeekGame(final Team homeTeam)
	{
		m_noWeekGames.add(homeTeam);
	}

	public void addNoRoadGameDay(final Date date)
	{
		m_gameDays.addNoRoadGameDay(date);
	}

	public boolean isNoGameDay (final GameDate gameDate)
	{
		return m_gameDays.isNoGameDay (gameDate);
	}

	public boolean isHomeGameDay (final GameDate gameDate)
	{
		return m_gameDays.isHomeGameDay (gameDate);
	}

	public boolean isRoadGameDay (final GameDate gameDate)
	{
		return m_gameDays.isRoadGameDay (gameDate);
	}

	/**
	 * Records that this team wants its road games at teamA and teamB played as a couple. It throws
	 * when the team has fewer than two games, when both hosts are the same team, when an OnSameDay
	 * wish finds no common home day of both hosts that is a road day here, or when either game is
	 * missing.
	 */
	public void addRoadCoupleGame(final Team teamA, final Team teamB, final RoadCoupleConstraint constraint,
	        final boolean force)
	{
		if (m_gamesList.size() < 2)
			throw new RuntimeException("Das Team hat weniger als zwei Spiele");

		if (teamA == teamB)
			throw new IllegalArgumentException(
			        "Die beiden Mannschaften im Ausw\u00e4rtskoppelwunsch f\u00fcr " + m_name
			                + " m\u00fcssen unterschiedlich sein (" + teamA + ")");

		Game gameA = null, gameB = null;

		if (m_roadCoupleGames == null)
			m_roadCoupleGames = new HashMap<Game, RoadCouple>();

		if (constraint == RoadCoupleConstraint.OnSameDay && !checkRoadCoupleHomeTeams(teamA, teamB))
			throw new IllegalArgumentException(
			        "Die beiden Mannschaften " + teamA + " and " + teamB + " haben keinen gemeinsamen Heimspieltag,"
			                + " tauchen aber in einem Ausw\u00e4rtskoppelspielwunsch von " + m_name + " auf.");

		// Takes the game hosted by each of the two teams; when several games match, the last one
		// in the list wins.
		for (Game game : m_gamesList)
		{
			if (game.getHomeTeam().equals(teamA))
				gameA = game;
			else if (game.getHomeTeam().equals(teamB))
				gameB = game;
		}

		if (gameA == null)
			throw new RuntimeException("Das Spiel " + teamA + " - " + this + " existiert nicht");
		if (gameB == null)
			throw new RuntimeException("Das Spiel " + teamB + " - " + this + " existiert nicht");

		// With force, both games are also passed to Game.restrictForRoadCoupleGame together with
		// this team and both hosts.
		if (force)
		{
			gameA.restrictForRoadCoupleGame(this, teamA, teamB);
			gameB.restrictForRoadCoupleGame(this, teamA, teamB);
		}

		final RoadCouple rc = new RoadCouple(gameA, gameB, constraint);

		// Both games map to the same RoadCouple, so each finds its partner through getOtherGame; a
		// later wish that involves the same game replaces its entry.
		m_roadCoupleGames.put(gameA, rc);
		m_roadCoupleGames.put(gameB, rc);
	}

	/**
	 * Intersects the home game days of both hosts as a set, which relies on GameDate equality and
	 * hashing. It returns true if any shared day allows this team a road game.
	 */
	private boolean checkRoadCoupleHomeTeams (final Team teamA, final Team teamB)
	{
		final Set<GameDate> possible = new HashSet<GameDate> (teamA.getHomeGameDays ());

		possible.retainAll (teamB.getHomeGameDays ());

		for (final GameDate gd : possible)
		{
			if (m_gameDays.isRoadGameDay (gd))
				return true;
		}

		return false;
	}

	public boolean hasRoadCoupleWishes ()
	{
		if (m_roadCoupleGames != null)
			return true;
		else
			return false;
	}

	public void addSisterTeamGame (final Date date)
	{
		m_gameDays.addSisterTeamGame (date);
	}

	public void addSameClubTeamHomeGame (final Date date)
	{
		m_gameDays.addSameClubTeamHomeGame (date);
	}

	@Override
	public int compareTo (final Team o)
	{
		return m_name.compareTo (o.m_name);
	}

	/**
	 * Binary search over the date-sorted m_games using GameDate.compareTo. It needs
	 * gameDatesChanged to have run and reports whether any game falls on a date that compares
	 * equal to the given one.
	 */
	private boolean hasGame (final GameDate day)
	{
		int low = 0;
		int high = m_games.length - 1;

		while (low <= high)
		{
			int mid = (low + high) >>> 1;

			final int diff = m_games[mid].getDate ().compareTo (day);
			if (diff == 0)
				return true;
			if (diff < 0)
				low = mid + 1;
			else
				high = mid - 1;
		}

		return false;
	}

	/**
	 * Same search as hasGame, but only the game the search lands on is examined. It returns true
	 * when this team hosts that game and the game lies less than 4 hours from the given date;
	 * other games that compare equal are not checked.
	 */
	private boolean hasHomeGame (final GameDate day)
	{
		int low = 0;
		int high = m_games.length - 1;

		while (low <= high)
		{
			int mid = (low + high) >>> 1;

			final int diff = m_games[mid].getDate ().compareTo (day);
			if (diff == 0)
				// Only a home game with an hour gap below 4 counts
				return m_games[mid].getHomeTeam () == this && m_games[mid].getDate ().hourGap (day) < 4;
			if (diff < 0)
				low = mid + 1;
			else
				high = mid - 1;
		}

		return false;
	}

	public void setSisterTeam (final Team t)
	{
		m_sisterTeam = t;
	}

	public Team getSisterTeam ()
	{
		return m_sisterTeam;
	}

	/**
	 * Repeats the pass of getConstraintViolations for a subset of rules and collects the offending
	 * games instead of counting them. For rules that involve two games, the previous game or the
	 * return game is added too. prepareTemplates clears the per-week counters and this pass does
	 * not refill them, so checkMandatoryGameDays must follow getConstraintViolations rather than
	 * this method.
	 */
	public void getConflictGames (final Set<Game> conflictGames)
	{
		prepareTemplates ();

		Game lastGame = null;
		int lastGamesDay = 0;
		final int[] allowedHomeGames = m_gameDays.getAllowedHomeGames ();
		final int[] allowedRoadGames = m_gameDays.getAllowedRoadGames ();
		final int[] maxParallelGames = m_gameDays.getMaxParallelHomeGames ();

		for (Game game : m_games)
		{
			final GameDate gameDate = game.getDate ();
			m_cal.setTime (gameDate);
			final int day = m_cal.get (Calendar.DAY_OF_YEAR);
			final boolean winterTerm = gameDate.before (m_gameDays.getMid ());
			final boolean homeGame = game.isHomeGame (this);
			final RoadCouple rc = m_roadCoupleGames != null ? m_roadCoupleGames.get (game) : null;

			if (homeGame)
			{
				m_playedHomeGames[day]++;

				if (maxParallelGames[day] <= 0)
				{
					// Type D
					if (ConstraintViolation.getTooManyHomeGamesWeight () > 0)
						conflictGames.add (game);
				}
				else if (m_sisterTeam != null)
				{
					int parallelHomeGames = 1;

					for (Team sisterTeam = m_sisterTeam; sisterTeam != null; sisterTeam = sisterTeam.m_sisterTeam)
					{
						// Unlike getConstraintViolations, a sister team that hosts the same guest
						// is counted here too.
						if (sisterTeam.hasHomeGame (gameDate) && game.getOtherTeam (this) != sisterTeam)
							parallelHomeGames++;
					}

					// Type D
					if (maxParallelGames[day] < parallelHomeGames)
						conflictGames.add (game);
				}
			}
			else
				m_playedRoadGames[day]++;

			int hourGap;
			if (lastGame != null)
				hourGap = gameDate.hourGap (lastGame.getDate ());
			else
				hourGap = Integer.MAX_VALUE;

			// Type B
			if (allowedHomeGames[day] < m_playedHomeGames[day])
				conflictGames.add (game);
			// Type C
			if (m_playedHomeGames[day] > 0 && m_playedRoadGames[day] > 0
			// Type C
			        || hourGap < ConstraintViolation.minimumHomeRoadGap && lastGamesDay != day
			                && lastGame.isHomeGame (this) != homeGame)
			{
				conflictGames.add (game);
				if (lastGame != null)
					conflictGames.add (lastGame);
			}
			// Type B
			if (allowedRoadGames[day] < m_playedRoadGames[day]
			// Type C
			        && (rc == null || !rc.roadCoupleOK () || m_playedRoadGames[day] > 2))
			{
				conflictGames.add (game);
				if (lastGame != null)
					conflictGames.add (lastGame);
			}

			// Type C
			if (!m_doubleRound && winterTerm == game.getCounterGame ().inWinterTerm ())
			{
				conflictGames.add (game);
				conflictGames.add (game.getCounterGame ());
			}

			lastGame = game;
			lastGamesDay = day;
		}
	}

	/**
	 * Returns the first game in the list whose guest equals the given team, compared by ID, or
	 * null when there is none.
	 */
	public Game getHomeGame (final Team guestTeam)
	{
		for (Game g : m_gamesList)
		{
			if (g.getGuestTeam ().equals (guestTeam))
				return g;
		}

		return null;
	}

	/**
	 * Checks feasibility before scheduling and logs each shortfall instead of stopping at the
	 * first. The home slots must cover half the games. Then, for each term, a max flow runs from
	 * the source to one node per game (capacity 1), from each game to its possible dates in that
	 * term (capacity 1), and from each date to the sink (capacity 2 on home couple dates, else 1).
	 * At least half the games must fit: with 22 games, each term needs a flow of 11.
	 * winterTermOnly stops after the winter term.
	 */
	public boolean hasEnoughGamedays (final boolean winterTermOnly)
	{
		boolean ok = true;
		int homeGames = 0;

		// Blocked days hold -1 and are skipped here, unlike in getHomeGameSlots.
		for (final int slots : m_gameDays.m_allowedHomeGames)
		{
			if (slots > 0)
				homeGames += slots;
		}

		if (homeGames < m_gamesList.size () / 2)
		{
			ok = false;
			logger.severe (m_name + " hat zu wenig Heimspieltage angegeben");
		}

		boolean winterTerm = true;

		for (int i = 0; i < 2; i++)
		{
			final MaxFlow flow = new MaxFlow ();
			final MaxFlow.Node source = flow.newNode ("Source");
			final MaxFlow.Node sink = flow.newNode ("Sink");
			final Map<Game, MaxFlow.Node> gameNodeMap = new HashMap<Game, MaxFlow.Node> ();
			final Map<GameDate, MaxFlow.Node> dateNodeMap = new HashMap<GameDate, MaxFlow.Node> ();

			for (final Game g : m_gamesList)
			{
				final MaxFlow.Node gameNode = flow.newNode (g.toString ());
				new MaxFlow.Edge (source, gameNode, 1);

				gameNodeMap.put (g, gameNode);

				for (final GameDate gd : g.getPossibleGameDates ())
				{
					// Only dates of the term currently examined
					if (!(winterTerm ^ gd.after (m_gameDays.getMid ())))
						continue;

					MaxFlow.Node dateNode = dateNodeMap.get (gd);

					if (dateNode == null)
					{
						dateNode = flow.newNode (gd.toString ());
						// Each GameDate gets one node, created the first time it is seen and
						// shared by every game that can use that date.
						if (m_gameDays.isHardHomeCoupleDate (gd) || m_gameDays.isSoftHomeCoupleDate (gd))
							new MaxFlow.Edge (dateNode, sink, 2);
						else
							new MaxFlow.Edge (dateNode, sink, 1);

						dateNodeMap.put (gd, dateNode);
					}

					new MaxFlow.Edge (gameNode, dateNode, 1);
				}
			}

			int maxFlow = flow.maxFlow (source, sink);

			if (maxFlow < m_gamesList.size () / 2)
			{
				ok = false;
				logger.severe (m_name + " hat zu wenig m\u00f6gliche Spieltage in der "
				        + (winterTerm ? "Hinrunde" : "R\u00fcckrunde"));
			}

			winterTerm = !winterTerm;

			if (winterTermOnly)
				break;
		}

		return ok;
	}

	/**
	 * Checks each given week of the year against the per-week counters left by each team's latest
	 * getConstraintViolations. With an odd number of teams one team may be idle, so a single
	 * missing team is tolerated. With 7 teams, one missing adds nothing and two missing add 2;
	 * with 8 teams, one missing adds 1.
	 */
	public static void checkMandatoryGameDays(final List<Team> teams, final ConstraintViolation violations,
	        final int[] mandatoryGameWeeks)
	{
		for (final int week : mandatoryGameWeeks)
		{
			int missing = 0;

			for (final Team team : teams)
				missing += team.m_playedHomeGamesPerWeek[week] + team.m_playedRoadGamesPerWeek[week] == 0 ? 1 : 0;
			if (missing > 1 || teams.size() % 2 == 0 && missing == 1)
				violations.noMandatoryGame += missing;
		}
	}

	/**
	 * Uses the last game of the first half (index length/2 - 1) and the last game of each team to
	 * build two histograms of week numbers. For each histogram it takes the week most teams end
	 * in, with ties going to the later week, and penalises the teams that end elsewhere; one team
	 * is free when the team count is odd. The accumulated field is doubled when the latest week
	 * differs from that week and holds at most half the teams: 8 teams with 6 in week 50 and 2 in
	 * week 51 give 2, doubled to 4. Every team needs a sorted, dated array.
	 */
	public static void checkSeasonEnd(final List<Team> teams, final ConstraintViolation violations)
	{
		GregorianCalendar cal = new GregorianCalendar();
		int[] weeks = new int[54];

		for (Team t : teams)
		{
			final GameDate gameDate = t.m_games[t.m_games.length / 2 - 1].getDate();

			cal.setTime(gameDate);
			weeks[cal.get(Calendar.WEEK_OF_YEAR)]++;
		}

		int lastWeek = -1, maxWeek = -1;

		for (int i = weeks.length - 1; i >= 0; i--)
		{
			if (weeks[i] > 0)
			{
				if (lastWeek == -1)
					lastWeek = i;
				if (maxWeek == -1)
					maxWeek = i;
				else if (weeks[maxWeek] < weeks[i])
					maxWeek = i;
			}
		}

		if (teams.size() % 2 == 0)
			violations.incompleteLastDaysWT += teams.size() - weeks[maxWeek];
		else
			violations.incompleteLastDaysWT += Math.max(0, teams.size() - weeks[maxWeek] - 1);

		if (maxWeek != lastWeek && weeks[lastWeek] <= teams.size() / 2)
			violations.incompleteLastDaysWT *= 2;

		weeks = new int[54];

		for (Team t : teams)
		{
			final GameDate gameDate = t.m_games[t.m_games.length - 1].getDate();

			cal.setTime(gameDate);
			weeks[cal.get(Calendar.WEEK_OF_YEAR)]++;
		}

		lastWeek = -1;
		maxWeek = -1;

		for (int i = weeks.length - 1; i >= 0; i--)
		{
			if (weeks[i] > 0)
			{
				if (lastWeek == -1)
					lastWeek = i;
				if (maxWeek == -1)
					maxWeek = i;
				else if (weeks[maxWeek] < weeks[i])
					maxWeek = i;
			}
		}

		if (teams.size() % 2 == 0)
			violations.incompleteLastDaysST += teams.size() - weeks[maxWeek];
		else
			violations.incompleteLastDaysST += Math.max(0, teams.size() - weeks[maxWeek] - 1);

		if (maxWeek != lastWeek && weeks[lastWeek] <= teams.size() / 2)
			violations.incompleteLastDaysST *= 2;
	}
}
