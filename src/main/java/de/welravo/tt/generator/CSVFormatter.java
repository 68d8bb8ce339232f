/*
 * Writes a schedule as semicolon-separated lines and reads such lines back to set game dates.
 * format sorts the games, skips those outside the enabled terms, and writes date, time, home team,
 * guest team and an optional conflict marker per game, then a "#" penalty line. parse builds the
 * teams from the wishes stream, then finds each plan line's home game by team names and sets its
 * date.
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

/**
 * This class generates a CSV file containing the schedule in an easily
 * machine-readable format.
 * 
 */
public class CSVFormatter extends ScheduleFormatter {

	/**
	 * The pattern contains a semicolon, so one format call yields the first two CSV fields, e.g.
	 * "03.10.2015;19:30".
	 */
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat(
			"dd.MM.yyyy;HH:mm");

	public CSVFormatter(Date mid) {
		super(mid);
	}

	/**
	 * Generates the formatted output.
	 *
	 * @param name
	 *            Name of the association
	 * @param games
	 *            List of games
	 * @param penalties
	 *            Associated penalties
	 * @param conflictGames
	 *            Set of games which cause conflicts (can be <tt>null</tt>)
	 * @return Formatted string
	 */
	@Override
	public String format(String name, List<Game> games,
			ConstraintViolation penalties, Set<Game> conflictGames) {
		// Sorts the caller's list in place; the index i passed to fixHomeCoupleDates refers to
		// this sorted order.
		Collections.sort(games, GAME_DATE_COMPARATOR);
		StringBuffer buf = new StringBuffer(65535);

		for (int i = 0; i < games.size(); i++) {
			Game game = games.get(i);

			// A game dated exactly at m_mid is neither before nor after it, so it passes both
			// filters.
			if (!m_showWinterTerm && game.getDate().before(m_mid))
				continue;
			if (!m_showSummerTerm && game.getDate().after(m_mid))
				continue;

			Date time = fixHomeCoupleDates(games, i);
			buf.append(DATE_FORMATTER.format(time)).append(';');

			buf.append(game.getHomeTeam()).append(';');
			buf.append(game.getGuestTeam());

			if (conflictGames != null && conflictGames.contains(game))
				buf.append(";conflict");

			buf.append('\n');
		}

		buf.append("# " + penalties + "\n");
		return buf.toString();
	}

	@Override
	public List<Team> parse(InputStream wishes, InputStream plan,
			Configuration conf) throws Exception {
		InputParser pe = new InputParser(wishes, conf);
		pe.reset();

		// Replaces the term boundary given to the constructor, so later format calls on this
		// instance split terms at the parsed date.
		m_mid = pe.getOfficialSeasonMid();

		List<Team> teams = pe.getTeams();

		Map<String, Team> teamMap = new HashMap<String, Team>();

		for (Team t : teams)
			teamMap.put(t.getName(), t);

		String line;
		BufferedReader in = new BufferedReader(new InputStreamReader(plan));

		while ((line = in.readLine()) != null) {
			String[] parts = line.split(";");
			// Lines with fewer than four fields, such as blank lines, are skipped.
			if (parts.length < 4)
				continue;

			Team homeTeam = teamMap.get(parts[2]);
			if (homeTeam == null)
				throw new IllegalArgumentException("Heimannschaft '"
						+ parts[2] + "' existiert nicht");
			Team guestTeam = teamMap.get(parts[3]);
			if (guestTeam == null)
				throw new IllegalArgumentException("Gastmannschaft '"
						+ parts[3] + "' existiert nicht");

			Game g = homeTeam.getHomeGame(guestTeam);
			// The split on ";" separated date and time, so they are rejoined to fit the two-field
			// pattern.
			Date day = DATE_FORMATTER.parse(parts[0] + ";" + parts[1]);

			g.setDate(day);
		}

		return teams;
	}
}
