/*
 * Searches depth-first for a date per game. A branch is pruned when it breaks a hard constraint or
 * when its penalty value is not strictly above the best complete schedule's. run sets up a sorted
 * working schedule and a starting best, copied from a seed or made of random dates when no best
 * exists yet. recSearch then dates the games one by one and replaces the best each time it reaches
 * the end. Progress listeners hear of the start, of each new best and of the finish.
 */
package de.welravo.tt.generator.exhaustive;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.ProgressListener;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ExhaustiveGenerator implements ScheduleGenerator {
  protected final List<ProgressListener> m_progressListeners = new Vector<ProgressListener>();

  private volatile boolean m_stop;
  private ExSchedule m_best;
  private Schedule m_seed;

  private int m_count;
  private final InputParser m_inputParser;

  private boolean m_isRunning;

  public ExhaustiveGenerator(InputParser parser) {
    m_inputParser = parser;
  }

  public ExhaustiveGenerator(Schedule best, InputParser parser) {
    m_seed = best;
    m_inputParser = parser;
  }

  @Override
  public List<Schedule> run() {
    m_isRunning = true;

    List<Team> teams = m_inputParser.getTeams();

    ExSchedule schedule = new ExSchedule("Test", teams, true);

    if (m_seed != null) {
      m_seed.toString();

      m_best = new ExSchedule("Test", teams, false);
      int i = 0;
      for (Game game : m_seed.getGames()) {
        // The best is built unsorted, so the seed's games map to slots by their position in the
        // seed's list.
        m_best.setGameDate(i++, game.getDateIndex());
      }
    }
    else if (m_best == null) {
      // Without a seed, a best left over from an earlier run is kept as the bound.
      m_best = new ExSchedule("Test", teams, false);
      int i = 0;
      for (Game game : m_best.getGames()) {
        m_best.setGameDate(i++, (int) (Math.random() * game.getPossibleGameDateCount()));
      }
    }
    m_stop = false;
    m_count = 0;

    for (ProgressListener pl : m_progressListeners) {
      pl.start();
    }
    long startTime = System.currentTimeMillis();
    recSearch(0, schedule, startTime);

    for (ProgressListener pl : m_progressListeners) {
     pl.finished((int) (System.currentTimeMillis() - startTime), m_count, 0, m_best);
    }

    ArrayList<Schedule> l = new ArrayList<Schedule>();
    l.add(m_best);
    m_isRunning = false;
    return l;
  }

  private static long s_lastTime = System.currentTimeMillis();

  private boolean recSearch(int pos, ExSchedule schedule, long startTime) {
    long currentTime = System.currentTimeMillis();
    // The timer is static, so all generators share one two-second interval for printing the
    // working schedule.
    if (currentTime - s_lastTime > 2000) {
      System.out.println(schedule);
      s_lastTime = currentTime;
    }
    // Reaching the end means every game passed the checks below, so the copy becomes the best and
    // tightens the bound.
    if (pos >= schedule.getGames().size()) {
      m_count++;
      m_best = new ExSchedule(schedule);

      for (ProgressListener pl : m_progressListeners) {
        pl.newBestSchedule((int) (System.currentTimeMillis() - startTime), m_count, 0, m_best);
      }

      return true;
    }

    for (int i = 0; i < schedule.getGame(pos).getPossibleGameDateCount(); i++) {
      // stop() sets this flag, and each level returns at its next date, leaving run to report the
      // last best.
      if (m_stop) {
        return false;
      }

      schedule.setGameDate(pos, i); //TODO check if this kills performance


      // Passing pos rates the schedule as partial until the last game is dated.
      ConstraintViolation penalty = schedule.getPenalties(pos);
      if (penalty.getHardConstraintViolations() == 0) {
        if (penalty.getPenalty() > m_best.getPenalties().getPenalty()) {
          recSearch(pos + 1, schedule, startTime);
        }
      }
    }
    // Clears this game's date before backtracking, so earlier levels are rated with the later
    // games undated.
    schedule.setGameDate(pos, -1);
    return true;
  }

  @Override
  public Schedule getCurrentBest() {
    return m_best;
  }

  @Override
  public synchronized void stop() {
    m_stop = true;
  }

  @Override
  public void addProgressListener(ProgressListener progressListener) {
    // Each listener is registered once.
    if (!m_progressListeners.contains(progressListener)) {
      m_progressListeners.add(progressListener);
    }
  }

  @Override
  public void removeProgressListener(ProgressListener progressListener) {
    m_progressListeners.remove(progressListener);
  }

  @Override
  public void setHighQuality(boolean b) {
  }

  @Override
  public boolean isRunning() {
    return m_isRunning;
  }
}
