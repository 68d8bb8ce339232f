/*
 * Renders a schedule as plain text grouped by team, and reads such text back to set game dates.
 * format takes every home team seen in the games and sorts them. For each team it prints a centred
 * name banner, then that team's games in date order, each tagged home or away and prefixed with "
 * ! " when listed in conflictGames. Games are dropped according to the winter and summer term
 * flags relative to m_mid, and a final "#" line holds the penalty summary. parse builds the teams
 * from the wishes input, then matches each schedule line against GAME_PATTERN and stores the
 * parsed date on the home team's game against the guest.
 */
package de.welravo.tt.generator;

import de.welravo.tt.generator.gui.Configuration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeamwiseFormatter extends ScheduleFormatter
{
    /**
     * The three formats share a column width: the 15 spaces before HH:mm in TIME_FORMATTER equal
     * "EE dd.MM.yyyy, " when the weekday abbreviation is two characters, so time-only lines line
     * up under full dates.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat(
            "EE dd.MM.yyyy, HH:mm ");
    private static final DateFormat DAY_FORMATTER = new SimpleDateFormat(
            "EE dd.MM.yyyy");
    private static final DateFormat TIME_FORMATTER = new SimpleDateFormat(
            "               HH:mm ");

    /**
     * After the conflict marker, group 1 is the date and time in DATE_FORMATTER's shape without its
     * trailing space, group 2 marks home or away, groups 3 and 4 are the home and guest team names.
     */
    public static final Pattern GAME_PATTERN = Pattern
            .compile("^ [ !] ((?:Mo|Di|Mi|Do|Fr|Sa|So) \\d{2,2}\\.\\d{2,2}\\.\\d{4,4}, \\d{2,2}:\\d{2,2}) \\[([HA])\\] (.+?) - (.+)$");


    public TeamwiseFormatter(Date mid)
    {
        super(mid);
    }

    @Override
    public String format(String name, List<Game> games, ConstraintViolation penalties,
            Set<Game> conflictGames)
    {
        // Teams come from the home side of each game; the set drops repeats before they are sorted
        // by Team's natural order.
        Set<Team> teams = new HashSet<Team>();
        for (Game game : games)
            teams.add(game.getHomeTeam());
        List<Team> sortedTeams = new ArrayList<Team>(teams);
        Collections.sort(sortedTeams);

        GregorianCalendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.MONDAY);

        StringBuilder buf = new StringBuilder(65535);
        for (Team team : sortedTeams)
        {
            List<Game> teamGames = new ArrayList<Game>(team.getGames());
            Collections.sort(teamGames, GAME_DATE_COMPARATOR);

            // Seeds lastWeek with the first game's week; a team with no games makes get(0) throw
            // IndexOutOfBoundsException.
            cal.setTime(teamGames.get(0).getDate());
            int lastWeek = cal.get(Calendar.WEEK_OF_YEAR);

            int padding = (80 - team.getName().length() - 2) / 2;
            buf
                    .append("================================================"
                            .substring(0, padding)
                            + " "
                            + team
                            + " "
                            + "================================================"
                                    .substring(0, padding) + "\n");
            // Starts empty so the first game always prints its full date.
            String lastDay = "";
            for (int i = 0; i < teamGames.size(); i++)
            {
                Game game = teamGames.get(i);
                // A game dated exactly at m_mid passes both tests and is always shown.
                if (!m_showWinterTerm && game.getDate().before(m_mid)
                        || !m_showSummerTerm && game.getDate().after(m_mid))
                    continue;

                // Week, day and printed time all use the time fixHomeCoupleDates returns for
                // position i, not game.getDate().
                Date time = fixHomeCoupleDates(teamGames, i);
                cal.setTime(time);
                int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);

                // A separator is written only when the week number drops below the previous one,
                // as from week 52 to week 1 across a year change.
                if (i > 0 && lastWeek > currentWeek)
                    buf
                            .append("----------------------------------------------------------------------\n");
                lastWeek = currentWeek;

                // " ! " is the second choice of the "[ !]" group in GAME_PATTERN, so marked lines
                // still parse.
                if (conflictGames != null && conflictGames.contains(game))
                    buf.append(" ! ");
                else
                    buf.append("   ");

                // A later game on the same day prints only its time.
                if (lastDay.equals(DAY_FORMATTER.format(time)))
                    buf.append(TIME_FORMATTER.format(time));
                else
                    buf.append(DATE_FORMATTER.format(time));
                lastDay = DAY_FORMATTER.format(time);

                // Reference comparison: the tag is [H] only when this very Team object is the home
                // team.
                if (game.getHomeTeam() == team)
                    buf.append("[H] ");
                else
                    buf.append("[A] ");
                buf.append(game.getHomeTeam() + " - " + game.getGuestTeam());
                buf.append('\n');
            }
            buf.append('\n');
        }
        buf.append("# " + penalties + "\n");
        return buf.toString();
    }

    @Override
    public List<Team> parse(InputStream wishes, InputStream schedule, Configuration config)
            throws Exception
    {
        InputParser parser = new InputParser(wishes, config);
        parser.reset();
        List<Team> teams = parser.getTeams();

        // Keyed by name; when two teams share a name, only the later one is reachable.
        Map<String, Team> teamMap = new HashMap<String, Team>();
        for (Team team : teams)
            teamMap.put(team.getName(), team);

        BufferedReader in = new BufferedReader(new InputStreamReader(schedule));
        String line;
        while ((line = in.readLine()) != null)
        {
            Matcher matcher = GAME_PATTERN.matcher(line);
            // Home and away lines both count: the second game of a day shows only its time, so a
            // home couple's second game is dated by the guest's away line.
            if (matcher.matches())
            {
                // The lazy group 3 splits at the first " - ": "A - B - C" gives home "A" and guest
                // "B - C".
                Team homeTeam = teamMap.get(matcher.group(3));
                if (homeTeam == null)
                    throw new IllegalArgumentException("Heimannschaft '" + matcher.group(3)
                            + "' existiert nicht");
                Team guestTeam = teamMap.get(matcher.group(4));
                if (guestTeam == null)
                    throw new IllegalArgumentException("Gastmannschaft '" + matcher.group(4)
                            + "' existiert nicht");

                Game game = homeTeam.getHomeGame(guestTeam);
                // DATE_FORMATTER's pattern ends in a space, which the captured date lacks.
                Date day = DATE_FORMATTER.parse(matcher.group(1) + " ");
                game.setDate(day);
            }
        }

        // The returned teams are the parser's own objects, now carrying the dates found in the
        // schedule; games with no matching line keep the date they had.
        return teams;
    }
}
