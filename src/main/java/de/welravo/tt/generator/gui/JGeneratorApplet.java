/*
 * Runs the schedule generator as an applet. It reads page parameters for session, source and
 * destination addresses, schedule format, configuration name and background colour, and builds an
 * HTTP transporter and a configuration from them. It then places the generator panel in the
 * content pane and starts loading data. Both stop and destroy halt the generator, so no generation
 * keeps running once the browser stops the applet.
 */
package de.welravo.tt.generator.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;

public class JGeneratorApplet extends JApplet {
	private static final long serialVersionUID = 9199220077114033041L;
	
	private JGeneratorPanel m_generatorPanel;
	
	@Override
	public void destroy() {
		if (m_generatorPanel != null)
			m_generatorPanel.stopGenerator();
		super.destroy();
	}
	
	@Override
	public void stop() {
		if (m_generatorPanel != null)
			m_generatorPanel.stopGenerator();
		super.stop();
	}

	@Override
	public void init() {
		super.init();
		JGeneratorPanel.initUI();
		getContentPane().removeAll();
		
		String sessionID = getParameter("sessionID");
		String userName = getParameter("userName");
		String source = getParameter("source");
		if(source != null){
			source = source.replaceAll(" ", "%20");// avoid URISyntaxExceptions
			// Relative values are resolved against the code base: a leading '/' keeps only
			// protocol, host and port, otherwise the path is appended to the code base.
			if(!source.startsWith("http") && !source.startsWith("file:")) {
				if(source.startsWith("/"))
					source = getCodeBase().getProtocol() + "://" + getCodeBase().getAuthority() + source;
				else
					source = getCodeBase().toString() + source;
			}
		}
		// Resolved by the same rules as source.
		String destination = getParameter("destination");
		if(destination != null) {
			destination = destination.replaceAll(" ", "%20");
			if(!destination.startsWith("http") && !destination.startsWith("file:")) {
				if(destination.startsWith("/"))
					destination = getCodeBase().getProtocol() + "://" + getCodeBase().getAuthority() + destination;
				else
					destination = getCodeBase().toString() + destination;
			}
		}
		
		URI sourceURI = null;
		URI destinationURI = null;
		
		try {
			// A syntax error is shown, and the applet stays empty.
			if(source != null)
				sourceURI = new URI(source);
			if(destination != null)
				destinationURI = new URI(destination);
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String format = getParameter("scheduleFormat");
		// The format defaults to "xml" when the page gives none.
		if(format == null) 
			format = "xml";
		HTTPScheduleTransporter transporter = null;
		try {
			// If the constructor throws, the exception is only logged and transporter stays null,
			// and the panel still receives it.
			transporter = new HTTPScheduleTransporter(sourceURI, destinationURI, sessionID, userName, format, this);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		Configuration configuration = null;
		try {
			// A missing configuration parameter or an unknown name gives null, and an I/O failure
			// is only logged; both cases fall back to the defaults below.
			configuration = Configuration.loadNamedConfig(getParameter("configuration"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (configuration == null)
			configuration = new Configuration();
		// Applies the disabled checks to the shared constraint weights before the panel is
		// created.
		configuration.initConstraintViolations();
		m_generatorPanel = new JGeneratorPanel(configuration, transporter);
		getContentPane().add(m_generatorPanel);
		
		// Background
		String bgColor = getParameter("bgColor");
		Color color = getBackground();
		if (bgColor != null) {
			try {
				// Integer.decode accepts forms such as "#FFFFFF", "0xFFFFFF" or plain decimal; a
				// value it cannot parse keeps the applet's current background.
				color = new Color(Integer.decode(bgColor));
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		setBackgroundColors(color, this);
		
		m_generatorPanel.loadData(transporter);
	}
	
	/**
	 * Recursively colours the component tree but keeps each button's own background. Only
	 * panel-like containers and progress bars are descended into, so children of other components
	 * keep their colours.
	 */
	private static void setBackgroundColors(Color color, Component c) {
		if(!(c instanceof JButton)) {
			c.setBackground(color);
		}
		if(c instanceof Panel || c instanceof JPanel || c instanceof JRootPane || c instanceof JLayeredPane || c instanceof JProgressBar) {
			Component[] children = ((Container)c).getComponents();
			for(int i=0; i<children.length; i++) {
				setBackgroundColors(color, children[i]);
			}
		}
	}
}
