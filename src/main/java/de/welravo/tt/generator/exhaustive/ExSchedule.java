/*
 * Holds one assignment of date indices to a fixed list of games for the exhaustive search. The
 * constructor collects each game once, through its home team, and can order the games by how few
 * dates they allow. Copies share that game list and the per-game date counts but own their slot
 * array. Game objects are shared, so evaluating or formatting first writes this schedule's dates
 * into them and notifies the teams before the teams compute their violations.
 */
package de.welravo.tt.generator.exhaustive;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ExSchedule implements Schedule {
  /**
   * Date index chosen per game, in m_allGames order; -1 means the game is not dated yet.
   */
  private final int[] m_slots;
  private final int[] m_slotCount;
  private final List<Team> m_teams;
  private final List<Game> m_allGames;
  private final String m_name;
  private ConstraintViolation m_violations;

  private final List<ConstraintViolation> m_allViolations = new ArrayList<ConstraintViolation>();

  public ExSchedule(String name, List<Team> teams, boolean sort) {
    // Each game appears in the lists of both of its teams, hence the halving. For example, 10
    // teams with 18 games each give 90 slots.
    m_slots = new int[teams.get(0).getGames().size() * teams.size() / 2];
    m_slotCount = new int[m_slots.length];
    m_allGames = new ArrayList<Game>(teams.get(0).getGames().size() * teams.size() / 2);
    int i = 0;
    for (Team team : teams) {
      for (Game game : team.getGames()) {
        if (game.isHomeGame(team)) {
          boolean added = false;
          // Inserts before the first collected game that allows strictly more dates, so games end
          // up in ascending date count and ties keep their input order. Here i equals the number
          // of games collected so far.
          if (sort) {
            for (int k = 0; k < i; k++) {
              if (game.getPossibleGameDateCount() < m_allGames.get(k).getPossibleGameDateCount()) {
                m_allGames.add(k, game);
                added = true;
                break;
              }
            }
          }
          if (!added) {
            m_allGames.add(game);
          }
          i++;
        }
      }
    }
    i = 0;
    for (Game game : m_allGames) {
      m_slotCount[i] = game.getPossibleGameDateCount();
      m_slots[i] = -1;
      i++;
    }
    m_teams = teams;
    m_name = name;
  }

  public ExSchedule(ExSchedule parent) {
    m_teams = parent.m_teams;
    m_slots = new int[parent.m_slots.length];
    // Only the slots are copied; the cached violations stay null, so the first getPenalties call
    // recomputes them.
    m_slotCount = parent.m_slotCount;
    m_allGames = parent.m_allGames;
    m_name = parent.m_name;
    System.arraycopy(parent.m_slots, 0, m_slots, 0, m_slots.length);
  }

  private void setGameDates() {
    int i = 0;
    for (Game game : m_allGames) {
      game.setDate(m_slots[i++]);
    }
    for (Team t : m_teams) {
      t.gameDatesChanged();
    }
  }

  public ConstraintViolation getPenalties(int validGames) {
    // Cached until setGameDate clears it. validGames is the index of the last dated game (the
    // game count when all are dated): only a complete schedule can balance its rounds and be
    // rated for justice.
    if (m_violations != null) {
      return m_violations;
    }

    m_violations = new ConstraintViolation();
    m_allViolations.clear();
    setGameDates();
    for (Team t : m_teams) {
      ConstraintViolation violation = t.getConstraintViolations();
      m_violations.add(violation);
      m_allViolations.add(violation);
    }
    boolean complete = validGames >= m_allGames.size() - 1;
    if (!complete) {
      m_violations.unbalancedGamesPerRound = 0;
    }

    // The justice penalty is the standard deviation of the per-team violations, times -200000,
    // divided by the total penalty.
    if (complete && ConstraintViolation.getJusticeFactor() > 0.0) {
      m_violations.justicePenalty = (int) (-200000 * ConstraintViolation.standardDeviation(m_allViolations) /
          m_violations.getPenalty());
    }

    return m_violations;
  }

  public void setGameDate(int game, int date) {
    // Only the upper bound is checked, so -1 can be stored to clear a slot. Any change drops the
    // cached violations.
    assert date < m_slotCount[game];
    m_slots[game] = date;
    m_violations = null;
  }

  public Game getGame(int index) {
    return m_allGames.get(index);
  }

  @Override
  public ConstraintViolation getPenalties() {
    return getPenalties(m_allGames.size());
  }

  @Override
  public Set<Game> getConflictGames() {
    return null;
  }

  @Override
  public List<Game> getGames() {
    return m_allGames;
  }

  @Override
  public String toString(ScheduleFormatter formatter) {
    // Writes this schedule's dates into the shared games before they are formatted.
    setGameDates();
    return formatter.format(m_name, new ArrayList<Game>(m_allGames), getPenalties(), getConflictGames());
  }

  @Override
  public String toString() {
    return Arrays.toString(m_slots);
  }
}
