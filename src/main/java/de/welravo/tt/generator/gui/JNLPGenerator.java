/*
 * Starts the generator in a standalone window from five command-line arguments: source URL,
 * destination URL, session ID, schedule format and configuration name. It builds the same
 * transporter, configuration and panel as the applet, centres the window on screen and then starts
 * loading data.
 */
package de.welravo.tt.generator.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JNLPGenerator {
	
	public static void main(String[] args) {
		// Any other argument count shows an error and ends the process with status 1.
		if(args.length != 5){
			JOptionPane.showMessageDialog(null, "Fehlende Parameter, fünf werden erwartet", "Fehler", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		String source = args[0].replaceAll(" ", "%20");// avoid URISyntaxExceptions
		String destination = args[1].replaceAll(" ", "%20");// avoid URISyntaxExceptions
		String sessionID = args[2];
		String scheduleFormat = args[3];
		String config = args[4];
		JGeneratorPanel.initUI();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final JFrame f = new JFrame("clickTT Spielplangenerator");

		URI sourceURI = null;
		URI destinationURI = null;
		try {
			sourceURI = new URI(source);
			destinationURI = new URI(destination);
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
		}

		HTTPScheduleTransporter transporter = null;
		try {
			// The user name is passed as an empty string because it is not among the arguments.
			transporter = new HTTPScheduleTransporter(sourceURI, destinationURI, sessionID, "" , scheduleFormat, f);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
		}
		
		Configuration configuration = null;
		try {
			configuration = Configuration.loadNamedConfig(config);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
		}
		// An unknown name returns null, and an I/O error only shows a dialog; both fall back to
		// the default configuration.
		if (configuration == null)
			configuration = new Configuration();
		configuration.initConstraintViolations();
		
		final JGeneratorPanel generatorPanel = new JGeneratorPanel(configuration, transporter);
		f.getContentPane().add(generatorPanel);
		
		f.pack();
		// For example, a 600x400 frame on a 1920x1080 screen is placed at (660, 340).
		f.setBounds((screenSize.width-f.getWidth()) / 2,
				(screenSize.height-f.getHeight()) / 2,
				f.getWidth(),
				f.getHeight());
		f.setVisible(true);
		f.setResizable(false);
		// Closing the window ends the whole process.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		generatorPanel.loadData(transporter);
	}
}
