/*
 * Writes a schedule as an XML document and reads one back to date the games. format sorts the
 * given list in place by date and skips games outside the shown terms relative to m_mid. It emits
 * one self-closing game element per remaining game, holding team names and IDs, day, time, term,
 * an optional conflict flag and seconds since the epoch, and ends with the penalty summary as an
 * XML comment. parse takes teams and m_mid from the wishes input, then reads every game element
 * and sets the home team's game against the guest to the joined day and time.
 */
package de.welravo.tt.generator;

import de.welravo.tt.generator.gui.Configuration;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLFormatter extends ScheduleFormatter
{
    /**
     * DAY_FORMATTER and TIME_FORMATTER output joined by a space has DATE_FORMATTER's shape, which
     * lets parse read back what format wrote.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final DateFormat DAY_FORMATTER = new SimpleDateFormat("dd.MM.yyyy");
    private static final DateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm");


    public XMLFormatter(Date mid)
    {
        super(mid);
    }

    @Override
    public String format(String name, List<Game> games, ConstraintViolation penalties,
            Set<Game> conflictGames)
    {
        Collections.sort(games, GAME_DATE_COMPARATOR);
        StringBuffer buf = new StringBuffer(65535);
        // The declared iso-8859-15 only holds if the caller encodes the returned string in that
        // charset.
        buf.append("<?xml version=\"1.0\" encoding=\"iso-8859-15\"?>\n");
        buf.append("<TT name=\"" + escape(name) + "\">\n");
        buf.append("\t<schedule>\n");
        for (int i = 0; i < games.size(); i++)
        {
            Game game = games.get(i);
            if (!m_showWinterTerm && game.getDate().before(m_mid) || !m_showSummerTerm
                    && game.getDate().after(m_mid))
                continue;
            
            // All date attributes use the time fixHomeCoupleDates returns for position i.
            Date time = fixHomeCoupleDates(games, i);

            buf.append("\t\t<game homeTeam=\""
                    + escape(game.getHomeTeam().getName())
                    + "\" homeTeamID=\""
                    + game.getHomeTeam().getID()
                    + "\" ");
            buf.append("guestTeam=\""
                    + escape(game.getGuestTeam().getName())
                    + "\" guestTeamID=\""
                    + game.getGuestTeam().getID()
                    + "\" ");
            buf.append("day=\"" + DAY_FORMATTER.format(time) + "\"");
            buf.append(" time=\"" + TIME_FORMATTER.format(time) + "\"");
            // The term attribute comes from the game itself, not from the adjusted time.
            buf.append(" term=\"" + (game.inWinterTerm() ? "VR" : "RR") + "\"");
            if (conflictGames != null && conflictGames.contains(game))
                buf.append(" conflict=\"true\"");
            // Integer division drops milliseconds: 1999 ms gives 1.
            buf.append(" unixtime=\"" + (time.getTime() / 1000) + "\" />\n");
        }

        // parse reads only game elements, so this summary is never read back.
        buf.append("\t\t<!-- " + penalties + " -->\n");
        buf.append("\t</schedule>\n");
        buf.append("</TT>\n");
        return buf.toString();
    }

    private static String escape(String text)
    {
        // & is replaced first so the entities added for < and " are not escaped again: A&<B
        // becomes A&amp;&lt;B. Only double-quoted attributes are written, so > and ' are left
        // alone.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    @Override
    public List<Team> parse(InputStream wishes, InputStream schedule, Configuration config)
            throws Exception
    {
        InputParser parser = new InputParser(wishes, config);
        parser.reset();
        // Replaces the m_mid given to the constructor, so later term filtering uses the season mid
        // from the input.
        m_mid = parser.getOfficialSeasonMid();
        
        List<Team> teams = parser.getTeams();

        Map<String, Team> teamMap = new HashMap<String, Team>();
        for (Team team : teams)
        {
            teamMap.put(team.getName(), team);
        }

        DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so no external entities are resolved
        xmlFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder xmlParser = xmlFactory.newDocumentBuilder();
        InputSource src = new InputSource(schedule);

        Element root = xmlParser.parse(src).getDocumentElement();
        // Matches game elements at any depth, in document order, not only those under schedule.
        NodeList games = root.getElementsByTagName("game");
        for (int i = 0; i < games.getLength(); i++)
        {
            Element game = (Element) games.item(i);
            Team homeTeam = teamMap.get(game.getAttribute("homeTeam"));
            // An unknown name aborts parsing, but games read earlier keep their new dates.
            if (homeTeam == null)
                throw new IllegalArgumentException("Heimannschaft '"
                        + game.getAttribute("homeTeam") + "' existiert nicht");
            Team guestTeam = teamMap.get(game.getAttribute("guestTeam"));
            if (guestTeam == null)
                throw new IllegalArgumentException("Gastmannschaft '"
                        + game.getAttribute("guestTeam") + "' existiert nicht");

            Game scheduledGame = homeTeam.getHomeGame(guestTeam);
            // The unixtime and term attributes are not read; day and time alone give the date.
            Date day = DATE_FORMATTER.parse(game.getAttribute("day") + " "
                    + game.getAttribute("time"));
            scheduledGame.setDate(day);
        }

        return teams;
    }
}
