/*
 * Runs a genetic algorithm over several islands: run() builds islands through the abstract
 * newIsland(), then runs them once per round on a thread pool with invokeAll and sums their
 * individual counts and average violations. Between rounds it rebuilds all islands once
 * improvements stop for too long, and ferries each island's best chromosome to a neighbour. A
 * higher penalty counts as better, and the loop goes on while the best penalty is below zero. A
 * daemon timer reports progress every two seconds, and a console Listener thread can change
 * m_settings or set the stop flag while run() is working.
 */
package de.welravo.tt.generator.ga;

import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.ProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstrakte Basisklasse für das Ausführen von Genetischen Algorithmen mit
 * mehreren Inseln.
 * 
 * @param <T>
 *            Art des Chromosoms, das verarbeitet wird.
 */
abstract public class GA<T extends Chromosome> {

	/**
	 * Console thread that applies commands of the form name=value to the running algorithm and
	 * tells every ProgressListener about each new value.
	 */
	protected class Listener extends Thread {
		public Listener() {
			// As a daemon the thread does not keep the JVM alive while it is blocked reading
			// standard input.
			setDaemon(true);
		}

		/**
		 * Liest die Kommandos von der Konsole und führt diese aus. Der
		 * Thread endet am Ende der Eingabe.
		 */
		@Override
		public void run() {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			do {
				try {
					String line = in.readLine();
					// readLine returns null at the end of input, which ends the thread; otherwise
					// it blocks until the next line arrives.
					if (line == null) {
						break;

					} else {
						// Commands have the form name=value. A missing value or a bad number is
						// reported, and the thread reads the next command.
						String[] tokens = line.split("=");
						// Every command runs while holding the monitor of m_settings, so each
						// change is made as one step under that lock.
						synchronized (m_settings) {
							if ("stop".equals(tokens[0])) {
								// Sets the same volatile flag as stop(); run() checks it only
								// after the current round of islands has finished.
								m_stop = true;
							} else if ("populationSize".equals(tokens[0])) {
								// run() reads populationSize on every round to advance its ferry
								// and restart counters, so a new value changes their pace from the
								// next round on.
								m_settings.populationSize = Integer.parseInt(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("population size", m_settings.populationSize);
								}
							} else if ("mutationRate".equals(tokens[0])) {
								m_settings.mutationRate = Double.parseDouble(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("mutation rate", m_settings.mutationRate);
								}
							} else if ("islands".equals(tokens[0])) {
								// Only the island-building loops in run() read this value, so a
								// new island count takes effect at the next restart.
								m_settings.islands = Integer.parseInt(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("islands", m_settings.islands);
								}
							} else if ("ferryTime".equals(tokens[0])) {
								m_settings.ferryTime = Integer.parseInt(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("ferry time", m_settings.ferryTime);
								}
							} else if ("maxIndividuals".equals(tokens[0])) {
								m_settings.maxIndividuals = Integer.parseInt(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("maxIndividuals", m_settings.maxIndividuals);
								}
							} else if ("noChangeThreshold".equals(tokens[0])) {
								m_settings.noChangeThreshold = Integer.parseInt(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("no change threshold", m_settings.noChangeThreshold);
								}
							} else if ("restartThreshold".equals(tokens[0])) {
								m_settings.restartThreshold = Integer.parseInt(tokens[1]);
								for (ProgressListener pl : m_progressListeners) {
									pl.newParameter("restart threshold", m_settings.restartThreshold);
								}
							} else if ("printBest".equals(tokens[0])) {
								// Prints null while run() has not yet built its first island.
								System.out.println(m_best);
							} else if (tokens[0].length() > 0) {
								System.err.println("Unknown command '" + tokens[0] + "'");
							}
						}
					}

				} catch (IOException | RuntimeException ex) {
					// A missing value makes tokens[1] throw ArrayIndexOutOfBoundsException and a
					// bad number throws NumberFormatException; both are RuntimeExceptions, so the
					// loop goes on.
					ex.printStackTrace();
				}
			} while (!Thread.interrupted());
		}
	}

	/**
	 * Ließt die Optionen aus dem String und speichert diese in
	 * <code>settings</code> bzw. im InputParser.
	 * 
	 * @param args
	 *            die Kommandozeilenargumente
	 * @param settings
	 *            die Settings
	 * @param parser
	 *            der InputParser
	 */
	protected static void parseSettings(String[] args, Settings settings, InputParser parser) {
		// Index 0 is skipped, so the first argument is never treated as an option.
		for (int i = 1; i < args.length; i++) {
			// Only the text between the first and second '=' is used, so "-outputFile=a=b" gives
			// the file a; a bad number throws NumberFormatException out of this method.
			String[] tokens = args[i].split("=");
			if ("-populationSize".equals(tokens[0])) {
				settings.populationSize = Integer.parseInt(tokens[1]);
			} else if ("-mutationRate".equals(tokens[0])) {
				settings.mutationRate = Double.parseDouble(tokens[1]);
			} else if ("-maxIndividuals".equals(tokens[0])) {
				settings.maxIndividuals = Integer.parseInt(tokens[1]);
			} else if ("-islands".equals(tokens[0])) {
				settings.islands = Integer.parseInt(tokens[1]);
			} else if ("-ferryTime".equals(tokens[0])) {
				settings.ferryTime = Integer.parseInt(tokens[1]);
			} else if ("-noChangeThreshold".equals(tokens[0])) {
				settings.noChangeThreshold = Integer.parseInt(tokens[1]);
			} else if ("-restartThreshold".equals(tokens[0])) {
				settings.restartThreshold = Integer.parseInt(tokens[1]);
			} else if ("-parentPercentage".equals(tokens[0])) {
				settings.parentPercentage = Float.parseFloat(tokens[1]);
			} else if ("-outputFile".equals(tokens[0])) {
				settings.outputFile = new File(tokens[1]);
			} else if ("-threads".equals(tokens[0])) {
				settings.threads = Integer.parseInt(tokens[1]);
			} else if ("-specialRoadCoupleTreatment".equals(tokens[0])) {
				// This option takes no value; anything after '=' is ignored.
				parser.specialRoadCoupleTreatment(true);
			} else {
				System.err.println("!!! Unknown option '" + tokens[0] + "' !!!");
			}
		}
	}

	/**
	 * Listener, die über den Fortschritt der Optimierung durch den
	 * Genetischen Algorithmus informiert werden.
	 */
	private final List<ProgressListener> m_progressListeners = new Vector<ProgressListener>();

	/**
	 * Einstellungen für den Algorithmus
	 */
	protected final Settings m_settings = new Settings();
	private volatile boolean m_stop = false;

	private T m_best;
	private int m_lastBestChange;

	private List<Island<T>> m_allIslands;

	private long m_startTime;

	/**
	 * Fügt einen ProgressListener hinzu. Alle Listeners werden über die
	 * Fortschritte der Generation verständigt.
	 * 
	 * @param progressListener
	 *            der Listener.
	 */
	public void addProgressListener(ProgressListener progressListener) {
		// Vector methods are synchronized; the contains check keeps a listener from being added
		// twice and notified twice.
		if (!m_progressListeners.contains(progressListener)) {
			m_progressListeners.add(progressListener);
		}
	}

	/**
	 * Liefert das beste gefundene Chromosom.
	 * 
	 * @return das beste Chromosom.
	 */
	public T getCurrentBest() {
		return m_best;
	}

	/**
	 * Ließt die Einstellungen aus dem <code>Element</code> und speichert
	 * diese in <code>settings</code>.
	 * 
	 * @param settingsNode
	 *            das Element mit den Einstellungen
	 * @param settings
	 *            die Settings
	 */
	protected static void parseSettings(Element settingsNode, Settings settings) {
		if (settingsNode == null) {
			return;
		}

		// Each recognised element must have a text child holding its value, read with
		// getFirstChild().getNodeValue().
		for (Node n = settingsNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("populationSize".equals(n.getNodeName())) {
				settings.populationSize = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if ("islands".equals(n.getNodeName())) {
				settings.islands = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if ("ferryTime".equals(n.getNodeName())) {
				settings.ferryTime = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if ("mutationRate".equals(n.getNodeName())) {
				settings.mutationRate = Double.parseDouble(n.getFirstChild().getNodeValue());
			} else if ("maxIndividuals".equals(n.getNodeName())) {
				settings.maxIndividuals = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if ("noChangeThreshold".equals(n.getNodeName())) {
				settings.noChangeThreshold = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if ("restartThreshold".equals(n.getNodeName())) {
				settings.restartThreshold = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if ("parentPercentage".equals(n.getNodeName())) {
				settings.parentPercentage = Float.parseFloat(n.getFirstChild().getNodeValue());
			} else if ("threads".equals(n.getNodeName())) {
				settings.threads = Integer.parseInt(n.getFirstChild().getNodeValue());
			} else if (!n.getNodeName().startsWith("#")) {
				System.err.println("Unknown setting '" + n.getNodeName() + "'");
			}
		}
	}

	/**
	 * Entfernt einen ProgressListener.
	 * 
	 * @param progressListener
	 *            der Listener.
	 */
	public void removeProgressListener(ProgressListener progressListener) {
		m_progressListeners.remove(progressListener);
	}

	/**
	 * Führt den Genetischen Algorithmus aus, solange die Bedingungen
	 * erfüllt sind.
	 * 
	 * @return eine Liste mit dem besten gefundenen Chromosom.
	 */
	public List<T> run() {
		m_startTime = System.currentTimeMillis();

		for (ProgressListener pl : m_progressListeners) {
			pl.start();
		}

		// Resets the shared state so that run() can be called again on the same object.
		m_stop = false;
		m_best = null;
		m_lastBestChange = 0;

		// The timer thread iterates over a snapshot of this list without locking, which also covers
		// the time before any island exists.
		m_allIslands = new CopyOnWriteArrayList<Island<T>>();
		// The daemon timer's first report comes after 500 ms and then one every 2000 ms; it reads
		// m_best without locking.
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				int indCounter = 0;
				long averageViolations = 0;
				for (Island<T> island : m_allIslands) {
					indCounter += island.getGeneratedIndividuals();
					averageViolations += island.getAverageViolations();
				}
				if (m_allIslands.size() > 0) {
					averageViolations /= m_allIslands.size();
				} else {
					averageViolations = 0;
				}

				long currentTime = System.currentTimeMillis();
				for (ProgressListener pl : m_progressListeners) {
					pl.generationNotification((int) (currentTime - m_startTime), indCounter, averageViolations, m_best);
				}
			}
		}, 500, 2000);

		int indCounter = 0;
		long averageViolations = 0;
		// With threads unset or zero, a machine with 8 processors gets a pool of 9 threads.
		ExecutorService threadPool = Executors.newFixedThreadPool(m_settings.threads > 0 ? m_settings.threads : Runtime
				.getRuntime().availableProcessors() + 1);
		try {
			for (int k = 0; k < m_settings.islands; k++) {
				Island<T> oneIsland = newIsland();
				m_allIslands.add(oneIsland);

				// The first island sets m_best; a later island replaces it only if its best has a
				// strictly higher penalty, so newIsland() must return an island whose getBest() is
				// not null.
				if (m_best == null) {
					m_best = oneIsland.getBest();

				} else if (m_best.getPenalties().getPenalty() < oneIsland.getBest().getPenalties().getPenalty()) {
					m_best = oneIsland.getBest();
				}
			}

			int lastMerger = 0;
			do {
				indCounter = 0;
				averageViolations = 0;
				// invokeAll blocks until every island has finished its round, and throws
				// InterruptedException if this thread is interrupted while waiting.
				threadPool.invokeAll(m_allIslands);
				for (Island<T> oneIsland : m_allIslands) {
					indCounter += oneIsland.getGeneratedIndividuals();
					averageViolations += oneIsland.getAverageViolations();
				}
				averageViolations /= m_allIslands.size();

				// Both counters grow by islands times population size each round, for example 4
				// islands of 100 add 400; with restartThreshold 2000 a restart comes in the sixth
				// round without improvement, when 2400 exceeds 2000.
				lastMerger += m_allIslands.size() * m_settings.populationSize;
				m_lastBestChange += m_allIslands.size() * m_settings.populationSize;

				if (m_lastBestChange > m_settings.restartThreshold) {
					System.out.println("Restarting");
					// The restart keeps m_best, and a new island replaces it only if its best has
					// a higher penalty.
					m_allIslands.clear();
					for (int k = 0; k < m_settings.islands; k++) {
						Island<T> oneIsland = newIsland();
						m_allIslands.add(oneIsland);
						if (m_best.getPenalties().getPenalty() < oneIsland.getBest().getPenalties().getPenalty()) {
							m_best = oneIsland.getBest();
						}
					}
					m_lastBestChange = 0;
				}

				// Ferry only if more than one island
				if (m_allIslands.size() > 1 && lastMerger > m_settings.ferryTime) {
					// Each island i receives the best of island i+1, wrapping round: with 3
					// islands, 0 gets from 1, 1 from 2 and 2 from 0.
					for (int i = 0; i < m_allIslands.size(); i++) {
						m_allIslands.get(i).ferry(m_allIslands.get((i + 1) % m_allIslands.size()).getBest());
					}
					lastMerger = 0;
				}

			} while (!Thread.interrupted() && !m_stop && (m_best.getPenalties().getPenalty() < 0)
					&& indCounter < m_settings.maxIndividuals);

		} catch (InterruptedException ex) {
			// interrupted: stop and report the result
		} finally {
			// shutdown lets running tasks finish but accepts no new ones; the listeners get the
			// counters from the last completed round.
			threadPool.shutdown();
			timer.cancel();
			for (ProgressListener pl : m_progressListeners) {
				pl.finished((int) (System.currentTimeMillis() - m_startTime), indCounter, averageViolations, m_best);
			}
		}

		return Collections.singletonList(m_best);
	}

	/**
	 * Stoppt die Ausführung des Algorithmus zum nächstmöglichen Zeitpunkt.
	 */
	public synchronized void stop() {
		// Only sets the volatile flag; run() sees it at the end of the current round.
		m_stop = true;
	}

	/**
	 * Package-private read of the volatile stop flag.
	 */
	boolean isStopped() {
		return m_stop;
	}
	
	/**
	 * Builds a fresh island; run() calls getBest() on it right away and compares its penalty.
	 */
	abstract protected Island<T> newIsland();

	/**
	 * Synchronized, so concurrent callers compare and replace m_best one at a time; m_best must
	 * already be set by run(), and a tie keeps the current best.
	 */
	synchronized void newLocalBest(T best) {
		// Neues bestes Individuum?
		if (best.getPenalties().getPenalty() > m_best.getPenalties().getPenalty()) {
			m_best = best;
			// Starting the count of individuals since the last improvement again postpones the
			// next restart in run().
			m_lastBestChange = 0;
			int indCounter = 0;
			long averageViolations = 0;
			for (Island<T> island : m_allIslands) {
				indCounter += island.getGeneratedIndividuals();
				averageViolations += island.getAverageViolations();
			}
			averageViolations /= m_allIslands.size();

			long currentTime = System.currentTimeMillis();
			for (ProgressListener pl : m_progressListeners) {
				pl.newBestSchedule((int) (currentTime - m_startTime), indCounter, averageViolations, m_best);
			}
		}
	}

	/**
	 * Liefert die Einstellungen für den genetischen Algorithmus.
	 * 
	 * @return die Einstellungen.
	 */
	public Settings getSettings() {
		// Returns the live settings object, so changes made through it affect a running algorithm.
		return m_settings;
	}
}
