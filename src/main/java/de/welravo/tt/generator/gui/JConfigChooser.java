/*
 * Modal dialog offering one button per entry of CONFIGS and remembering the label of the button
 * pressed. Because it is modal, setVisible(true) blocks until a button hides it. After that,
 * getConfigName returns the chosen label, or null if no button was ever pressed.
 */
package de.welravo.tt.generator.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JConfigChooser extends JDialog {
	private static final long serialVersionUID = 8287279862278154588L;

	private String m_configName;
	
	private final ActionListener m_actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The button label itself is the configuration name, so it must match a resource name
			// for loadNamedConfig.
			m_configName = ((JButton)e.getSource()).getText();
			setVisible(false);
		}
	};
	
	private static final String[] CONFIGS = { "BTTV", "TTVWH", "DTTB" };
	
	public JConfigChooser() {
		setModal(true);
		setTitle("Konfiguration auswählen");
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.8;
		for (String s : CONFIGS) {
			JButton b = new JButton(s);
			b.addActionListener(m_actionListener);
			add(b, c);
			// Buttons stack in a single column, one grid row each.
			c.gridy++;
		}
		
		setMinimumSize(new Dimension(300, 50));
		pack();
		SwingUtilities.updateComponentTreeUI(this);
	}
	
	public String getConfigName() {
		return m_configName;
	}
	
	
}
