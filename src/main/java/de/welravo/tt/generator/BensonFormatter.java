package de.welravo.tt.generator;

import de.welravo.tt.generator.gui.Configuration;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class can write out a schedule in the Benson CSV format. It can only
 * output data, it cannot read them.
 * 
 */
public class BensonFormatter extends ScheduleFormatter {

	/**
	 * SimpleDateFormat is not thread-safe, and these shared instances are used without locking, so
	 * concurrent format calls can corrupt output.
	 */
	private static final DateFormat YEAR_FORMATTER = new SimpleDateFormat(
			"yyyy");

	private static final DateFormat WEEKDAY_FORMATTER = new SimpleDateFormat(
			"EEEE");

	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat(
			"dd.MM.yyyy");

	private static final DateFormat TIME_FORMATTER = new SimpleDateFormat(
			"HH:mm");

	/**
	 * Initialises a new formatter.
	 *
	 * @param mid
	 *            Date where the winter season ends and the summer season begins
	 */
	public BensonFormatter(Date mid) {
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
		// Sorts the caller's list in place; the numbering and season span below rely on this
		// order.
		Collections.sort(games, GAME_DATE_COMPARATOR);
		StringBuffer buf = new StringBuffer(16384);

		// Games are sorted by date, so the first and last give the season span; two years 2012 and
		// 2013 give "2012/13". An empty list throws here.
		String season = YEAR_FORMATTER.format(games.get(0).getDate()) + "/"
				+ YEAR_FORMATTER.format(games.get(games.size() - 1).getDate())
						.substring(2);

		// Each header line is padded with semicolons to the same column count as the data rows.
		buf.append("Verband " + name + ";;;;;;;;;;;;;;\n");
		buf.append("Terminliste der (Vor/R\u00fcck)Runde  Saison: " + season
				+ " Aufsteiger: X" + " Absteiger: Y;;;;;;;;;;;;;;\n");
		buf.append("Klassenl.: ;;;;;;;;;;;;;;\n");
		buf.append("E-mail: Handy: Fax: ;;;;;;;;;;;;;;\n");
		buf.append("Nr.;Vor/R\u00fcck;Tag;;Datum;;Uhrzeit;HeimVereinNr;H e i m-Mannschaft;"
				+ "GastVereinNr;G a s t-Mannschaft;HeimMannschaftNr;GastMannschaftNr;Ergebnisse;\n");

		for (int i = 0; i < games.size(); i++) {
			Game game = games.get(i);

			// A game exactly at the mid is never skipped by either filter.
			if (!m_showWinterTerm && game.getDate().before(m_mid))
				continue;
			if (!m_showSummerTerm && game.getDate().after(m_mid))
				continue;

			Date time = fixHomeCoupleDates(games, i);
			// The number is the position in the sorted list, not the count of written rows, so
			// filtered games leave gaps.
			buf.append((i + 1) + ";");

			// Season flag: 0 for games before the season mid, 1 otherwise, so a game exactly at
			// the mid counts as the second half.
			buf.append(game.getDate().before(m_mid) ? "0;" : "1;");

			buf.append(WEEKDAY_FORMATTER.format(time) + ";;");
			buf.append(DATE_FORMATTER.format(time) + ";;");
			buf.append(TIME_FORMATTER.format(time) + ";");

			// Club numbers are written as 0 in both club columns.
			buf.append("0;");
			buf.append(game.getHomeTeam().getName() + ";");
			buf.append("0;");
			buf.append(game.getGuestTeam().getName() + ";");
			buf.append(game.getHomeTeam().getID() + ";");
			buf.append(game.getGuestTeam().getID() + ";");
			buf.append(";\n");

		}

		return buf.toString();
	}

	@Override
	public List<Team> parse(InputStream wishes, InputStream plan,
			Configuration conf) throws Exception {
		throw new UnsupportedOperationException(
				"Parsing Benson not yet implemented");
	}
}
