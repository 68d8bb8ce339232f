/*
 * Prints a schedule as a name line, a blank line, one line per shown game in date order and a
 * penalty footer, and reads such a listing back onto the games of the wishes. format and parse
 * share DATE_FORMATTER, and GAME_PATTERN mirrors the marker column, the date and the separators
 * that format writes. parse must get the wishes too, because it sets dates only on games that the
 * InputParser has built.
 */
package de.welravo.tt.generator;

import de.welravo.tt.generator.gui.Configuration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the games in date order, one line each, and reads such a listing back.
 */
public class StandardFormatter extends ScheduleFormatter
{
	/**
	 * Without a season mid; shows every game.
	 */
	public static final StandardFormatter instance = new StandardFormatter(null);

	/**
	 * Used by format and parse alike, so what one prints the other reads back.
	 */
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("EE dd.MM.yyyy, HH:mm");

	/**
	 * Group 1 is the date and time in DATE_FORMATTER's shape, groups 2 and 3 are the home and
	 * guest team names.
	 */
	private static final Pattern GAME_PATTERN = Pattern
	        .compile("^ [ !] ((?:Mo|Di|Mi|Do|Fr|Sa|So) \\d{2}\\.\\d{2}\\.\\d{4}, \\d{2}:\\d{2})  (.+?) - (.+)$");

	/**
	 * mid may be null, as for instance; then both term filters must stay on, since format compares
	 * dates against m_mid only when a term is hidden.
	 */
	public StandardFormatter(final Date mid)
	{
		super(mid);
	}

	@Override
	public String format(final String name, final List<Game> games, final ConstraintViolation penalties,
	        final Set<Game> conflictGames)
	{
		// Sorts the caller's list in place. fixHomeCoupleDates needs this order to find the
		// earlier game of a couple just above index i.
		Collections.sort(games, GAME_DATE_COMPARATOR);
		final StringBuilder buf = new StringBuilder(65535);
		// Games start on the third line, after the name and an empty line.
		buf.append(name).append("\n\n");

		for (int i = 0; i < games.size(); i++)
		{
			final Game game = games.get(i);
			// A game exactly at m_mid passes both filters, because before and after are both false
			// for it.
			if (!m_showWinterTerm && game.getDate().before(m_mid) || !m_showSummerTerm && game.getDate().after(m_mid))
				continue;

			// Every line gets three characters before the date, so the [ !] column of GAME_PATTERN
			// can read the conflict mark.
			buf.append(conflictGames != null && conflictGames.contains(game) ? " ! " : "   ");
			// If two home games of one team are both at 15:00, the one sorted second prints as
			// 19:00; the game's own date is not changed.
			buf.append(DATE_FORMATTER.format(fixHomeCoupleDates(games, i))).append("  ");
			buf.append(game.getHomeTeam().getName()).append(" - ").append(game.getGuestTeam().getName());
			buf.append('\n');
		}

		// GAME_PATTERN does not match this footer, so parse skips it just as it skips the header.
		buf.append("# " + penalties + "\n");
		return buf.toString();
	}

	@Override
	public List<Team> parse(final InputStream wishes, final InputStream schedule, final Configuration config)
	        throws Exception
	{
		final InputParser parser = new InputParser(wishes, config);
		parser.reset();
		// The wishes' season mid replaces the mid given to the constructor.
		m_mid = parser.getOfficialSeasonMid();
		final List<Team> teams = parser.getTeams();

		// Names are the keys, so if two teams have the same name, the later one wins.
		final Map<String, Team> teamMap = new HashMap<String, Team>();
		for (final Team team : teams)
			teamMap.put(team.getName(), team);

		final BufferedReader in = new BufferedReader(new InputStreamReader(schedule));
		String line;
		while ((line = in.readLine()) != null)
		{
			final Matcher matcher = GAME_PATTERN.matcher(line);
			if (!matcher.matches())
				continue;

			// An unknown name ends the read, but dates already set on earlier games stay set.
			final Team homeTeam = teamMap.get(matcher.group(2));
			if (homeTeam == null)
				throw new IllegalArgumentException("Heimannschaft '" + matcher.group(2) + "' existiert nicht");
			final Team guestTeam = teamMap.get(matcher.group(3));
			if (guestTeam == null)
				throw new IllegalArgumentException("Gastmannschaft '" + matcher.group(3) + "' existiert nicht");

			// A possible date at exactly this time gets its index. A printed 19:00 of a home
			// couple matches none, so the first possible date on that day is taken, with its own
			// time. With no possible date on that day, the read date is kept with index -1.
			homeTeam.getHomeGame(guestTeam).setDate(DATE_FORMATTER.parse(matcher.group(1)));
		}

		return teams;
	}
}
