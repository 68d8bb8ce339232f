/*
 * Panel for choosing which days count as the weekend and for marking, per pairing, whether a game
 * may also be played on a weekday. It lists each ordered pair of teams for which the guest reports
 * noWeekGameAgainst the home team, and it flags pairs whose game has no possible date with a red
 * mark. Checkbox changes go straight back to the input parser. The weekend choice is written to
 * the static Game.weekendDefinition, so it applies to every game.
 */
package de.welravo.tt.generator.gui;

import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Team;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JNoWeekGamePanel extends JPanel {
	private static final long serialVersionUID = -7922692979388644030L;

	private final InputParser m_inputParser;
	private final JRadioButton m_weekendFriSun = new JRadioButton("Freitag, Samstag, Sonntag");
	private final JRadioButton m_weekendSatSun = new JRadioButton("Samstag, Sonntag");
	public JNoWeekGamePanel(InputParser parser) {
		super(new GridBagLayout());
		m_inputParser = parser;
		
		// Components are built on the event dispatch thread, and from any other thread the
		// constructor blocks until that is done. An interruption or an exception inside
		// initComponents is only logged, which can leave the panel partly or wholly empty.
		if (SwingUtilities.isEventDispatchThread())
			initComponents();
		else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						initComponents();
					}
				});
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private void initComponents() {
		GridBagConstraints c = new GridBagConstraints();
		
		JPanel p = new JPanel();
		JLabel l = new JLabel("Wochenende ist ... ");
		p.add(l);
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_weekendFriSun);
		bg.add(m_weekendSatSun);
		// Only the Fri–Sun button has a listener. It fires on any state change of that button,
		// including losing the selection to the other button, so it covers both choices.
		m_weekendFriSun.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Game.weekendDefinition = m_weekendFriSun.isSelected() ? Game.WeekendDefinition.FridayToSunday : Game.WeekendDefinition.SaturdayToSunday;
			}
		});
		// The listener is already attached, so setting the initial selection writes the current
		// value back unchanged.
		m_weekendFriSun.setSelected(Game.weekendDefinition == Game.WeekendDefinition.FridayToSunday);
		m_weekendSatSun.setSelected(Game.weekendDefinition == Game.WeekendDefinition.SaturdayToSunday);
		p.add(m_weekendFriSun);
		p.add(m_weekendSatSun);
		c.gridx = 0; c.gridy = 0; c.gridwidth = 5;
		add(p, c); c.gridy++;
		c.insets = new Insets(5, 2, 5, 2); c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
		add(new JSeparator(), c);
		
		// In the header row, labels sit in columns 1, 3 and 4, above the guest, home and checkbox
		// columns below; column 0 holds the warning mark and column 2 the dash.
		c.gridx = 1; c.gridy++; c.gridwidth = 1;
		c.insets = new Insets(2, 2, 2, 2);
		Font italic = new Font(getFont().getName(), Font.ITALIC, getFont().getSize());
		c.anchor = GridBagConstraints.CENTER;
		l = new JLabel("Gastmannschaft"); l.setFont(italic); add(l, c); c.gridx+=2;
		l = new JLabel("Heimmannschaft"); l.setFont(italic); add(l, c); c.gridx++;
		l = new JLabel("auch unter der Woche"); l.setFont(italic); add(l, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		
		List<Team> teams = m_inputParser.getTeams();
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1; c.gridx = 0;
		for (final Team guestTeam : teams) {
			for (final Team homeTeam : teams) {
				// Both directions are checked, so a pair may appear twice, as A–B and B–A, and
				// each team is also tested against itself.
				if (!guestTeam.noWeekGameAgainst(homeTeam)) continue;
				
				// This game is created only to count its possible dates and to identify the
				// pairing to the parser.
				final Game game = new Game(homeTeam, guestTeam, m_inputParser.getOfficialSeasonMid());
				
				c.gridy++; c.gridx = 0;
				// A count of zero puts a bold red "!" in column 0; otherwise that cell stays
				// empty.
				if (game.getPossibleGameDateCount() < 1) {
					JLabel excl = new JLabel(" ! ");
					excl.setFont(new Font(excl.getFont().getName(), Font.BOLD, excl.getFont().getSize()));
					excl.setForeground(Color.RED);
					add(excl, c);
				}
				c.gridx++;
				add(new JLabel(guestTeam.getName()), c); c.gridx++;
				add(new JLabel("  -  "), c); c.gridx++;
				add(new JLabel(homeTeam.getName()), c); c.gridx++;
				final JCheckBox ignore = new JCheckBox();
				// The starting state comes from the parser, and each click marks or unmarks the
				// game there, so the parser rather than the panel holds the choice.
				ignore.setSelected(m_inputParser.isIgnoredNoWeekGame(game));
				ignore.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (ignore.isSelected())
							m_inputParser.ignoreNoWeekGame(game);
						else
							m_inputParser.resetIgnoreNoWeekGame(game);
					}
				});
				// The anchor is set to centre only for the checkbox and then restored for the next
				// row's labels.
				c.anchor = GridBagConstraints.CENTER;
				add(ignore, c);
				c.anchor = GridBagConstraints.NORTHWEST;
			}
		}
	}
}
