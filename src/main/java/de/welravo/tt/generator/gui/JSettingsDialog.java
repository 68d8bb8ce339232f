/*
 * Presents a modal settings dialog whose controls edit scheduling parameters that live mostly in
 * static fields of ConstraintViolation, plus the season term dates held by InputParser and, for a
 * GA generator, its restart threshold. The constructor first builds the models that depend on
 * parser data and current values. It then lays out the tabs on the Swing event thread. Every
 * control writes its value back as soon as it changes, so there is no separate apply step. All
 * weight sliders share one listener that rewrites every weight at once, and controls that alter
 * the input are disabled while the generator runs.
 */
package de.welravo.tt.generator.gui;

import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.ga.GA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls are fields so that the shared penalty listener and the tab builders can reach every
 * slider and spinner, whichever tab holds it.
 */
public class JSettingsDialog extends JDialog {
  private static final long serialVersionUID = 7592013417504650573L;
  /**
   * Weight sliders run from 0 to 100 and start at the current weight times 100, cut to an int, so
   * a weight of 0.35 opens at 35. JSlider rejects a start value outside its range with
   * IllegalArgumentException, so these weights must lie between 0 and 1.
   */
  private final JSlider     m_unevenHomeGames       = new JSlider(0, 100, (int) (100 * ConstraintViolation.getUnbalancedHomeGamesPerRoundWeight()));
  private final JSlider     m_counterGameGap        = new JSlider(0, 100, (int) (100 * ConstraintViolation.getCounterGameGapTooSmallWeight()));
  private final JSlider     m_gameGapTooSmall       = new JSlider(0, 100, (int) (100 * ConstraintViolation.getGameGapTooSmallWeight()));
  private final JSlider     m_gameGapTooBig         = new JSlider(0, 100, (int) (100 * ConstraintViolation.getGameGapTooBigWeight()));
  private final JSlider     m_noAlternation         = new JSlider(0, 100, (int) (100 * ConstraintViolation.getNoHomeRoadAlternationWeight()));
  private final JSlider     m_softHomeCouple        = new JSlider(0, 100, (int) (100 * ConstraintViolation.getNoSoftHomeCoupleWeight()));
  private final JSlider     m_noRoadCouple          = new JSlider(0, 100, (int) (100 * ConstraintViolation.getNoRoadCoupleWeight()));
  /**
   * This is the only slider that clamps its start value, so a justice factor of 1.5 opens at 100.
   * Once any weight slider moves, the shared listener writes 1.0 back.
   */
  private final JSlider     m_justiceFactor         = new JSlider(0, 100, Math.min(100, (int) (100 * ConstraintViolation.getJusticeFactor())));
  private final JSlider     m_sisterGameClash       = new JSlider(0, 100, (int) (100 * ConstraintViolation.getSisterTeamGameClashWeight()));
  /**
   * Day counts are used directly, not scaled: the minimum runs from 1 to 10 days.
   */
  private final JSlider     m_minGameDateDiff       = new JSlider(1, 10, ConstraintViolation.minGameDateDiff);
  /**
   * The maximum gap runs from 7 to 21 days. The stored value must fall in this range for the
   * slider to be built.
   */
  private final JSlider     m_maxGameDateDiff       = new JSlider(7, 21, ConstraintViolation.maxGameDateDiff);
  private final JSlider m_incompleteLastDay = new JSlider(0, 100,
      (int) (100 * ConstraintViolation.getIncompleteLastDaysWeight()));
  private final JSlider     m_unwantedDoubleGameDays = new JSlider(0, 100, (int) (100 * ConstraintViolation.getUnwantedDoubleGameDaysWeight()));
  /**
   * Its selection is set from ConstraintViolation.weekendBetweenGames when the spacing tab is
   * built.
   */
  private final JCheckBox   m_weekendBetweenGames   = new JCheckBox();
  
  private final JCheckBox   m_noRoadCouples         = new JCheckBox();
  private final JCheckBox   m_noHomeCouples         = new JCheckBox();
  /**
   * This stays null unless the generator is a GA. It is only read inside the matching GA branches.
   */
  private final JSpinner    m_restartThreshold;
  
  /**
   * Its model is replaced in the constructor, once the parity of the team count is known.
   */
  private final JSpinner    m_maxUnevenHomeGames = new JSpinner();
  /**
   * SpinnerNumberModel throws IllegalArgumentException if the start value is outside its bounds,
   * so the stored value must lie between 1 and 5.
   */
  private final JSpinner    m_maxNoAlterations              = new JSpinner(new SpinnerNumberModel(ConstraintViolation.maxNoAlteration, 1, 5,
                                                                                                  1));
  /**
   * The gap is given in hours, from 4 to 48, as the label beside it says.
   */
  private final JSpinner    m_minimumHomeRoadGap            = new JSpinner(new SpinnerNumberModel(ConstraintViolation.minimumHomeRoadGap, 4, 48,
                                                                                                  1));
  /**
   * The four date spinners are final but assigned in the constructor, because their bounds come
   * from the parser.
   */
  private final JSpinner    m_winterTermStart; 
  private final JSpinner    m_winterTermEnd;
  private final JSpinner    m_summerTermStart;
  private final JSpinner    m_summerTermEnd;
  private final JCheckBox   m_specialRoadCoupleTreatment    = new JCheckBox();
    
  /**
   * These are the insets for the control column (columns 1 and 2) in every tab.
   */
  private static final Insets RIGHT_COLUMN_INSETS = new Insets(2, 10, 4, 5);
  
  /**
   * Sets up everything that needs parser data or current values, then builds the layout on the
   * event thread. If the caller is on another thread, invokeAndWait blocks until the tabs exist.
   * An interruption or a failure inside initComponents is only printed.
   */
  public JSettingsDialog(Frame owner, final ScheduleGenerator generator, final InputParser inputParser, final Configuration config) {
    super(owner, "Strafverhältnisse und weitere Einstellungen", true);
        
    try {
      // With no team list yet, the parser is reset first. A ParseException from that, or from
      // reading the teams, takes the fallback branch below.
      if (inputParser.getTeams() == null)
        inputParser.reset();
      
      // The list model accepts only one parity: 0, 2 or 4 for an even team count, and 1, 3 or 5
      // for an odd one. The stored maximum is shifted to that parity, so with 7 teams a stored 2
      // becomes 3.
      if (inputParser.getTeams().size() % 2 == 0) {
        m_maxUnevenHomeGames.setModel(new SpinnerListModel(new Object[] {new Integer(0), new Integer(2), new Integer(4)}));
        // Likewise an odd stored value is lowered by one.
        if (ConstraintViolation.maxUnevenHomeGames % 2 == 1)
          ConstraintViolation.maxUnevenHomeGames--;
      } else {
        // An odd team count offers only odd differences. An even stored value is raised by one, so
        // 4 becomes 5.
        m_maxUnevenHomeGames.setModel(new SpinnerListModel(new Object[] {new Integer(1), new Integer(3), new Integer(5)}));
        if (ConstraintViolation.maxUnevenHomeGames % 2 == 0)
          ConstraintViolation.maxUnevenHomeGames++;
      }
      
      // The value is boxed to an Integer, which SpinnerListModel matches with equals. A value not
      // in the list, such as 6, is rejected with IllegalArgumentException.
      m_maxUnevenHomeGames.setValue(ConstraintViolation.maxUnevenHomeGames);
    } catch (ParseException ex) {
      // When parsing fails, the team count is unknown, so any difference from 0 to 5 in steps of 1
      // is allowed.
      m_maxUnevenHomeGames.setModel(new SpinnerNumberModel(ConstraintViolation.maxUnevenHomeGames, 0, 5, 1));
    }
    
    // The winter term spinners are bounded by the official season start and midpoint, and the
    // summer term spinners by the midpoint and end. SpinnerDateModel throws
    // IllegalArgumentException if a manual date lies outside its bounds. Arrow steps move by one
    // day.
    m_winterTermStart = new JSpinner(new SpinnerDateModel(inputParser.getManualWinterTermStart(), inputParser.getOfficialSeasonStart(), inputParser.getOfficialSeasonMid(), Calendar.DAY_OF_YEAR));
    // The editor shows the short weekday and a dotted day.month.year date.
    m_winterTermStart.setEditor(new JSpinner.DateEditor(m_winterTermStart, "E, dd.MM.yyyy"));
    m_winterTermEnd = new JSpinner(new SpinnerDateModel(inputParser.getManualWinterTermEnd(), inputParser.getOfficialSeasonStart(), inputParser.getOfficialSeasonMid(), Calendar.DAY_OF_YEAR));
    m_winterTermEnd.setEditor(new JSpinner.DateEditor(m_winterTermEnd, "E, dd.MM.yyyy"));
    
    m_summerTermStart = new JSpinner(new SpinnerDateModel(inputParser.getManualSummerTermStart(), inputParser.getOfficialSeasonMid(), inputParser.getOfficialSeasonEnd(), Calendar.DAY_OF_YEAR));
    m_summerTermStart.setEditor(new JSpinner.DateEditor(m_summerTermStart, "E, dd.MM.yyyy"));
    m_summerTermEnd = new JSpinner(new SpinnerDateModel(inputParser.getManualSummerTermEnd(), inputParser.getOfficialSeasonMid(), inputParser.getOfficialSeasonEnd(), Calendar.DAY_OF_YEAR));
    m_summerTermEnd.setEditor(new JSpinner.DateEditor(m_summerTermEnd, "E, dd.MM.yyyy"));
    
    // The threshold starts at the GA's current setting. It steps in 10000s, and 10000 is its
    // lowest value.
    if (generator instanceof GA) {
      m_restartThreshold = new JSpinner(new SpinnerNumberModel(((GA) generator).getSettings().restartThreshold, 10000, Integer.MAX_VALUE, 10000));
    } else {
      m_restartThreshold = null;
    }
    
    // Swing components must be created and laid out on the event dispatch thread.
    if (SwingUtilities.isEventDispatchThread()) {
      initComponents(generator, inputParser, config);
    } else {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            initComponents(generator, inputParser, config);
          }
        });
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      } catch (InvocationTargetException ex) {
        ex.printStackTrace();
      }
    }
  }
  
  
  /**
   * Builds the weight tab as rows, each with a label in column 0 and a control spanning columns 1
   * and 2. The same constraints object c is reused, so each row resets gridx, insets, anchor and
   * gridwidth. gridy moves on only when a row is added, which leaves no gaps for rows turned off
   * by config flags. Each weight slider is registered with the shared penalty listener.
   */
  private JPanel createWeightsTab(final ScheduleGenerator generator, final InputParser inputParser,  Configuration config){
    final JPanel cont = new JPanel(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    final Insets defaultInsets = new Insets(2,5,4,0);
    
    c.gridy = 0;
    c.gridx = 0;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.weightx=1.0;
    
    // This row is shown only when the configuration enables double game days. The slider exists
    // either way, and the shared listener still writes its value.
    if(config.doubleGameDays){
      c.insets = defaultInsets;
      c.anchor=GridBagConstraints.WEST;
      c.gridwidth=1;
      JLabel l = new JLabel ("unerwünschte Doppelspieltage");
      cont.add(l,c);
      
      c.gridx=1;
      c.insets=RIGHT_COLUMN_INSETS;
      c.gridwidth=2;
      m_unwantedDoubleGameDays.addChangeListener(m_penaltyChangeListener);
      cont.add(m_unwantedDoubleGameDays, c);
      c.gridy++;
      c.gridx=0;
    }
    
    c.insets = defaultInsets;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    JLabel l = new JLabel ("nicht erfüllte Auswärtskoppelwünsche");
    cont.add(l,c);
   
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_noRoadCouple.addChangeListener(m_penaltyChangeListener);
    cont.add(m_noRoadCouple, c);
    
    // The wider left inset indents this label as a sub-option under the road couple row.
    c.insets = new Insets(2,15,4,0);
    c.gridx = 0;
    c.gridy++;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    l = new JLabel("Spezialbehandlung für Auswärtskoppelspiele");
    cont.add(l, c);

    c.gridx = 1;
    c.insets = RIGHT_COLUMN_INSETS;
    c.gridwidth = 2;
    
    cont.add(m_specialRoadCoupleTreatment, c);
    // A ChangeListener on a check box runs on every change of its button model, such as pressed or
    // rollover, not only on selection. Each run passes the current selection to the parser. If the
    // parser rejects it with IllegalArgumentException, the message is shown in an error dialog.
    m_specialRoadCoupleTreatment.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          inputParser.specialRoadCoupleTreatment(m_specialRoadCoupleTreatment.isSelected());
        } catch (IllegalArgumentException ex) {
          JOptionPane.showMessageDialog(getContentPane(), ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    // This option can be changed only while no generation is running.
    m_specialRoadCoupleTreatment.setEnabled(!generator.isRunning());

    c.gridx = 0;
    c.gridy++;
    c.insets = defaultInsets;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel ("ungleiche Heimspielanzahl");
    cont.add(l,c);
    
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_unevenHomeGames.addChangeListener(m_penaltyChangeListener);
    cont.add(m_unevenHomeGames, c);
    
    // The spinner sits in its own sub-row in column 1. fill is set to NONE so the panel keeps its
    // preferred width.
    c.insets = defaultInsets;
    JPanel p = new JPanel();
    p.add(new JLabel(" maximaler Unterschied"));
    p.add(m_maxUnevenHomeGames);

    c.gridx = 1;
    c.gridy++;
    c.insets = new Insets(0, 10, 2, 5);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 2;
    cont.add(p, c);

    // fill goes back to HORIZONTAL so the sliders in later rows stretch again.
    c.fill = GridBagConstraints.HORIZONTAL;
    
    m_maxUnevenHomeGames.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Both the list model and the number fallback hold Integer values, so this cast works for
        // either.
        ConstraintViolation.maxUnevenHomeGames = (Integer) m_maxUnevenHomeGames.getValue();
      }
    });

    c.gridx=0;
    c.gridy++;
    c.insets = defaultInsets;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel("optionale Heimkoppelspiele");
    cont.add(l,c);
    
    c.gridx=1;
    
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_softHomeCouple.addChangeListener(m_penaltyChangeListener);
    cont.add(m_softHomeCouple, c);
    c.insets = defaultInsets;
    
    // The sister team row is present only when the configuration asks for the sister team check.
    if (config.sisterTeamCheck) {
      c.gridx = 0;
      c.gridy++;
      
      c.insets = defaultInsets;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = 1;
      l = new JLabel("Schwestermannschaft spielt gleichzeitig");
      cont.add(l, c);
      
      c.gridx = 1;
      c.insets = RIGHT_COLUMN_INSETS;
      c.gridwidth = 2;
      m_sisterGameClash.addChangeListener(m_penaltyChangeListener);
      cont.add(m_sisterGameClash, c);
      c.insets = defaultInsets;
    }
    
    c.gridx=0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel ("Hin- und Rückspiel zu eng beisammen");
    cont.add(l,c);
    
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_counterGameGap.addChangeListener(m_penaltyChangeListener);
    cont.add(m_counterGameGap, c);
    c.insets=defaultInsets;
    
    c.gridx=0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel ("dicht gedrängte Spiele");
    cont.add(l,c);
    
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_gameGapTooSmall.addChangeListener(m_penaltyChangeListener);
    cont.add(m_gameGapTooSmall, c);
    c.insets=defaultInsets;
    
    c.gridx=0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel ("zu lange Spielpausen");
    cont.add(l,c);
    
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_gameGapTooBig.addChangeListener(m_penaltyChangeListener);
    cont.add(m_gameGapTooBig, c);
    c.insets=defaultInsets;
    
    c.gridx=0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel ("keine Heim-/Auswärtspielabwechslung");
    cont.add(l,c);
    
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_noAlternation.addChangeListener(m_penaltyChangeListener);
    cont.add(m_noAlternation, c);
    c.insets=defaultInsets;
    
    // This sub-row holds the limit on consecutive games without alternation, in the same layout as
    // the home games limit above.
    p = new JPanel();
    p.add(new JLabel("maximal aufeinanderfolgende gleiche Spiele"));
    p.add(m_maxNoAlterations);

    c.gridx = 1;
    c.gridy++;
    c.insets = new Insets(0, 10, 2, 5);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2;
    cont.add(p, c);

    m_maxNoAlterations.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // The value comes from a 1 to 5 number model built with ints, so it is an Integer.
        ConstraintViolation.maxNoAlteration = (Integer) m_maxNoAlterations.getValue();
      }
    });
    
    c.gridx=0;
    c.gridy++;
    c.insets = defaultInsets;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=1;
    l = new JLabel ("kein kompletter letzter Spieltag");
    cont.add(l,c);
    
    c.gridx=1;
    c.insets=RIGHT_COLUMN_INSETS;
    c.gridwidth=2;
    m_incompleteLastDay.addChangeListener(m_penaltyChangeListener);
    cont.add(m_incompleteLastDay, c);
    c.insets = defaultInsets;
    
    c.gridx=0;
    c.gridy++;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    l = new JLabel("Gerechtigkeitsstrafe");
    cont.add(l, c);

    c.gridx = 1;
    c.insets = RIGHT_COLUMN_INSETS;
    c.gridwidth = 2;
    m_justiceFactor.addChangeListener(m_penaltyChangeListener);
    cont.add(m_justiceFactor, c);

    return cont;
  }
  
  /**
   * Builds the spacing tab. Two check boxes forbid couple games, a weekend check box switches the
   * minimum-days controls off and on, two sliders set the minimum and maximum days between games
   * with bold value labels, and a spinner sets the minimum home/road gap in hours. Each control
   * writes its static field in ConstraintViolation directly.
   */
  private JPanel createSpanTab(final ScheduleGenerator generator, final InputParser inputParser,  Configuration config) {
    final JPanel cont = new JPanel(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    final Insets defaultInsets = new Insets(2,5,4,0);
    
    c.gridy = 0;
    c.gridx = 0;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.weightx=1.0;
    c.anchor=GridBagConstraints.WEST;
    c.insets = defaultInsets;
    JLabel l = new JLabel ("Auswärtskoppelspiele generell verbieten");
    cont.add(l,c);

    c.gridx=1;
    c.insets = RIGHT_COLUMN_INSETS;
    
    // setSelected does not fire actionPerformed, so loading the current value here does not write
    // it back. Only user clicks reach the listener.
    m_noRoadCouples.setSelected(ConstraintViolation.noRoadCouples);
    m_noRoadCouples.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ConstraintViolation.noRoadCouples = m_noRoadCouples.isSelected();
      }
    });
    cont.add(m_noRoadCouples, c);
    
    // While generation runs, both the label and the box are disabled, so the rule cannot change
    // mid-run.
    if (generator.isRunning()) {
      l.setEnabled(false);
      m_noRoadCouples.setEnabled(false);
    }
    
    c.gridx=0;
    c.gridy++;
    c.insets = defaultInsets;
    l = new JLabel ("Heimkoppelspiele generell verbieten");
    cont.add(l,c);

    c.gridx=1;
    c.insets = RIGHT_COLUMN_INSETS;
    
    m_noHomeCouples.setSelected(ConstraintViolation.noHomeCouples);
    m_noHomeCouples.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ConstraintViolation.noHomeCouples = m_noHomeCouples.isSelected();
      }
    });
    cont.add(m_noHomeCouples, c);
    
    if (generator.isRunning()) {
      l.setEnabled(false);
      m_noHomeCouples.setEnabled(false);
    }
    
    c.gridx = 0;
    c.gridy++;
    c.insets = defaultInsets;
    
    l = new JLabel ("Wochenende zwischen zwei Spielen");
    
    cont.add(l, c);
    
    final JLabel diffLabel = new JLabel("Mindesttage zwischen zwei Spielen");
    // The first text is padded with spaces. After the first slider change, the label shows the
    // bare number.
    final JLabel minDiff = new JLabel(ConstraintViolation.minGameDateDiff+"   ");
    minDiff.setFont(new Font(minDiff.getFont().getName(), Font.BOLD, minDiff.getFont().getSize()));
    
    c.gridx = 1;
    c.insets = RIGHT_COLUMN_INSETS;
    
    // With the weekend rule selected, the minimum-days slider and both of its labels are disabled.
    // The stored minimum is kept as it is.
    m_weekendBetweenGames.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ConstraintViolation.weekendBetweenGames = m_weekendBetweenGames.isSelected();
        
        if (m_weekendBetweenGames.isSelected()) {
          m_minGameDateDiff.setEnabled(false);
          diffLabel.setEnabled(false);
          minDiff.setEnabled(false);
        } else {
          m_minGameDateDiff.setEnabled(true);
          diffLabel.setEnabled(true);
          minDiff.setEnabled(true);
        }
      }
    });
    
    
    cont.add(m_weekendBetweenGames, c);
    c.insets = defaultInsets;
    
    // Setting the selection here does not run the action listener, so the enabled states are
    // applied by hand further down.
    m_weekendBetweenGames.setSelected(ConstraintViolation.weekendBetweenGames);
    c.gridx=0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    cont.add(diffLabel,c);
    c.gridx=1;
    c.insets = RIGHT_COLUMN_INSETS;
    cont.add(minDiff,c);
    c.gridx=2;
    m_minGameDateDiff.setSnapToTicks(true);
    m_minGameDateDiff.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // The value is written on every change, including while the knob is dragged, and the bold
        // label follows it.
        ConstraintViolation.minGameDateDiff = m_minGameDateDiff.getValue();
        minDiff.setText(Integer.toString(ConstraintViolation.minGameDateDiff));
      }
    });
    c.insets =  new Insets(2,0,2,5);
    cont.add(m_minGameDateDiff, c);
    c.insets = defaultInsets;
    // This repeats the listener's enable logic for the start state, since the programmatic
    // setSelected calls do not trigger it.
    if (ConstraintViolation.weekendBetweenGames) {
      m_weekendBetweenGames.setSelected(true);
      m_minGameDateDiff.setEnabled(false);
      diffLabel.setEnabled(false);
      minDiff.setEnabled(false);
    } else {
      m_weekendBetweenGames.setSelected(false);
      m_minGameDateDiff.setEnabled(true);
      diffLabel.setEnabled(true);
      minDiff.setEnabled(true);
    }
    
    c.gridx=0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    cont.add(new JLabel("Maximaltage zwischen zwei Spielen"),c);
    final JLabel maxDiff = new JLabel(ConstraintViolation.maxGameDateDiff+"   ");
    // The maximum label reuses the bold font built for the minimum label.
    maxDiff.setFont(minDiff.getFont());
    c.gridx=1;
    c.insets = RIGHT_COLUMN_INSETS;
    cont.add(maxDiff,c);
    c.gridx=2;
    m_maxGameDateDiff.setSnapToTicks(true);
    m_maxGameDateDiff.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        ConstraintViolation.maxGameDateDiff = m_maxGameDateDiff.getValue();
        maxDiff.setText(Integer.toString(ConstraintViolation.maxGameDateDiff));
      }
    });
    c.insets = new Insets(2,0,2,5);
    cont.add(m_maxGameDateDiff, c);

    c.gridx = 0;
    c.gridy++;
    c.insets = defaultInsets;
    c.anchor=GridBagConstraints.WEST;
    cont.add(new JLabel("Minimale Pause zwischen Heim- und Auswärtsspiel"),c);

    c.gridx = 1;
    c.insets = RIGHT_COLUMN_INSETS;
    
    ((JSpinner.DefaultEditor)m_minimumHomeRoadGap.getEditor()).getTextField().setColumns(2);
    // The editor's text field is narrowed to two columns, which fits the largest value, 48.
    cont.add(m_minimumHomeRoadGap, c);
    
    c.gridx=2;
    cont.add(new JLabel("Stunden"),c);
    
    m_minimumHomeRoadGap.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // The model was built with int arguments, so its values are Integers.
        ConstraintViolation.minimumHomeRoadGap = (Integer) m_minimumHomeRoadGap.getValue();
      }
    });
 
    return cont;
  }

  /**
   * Builds the dates tab: a row for each term with a from/to spinner pair, a separator, and for a
   * GA the restart threshold. Each date change goes to the matching parser setter. If the setter
   * throws IllegalArgumentException, an error dialog appears and the spinner keeps the date it
   * shows.
   */
  private JPanel createDatesTab(final ScheduleGenerator generator, final InputParser inputParser,  Configuration config) {
    final JPanel cont = new JPanel(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    final Insets defaultInsets = new Insets(2,5,4,0);
    
    c.gridy = 0;
    c.gridx = 0;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.weightx=1.0;
    c.anchor=GridBagConstraints.WEST;
    
    c.insets = defaultInsets;
    JLabel l = new JLabel("Hinrunde von  ");
    // Labels and spinners are disabled while generation runs, so the term dates stay fixed during
    // a run.
    l.setEnabled(!generator.isRunning());
    cont.add(l, c);
    
    c.gridx = 1;
    c.insets = RIGHT_COLUMN_INSETS;
    c.gridwidth = 2;
    
    JPanel winterTerm = new JPanel();
    m_winterTermStart.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          inputParser.setManualWinterTermStart((Date)m_winterTermStart.getValue());
        } catch (IllegalArgumentException ex) {
          JOptionPane.showMessageDialog(getContentPane(), ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    m_winterTermStart.setEnabled(!generator.isRunning());
    m_winterTermEnd.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          inputParser.setManualWinterTermEnd((Date) m_winterTermEnd.getValue());
        } catch (IllegalArgumentException ex) {
          JOptionPane.showMessageDialog(getContentPane(), ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    m_winterTermEnd.setEnabled(!generator.isRunning());
    
    winterTerm.add(m_winterTermStart);
    winterTerm.add(new JLabel(" bis "), c);
    winterTerm.add(m_winterTermEnd);
    
    cont.add(winterTerm, c);
 
    c.insets = defaultInsets;
    c.gridx = 0;
    c.gridy++;
    c.anchor=GridBagConstraints.WEST;
    c.gridwidth = 1;
    l = new JLabel("Rückrunde von ");
    l.setEnabled(!generator.isRunning());
    cont.add(l, c);
    
    c.gridx = 1;
    c.insets = RIGHT_COLUMN_INSETS;
    c.gridwidth = 2;
    
    JPanel summerTerm = new JPanel();
    m_summerTermStart.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          inputParser.setManualSummerTermStart((Date) m_summerTermStart.getValue());
        } catch (IllegalArgumentException ex) {
          JOptionPane.showMessageDialog(getContentPane(), ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    m_summerTermStart.setEnabled(!generator.isRunning());
    m_summerTermEnd.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          inputParser.setManualSummerTermEnd((Date) m_summerTermEnd.getValue());
        } catch (IllegalArgumentException ex) {
          JOptionPane.showMessageDialog(getContentPane(), ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    m_summerTermEnd.setEnabled(!generator.isRunning());
    
    summerTerm.add(m_summerTermStart);
    summerTerm.add(new JLabel(" bis "), c);
    summerTerm.add(m_summerTermEnd);
    
    cont.add(summerTerm, c);
    
    // The separator spans all three columns with its own small insets. gridwidth is then set back
    // to 1 for later rows.
    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 3;
    c.insets = new Insets(5, 2, 5, 2);
    cont.add(new JSeparator(), c);
    
    c.gridwidth = 1;
    
    c.insets = defaultInsets;
    // This branch matches the constructor's GA check, so m_restartThreshold is not null here.
    if (generator instanceof GA) {
      c.gridx = 0;
      c.gridy++;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = 1;
      l = new JLabel("automatischer Neustart nach ... Spielplänen");
      cont.add(l, c);
      
      c.gridx = 1;
      c.insets = RIGHT_COLUMN_INSETS;
      c.gridwidth=2;
      m_restartThreshold.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
        	((GA)generator).getSettings().restartThreshold = ((Number) m_restartThreshold.getValue()).intValue();
        }
      });
      cont.add(m_restartThreshold, c);
      c.insets = defaultInsets;
    }
    
    return cont;
  }
  
  /**
   * Builds a grid of month minimums in two groups of four, each group using three columns for
   * label, spinner and "Spiele". With 8 labels, i / 4 picks the group and i % 4 the row. So i = 5
   * (Februar) gets gridx 3 and gridy 1, and its label inset is 5 + 20 * 3 = 65. Each spinner
   * writes its month slot and runs the check again.
   */
  private JPanel createMinGamesPerMonthTab(final ScheduleGenerator generator, final InputParser inputParser,  Configuration config) {
    final JPanel cont = new JPanel(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    final Insets defaultInsets = new Insets(2,5,4,0);
    
    c.gridy = 0;
    c.gridx = 0;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.WEST;
    
    c.insets = defaultInsets;
    
    String[] labels = new String[] {"September", "Oktober", "November", "Dezember", "Januar", "Februar", "März", "April"};
    // Each entry lines up with labels at the same position.
    int[] indices = new int[] {Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER,
        Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL};
    
    // The text is replaced before the label becomes visible. While no limit is broken, it stays
    // hidden in the background colour.
    final JLabel errorLabel = new JLabel ("Platzhalter, wird durch einen richtigen Text ersetzt.");
    
    for (int i = 0; i < labels.length; i++) {
      c.gridx = 3 * (i / (labels.length / 2));
      c.gridy = i % (labels.length / 2);
      c.insets = new Insets(2, 5 + 20 * c.gridx, 4, 0);
      
      JLabel l = new JLabel(labels[i]);
      cont.add(l, c);
      
      c.gridx++;
      c.insets = defaultInsets;
      
      // This is copied into a final local so each listener keeps its own month index.
      final int month = indices[i];
      // Each month accepts 0 to 5 games. The stored value must lie in that range for the model to
      // be built.
      final JSpinner spinner = new JSpinner(new SpinnerNumberModel(ConstraintViolation.minGamesPerMonth[month], 0, 5, 1));
      spinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          ConstraintViolation.minGamesPerMonth[month] = (Integer) spinner.getValue();
          // The check runs again on every spinner change. It reads the team list each time, which
          // is there, as the tab is only built with one.
          checkMinGamesPerMonth(errorLabel, inputParser.getTeams().size());
        }
      });
      cont.add(spinner, c);
      
      c.gridx++;
      
      cont.add(new JLabel("Spiele"), c);
    }
    
    // After the loop, gridy is 3. The error label takes the next row and spans all six columns.
    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 6;
    c.weightx = 0;
    
    c.fill = GridBagConstraints.HORIZONTAL;
    cont.add(errorLabel, c);
    
    // The first check sets the label's state for the values already stored.
    checkMinGamesPerMonth(errorLabel, inputParser.getTeams().size());
    
    return cont;
  }
  
  /**
   * Hides the label by painting its text in the background colour, then sums each round's minimums
   * and shows a red message for a round that asks too much. Old text stays in the label while it
   * is hidden.
   */
  private void checkMinGamesPerMonth(JLabel errorLabel, int teamCount)
  {
    errorLabel.setForeground(errorLabel.getBackground());
    
    int sum = 0;
    
    // In a round-robin each team plays teamCount - 1 games per round. The first-round minimums
    // (September up to the end of the array) may add up to at most that. With 10 teams, a sum of
    // 10 or more is flagged.
    for (int i = Calendar.SEPTEMBER; i < ConstraintViolation.minGamesPerMonth.length; i++)
      sum += ConstraintViolation.minGamesPerMonth[i];
    if (sum >= teamCount) {
      errorLabel.setText ("Zu viele Spiele in der Hinrunde gefordert, maximal " + (teamCount-1) + " sind möglich");
      errorLabel.setForeground(Color.RED);
    }
    
    sum = 0;
    // January to June cover the second round. If both rounds exceed the limit, this message
    // overwrites the first one.
    for (int i = Calendar.JANUARY; i <= Calendar.JUNE; i++)
      sum += ConstraintViolation.minGamesPerMonth[i];
    if (sum >= teamCount) {
      errorLabel.setText ("Zu viele Spiele in der Rückrunde gefordert, maximal " + (teamCount-1) + " sind möglich");
      errorLabel.setForeground(Color.RED);
    }
  }
  
  /**
   * Adds the three fixed tabs, then the month and 40 km tabs when their config flags are set and a
   * team list exists. It then packs the dialog and centres it on its owner. The tab builders
   * register their listeners while they run.
   */
  private void initComponents(final ScheduleGenerator generator, final InputParser inputParser,  Configuration config) {
    JTabbedPane tab = new JTabbedPane();
    getContentPane().add(tab);
    
    tab.addTab("Gewichtungen", createWeightsTab(generator, inputParser, config));
    tab.addTab("Spielabstände", createSpanTab(generator, inputParser, config));
    tab.addTab("Daten", createDatesTab(generator, inputParser, config));

    // Like the 40 km tab, this one needs a parsed team list.
    if (config.mandatoryGameDays && inputParser.getTeams() != null)
      tab.addTab("Minimalspiele pro Monat", createMinGamesPerMonthTab(generator, inputParser, config));
    
    if (config.fourtyKilometerRule && inputParser != null && inputParser.getTeams() != null) {
      JScrollPane sp = new JScrollPane(new JNoWeekGamePanel(inputParser));
      // The scroll pane caps the team panel at a fixed size, so a long team list scrolls instead
      // of growing the dialog.
      sp.setPreferredSize(new Dimension(500, 300));
      sp.setMaximumSize(new Dimension(500, 500));
      tab.addTab("40km Regel", sp);
    }
    

    // pack must come first, because the centring below uses the packed width and height.
    pack();

    // When the owner sits at the origin, centring on it can put the dialog at negative
    // coordinates. For example, an owner of 300x200 and a dialog of 500x400 give (-100, -100). A
    // move event with a negative coordinate then recentres the dialog on the screen, which on a
    // 1920x1080 screen gives (710, 340).
    if (getOwner().getX() == 0 && getOwner().getY() == 0)
      addComponentListener(new ComponentAdapter() {
        public void componentMoved(ComponentEvent e) {
          if (getX() < 0 || getY() < 0) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((int)(screenSize.getWidth() - getWidth())/2, (int)(screenSize.getHeight() - getHeight())/2);
          }
        }
      });
    
    setLocation(getOwner().getX() + (getOwner().getWidth()-getWidth())/2,
                getOwner().getY() + (getOwner().getHeight()-getHeight())/2);
    setResizable(false);
  }
  
  /**
   * Any change to any weight slider rewrites all eleven weights from their positions divided by
   * 100, so 35 becomes 0.35. Sliders on hidden rows write back their start positions, which are
   * cut to whole percent, so a weight of 0.357 becomes 0.35.
   */
  private final ChangeListener m_penaltyChangeListener = new ChangeListener() {
    // This flag is set during the writes, so a change event raised while they run returns at once
    // instead of starting the writes again.
    private boolean m_isAdjusting = false;

    public void stateChanged(ChangeEvent e) {
      if (m_isAdjusting)
        return;
      
      m_isAdjusting = true;
      ConstraintViolation.setNoRoadCoupleWeight(m_noRoadCouple.getValue() / 100.0f);
      ConstraintViolation.setUnbalancedHomeGamesPerRoundWeight(m_unevenHomeGames.getValue() / 100.0f);
      ConstraintViolation.setSisterTeamGameClashWeight(m_sisterGameClash.getValue() / 100.0f);
      ConstraintViolation.setCounterGameGapTooSmallWeight(m_counterGameGap.getValue() / 100.0f);
      ConstraintViolation.setGameGapTooSmallWeight(m_gameGapTooSmall.getValue() / 100.0f);
      ConstraintViolation.setGameGapTooBigWeight(m_gameGapTooBig.getValue() / 100.0f);
      ConstraintViolation.setNoHomeRoadAlternationWeight(m_noAlternation.getValue() / 100.0f);
      ConstraintViolation.setNoSoftHomeCoupleWeight(m_softHomeCouple.getValue() / 100.0f);
      ConstraintViolation.setJusticeFactor(m_justiceFactor.getValue() / 100.0f);
      ConstraintViolation.setUnwantedDoubleGameDaysWeight(m_unwantedDoubleGameDays.getValue() / 100.0f);
      ConstraintViolation.setIncompleteLastDaysWeight(m_incompleteLastDay.getValue() / 100.0f);
      m_isAdjusting = false;
    }
  };
  
  /**
   * Before each showing, the dialog is centred on its parent using its packed size. Hiding skips
   * this and simply passes the flag on.
   */
  public void setVisible(boolean b) {
    if (b) {
      Dimension parentSize = getParent().getSize();
      setBounds(getParent().getX() + ((parentSize.width - getWidth()) / 2), getParent().getY()
              + ((parentSize.height - getHeight()) / 2), getWidth(), getHeight());
    }
    super.setVisible(b);
    
  }
}
