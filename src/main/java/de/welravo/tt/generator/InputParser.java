/*
 * Reads a schedule input document, validated against a bundled XML schema, into teams and games
 * for the schedule generator. The constructor parses and validates the document once, reads the
 * season dates, applies settings and penalty weights to static fields of ConstraintViolation and
 * Game, and records global no-game and mandatory days. Callers may then adjust term bounds and
 * flags through the setters and must call reset, which rebuilds the team list, team map and game
 * list from the kept DOM tree; getTeams and getGames return null before the first reset. All
 * lookups go through cached XPath expressions bound to the tt namespace prefix, and problems found
 * while building are summed up in the OK/WARN/ERROR bit flags returned by dataStatus.
 */
package de.welravo.tt.generator;

import de.welravo.tt.generator.gui.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An instance holds one parsed document; reset may be called again after changing settings, since
 * it always starts from fresh team and game collections.
 */
public class InputParser {

  /**
   * Filled only by reset; each call assigns new lists rather than clearing these, so lists handed
   * out earlier keep their old contents.
   */
  private List<Team> m_teams;
  private List<Game> m_games;
  /**
   * Taken from the root element's from, until and mid attributes; mid splits the winter term
   * (dates strictly before it) from the summer term.
   */
  private final Date m_officialSeasonStart, m_officialSeasonEnd, m_officialSeasonMid;
  /**
   * Start as the two official halves and can be narrowed through the setters; parseTeams and
   * addAllGames read them, so a change takes effect at the next reset.
   */
  private Date m_manualWinterTermStart, m_manualWinterTermEnd, m_manualSummerTermStart,
      m_manualSummerTermEnd;

  /**
   * Which terms reset should generate and whether each pairing is played twice per team; read
   * during reset.
   */
  private boolean m_winterTermSchedule = true, m_summerTermSchedule = true,
      m_doubleRound = false;
  /**
   * Passed to every Game built in addAllGames; its contents are controlled by ignoreNoWeekGame and
   * resetIgnoreNoWeekGame.
   */
  private final Set<Game> m_ignoreNoWeekGames = new HashSet<Game>();
  /**
   * Every day of each global noGame range, filled once in the constructor.
   */
  private final List<Date> m_noGameDays = new ArrayList<Date>();
  /**
   * Days from the mandatoryDay elements, exposed as this same list by getMandatoryGameDays.
   */
  private final List<Date> m_mandatoryGameDays = new ArrayList<Date>();
  /**
   * The root gender attribute; parseSisterTeamGames only looks at sister teams of this gender.
   */
  private final String m_gender;
  /**
   * Passed to Team.addRoadCoupleGame for each road couple wish.
   */
  private boolean m_specialRoadCoupleTreatment;
  /**
   * Set from the ignoreOtherLeagues setting or its setter; when true, sister team games and
   * same-club clashes are skipped and coupled home games are always allowed.
   */
  private boolean m_ignoreOtherLeagues = false;

  /**
   * True when the existing schedule has exactly n*(n-1) games for n teams; fixed at construction.
   */
  private final boolean m_hasExistingSchedule;
  private final Element m_tt;
  private final Element m_settingsNode;
  private final String m_name;
  /**
   * Compiled XPath expressions keyed by their exact text, filled by getXPathExpression.
   */
  private final Map<String, XPathExpression> m_xpathExpressionCache = new HashMap<String, XPathExpression>();
  private final static Logger logger = Logger.getLogger(InputParser.class.getName());
  /**
   * One calendar shared by the day-range loops in several methods; each loop sets its start time
   * before stepping.
   */
  private final GregorianCalendar m_cal = new GregorianCalendar();
  /**
   * The first pattern reads season, range and single-day attributes; the second reads a day and a
   * time joined by a comma and a space, which is how callers concatenate the day and time
   * attributes.
   */
  private static final DateFormat DATE_PARSER = new SimpleDateFormat("dd.MM.yyyy"),
          TIME_PARSER = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

  private static final XPathFactory XPATH_FAC = XPathFactory.newInstance();
  /**
   * Bit set of OK, WARN and ERROR, cleared at the start of each reset.
   */
  private int m_dataStatus = OK;
  private final Configuration m_config;

  static {
    // On Sun VMs use the default DTM manager implementation
    if ("Sun Microsystems Inc.".equals(System.getProperty("java.vm.vendor"))) {
      // Selects the DTM manager implementation through a system property, only when the VM vendor
      // string equals the given value; being a system property, it applies to the whole VM.
      System.setProperty("com.sun.org.apache.xml.internal.dtm.DTMManager", "com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");
    }
  }

  public InputParser(InputStream input, Configuration config) throws ParserConfigurationException,
      SAXException, IOException, ParseException {
    m_config = config;
    DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
    // Validation happens during parse against SCHEMA, loaded by the static initializer before any
    // instance exists; namespace awareness is needed both for the schema and for the tt-prefixed
    // XPath queries.
    fac.setSchema(SCHEMA);
    fac.setNamespaceAware(true);
    // Any document containing a DOCTYPE declaration is refused by the parser.
    fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder parser = fac.newDocumentBuilder();
    // A schema violation is reported as an error, which is rethrown so the input is refused.
    parser.setErrorHandler(new DefaultHandler() {
      @Override
      public void error(SAXParseException ex) throws SAXException {
        throw ex;
      }
    });
    InputSource src = new InputSource(input);
    m_tt = parser.parse(src).getDocumentElement();
    m_name = m_tt.getAttribute("name");

    // Each parse throws ParseException when the attribute doesn't match dd.MM.yyyy, so
    // construction fails for such a document.
    m_officialSeasonStart = DATE_PARSER.parse(m_tt.getAttribute("from"));
    m_officialSeasonEnd = DATE_PARSER.parse(m_tt.getAttribute("until"));
    m_officialSeasonMid = DATE_PARSER.parse(m_tt.getAttribute("mid"));

    // Manual term bounds default to the official halves, meeting at mid.
    m_manualWinterTermStart = m_officialSeasonStart;
    m_manualWinterTermEnd = m_officialSeasonMid;
    m_manualSummerTermStart = m_officialSeasonMid;
    m_manualSummerTermEnd = m_officialSeasonEnd;

    m_gender = m_tt.getAttribute("gender");

    // Sets a static field on Game, so the weekend rule chosen from the league name applies to
    // every Game in the VM, not only to this document's games.
    if (m_name.contains("Bayernliga") || m_name.contains("Landesliga") || m_name.contains("Oberliga")) {
      Game.weekendDefinition = Game.WeekendDefinition.SaturdayToSunday;
    } else {
      Game.weekendDefinition = Game.WeekendDefinition.FridayToSunday;
    }

    // Evaluate settings and penalty nodes
    m_settingsNode = xpathElement("/tt:TT/tt:settings");
    // Both blocks are optional; an absent node gives null and leaves ConstraintViolation's static
    // values as they were.
    if (m_settingsNode != null) {
      parseSettings(m_settingsNode);
    }
    Element penalties = xpathElement("/tt:TT/tt:penalties");
    if (penalties != null) {
      parsePenalties(penalties);
    }

    // Evaluate all global non-game days
    NodeList noGameDays = xpathNodeList("/tt:TT/tt:noGameDays/tt:noGame");
    for (int i = 0; i < noGameDays.getLength(); i++) {
      Element ng = (Element) noGameDays.item(i);
      Date from = DATE_PARSER.parse(ng.getAttribute("from"));
      Date until = DATE_PARSER.parse(ng.getAttribute("until"));
      // Adds each day from 'from' onward and stops before 'until'; the do-while adds 'from' even
      // when it isn't before 'until'. Example: from day D to day D+3 stores D, D+1 and D+2.
      m_cal.setTime(from);
      do {
        m_noGameDays.add(m_cal.getTime());
        m_cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
      } while (m_cal.getTime().compareTo(until) < 0);
    }

    // Evaluate mandatory game days
    NodeList mandatoryGameDays = xpathNodeList("/tt:TT/tt:mandatoryGameDays/tt:mandatoryDay");
    for (int i = 0; i < mandatoryGameDays.getLength(); i++) {
      Element mgd = (Element) mandatoryGameDays.item(i);
      Date day = DATE_PARSER.parse(mgd.getAttribute("day"));
      m_mandatoryGameDays.add(day);
    }

    // Evaluate the existing schedule nodes
    NodeList existingSchedule = xpathNodeList("/tt:TT/tt:existingSchedule/tt:game");
    NodeList teams = xpathNodeList("/tt:TT/tt:teams/tt:team");
    // Example: 10 teams need 10*9 = 90 games, one with each team at home for every pair; any other
    // count leaves the flag false.
    m_hasExistingSchedule = existingSchedule.getLength() == teams.getLength()
            * (teams.getLength() - 1);
  }

  /**
   * Walks the direct children of the penalties element and stores each known element's text,
   * parsed as a float, in a static weight of ConstraintViolation, so the weights hold for all
   * later checks. Text and comment nodes have names starting with '#' and are skipped; other
   * unknown names are reported on standard error. Non-numeric text makes Float.parseFloat throw
   * NumberFormatException, which escapes the constructor.
   */
  private void parsePenalties(Element penalties) {
    for (Node n = penalties.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("twoGamesPerDay".equals(n.getNodeName())) {
        ConstraintViolation.setTwoGamesPerDayWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("unbalancedGamesPerRound".equals(n.getNodeName())) {
        ConstraintViolation.setUnbalancedGamesPerRoundWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("unbalancedHomeGamesPerRound".equals(n.getNodeName())) {
        ConstraintViolation.setUnbalancedHomeGamesPerRoundWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("opponentTwicePerRound".equals(n.getNodeName())) {
        ConstraintViolation.setOpponentTwicePerRoundWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("tooManyHomeGamesPerDay".equals(n.getNodeName())) {
        ConstraintViolation.setTooManyHomeGamesWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("noMandatoryGame".equals(n.getNodeName())) {
        ConstraintViolation.setNoMandatoryGameWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("noRoadCouple".equals(n.getNodeName())) {
        ConstraintViolation.setNoRoadCoupleWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("noHardHomeCouple".equals(n.getNodeName())) {
        ConstraintViolation.setNoHardHomeCoupleWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("optionalHomeCouple".equals(n.getNodeName())) {
        ConstraintViolation.setNoSoftHomeCoupleWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("noHomeRoadAlternation".equals(n.getNodeName())) {
        ConstraintViolation.setNoHomeRoadAlternationWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("counterGameGapTooSmall".equals(n.getNodeName())) {
        ConstraintViolation.setCounterGameGapTooSmallWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("noSoftHomeCouple".equals(n.getNodeName())) {
        ConstraintViolation.setNoSoftHomeCoupleWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("gameGapTooSmall".equals(n.getNodeName())) {
        ConstraintViolation.setGameGapTooSmallWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("gameGapTooBig".equals(n.getNodeName())) {
        ConstraintViolation.setGameGapTooBigWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("sisterTeamGameClash".equals(n.getNodeName())) {
        ConstraintViolation.setSisterTeamGameClashWeight(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if ("justiceFactor".equals(n.getNodeName())) {
        ConstraintViolation.setJusticeFactor(Float.parseFloat(n.getFirstChild().getNodeValue()));
      } else if (!n.getNodeName().startsWith("#")) {
        System.err.println("Unknown penalty '" + n.getNodeName() + "'");
      }
    }
  }

  /**
   * Same walk as parsePenalties over the settings element: integer settings go to static fields of
   * ConstraintViolation, and the flags become true only for the exact text 'true'.
   * ignoreOtherLeagues is kept per instance, so a later call to its setter overrides it.
   */
  private void parseSettings(Element settings) {
    for (Node n = settings.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("ignoreOtherLeagues".equals(n.getNodeName())) {
        m_ignoreOtherLeagues = "true".equals(n.getFirstChild().getNodeValue());
      } else if ("minGameDateDiff".equals(n.getNodeName())) {
        ConstraintViolation.minGameDateDiff = Integer.parseInt(n.getFirstChild().getNodeValue());
      } else if ("maxGameDateDiff".equals(n.getNodeName())) {
        ConstraintViolation.maxGameDateDiff = Integer.parseInt(n.getFirstChild().getNodeValue());
      } else if ("weekendBetweenGames".equals(n.getNodeName())) {
        ConstraintViolation.weekendBetweenGames = "true".equals(n.getFirstChild().getNodeValue());
      } else if ("maxUnevenHomeGames".equals(n.getNodeName())) {
        ConstraintViolation.maxUnevenHomeGames = Integer.parseInt(n.getFirstChild().getNodeValue());
      } else if ("maxNoAlteration".equals(n.getNodeName())) {
        ConstraintViolation.maxNoAlteration = Integer.parseInt(n.getFirstChild().getNodeValue());
      } else if ("minimumHomeRoadGap".equals(n.getNodeName())) {
        ConstraintViolation.minimumHomeRoadGap = Integer.parseInt(n.getFirstChild().getNodeValue());
      } else if (!n.getNodeName().startsWith("#")) {
        System.err.println("Unknown penalty '" + n.getNodeName() + "'");
      }
    }
  }

  /**
   * Resets the parser and rebuilds teams and games from the input. The following
   * things happen when reparsing:
   * <ul>
   * <li> Creation of the teams, their game days and sister team games
   * <li> Adding global noGameDays to the teams
   * <li> Adding predefined games
   * <li> Adding games of the existing schedule for terms that are not generated
   * <li> Adding all games to the respective teams
   * <li> Adding road couple games
   * </ul>
   * @throws ParseException Is thrown when game dates are invalidly formated
   */
  public void reset()
          throws ParseException {
    // The team map must exist before parseTeams fills it and before the game parsers look names up
    // in it.
    m_teams = new ArrayList<Team>();
    m_games = new ArrayList<Game>();
    m_teamMap = new HashMap<String, Team>();
    m_dataStatus = OK;

    // Teams come first because every later step resolves team names through m_teamMap.
    parseTeams();

    assignGlobalNoGameDays();

    // Elements naming unknown teams are left out, so this list may be shorter than the element
    // count.
    List<Game> predefinedGames = parsePredefinedGames(
            xpathNodeList("/tt:TT/tt:predefinedGames/tt:game"));

    List<Game> existingScheduleGames = parsePredefinedGames(
            xpathNodeList("/tt:TT/tt:existingSchedule/tt:game"));
    // Games of a term that is not generated are taken from the existing schedule
    for (Game game : existingScheduleGames) {
      // A game exactly on the mid date counts as summer, since only dates strictly before mid are
      // winter.
      boolean winter = game.getDate().compareTo(m_officialSeasonMid) < 0;
      // Example: with the winter term switched off, an existing winter game becomes predefined,
      // while an existing summer game is dropped as long as the summer term is generated.
      if (winter && !m_winterTermSchedule) {
        predefinedGames.add(game);
      } else if (!winter && !m_summerTermSchedule) {
        predefinedGames.add(game);
      }
    }

    // If the summer term is not generated, every team gets a home game day every five
    // days between the mid and the end of the season, staggered by team.
    if (!m_summerTermSchedule) {
      // Example: with teams 0 to 6, the first block gives teams 0 to 4 the days mid+5 to mid+9 and
      // teams 5 and 6 mid+5 and mid+6; the next block starts at mid+10. Each offset is undone
      // right after use and k restarts at 0 in every block, so the calendar moves by five per
      // block; penalty 0, no coupling and 10000 parallel games match the defaults of a plain
      // homeGame element.
      m_cal.setTime(m_officialSeasonMid);
      m_cal.add(GregorianCalendar.DAY_OF_YEAR, 5);
      // Only the start of each block is compared with the manual summer end.
      while (m_cal.getTimeInMillis() < m_manualSummerTermEnd.getTime()) {
        int k = 0;
        for (Team team : m_teams) {
          m_cal.add(GregorianCalendar.DAY_OF_YEAR, k % 5);
          team.addHomeGameDay(m_cal.getTime(), 0, Team.HomeCouples.None, 10000);
          m_cal.add(GregorianCalendar.DAY_OF_YEAR, -(k % 5));
          k++;
        }
        m_cal.add(GregorianCalendar.DAY_OF_YEAR, 5);
      }
    }

    // Must follow the collection of predefined games, since addAllGames removes each predefined
    // game it matches from that list.
    addAllGames(predefinedGames);

    // Register the road couple wishes of the teams
    parseRoadCouples();


    // A team failing hasEnoughGamedays raises WARN without stopping the loop; WARN and ERROR can
    // both be set, giving 3.
    for (Team t : m_teams) {
      if (!t.hasEnoughGamedays(!m_summerTermSchedule)) {
        m_dataStatus |= WARN;
      }
    }
  }

  /**
   * Reads the roadCouple wishes under each team's gameDays and registers them on that team, passed
   * as the guest team, with teamA and teamB as the two teams named in the wish. A wish is
   * registered only when both names are non-empty and resolve to known teams; unknown names are
   * logged as severe. Without onSameDay='true' the constraint depends on the configuration:
   * consecutive days when a sleepover is mandatory, otherwise no restriction. An
   * IllegalArgumentException from Team is logged and the remaining wishes are still processed.
   */
  private void parseRoadCouples() {
    NodeList teamNodes = xpathNodeList("/tt:TT/tt:teams/tt:team");
    for (int i = 0; i < teamNodes.getLength(); i++) {
      Element team = ((Element) teamNodes.item(i));
      NodeList roadCouples = xpathNodeList("tt:gameDays/tt:roadCouple", team);
      if (roadCouples.getLength() > 0) {
        // The owning team is looked up by the text of its name element.
        Team guestTeam = m_teamMap.get(xpathString("tt:name/text()", team));
        for (int k = 0; k < roadCouples.getLength(); k++) {
          Element rc = (Element) roadCouples.item(k);
          if (rc.getAttribute("teamA").length() >= 1) {
            Team teamA = m_teamMap.get(rc.getAttribute("teamA"));
            if (teamA == null) {
              logger.severe("Die Mannschaft " + rc.getAttribute("teamA") + " im Auswärtskoppelwunsch von "
                      + guestTeam.getName() + " existiert nicht");
            }
            if (rc.getAttribute("teamB").length() >= 1) {
              Team teamB = m_teamMap.get(rc.getAttribute("teamB"));
              if (teamB == null) {
                logger.severe("Die Mannschaft " + rc.getAttribute("teamB")
                        + " im Auswärtskoppelwunsch von " + guestTeam.getName() + " existiert nicht");
              }

              if (teamA != null && teamB != null) {
                Team.RoadCoupleConstraint constraint;
                if (rc.getAttribute("onSameDay").equals("true")) {
                  constraint = Team.RoadCoupleConstraint.OnSameDay;
                } else {
                  if (m_config.mandatorySleepover) {
                    constraint = Team.RoadCoupleConstraint.OnConsecutiveDays;
                  } else {
                    constraint = Team.RoadCoupleConstraint.NoRestriction;
                  }
                }
                try {
                  guestTeam.addRoadCoupleGame(teamA, teamB, constraint, m_specialRoadCoupleTreatment);
                } catch (IllegalArgumentException ex) {
                  logger.severe(ex.getLocalizedMessage());
                }

              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds games for every unordered pair of teams, each pair once since k only runs below i. A
   * single round gives two games per pair, one with each team at home; a double round runs r=1
   * then r=0 and gives four. Example: 4 teams make 6 pairs, so 12 games in a single round and 24
   * in a double round.
   */
  private void addAllGames(List<Game> predefinedGames) {
    // Now adding all games to the teams
    for (int i = 0; i < m_teams.size(); i++) {
      Team t1 = m_teams.get(i);
      for (int k = 0; k < i; k++) {
        Team t2 = m_teams.get(k);
        for (int r = m_doubleRound ? 1 : 0; r >= 0; r--) {
          Game g1 = null, g2 = null;
          // In a double round the first pass builds both games with the manual winter term bounds
          // and the second with mid and the manual summer end; a single round passes only mid.
          if (m_doubleRound && r == 1) {  // Hinrunde?
            g1 = new Game(t1, t2, m_manualWinterTermEnd, m_manualWinterTermStart,
                    m_officialSeasonMid, m_ignoreNoWeekGames);
            g2 = new Game(t2, t1, m_manualWinterTermEnd, m_manualWinterTermStart,
                    m_officialSeasonMid, m_ignoreNoWeekGames);
          } else if (m_doubleRound && r == 0) {   // Rückrunde
            g1 = new Game(t1, t2, m_manualSummerTermEnd, m_officialSeasonMid, 
                    m_officialSeasonMid, m_ignoreNoWeekGames);
            g2 = new Game(t2, t1, m_manualSummerTermEnd, m_officialSeasonMid, 
                    m_officialSeasonMid, m_ignoreNoWeekGames);
          } else {
            g1 = new Game(t1, t2, m_officialSeasonMid, m_ignoreNoWeekGames);
            g2 = new Game(t2, t1, m_officialSeasonMid, m_ignoreNoWeekGames);
          }
          // Replace the games by matching predefined games
          for (Iterator<Game> it = predefinedGames.iterator(); it.hasNext();) {
            // Each match is removed from the list, so a predefined game replaces one generated
            // game only; in a double round the winter pass can consume it before the summer pass
            // sees it.
            Game predef = it.next();
            if (predef.equals(g1)) {
              g1 = predef;
              // In a single round a predefined game before mid fixes this pairing's winter game,
              // so the counter game keeps only dates from mid on.
              if (!m_doubleRound && g1.getDate().before(m_officialSeasonMid)) {
                g2.removeGameDatesBefore(m_officialSeasonMid);
              }
              it.remove();
            } else if (predef.equals(g2)) {
              g2 = predef;
              if (!m_doubleRound && g2.getDate().before(m_officialSeasonMid)) {
                g1.removeGameDatesBefore(m_officialSeasonMid);
              }
              it.remove();
            }
          }
          // Because of the else-if, when both games have no possible date only g1 is logged; ERROR
          // is set either way.
          if (g1.getPossibleGameDateCount() == 0) {
            m_dataStatus |= ERROR;
            logger.severe("Das Spiel " + g1 + " kann an keinem Tag gespielt werden!"
                    + (m_config.fourtyKilometerRule ? 
                      " Möglicherweise muss die 40km Regel in den erweiterten Einstellungen außer Kraft gesetzt werden." : ""));
          } else if (g2.getPossibleGameDateCount() == 0) {
            m_dataStatus |= ERROR;
            logger.severe("Das Spiel " + g2 + " kann an keinem Tag gespielt werden!"
                    + (m_config.fourtyKilometerRule ? 
                      " Möglicherweise muss die 40km Regel in den erweiterten Einstellungen außer Kraft gesetzt werden." : ""));
          }
          // They become counter games
          g1.setCounterGame(g2);
          g2.setCounterGame(g1);

          // Both teams receive both games of the pair, and each game is added once to m_games.
          t1.addGame(g1);
          t1.addGame(g2);
          t2.addGame(g1);
          t2.addGame(g2);
          m_games.add(g1);
          m_games.add(g2);
        }
      }
    }
  }

  /**
   * Turns game elements into fixed games dated by their day and time attributes, and serves both
   * predefined games and the existing schedule. An element naming an unknown home or guest team is
   * logged as a warning and skipped; an unreadable day or time throws ParseException and aborts
   * reset.
   */
  private List<Game> parsePredefinedGames(NodeList nl)
          throws ParseException {

    ArrayList<Game> predefGames = new ArrayList<Game>();
    for (int i = 0; i < nl.getLength(); i++) {
      Element game = (Element) nl.item(i);
      Team homeTeam = m_teamMap.get(game.getAttribute("homeTeam"));
      Team guestTeam = m_teamMap.get(game.getAttribute("guestTeam"));
      if (homeTeam == null) {
        logger.warning("Die Mannschaft '" + game.getAttribute("homeTeam") + "' in einem "
                + "vordefinierten Spiel am " + game.getAttribute("day") + " ist unbekannt.");
      } else if (guestTeam == null) {
        logger.warning("Die Mannschaft '" + game.getAttribute("guestTeam") + "' in einem "
                + "vordefinierten Spiel am " + game.getAttribute("day") + " ist unbekannt.");
      } else {
        GameDate gd = new GameDate(TIME_PARSER.parse(game.getAttribute("day") + ", "
                + game.getAttribute("time")), 0);
        predefGames.add(new Game(homeTeam, guestTeam, gd, m_officialSeasonMid));
      }
    }
    return predefGames;
  }

  /**
   * Adds every day of each global noGame range to every team, with both ends included.
   */
  private void assignGlobalNoGameDays()
          throws ParseException {
    // Evaluate global non-game days
    NodeList globalGameDays = xpathNodeList("/tt:TT/tt:noGameDays/tt:noGame");
    for (int i = 0; i < globalGameDays.getLength(); i++) {
      Element noGame = (Element) globalGameDays.item(i);
      Date from = DATE_PARSER.parse(noGame.getAttribute("from"));
      Date until = DATE_PARSER.parse(noGame.getAttribute("until"));

      for (Team team : m_teams) {
        // The calendar restarts at 'from' for each team. Example: a range from day D to day D+2
        // gives each team D, D+1 and D+2.
        m_cal.setTime(from);
        do {
          team.addNoGameDay(m_cal.getTime());
          m_cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
        } while (m_cal.getTime().compareTo(until) <= 0);
      }
    }
  }

  /**
   * Runs in two passes: the first creates every Team and maps it by name, so the second can
   * resolve sister teams and noWeekGame partners that appear later in the document. A later team
   * with a duplicate name replaces the earlier one in the map, while both stay in m_teams.
   */
  private void parseTeams()
          throws ParseException {
    // Evaluate team data
    NodeList teams = xpathNodeList("/tt:TT/tt:teams/tt:team");
    for (int i = 0; i < teams.getLength(); i++) {
      Element t = (Element) teams.item(i);
      // id must be an integer attribute; noDoubleDays is true only for 'true', ignoring case.
      int id = Integer.parseInt(t.getAttribute("id"));
      boolean noDoubleDays = Boolean.parseBoolean(t.getAttribute("noDoubleDays"));
      String name = xpathString("tt:name", t);

      Team team = new Team(name, id, m_manualWinterTermStart, m_manualWinterTermEnd,
              m_manualSummerTermStart, m_manualSummerTermEnd, m_doubleRound, noDoubleDays);
      m_teams.add(team);
      m_teamMap.put(name, team);
    }

    // Adding team games and finding sister relation
    for (int i = 0; i < teams.getLength(); i++) {
      Element t = (Element) teams.item(i);
      Team team = m_teamMap.get(xpathString("tt:name", t));
      // The sister team is the one team of the same clubId whose number is one less, or failing
      // that two less. Example: team number 3 looks for number 2, then number 1; zero or several
      // matches at a step count as not found.
      NodeList sisterTeam = xpathNodeList("/tt:TT/tt:teams/tt:team[@clubId = "
              + t.getAttribute("clubId") + " and "
              + " @number = (" + t.getAttribute("number") + " - 1)]");
      if (sisterTeam == null || sisterTeam.getLength() != 1) {
        // Otherwise look for a sister team two numbers below
        sisterTeam = xpathNodeList("/tt:TT/tt:teams/tt:team[@clubId = "
                + t.getAttribute("clubId") + " and "
                + " @number = (" + t.getAttribute("number") + " - 2)]");
        if (sisterTeam != null && sisterTeam.getLength() == 1) {
          Element e = (Element) sisterTeam.item(0);
          Team st = m_teamMap.get(xpathString("tt:name", e));
          team.setSisterTeam(st);
        }
      } else {
        Element e = (Element) sisterTeam.item(0);
        Team st = m_teamMap.get(xpathString("tt:name", e));
        team.setSisterTeam(st);
      }
      // Game days are read here rather than in the first pass because noWeekGame partners need the
      // complete team map.
      parseGameDays(t, team);
      parseSisterTeamGames(t, team);
    }
  }

  /**
   * Marks each day on which a same-gender team of the club numbered one above or below plays, as
   * listed under this team's sisterTeams element. Example: team number 2 collects the game days of
   * teams 1 and 3 of the league's gender.
   */
  private void parseSisterTeamGames(Element teamNode, Team team)
          throws ParseException {
    if (m_ignoreOtherLeagues) {
      return; // ignore sister team games
    }
    // Add all sisterTeamGames
    String teamNumber = teamNode.getAttribute("number");
    NodeList sisterTeamGames = xpathNodeList(
            "tt:sisterTeams/tt:team[@gender = '" + m_gender
            + "' and (@number = (" + teamNumber + " - 1)"
            + " or @number = (" + teamNumber + " + 1))]/tt:game", teamNode);
    for (int i = 0; i < sisterTeamGames.getLength(); i++) {
      Element game = (Element) sisterTeamGames.item(i);
      Date day = DATE_PARSER.parse(game.getAttribute("day"));
      team.addSisterTeamGame(day);
    }
  }

  /**
   * For a home game on the given day and time, records that time whenever a listed team of the
   * club has a home game the same day starting less than 90 whole minutes away.
   */
  private void parseSameClubTeamGames(Element teamNode, Team team,
          String day, String time)
          throws ParseException {
    if (m_ignoreOtherLeagues) {
      return; // Don't search for possible game clashes, if we're told to not have any
    }
    // Add all games of different leagues / genders, but same club
    NodeList otherTeams = xpathNodeList(
            "tt:sisterTeams/tt:team/tt:game[@day = '" + day + "']", teamNode);
    for (int i = 0; i < otherTeams.getLength(); i++) {
      Element e = (Element) otherTeams.item(i);
      String homeTeamName = e.getAttribute("homeTeam");
      // The name element preceding the game inside its sisterTeams entry gives the team the game
      // belongs to; without one, the current team's name is used.
      Node sibling = e.getPreviousSibling();
      while (sibling != null && !"name".equals(sibling.getNodeName())) {
        sibling = sibling.getPreviousSibling();
      }
      String compareTeamName;
      if (sibling != null) {
        compareTeamName = ((Element) sibling).getFirstChild().getNodeValue();
      } else {
        compareTeamName = team.getName();
      }
      if (sameClub(homeTeamName, compareTeamName)) {
        Date timeA = TIME_PARSER.parse(day + ", " + time);
        Date timeB = TIME_PARSER.parse(e.getAttribute("day") + ", " + e.getAttribute("time"));
        // Integer division truncates to whole minutes. Example: 18:00 against 19:15 gives 75 and
        // is recorded; against 19:30 it gives 90 and is not.
        if (Math.abs(timeA.getTime() - timeB.getTime()) / (60 * 1000l) < 90) {
          team.addSameClubTeamHomeGame(timeA);
        }
      }
    }
  }

  /**
   * Returns whether two team names are from the same club.
   * We assume two teams to be from the same club when ALL of 
   * the following conditions are set:
   * 1. Their length difference must be not greater than 4;
   * 2. The common prefix covers all but at most one letter of the shorter name.
   */
  private static boolean sameClub(String teamA, String teamB) {
    // Example: 'Club A' and 'Club A II' differ by 3 in length and share all 6 letters of the
    // shorter, giving true; 'Club B' and 'Club A II' share 5 of 6, leaving 1 and still giving
    // true; 'Club A' and 'Clan A' share 2 of 6 and give false.
    int min = Math.min(teamA.length(), teamB.length());
    int max = Math.max(teamA.length(), teamB.length());
    if (max - min > 4) {
      return false;
    }
    int matching = 0;
    for (int i = 0; i < min; i++) {
      if (teamA.charAt(i) == teamB.charAt(i)) {
        matching++;
      } else {
        break;
      }
    }
    if (min - matching < 2) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Dispatches on each child element of the team's gameDays by name; roadCouple and any other
   * names are passed over here, and parseRoadCouples reads road couples later in reset.
   */
  private void parseGameDays(Element teamNode, Team team)
          throws ParseException {
    NodeList gameDays = xpathNodeList("tt:gameDays/*", teamNode);
    for (int j = 0; j < gameDays.getLength(); j++) {
      Element e = (Element) gameDays.item(j);
      if ("homeGame".equals(e.getNodeName())) {
        Date day = TIME_PARSER.parse(e.getAttribute("day") + ", " + e.getAttribute("time"));
        // Without these attributes a home day has penalty 0 and 10000 parallel games.
        int penalty = (e.hasAttribute("penalty") ? Integer.parseInt(e.getAttribute("penalty"))
                : 0);
        int maxParallelGames = (e.hasAttribute("maxParallelGames")
                ? Integer.parseInt(e.getAttribute("maxParallelGames"))
                : 10000);
        Team.HomeCouples homeCouple = Team.HomeCouples.None;
        // A coupleGame wish is honoured only when checkHomeCouplePossible leaves a parallel slot
        // and only for the values soft or hard; otherwise the day is added without coupling.
        if (e.hasAttribute("coupleGame")) {
          if (checkHomeCouplePossible(teamNode, team, e.getAttribute("day"),
                  e.getAttribute("time"), maxParallelGames)) {
            if ("soft".equals(e.getAttribute("coupleGame"))) {
              homeCouple = Team.HomeCouples.Soft;
            } else if ("hard".equals(e.getAttribute("coupleGame"))) {
              homeCouple = Team.HomeCouples.Hard;
            }
          }
        }

        team.addHomeGameDay(day, penalty, homeCouple, maxParallelGames);
        // Runs for every home day, whether coupled or not.
        parseSameClubTeamGames(teamNode, team, e.getAttribute("day"), e.getAttribute("time"));
      } else if ("noGame".equals(e.getNodeName())) {
        Date from = DATE_PARSER.parse(e.getAttribute("from"));
        Date until = DATE_PARSER.parse(e.getAttribute("until"));
        // Both ends of the range are included, as in assignGlobalNoGameDays.
        m_cal.setTime(from);
        do {
          team.addNoGameDay(m_cal.getTime());
          m_cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
        } while (m_cal.getTime().compareTo(until) <= 0);
      } else if ("noRoadGame".equals(e.getNodeName())) {
        Date day = DATE_PARSER.parse(e.getAttribute("day"));
        team.addNoRoadGameDay(day);
      } else if ("noWeekGame".equals(e.getNodeName())) {
        // The partner comes from the team map, which the first pass of parseTeams has already
        // filled completely.
        team.addNoWeekGame(m_teamMap.get(e.getAttribute("team")));
      }
    }
  }

  /**
   * Checks whether a coupled home game is possible on the given day. Every game
   * of another team of the same club on that day starting less than 300 minutes
   * apart uses up one of the allowed parallel games.
   *
   * @param day the day of the home game
   * @param time the time of the home game
   * @param maxParallelGames the number of allowed parallel games
   * @return true if at least one parallel game remains
   * @throws ParseException if a date or time is invalidly formatted
   */
  private boolean checkHomeCouplePossible(Element teamNode, Team team,
          String day, String time, int maxParallelGames)
          throws ParseException {
    if (m_ignoreOtherLeagues) {
      return true; // Don't know anything about other teams' games, assume everything works as expected
    }
    // Add all games of different leagues / genders, but same club
    NodeList otherTeams = xpathNodeList(
            "tt:sisterTeams/tt:team/tt:game[@day = '" + day + "']", teamNode);
    for (int i = 0; i < otherTeams.getLength(); i++) {
      Element e = (Element) otherTeams.item(i);
      String homeTeamName = e.getAttribute("homeTeam");
      // Same owner lookup and club test as parseSameClubTeamGames, but with a 300-minute window
      // and a countdown instead of recording.
      Node sibling = e.getPreviousSibling();
      while (sibling != null && !"name".equals(sibling.getNodeName())) {
        sibling = sibling.getPreviousSibling();
      }
      String compareTeamName;
      if (sibling != null) {
        compareTeamName = ((Element) sibling).getFirstChild().getNodeValue();
      } else {
        compareTeamName = team.getName();
      }
      if (sameClub(homeTeamName, compareTeamName)) {
        Date timeA = TIME_PARSER.parse(day + ", " + time);
        Date timeB = TIME_PARSER.parse(e.getAttribute("day") + ", " + e.getAttribute("time"));
        // Example: maxParallelGames 2 with two club games starting 2 and 4 hours away leaves 0 and
        // returns false; the default of 10000 needs that many clashes to fail.
        if (Math.abs(timeA.getTime() - timeB.getTime()) / (60 * 1000l) < 300) {
          maxParallelGames--;
        }
      }
    }
    return (maxParallelGames >= 1);
  }

  // Beginning of getters, setters, etc.
  public List<Team> getTeams() {
    // Null until the first reset; the field's own list is returned, so callers share it with this
    // parser.
    return m_teams;
  }

  public List<Date> getMandatoryGameDays() {
    return m_mandatoryGameDays;
  }

  public List<Game> getGames() {
    // Null until the first reset; holds every generated or predefined game of the last reset.
    return m_games;
  }

  public String getName() {
    return m_name;
  }

  public Element getSettingsNode() {
    // The settings element found at construction, or null when the document has none.
    return m_settingsNode;
  }

  public Date getOfficialSeasonStart() {
    return m_officialSeasonStart;
  }

  public Date getOfficialSeasonMid() {
    return m_officialSeasonMid;
  }

  public Date getOfficialSeasonEnd() {
    return m_officialSeasonEnd;
  }

  public Date getManualWinterTermStart() {
    return m_manualWinterTermStart;
  }

  public Date getManualWinterTermEnd() {
    return m_manualWinterTermEnd;
  }

  public Date getManualSummerTermStart() {
    return m_manualSummerTermStart;
  }

  public Date getManualSummerTermEnd() {
    return m_manualSummerTermEnd;
  }

  /**
   * Only the lower bound is checked; the new start is used from the next reset on.
   */
  public void setManualWinterTermStart(Date start) {
    if (start.compareTo(m_officialSeasonStart) < 0) {
      throw new IllegalArgumentException("Die Saison darf nicht vor dem "
              + DATE_PARSER.format(m_officialSeasonStart) + " beginnen");
    }
    m_manualWinterTermStart = start;
  }

  public void setManualWinterTermEnd(Date end) {
    // Only the upper bound against mid is checked; the start is not compared.
    if (end.compareTo(m_officialSeasonMid) > 0) {
      throw new IllegalArgumentException("Die Hinrunde darf nicht nach dem "
              + DATE_PARSER.format(m_officialSeasonMid) + " enden");
    }
    m_manualWinterTermEnd = end;
  }

  public void setManualSummerTermStart(Date start) {
    // Only the lower bound against mid is checked.
    if (start.compareTo(m_officialSeasonMid) < 0) {
      throw new IllegalArgumentException("Die Rückrunde darf nicht vor dem "
              + DATE_PARSER.format(m_officialSeasonMid) + " beginnen");
    }
    m_manualSummerTermStart = start;
  }

  public void setManualSummerTermEnd(Date end) {
    // Only the upper bound against the official end is checked.
    if (end.compareTo(m_officialSeasonEnd) > 0) {
      throw new IllegalArgumentException("Die Rückrunde darf nicht nach dem "
              + DATE_PARSER.format(m_officialSeasonEnd) + " enden");
    }
    m_manualSummerTermEnd = end;
  }

  public void generateSummerTerm(boolean b) {
    // Read by the next reset; with a term switched off, its games come from the existing schedule.
    m_summerTermSchedule = b;
  }

  public void generateWinterTerm(boolean b) {
    m_winterTermSchedule = b;
  }

  public void doubleRound(boolean b) {
    // Affects Team construction and game creation at the next reset.
    m_doubleRound = b;
  }

  public void ignoreNoWeekGame(Game game) {
    // Membership follows Game.equals and hashCode; the set is passed to the games created by later
    // resets.
    m_ignoreNoWeekGames.add(game);
  }

  public void resetIgnoreNoWeekGame(Game game) {
    m_ignoreNoWeekGames.remove(game);
  }

  public boolean isIgnoredNoWeekGame(Game game) {
    return m_ignoreNoWeekGames.contains(game);
  }

  public void ignoreOtherLeagues(boolean b) {
    // Overrides the value read from the settings element; takes effect at the next reset.
    m_ignoreOtherLeagues = b;
  }

  public boolean hasExistingSchedule() {
    return m_hasExistingSchedule;
  }

  public void specialRoadCoupleTreatment(boolean b) {
    m_specialRoadCoupleTreatment = b;
  }

  public int dataStatus() {
    // OK (0), or a bit combination of WARN (1) and ERROR (2) from the last reset; test single
    // bits, since both may be set.
    return m_dataStatus;
  }

  //
  //   XPATH STUFF   //
  //

  private synchronized XPathExpression getXPathExpression(String expression) throws XPathExpressionException {
    // Compiles each distinct expression text once and returns the cached form afterwards;
    // synchronized guards the shared map. Queries that embed attribute values create one entry per
    // distinct text.
    XPathExpression exp = m_xpathExpressionCache.get(expression);
    if (exp == null) {
      XPath xp = XPATH_FAC.newXPath();
      xp.setNamespaceContext(TT_NS_CONTEXT);
      exp = xp.compile(expression);
      m_xpathExpressionCache.put(expression, exp);
    }
    return exp;
  }

  private Element xpathElement(String expression) {
    // Returns the first node matching from the root, or null when nothing matches or the
    // expression fails; failures are only printed.
    try {
      XPathExpression exp = getXPathExpression(expression);
      return (Element) exp.evaluate(m_tt, XPathConstants.NODE);
    } catch (XPathExpressionException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private NodeList xpathNodeList(String expression) {
    // Evaluates from the document root, so absolute paths are expected; returns null on an XPath
    // failure.
    try {
      XPathExpression exp = getXPathExpression(expression);
      return (NodeList) exp.evaluate(m_tt, XPathConstants.NODESET);
    } catch (XPathExpressionException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private NodeList xpathNodeList(String expression, Element e) {
    // Evaluates relative to the given element, as the per-team queries need.
    try {
      XPathExpression exp = getXPathExpression(expression);
      return (NodeList) exp.evaluate(e, XPathConstants.NODESET);
    } catch (XPathExpressionException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private String xpathString(String expression, Element e) {
    // String value of the first match, empty when nothing matches, null on an XPath failure.
    try {
      XPathExpression exp = getXPathExpression(expression);
      return exp.evaluate(e);
    } catch (XPathExpressionException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  //
  //   INNER CLASSES AND FACTORIES
  //
  private static final Schema SCHEMA;
  /**
   * Namespace of every element in the input; queries reach it through the tt prefix.
   */
  private static final String TT_NS_URI = "http://www.tt-liga.de/TTGenerator";

  public static final String VERSION = "1.4.1";

  /**
   * Distinct bits, so WARN and ERROR combine with | in m_dataStatus.
   */
  public static final int OK = 0, WARN = 0x0001, ERROR = 0x0002;

  /**
   * Resolves only the tt prefix and its URI; other prefixes and URIs give null.
   */
  private final static NamespaceContext TT_NS_CONTEXT = new NamespaceContext() {

    @Override
    public String getNamespaceURI(String prefix) {
      if ("tt".equals(prefix)) {
        return TT_NS_URI;
      }
      return null;
    }

    @Override
    public String getPrefix(String namespaceURI) {
      if (TT_NS_URI.equals(namespaceURI)) {
        return "tt";
      }
      return null;
    }

    @Override
    public Iterator<?> getPrefixes(String namespaceURI) {
      return null;
    }
  };

  /**
   * Name to team, rebuilt by each reset; every name-based team lookup goes through it.
   */
  private Map<String, Team> m_teamMap;

  static {
    // Loads TTGenerator.xsd relative to this class's package on the classpath; a schema error
    // becomes a RuntimeException, so the class fails to initialize and no parser can be built.
    SchemaFactory fac = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    try {
      SCHEMA = fac.newSchema(InputParser.class.getResource("TTGenerator.xsd"));
    } catch (SAXException ex) {
      throw new RuntimeException(ex);
    }
  }
}
