/*
 * A Swing panel that loads team scheduling data, runs a genetic schedule generator and shows the
 * best schedule's penalties while it runs. loadData builds an InputParser and a
 * GAScheduleGenerator in a background worker, registers the panel as the generator's
 * ProgressListener and only then enables the controls that use them. startGenerator resets the
 * parser, checks its data status and runs the generator on a low-priority thread. The progress
 * callbacks store the elapsed time, the schedule count and the best schedule, then queue the
 * shared Updater, which repaints the violation labels on the event thread. After a run, the
 * schedule can be shown, saved to a file or passed to a ScheduleTransporter.
 */
package de.welravo.tt.generator.gui;

import de.welravo.tt.generator.BensonFormatter;
import de.welravo.tt.generator.CSVFormatter;
import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.ProgressListener;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.ScheduleTransporter;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.Team;
import de.welravo.tt.generator.XMLFormatter;
import de.welravo.tt.generator.ga.GAScheduleGenerator;
import de.welravo.util.SwingWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class displays a panel that allows to load team data, start the generator and watch its progress.
 */
public class JGeneratorPanel extends JPanel implements ProgressListener {
    private static final long serialVersionUID = -3145247048791765825L;
    
    /**
     * Value cells for the statistics and violation counts. addInfoLabel places each one next to
     * its caption, and Updater.update rewrites its text and background colour. Some rows are added
     * only when the matching Configuration flag is set, but Updater still writes to several of
     * those labels when their rows are not shown.
     */
    private final JLabel m_individualsCount = new JLabel();
    private final JLabel m_runTime = new JLabel();
    private final JLabel m_penalty = new JLabel();
    private final JLabel m_twoGamesPerDay = new JLabel();
    private final JLabel m_unevenGames = new JLabel();
    private final JLabel m_tooManyHomeGames = new JLabel();
    private final JLabel m_noHomeCouple = new JLabel();
    private final JLabel m_noRoadCouple = new JLabel();
    private final JLabel m_opponentTwicePerRound = new JLabel();
    private final JLabel m_unevenHomeGames = new JLabel();
    private final JLabel m_counterGameGap = new JLabel();
    private final JLabel m_noAlternation = new JLabel();
    private final JLabel m_gameGapTooSmall = new JLabel();
    private final JLabel m_additionalPenalty = new JLabel();
    private final JLabel m_balance = new JLabel();
    private final JLabel m_softHomeCouple = new JLabel();
    private final JLabel m_sisterTeamClash = new JLabel();
    private final JLabel m_gameGapTooBig = new JLabel();
    private final JLabel m_incompleteLastDays = new JLabel();
    private final JLabel m_unwantedDoubleGameDays = new JLabel();
    private final JLabel m_noMandatoryGame = new JLabel();
    
    /**
     * Set only in local-file mode, when no transporter is given, and null otherwise. This is safe
     * because the load-from-file and save-to-file buttons, whose handlers use it, are wired up
     * only in that mode.
     */
    private final JFileChooser m_fileChooser;
    
    /**
     * Each listener below forwards its box's state straight to m_parser or m_generator, so the
     * boxes stay disabled until loadData has created those objects. Updater and both save paths
     * also read the two term boxes to decide which term's counts to show and which terms to
     * format.
     */
    private final JCheckBox m_winterTerm = new JCheckBox("Hinrunde planen");
    private final JCheckBox m_summerTerm = new JCheckBox("R\u00fcckrunde planen");
    private final JCheckBox m_doubleRound = new JCheckBox("Doppelrunde planen");
    private final JCheckBox m_longRun = new JCheckBox("hohe Optimierung");
    private final JCheckBox m_ignoreOtherLeagues = new JCheckBox("Termine aus anderen Ligen ignorieren");
    
    private final JButton m_loadFromURL = new JButton("Terminw\u00fcnsche \u00fcbernehmen");
    private final JButton m_loadFromFile = new JButton("Terminw\u00fcnsche aus Datei laden...");
    /**
     * Disabled until a load succeeds. The generator thread turns it off for the length of a run
     * and back on when run() returns.
     */
    private final JButton m_start = new JButton("Generierung starten");
    private final JButton m_settingsButton = new JButton("erweiterte Einstellungen...");
    /**
     * Enabled only while a run is in progress, from the generator thread's first queued task until
     * its finally block.
     */
    private final JButton m_stop = new JButton("Generierung beenden");
    private final JButton m_showPlan = new JButton("Spielplan anzeigen...");
    private final JButton m_saveToUrl = new JButton("Spielplan \u00fcbertragen");
    private final JButton m_saveToFile = new JButton("Spielplan in Datei speichern...");
    private final JButton m_scoreExistingPlan = new JButton("vorhandenen Spielplan bewerten"); 
    
    /**
     * Created together in loadData's background step and replaced on each load. They are null
     * until the first load finishes, which is why every control that touches them starts disabled.
     */
    private ScheduleGenerator m_generator;
    private InputParser m_parser;
    /**
     * The list returned by the last generator run. savePlanToFile writes its first element, so it
     * is only meaningful after a run has returned.
     */
    private List<? extends Schedule> m_schedules;
    
    /**
     * Indeterminate while loading, while saving, and from the generator's start() callback until
     * the run ends. Its string names the background task in progress and is cleared afterwards.
     */
    private final JProgressBar m_progressBar = new JProgressBar();
    /**
     * Its flags decide which optional rows and check boxes initComponents creates, and its
     * toString is shown in the footer.
     */
    private final Configuration m_configuration;

    /**
     * Shared inset instances that are only ever assigned to c.insets and never modified.
     * GridBagLayout copies the constraints on each add, so reusing them across components is fine.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 0);
    private static final Insets SEPARATOR_INSETS = new Insets(10, 2, 10, 2);
    private static final Insets BUTTON_INSETS = new Insets(3, 3, 15, 3);
    private static final Insets LABEL_INSETS = new Insets(2, 3, 2, 10);
    private static final Insets TEXT_INSETS = new Insets(2, 0, 2, 3);
    
    /**
     * Turns log records into dialogs: SEVERE becomes an error box and WARNING a warning box, and
     * every other level is dropped. The levels are compared by identity, so only records that
     * carry exactly these two Level constants produce a dialog.
     */
    private final Handler m_logHandler = new Handler() {
        @Override
        public void publish(LogRecord log) {
            if (log.getLevel() == Level.SEVERE) {
                JOptionPane.showMessageDialog(JGeneratorPanel.this, log.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            } else if (log.getLevel() == Level.WARNING) {
                JOptionPane.showMessageDialog(JGeneratorPanel.this, log.getMessage(), "Warnung", JOptionPane.WARNING_MESSAGE);
            }
        }

        // Records are shown as soon as they are published and nothing is buffered or held, so
        // flush and close have no work to do.
        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
        
    };
    
    /**
     * Creates a new instance with the default configuration and without a transporter for the schedules. This also enables the
     * button to load/save files from the disk.
     */
    public JGeneratorPanel() {
        // A fresh Configuration with a null transporter selects local-file mode, so the file
        // chooser and the file buttons are created.
        this(new Configuration(), null);
    }
    
    /**
     * Creates a new instance.
     * @param config the configuration to use
     * @param transporter a transporter for the schedules. If this is {@code null}, the schedules are saved into a local file.
     *                    Otherwise, a button for transferring the schedule with this transporter is shown.
     */
    public JGeneratorPanel(Configuration config, ScheduleTransporter transporter) {
        super(new GridBagLayout());
        
        // The chooser opens in the working directory of the JVM, and the same instance is reused
        // for loading and for saving.
        if (transporter == null) {
            m_fileChooser = new JFileChooser(new File(System.getProperty("user.dir")));
        } else {
            m_fileChooser = null;
        }
        
        
        m_configuration = config;
        // This runs once, before any parser or generator exists and before the components that
        // read this configuration are built.
        m_configuration.initConstraintViolations();
        
        initComponents(transporter);
        // Applies the current look and feel, which main sets through initUI, to every child that
        // initComponents just created.
        SwingUtilities.updateComponentTreeUI(this);
    }

    /**
     * Builds a left column of buttons, options and run statistics, and a right column of hard and
     * soft violation rows, with the progress bar and a footer below them. A single
     * GridBagConstraints c is reused throughout, and each add first advances c.gridy, so the order
     * of the add calls sets the row order. Any field left on c, such as insets or anchor, carries
     * over to later adds until it is reassigned.
     */
    private void initComponents(final ScheduleTransporter transporter) {
        GridBagConstraints c = new GridBagConstraints();
        
        JPanel leftSide = new JPanel(new GridBagLayout());
        
        c.gridy = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = BUTTON_INSETS;
        c.fill = GridBagConstraints.HORIZONTAL;
        // weighty is never reset afterwards, so every later component added with c also gets a
        // vertical weight of 1.
        c.weighty = 1;
        c.gridwidth = 2;
        JPanel spacer = new JPanel();
        spacer.setMinimumSize(new Dimension(20, 28));
        leftSide.add(spacer, c);
        
        
        // Only local-file mode gets a button to load data from disk; with a transporter, data
        // arrives through a call to loadData.
        if (transporter == null) {
            c.gridy++;
            m_loadFromFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    loadDataFromFile();
                }
            });
            leftSide.add(m_loadFromFile, c);
        }

        c.gridy++;
        // Stays hidden until loadData finds that the parser reports an existing schedule, so
        // m_parser is never null when this handler runs.
        m_scoreExistingPlan.setVisible(false);
        m_scoreExistingPlan.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Scoring an existing plan turns off generation for both terms, so reset() keeps
                // the present game dates instead of planning new ones; afterwards the parser
                // follows the check boxes again.
                m_parser.generateWinterTerm(false);
                m_parser.generateSummerTerm(false);
                try {
                	m_parser.reset();
                	// violations collects the totals across all teams, while allViolations keeps
                	// each team's own record so their spread can be measured below.
                	ConstraintViolation violations = new ConstraintViolation();
                	List<ConstraintViolation> allViolations = new ArrayList<>(); 
                	// Every team is notified of the changed dates in a first pass, before any team
                	// is asked for its violations in the second.
                	for(Team t : m_parser.getTeams()) {
                	    t.gameDatesChanged();
                	}

                	for (Team t : m_parser.getTeams()) {
                		ConstraintViolation violation = t.getConstraintViolations();
                		violations.add(violation);
                		allViolations.add(violation);
                	}
                	// The season-end check adds its findings into the same combined record as the
                	// per-team violations.
                	Team.checkSeasonEnd(m_parser.getTeams(), violations);

                	// The justice penalty is added only when the factor is positive, and the
                	// standard deviation is truncated to an int, so a spread of 12.7 becomes 12.
                	if (ConstraintViolation.getJusticeFactor() > 0)
                	    violations.justicePenalty = (int) ConstraintViolation.standardDeviation(allViolations);
                	// Called directly because action listeners run on the event thread. This shows
                	// the scored plan instead of m_best, while the run-time and count labels keep
                	// the values from the last run.
                	m_updater.update(violations);
                } catch (ParseException ex) {
                	ex.printStackTrace();
                	JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Fehler in XML-Datei", JOptionPane.ERROR_MESSAGE);
                } finally {
                	// The finally block restores the parser's term flags from the check boxes,
                	// even when reset throws.
                	m_parser.generateWinterTerm(m_winterTerm.isSelected());
                	m_parser.generateSummerTerm(m_summerTerm.isSelected());
                }

            }
        });
        leftSide.add(m_scoreExistingPlan, c);
        
        c.gridy++;
        m_settingsButton.setEnabled(false);
        m_settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component comp = JGeneratorPanel.this;
                // Walks up the container chain to the enclosing Frame to use as the dialog's
                // owner. If the panel sits in no Frame, comp ends up null and the dialog is
                // created without an owner.
                while ((comp != null) && !(comp instanceof Frame)) {
                    comp = comp.getParent();
                }
                                
                JSettingsDialog d = new JSettingsDialog((Frame) comp, m_generator, m_parser, m_configuration);
                d.setVisible(true);
            }
        });
        leftSide.add(m_settingsButton, c);
        
        c.gridy++;
        // The start button gets no bottom inset and the option grid below it gets no top inset, so
        // the two sit together as one block.
        c.insets = new Insets(3, 3, 0, 3);
        m_start.setEnabled(false);
        m_start.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startGenerator();
            }
        });
        leftSide.add(m_start, c);
        
        c.gridy++;
        c.insets = new Insets(0, 3, 3, 3);

        // A 2×2 grid that holds the four option boxes in the order they are added.
        JPanel p = new JPanel(new GridLayout(2, 2));
        
        // Both terms start selected. loadData copies this default into each new parser, so the UI
        // and the parser agree from the start.
        m_winterTerm.setSelected(true);
        m_winterTerm.setEnabled(false);
        m_winterTerm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_parser.generateWinterTerm(m_winterTerm.isSelected());
            }
        });
        p.add(m_winterTerm);

        m_summerTerm.setSelected(true);
        m_summerTerm.setEnabled(false);
        m_summerTerm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_parser.generateSummerTerm(m_summerTerm.isSelected());
            }
        });
        p.add(m_summerTerm);
        
        m_doubleRound.setSelected(false);
        m_doubleRound.setEnabled(false);
        m_doubleRound.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_parser.doubleRound(m_doubleRound.isSelected());
            }
        });
        p.add(m_doubleRound);

        m_longRun.setSelected(false);
        m_longRun.setEnabled(false);
        m_longRun.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Changes the quality setting of the generator that exists now; a later loadData
                // creates a new generator, which does not receive this setting.
                m_generator.setHighQuality(m_longRun.isSelected());
            }
        });
        p.add(m_longRun);

        leftSide.add(p, c);
        
        // The box is created and wired only when the configuration checks other leagues. Otherwise
        // it is never added, but other methods still toggle its enabled state and read its
        // selection, which stays false.
        if (m_configuration.checkOtherLeagues) {
            m_ignoreOtherLeagues.setSelected(false);
            m_ignoreOtherLeagues.setEnabled(false);
            m_ignoreOtherLeagues.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_parser.ignoreOtherLeagues(m_ignoreOtherLeagues.isSelected());
                }
            });
            c.gridy++;
            leftSide.add(m_ignoreOtherLeagues, c);
        }
        
        // Restores the wider button spacing after the tightly packed start and options block.
        c.insets = BUTTON_INSETS;
        c.gridy++;
        m_stop.setEnabled(false);
        m_stop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopGenerator();
            }
        });
        leftSide.add(m_stop, c);

        c.gridy++;
        m_showPlan.setEnabled(false);
        m_showPlan.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPlan();
            }
        });
        leftSide.add(m_showPlan, c);
        
        c.gridy++;
        // With a transporter the plan is sent through it. In local-file mode it is written with
        // the file chooser and a formatter chosen from the selected filter instead.
        if (transporter != null) {
            m_saveToUrl.setEnabled(false);
            m_saveToUrl.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    savePlan(transporter);
                }
            });
            leftSide.add(m_saveToUrl, c);
        } else {
            
            m_saveToFile.setEnabled(false);
            m_saveToFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    savePlanToFile();
                }
            });
            leftSide.add(m_saveToFile, c);
        }
        
        // Label/value pairs take one column each: the caption in column 0 and the value cell in
        // column 1.
        c.gridwidth = 1;
        addInfoLabel(new JLabel("erzeugte Spielpl\u00e4ne"), m_individualsCount, leftSide, WIDER_TEXT_SIZE, c);
        addInfoLabel(new JLabel("Strafpunkte"), m_penalty, leftSide, WIDER_TEXT_SIZE, c);
        addInfoLabel(new JLabel("Laufzeit"), m_runTime, leftSide, WIDER_TEXT_SIZE, c);

        JPanel rightSide = new JPanel(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        JLabel l = new JLabel("Schwere Verletzungen");
        l.setFont(new Font("SansSerif", Font.BOLD, 14));
        rightSide.add(l, c);
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        addInfoLabel(new JLabel("zu viele Spiele an einem Tag"), m_twoGamesPerDay, rightSide, DEFAULT_TEXT_SIZE, c);
        // This row appears only when mandatory game days are configured, and likewise for the
        // other conditional rows below.
        if (m_configuration.mandatoryGameDays) {
            addInfoLabel(new JLabel("fehlende Pflichtspiele"), m_noMandatoryGame, rightSide, DEFAULT_TEXT_SIZE, c);
        }
        addInfoLabel(new JLabel("ungleiche Spielanzahl Vor-/R\u00fcckrunde"), m_unevenGames, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("Gegner zweimal pro Runde"), m_opponentTwicePerRound, rightSide, DEFAULT_TEXT_SIZE, c);
        if (m_configuration.checkOtherLeagues) {
            addInfoLabel(new JLabel("zu viele gleichzeitige Heimspiele"), m_tooManyHomeGames, rightSide, DEFAULT_TEXT_SIZE, c);
        }
        
        addInfoLabel(new JLabel("fehlende unbedingte Heimkoppelspiele"), m_noHomeCouple, rightSide, DEFAULT_TEXT_SIZE, c);

        // A separator that spans both columns divides the hard violations above from the soft ones
        // below.
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = SEPARATOR_INSETS;
        rightSide.add(new JSeparator(), c);
        c.insets = DEFAULT_INSETS;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.CENTER;
        l = new JLabel("Leichte Verletzungen");
        l.setFont(new Font("SansSerif", Font.BOLD, 14));
        rightSide.add(l, c);
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;

        if (m_configuration.doubleGameDays) {
            addInfoLabel(new JLabel("unerw\u00fcnschte Doppelspieltage (Sa + So)"), m_unwantedDoubleGameDays, rightSide, DEFAULT_TEXT_SIZE, c);
        }
        addInfoLabel(new JLabel("nicht erf\u00fcllte Ausw\u00e4rtskoppelw\u00fcnsche"), m_noRoadCouple, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("unausgeglichene Heimspielanzahl"), m_unevenHomeGames, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("fehlende optionale Heimkoppelspiele"), m_softHomeCouple, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("Hin- und R\u00fcckspiel zu eng beisammen"), m_counterGameGap, rightSide, DEFAULT_TEXT_SIZE, c);
        if (m_configuration.checkOtherLeagues) {
            addInfoLabel(new JLabel("Schwestermannschaft spielt gleichzeitig"), m_sisterTeamClash, rightSide, DEFAULT_TEXT_SIZE, c);
        }
        addInfoLabel(new JLabel("dicht gedr\u00e4ngte Spiele"), m_gameGapTooSmall, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("zu lange Spielpausen"), m_gameGapTooBig, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("keine Heim-/Ausw\u00e4rtspielabwechslung"), m_noAlternation, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("kein kompletter letzter Spieltag"), m_incompleteLastDays, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("Gerechtigkeitsstrafe"), m_balance, rightSide, DEFAULT_TEXT_SIZE, c);
        addInfoLabel(new JLabel("zus\u00e4tzliche Strafen"), m_additionalPenalty, rightSide, DEFAULT_TEXT_SIZE, c);
       
        // An empty label takes the row after the last violation pair on the right side.
        c.gridy++;
        c.gridx = 0;
        rightSide.add(new JLabel(), c);
        
        // Both columns go into row 0 of this panel, with the right column offset 10 pixels from
        // the left one.
        c.gridy = 0;
        c.gridx = 0;
        c.insets = DEFAULT_INSETS;
        add(leftSide, c);
        c.gridx = 1;
        c.insets = new Insets(0, 10, 0, 0);
        add(rightSide, c);

        // The progress bar spans both columns in the row beneath them.
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.insets = new Insets(10, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        m_progressBar.setMinimumSize(new Dimension(100, 30));
        m_progressBar.setStringPainted(true);
        m_progressBar.setString("");
        add(m_progressBar, c);

        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(4, 1, 1, 1);
        c.gridwidth = 1;
        JLabel config = new JLabel("Konfiguration: " + m_configuration.toString());
        config.setHorizontalAlignment(SwingConstants.LEFT);
        config.setMinimumSize(new Dimension(20, 30));
        // Footer labels use an italic font two points smaller than the label's default size.
        config.setFont(new Font(config.getFont().getName(), Font.ITALIC, config.getFont().getSize() - 2));
        add(config, c);
        c.gridx = 1;
        JLabel version = new JLabel("Version " + InputParser.VERSION + ", Copyright by Erika Beispiel ");
        version.setHorizontalAlignment(SwingConstants.RIGHT);
        version.setMinimumSize(new Dimension(20, 30));
        version.setFont(new Font(version.getFont().getName(), Font.ITALIC, version.getFont().getSize() - 2));
        add(version, c);        
    }

    /**
     * Instance field initializers run before the constructor body, so this border and m_updater
     * already exist when initComponents uses them, even though both are declared further down.
     */
    private final Border TEXT_BORDER = BorderFactory.createEtchedBorder();
    /**
     * Value-cell sizes: 60×20 for the violation rows and 90×20 for the wider statistics on the
     * left.
     */
    private static final Dimension DEFAULT_TEXT_SIZE = new Dimension(60, 20);
    private static final Dimension WIDER_TEXT_SIZE = new Dimension(90, 20);
    
    /**
     * Advances c.gridy, then puts the caption in column 0 and the value in column 1. It leaves
     * c.gridx at 1 and c.insets at TEXT_INSETS, so a caller that adds anything else must set both
     * again. The value label is made opaque because a JLabel paints its background colour only
     * when opaque.
     */
    private void addInfoLabel(JLabel label, JLabel text, JPanel panel, Dimension size, GridBagConstraints c) {
        text.setOpaque(true);
        c.gridy++;
        c.gridx = 0;
        c.insets = LABEL_INSETS;
        panel.add(label, c);

        c.gridx = 1;
        c.insets = TEXT_INSETS;
        text.setBorder(TEXT_BORDER);
        text.setPreferredSize(size);
        text.setMinimumSize(size);
        panel.add(text, c);
    }
    
    @Override
    public void newBestSchedule(int time, long generatedSchedules, long averageViolations, Object best) {
        m_time = time;
        m_individuals = generatedSchedules;
        m_best = (Schedule) best;
        
        SwingUtilities.invokeLater(m_updater);
    }

    @Override
    public void newParameter(String parameter, Number value) {
    }

    /**
     * A single Runnable that is reused for every invokeLater, so queuing it allocates nothing.
     */
    private final Updater m_updater = new Updater();
    /**
     * Set by the start() callback and used as the time base for the schedules-per-second figure.
     */
    private long m_startTime;
    /**
     * Run time in milliseconds as reported by the generator; update divides it by 1000 for the
     * seconds label.
     */
    private int m_time;
    private long m_individuals;
    private Schedule m_best;

    
    private class Updater implements Runnable {
        @Override
        public void run() {
            // m_best is null until the first callback arrives, and nothing is painted before then.
            if (m_best != null) {
                update(m_best.getPenalties());
            }
        }
        
        /**
         * Writes every value cell from one violation record. Green means none, orange means soft
         * violations, red means hard violations or a threshold exceeded, and light gray means the
         * check is switched off globally. Counts that exist per term are added up only for the
         * term check boxes that are currently selected.
         */
        public void update(ConstraintViolation violations) {
            m_additionalPenalty.setText(" " + violations.additionalPenalty);
            if (violations.additionalPenalty > 0) {
                m_additionalPenalty.setBackground(Color.ORANGE);
            } else {
                m_additionalPenalty.setBackground(Color.GREEN);
            }
            
            // The justice penalty is shown as a number only and gets no colour.
            m_balance.setText(" " + violations.justicePenalty);

            // Only the selected terms contribute. For example, with counts of 3 in the winter term
            // and 2 in the summer term, and only the winter term selected, the label shows 3.
            int count = 0;
            if (m_winterTerm.isSelected()) {
                count += violations.gameGapTooSmallWTCount;
            }
            if (m_summerTerm.isSelected()) {
                count += violations.gameGapTooSmallSTCount;
            }
            m_gameGapTooSmall.setText(" " + count);
            if (count > 0) {
                m_gameGapTooSmall.setBackground(Color.ORANGE);
            } else {
                m_gameGapTooSmall.setBackground(Color.GREEN);
            }
            
            count = 0;
            if (m_winterTerm.isSelected()) {
                count += violations.gameGapTooBigWTCount;
            }
            if (m_summerTerm.isSelected()) {
                count += violations.gameGapTooBigSTCount;
            }
            m_gameGapTooBig.setText(" " + count);
            if (count > 0) {
                m_gameGapTooBig.setBackground(Color.ORANGE);
            } else {
                m_gameGapTooBig.setBackground(Color.GREEN);
            }

            // Throughput = generated schedules per second since start(); e.g. 50000 schedules
            // after 2500 ms shows "50000 (20000/s)". An update in the same millisecond as start()
            // counts as one millisecond.
            m_individualsCount.setText(" " + m_individuals +  " (" + 
            		(1000*m_individuals /Math.max(1, System.currentTimeMillis() - m_startTime)) + "/s)" );

            count = 0;
            // The background is reset first so that a red from an earlier update does not stick.
            // The shown number is the sum of the count fields, while red depends on the separate
            // weighted values: a winter value of 600 turns the cell red whatever its count.
            m_noAlternation.setBackground(null);
            if (m_winterTerm.isSelected()) {
                count += violations.noAlterationWTCount;
                if (violations.noAlterationWT > 500) {
                	m_noAlternation.setBackground(Color.RED);
                }
            }
            if (m_summerTerm.isSelected()) {
                count += violations.noAlterationSTCount;
                if (violations.noAlterationST > 500) {
                	m_noAlternation.setBackground(Color.RED);
                }
            }
            m_noAlternation.setText(" " + count);

            m_noHomeCouple.setText(" " + violations.noHardHomeCouple);
            // When home couples are switched off globally, the cell turns gray regardless of the
            // count.
            if (ConstraintViolation.noHomeCouples) {
                m_noHomeCouple.setBackground(Color.LIGHT_GRAY);
            } else if (violations.noHardHomeCouple > 0) {
                m_noHomeCouple.setBackground(Color.RED);
            } else {
                m_noHomeCouple.setBackground(Color.GREEN);
            }
            // Shown as half the raw value, using integer division, so a raw 7 displays as 3. The
            // colour is based on the raw value.
            m_noRoadCouple.setText(" " + violations.noRoadCouple / 2);
            if (ConstraintViolation.noRoadCouples) {
                m_noRoadCouple.setBackground(Color.LIGHT_GRAY);
            } else if (violations.noRoadCouple > 0) {
                m_noRoadCouple.setBackground(Color.ORANGE);
            } else {
                m_noRoadCouple.setBackground(Color.GREEN);
            }
            
            // Halved in the same way, so 4 displays as 2, and any raw value above zero turns the
            // cell red.
            m_opponentTwicePerRound.setText(" " + (violations.opponentTwicePerRound / 2));
            if (violations.opponentTwicePerRound > 0) {
                m_opponentTwicePerRound.setBackground(Color.RED);
            } else {
                m_opponentTwicePerRound.setBackground(Color.GREEN);
            }
            
            m_tooManyHomeGames.setText(" " + violations.tooManyHomeGames);
            if (violations.tooManyHomeGames > 0) {
                m_tooManyHomeGames.setBackground(Color.RED);
            } else {
                m_tooManyHomeGames.setBackground(Color.GREEN);
            }
            
            m_noMandatoryGame.setText(" " + violations.noMandatoryGame);
            if (violations.noMandatoryGame > 0) {
                m_noMandatoryGame.setBackground(Color.RED);
            } else {
                m_noMandatoryGame.setBackground(Color.GREEN);
            }

            // The penalty is negated and scaled down by 1000, so a penalty of -12345 shows as
            // 12.345.
            m_penalty.setText(" " + -violations.getPenalty() / 1000.0);
            // Integer division drops the fraction, so 65432 ms shows as "65s".
            m_runTime.setText(" " + (m_time / 1000) + "s");
             
            count = 0;
            if (m_winterTerm.isSelected()) {
                count += violations.sisterTeamGameClashWT;
            }
            if (m_summerTerm.isSelected()) {
                count += violations.sisterTeamGameClashST;
            }
            m_sisterTeamClash.setText(" " + count);
            if (count > 0) {
                m_sisterTeamClash.setBackground(Color.ORANGE);
            } else {
                m_sisterTeamClash.setBackground(Color.GREEN);
            }

            m_softHomeCouple.setText(" " + violations.noSoftHomeCouple);
            if (ConstraintViolation.noHomeCouples) {
                m_softHomeCouple.setBackground(Color.LIGHT_GRAY);
            } else if (violations.noSoftHomeCouple > 0) {
                m_softHomeCouple.setBackground(Color.ORANGE);
            } else {
                m_softHomeCouple.setBackground(Color.GREEN);
            }

            m_twoGamesPerDay.setText(" " + violations.twoGamesPerDay);
            if (violations.twoGamesPerDay > 0) {
                m_twoGamesPerDay.setBackground(Color.RED);
            } else {
                m_twoGamesPerDay.setBackground(Color.GREEN);
            }
                       
            // This row is filled only when the summer term is selected; otherwise the text is
            // cleared and the old colour is left as it is. The raw value is divided by 4, so 8
            // shows as 2.
            if (m_summerTerm.isSelected()) {
                m_counterGameGap.setText(" " + (violations.counterGameGapTooSmall / 4));
                if (violations.counterGameGapTooSmall > 0) {
                    m_counterGameGap.setBackground(Color.ORANGE);
                } else {
                    m_counterGameGap.setBackground(Color.GREEN);
                }
            } else {
                m_counterGameGap.setText("");
            }
            
            m_unevenGames.setText(" " + violations.unbalancedGamesPerRound);
            if (violations.unbalancedGamesPerRound > 0) {
                m_unevenGames.setBackground(Color.RED);
            } else {
                m_unevenGames.setBackground(Color.GREEN);
            }
            
            m_unevenHomeGames.setText(" " + violations.unbalancedHomeGamesPerRoundCount);
            // The number shown is the count, but red depends on the weighted value reaching 50.
            // Below that, any count above zero is orange.
            if (violations.unbalancedHomeGamesPerRound >= 50) {
                m_unevenHomeGames.setBackground(Color.RED);
            } else if (violations.unbalancedHomeGamesPerRoundCount > 0) {
                m_unevenHomeGames.setBackground(Color.ORANGE);
            } else {
                m_unevenHomeGames.setBackground(Color.GREEN);
            }
            
            // Each selected term adds at most 1. For example, with 3 incomplete days in the winter
            // term and 0 in the summer term, and both terms selected, the label shows 1.
            int sum = 0;
            if (m_winterTerm.isSelected()) {
                sum += Math.min(1, violations.incompleteLastDaysWT);
            }
            
            if (m_summerTerm.isSelected()) {
                sum += Math.min(1, violations.incompleteLastDaysST);
            }
            m_incompleteLastDays.setText(" " + sum);
            if (sum > 0) {
                m_incompleteLastDays.setBackground(Color.ORANGE);
            } else {
                m_incompleteLastDays.setBackground(Color.GREEN);
            }

            // The double-game-day label is written only when its row exists; the other conditional
            // labels are written either way.
            if (m_configuration.doubleGameDays) {
                m_unwantedDoubleGameDays.setText(" " + violations.unwantedDoubleGameDays);
                if (violations.unwantedDoubleGameDays > 0) {
                    m_unwantedDoubleGameDays.setBackground(Color.ORANGE);
                } else {
                    m_unwantedDoubleGameDays.setBackground(Color.GREEN);
                }
            }
        }
    }


    @Override
    public void generationNotification(int time, long generatedSchedules, long averageViolations, Object best) {
        m_time = time;
        m_individuals = generatedSchedules;
        m_best = (Schedule) best;
        
        SwingUtilities.invokeLater(m_updater);
    }

    @Override
    public void finished(int time, long generatedSchedules, long averageViolations, Object best) {
        m_time = time;
        m_individuals = generatedSchedules;
        m_best = (Schedule) best;
        
        SwingUtilities.invokeLater(m_updater);
        m_progressBar.setIndeterminate(false);
    }
    
    @Override
    public void info(String text) {
        
    }
    
    @Override
    public void warning(String text) {
        JOptionPane.showMessageDialog(JGeneratorPanel.this, text, "Warnung", JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Loads the team data from a schedule transporter in the background. While loading, a progress bar and a text is shown. When
     * the data is loaded the UI elements are enabled.
     */
    public void loadData(final ScheduleTransporter transporter) {
        // The handler is attached for the duration of parsing so warnings and errors logged under
        // "de.welravo.tt" appear as dialogs; done() removes it again on every path.
        Logger.getLogger("de.welravo.tt").addHandler(m_logHandler);

        // Controls that need or replace the parser and generator are disabled while they are
        // rebuilt. getParent() must be non-null, so the panel has to be inside a container before
        // loadData is called.
        m_settingsButton.setEnabled(false);
        m_start.setEnabled(false);
        m_loadFromFile.setEnabled(false);        
        m_settingsButton.setEnabled(false);
        getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        m_progressBar.setString("Lade Daten...");
        m_progressBar.setIndeterminate(true);
        SwingWorker sw = new SwingWorker() {
            @Override
            protected void doInBackground() throws Exception {
                // A new parser reads the transporter's input and a new generator wraps it,
                // replacing any previous pair; the old generator's listeners are not carried over.
                m_parser = new InputParser(transporter.getInputData(), m_configuration);
                m_generator = new GAScheduleGenerator(m_parser);
            }
            
            @Override
            protected void done() {
                // The bar, the cursor and the log handler are restored before the outcome is
                // inspected, so they recover on failure as well.
                m_progressBar.setString("");
                m_progressBar.setIndeterminate(false);
                getParent().setCursor(Cursor.getDefaultCursor());
                Logger.getLogger("de.welravo.tt").removeHandler(m_logHandler);

                try {
                    // Exceptions thrown by the background step are reported through checkException
                    // and fall into the catch blocks below. In that case the start, settings and
                    // option controls stay disabled.
                    checkException();
                    // The panel registers for progress only after a successful load, and each new
                    // generator needs this registration again.
                    m_generator.addProgressListener(JGeneratorPanel.this);
                    m_start.setEnabled(true);
                    m_settingsButton.setEnabled(true);
                    m_winterTerm.setEnabled(true);
                    m_summerTerm.setEnabled(true);
                    m_doubleRound.setEnabled(true);
                    m_longRun.setEnabled(true);
                    m_ignoreOtherLeagues.setEnabled(true);
                    // Pushes the current check box states into the new parser so its settings
                    // match what the user sees.
                    m_parser.generateWinterTerm(m_winterTerm.isSelected());
                    m_parser.generateSummerTerm(m_summerTerm.isSelected());
                    m_parser.doubleRound(m_doubleRound.isSelected());
                    m_parser.ignoreOtherLeagues(m_ignoreOtherLeagues.isSelected());
                    m_settingsButton.setEnabled(true);

                    m_scoreExistingPlan.setVisible(m_parser.hasExistingSchedule());
                } catch (ParserConfigurationException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Parserfehler", JOptionPane.ERROR_MESSAGE);
                } catch (SAXException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Fehler in XML-Datei", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Ein-/Ausgabefehler", JOptionPane.ERROR_MESSAGE);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Fehler in XML-Datei", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Unbekannter Fehler", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Loading from a file is re-enabled on success and on failure alike, so the
                    // user can always try another file.
                    m_loadFromFile.setEnabled(true);
                }
            }
        };
        sw.execute();
    }
    
    
    /**
     * Opens a file chooser and allows the user to load data from a file.
     */
    private void loadDataFromFile() {
        // Directories stay visible so the user can navigate. The suffix test is case-sensitive, so
        // a file named plan.XML is not listed.
        m_fileChooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (!f.isDirectory() && !f.getName().endsWith(".xml")) {
                        return false;
                    }
                    return true;
                }

                @Override
                public String getDescription() {
                    return "Terminw\u00fcnsche (*.xml)";
                }
            });
        m_fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        m_fileChooser.setMultiSelectionEnabled(false);
        
        // On approval the file is opened here, and the stream is handed to loadData through a
        // one-off transporter.
        if (m_fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                final BufferedInputStream is = new BufferedInputStream(new FileInputStream(m_fileChooser.getSelectedFile()));
                loadData(new ScheduleTransporter() {
                    @Override
                    public InputStream getInputData() {
                        return is;
                    }
                    
                    @Override
                    public void saveSchedule(String schedule) {
                        // This transporter only delivers input; local-file mode saves through
                        // savePlanToFile instead.
                        throw new UnsupportedOperationException("Not implemented");
                    }
                    
                    @Override
                    public String getDesiredFormat() {
                        return "xml";
                    }
                });
                
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "Datei nicht gefunden: " + ex.getLocalizedMessage(), "Ein-/Ausgabefehler", JOptionPane.ERROR_MESSAGE);
            }
            
        }
    }
    
    
    private void startGenerator() {
        // The log handler is attached only around reset, so warnings raised while the data is
        // rebuilt appear as dialogs. A ParseException aborts the start.
        Logger.getLogger("de.welravo.tt").addHandler(m_logHandler);
        try {
        	m_parser.reset();
        } catch (ParseException ex) {
        	ex.printStackTrace();
        	JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), "Fehler in XML-Datei", JOptionPane.ERROR_MESSAGE);
        	return;
        } finally {
        	Logger.getLogger("de.welravo.tt").removeHandler(m_logHandler);
        }
        // dataStatus is a set of bit flags. ERROR is checked first and blocks the start even if
        // WARN is also set, WARN asks for confirmation, and with neither bit set the run starts.
        if ((m_parser.dataStatus() & InputParser.ERROR) != 0) {
        	JOptionPane.showMessageDialog(this, "Mit den geladenen Terminw\u00fcnschen und Einstellungen kann " + 
                " kein g\u00fcltiger Plan erzeugt werden!", "Falsche Daten", JOptionPane.ERROR_MESSAGE);
        	return;
        } else if ((m_parser.dataStatus() & InputParser.WARN) != 0) {
            // Only an explicit No aborts. Closing the dialog returns CLOSED_OPTION, which lets the
            // run go ahead.
            if (JOptionPane.showConfirmDialog(this, "Mit den geladenen Terminw\u00fcnschen und Einstellungen kann " +
                    " wahrscheinlich kein g\u00fcltiger Plan erzeugt werden. " +
                    "Trotzdem fortfahren?", "Fortfahren?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
                return;
            }
        }
                
        // The generator runs on its own low-priority thread so the event thread stays free to
        // paint progress; that thread hands the button states to the event thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Queued before run() blocks, so the controls are locked by the time the event
                // thread handles it. m_showPlan is left alone here, because the start() callback
                // enables it.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_start.setEnabled(false);
                        m_loadFromURL.setEnabled(false);
                        m_loadFromFile.setEnabled(false);
                        m_stop.setEnabled(true);
                        m_winterTerm.setEnabled(false);
                        m_summerTerm.setEnabled(false);
                        m_doubleRound.setEnabled(false);
                        m_longRun.setEnabled(false);
                        m_ignoreOtherLeagues.setEnabled(false);
                        m_saveToFile.setEnabled(false);
                    }
                });

                try {
                    // Blocks until the generator finishes or stop() is called; the returned list
                    // is kept for savePlanToFile.
                    m_schedules = m_generator.run();
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_winterTerm.setEnabled(true);
                            m_summerTerm.setEnabled(true);
                            m_doubleRound.setEnabled(true);
                            m_longRun.setEnabled(true);
                            m_ignoreOtherLeagues.setEnabled(true);
                            m_start.setEnabled(true);
                            m_stop.setEnabled(false);
                            m_showPlan.setEnabled(true);
                            m_saveToUrl.setEnabled(true);
                            m_saveToFile.setEnabled(true);
                            m_progressBar.setIndeterminate(false);
                        }
                    });
                }
            }
        };
        // A minimum priority lets the event thread and other work run ahead of the search.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    
    public void stopGenerator() {
        // It may be called before any data is loaded, when there is no generator to stop yet.
        if (m_generator != null) {
            m_generator.stop();
        }
        // Start comes back only once the stopped run has returned, so no second run overlaps it.
        m_start.setEnabled(m_generator == null || !m_generator.isRunning());
        // The load buttons come back right away, unlike start, which follows the running state.
        m_loadFromURL.setEnabled(true);
        m_loadFromFile.setEnabled(true);
    }

    
    /**
     * Opens a schedule window for the current generator with the season midpoint and the selected
     * terms, sized 600×600 and positioned relative to the screen size.
     */
    private void showPlan() {
        JScheduleFrame sf = new JScheduleFrame(m_generator, 
                m_parser.getOfficialSeasonMid(), m_winterTerm.isSelected(), m_summerTerm.isSelected());
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        sf.setBounds((screenSize.width - 500) / 2, (screenSize.height - 600) / 2, 600, 600);
        sf.setVisible(true);
    }

    
    /**
     * These filters are shared static instances. savePlanToFile compares the selected filter by
     * identity, which is the only thing that tells the CSV and Benson choices apart, since both
     * accept .csv.
     */
    private static final FileFilter TXT_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            if (!f.isDirectory() && !f.getName().endsWith(".txt")) {
                return false;
            }
            return true;
        }

        @Override
        public String getDescription() {
            return "Spielplan als Textdatei (*.txt)";
        }
    };
    
    private static final FileFilter CSV_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            if (!f.isDirectory() && !f.getName().endsWith(".csv")) {
                return false;
            }
            return true;
        }

        @Override
        public String getDescription() {
            return "Spielplan im CSV-Format (*.csv)";
        }
    };
    
    private static final FileFilter BENSON_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            if (!f.isDirectory() && !f.getName().endsWith(".csv")) {
                return false;
            }
            return true;
        }

        @Override
        public String getDescription() {
            return "Spielplan im Benson-Format (*.csv)";
        }
    };
    
    private static final FileFilter XML_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            if (!f.isDirectory() && !f.getName().endsWith(".xml")) {
                return false;
            }
            return true;
        }

        @Override
        public String getDescription() {
            return "Spielplan im XML-Format (*.xml)";
        }
    };

    
    /**
     * Allows the user to save the first generated schedule into a local file.
     */
    private void savePlanToFile() {
        // resetChoosableFileFilters drops the XML filter left over from loading. Each
        // addChoosableFileFilter also makes that filter current, so the XML filter, added last, is
        // preselected.
        m_fileChooser.resetChoosableFileFilters();
        m_fileChooser.addChoosableFileFilter(TXT_FILE_FILTER);
        m_fileChooser.addChoosableFileFilter(CSV_FILE_FILTER);
        m_fileChooser.addChoosableFileFilter(BENSON_FILE_FILTER);
        m_fileChooser.addChoosableFileFilter(XML_FILE_FILTER);
        
        m_fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        m_fileChooser.setMultiSelectionEnabled(false);
        
        if (m_fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            ScheduleFormatter formatter;
            String suffix;
            // The formatter follows the selected filter; the accept-all filter and the text filter
            // both fall through to the standard text format with a .txt suffix.
            if (CSV_FILE_FILTER.equals(m_fileChooser.getFileFilter())) {
                formatter = new CSVFormatter(m_parser.getOfficialSeasonMid());
                suffix = "csv";
            } else if (BENSON_FILE_FILTER.equals(m_fileChooser.getFileFilter())) {
                formatter = new BensonFormatter(m_parser.getOfficialSeasonMid());
                suffix = "csv";
            } else if (XML_FILE_FILTER.equals(m_fileChooser.getFileFilter())) {
                formatter = new XMLFormatter(m_parser.getOfficialSeasonMid());
                suffix = "xml";
            } else {
                formatter = new StandardFormatter(m_parser.getOfficialSeasonMid());
                suffix = "txt";
            }
            formatter.showSummerTerm(m_summerTerm.isSelected());
            formatter.showWinterTerm(m_winterTerm.isSelected());
            
            File f = m_fileChooser.getSelectedFile();
            // The suffix is added only when the name does not already end in a dot followed by 3–5
            // word characters. With the XML filter, "plan" becomes "plan.xml", while "plan.data"
            // is kept. "plan.v2" has only two characters after the dot, so with the text filter it
            // becomes "plan.v2.txt".
            if (!f.getName().matches("^.+\\.\\w{3,5}$")) {
                f = new File(f.getAbsolutePath() + "." + suffix);
            }
            // The file is written as ISO-8859-15. FileOutputStream replaces any existing content,
            // and try-with-resources closes the writer even if writing fails.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-15")) {
                // Writes the first schedule of the last finished run, so a run must have returned
                // before this button is used.
                out.write(m_schedules.get(0).toString(formatter));
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), "Ein-/Ausgabefehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    
   
    
    /**
     * Saving runs in a background worker. Start, transfer and settings are disabled until done()
     * runs, and getParent() must be non-null for the cursor change.
     */
    private void savePlan(final ScheduleTransporter transporter) {
        m_start.setEnabled(false);
        m_saveToUrl.setEnabled(false);
        m_settingsButton.setEnabled(false);
        getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        
        m_progressBar.setString("Speichere Plan...");
        m_progressBar.setIndeterminate(true);
        SwingWorker sw = new SwingWorker() {
            @Override
            protected void doInBackground() throws Exception {
                final ScheduleFormatter formatter;
                if (transporter.getDesiredFormat().equals("ben")) {
                    formatter = new BensonFormatter(m_parser.getOfficialSeasonMid());
                } else if (transporter.getDesiredFormat().equals("txt")) {
                    formatter = new StandardFormatter(m_parser.getOfficialSeasonMid());
                } else if (transporter.getDesiredFormat().equals("csv")) {
                	formatter = new CSVFormatter(m_parser.getOfficialSeasonMid());
                } else {                
                	formatter = new XMLFormatter(m_parser.getOfficialSeasonMid());
                }
                formatter.showSummerTerm(m_summerTerm.isSelected());
                formatter.showWinterTerm(m_winterTerm.isSelected());

                // The latest best schedule reported by a progress callback is sent, not the first
                // element of m_schedules.
                transporter.saveSchedule(m_best.toString(formatter));
            }
            
            @Override
            protected void done() {
                m_progressBar.setString("");
                m_progressBar.setIndeterminate(false);
                // The controls are re-enabled before any error is reported, so a failed save can
                // be retried.
                m_start.setEnabled(true);
                m_saveToUrl.setEnabled(true);
                m_settingsButton.setEnabled(true);
                getParent().setCursor(Cursor.getDefaultCursor());

                try {
                    checkException();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Ein-/Ausgabefehler", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(JGeneratorPanel.this, ex.getLocalizedMessage(), "Unbekannter Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        sw.execute();
    }
    
    
    public static void main(String[] args) throws Exception {       
        // The look and feel is set before any component is created, so the panel and the dialogs
        // are built with it.
        initUI();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        
        JFrame f = new JFrame("clickTT Spielplangenerator");
        ScheduleTransporter st = null;
        
        Configuration config = null;
        // The configuration is resolved in order: a single argument names it, otherwise the
        // X-Configuration attribute from the classpath manifest, otherwise the chooser dialog, and
        // finally the default Configuration.
        if (args.length == 1) { 
            config = Configuration.loadNamedConfig(args[0]);
        } else {
            // getResourceAsStream returns the first manifest found on the classpath, or null when
            // there is none.
            InputStream is = JGeneratorPanel.class.getResourceAsStream("/META-INF/MANIFEST.MF");
            if (is != null) {
                Manifest mf = new Manifest(is);
                is.close();
                String cfName = mf.getMainAttributes().getValue("X-Configuration");
                if (cfName != null) {
                    config = Configuration.loadNamedConfig(cfName);
                }
            }
        }
            
        if (config == null) {
            JConfigChooser cf = new JConfigChooser();
            cf.setBounds((screenSize.width - cf.getWidth()) / 2, (screenSize.height - cf.getHeight()) / 2, cf.getWidth(), cf.getHeight());
            cf.setResizable(false);
            cf.setVisible(true);
            // If the chooser yields no name, config stays null and the default configuration below
            // is used.
            if (cf.getConfigName() != null) {
                config = Configuration.loadNamedConfig(cf.getConfigName());
            }
        }
        
        if (config == null) {
            config = new Configuration();
        }

        // st stays null in this method, so the panel is built in local-file mode and the loadData
        // branch below is skipped.
        final JGeneratorPanel p = new JGeneratorPanel(config, st);
        f.getContentPane().add(p);
        // pack sizes the frame first, and the packed size is then used to center it on the screen.
        f.pack();
        f.setBounds((screenSize.width - f.getWidth()) / 2, (screenSize.height - f.getHeight()) / 2, f.getWidth(), f.getHeight());
        f.setVisible(true);

        f.setResizable(false);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        if (st != null) {
            p.loadData(st);
        }
    }

    
    @Override
    public void start() {
        m_progressBar.setIndeterminate(true);
        m_showPlan.setEnabled(true);
        m_startTime = System.currentTimeMillis();
    }
 
    
    /**
     * Switches to the platform's native look and feel. If that fails, the stack trace is printed
     * and the current look and feel stays in place.
     */
    static void initUI() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }
}
