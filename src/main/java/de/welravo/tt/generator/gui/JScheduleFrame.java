/*
 * Shows the best schedule of a running generator as read-only monospaced text, in a window that
 * registers itself as the generator's progress listener. The constructor waits until the generator
 * has a first best schedule, renders it with the current formatter and builds the edit and view
 * menus. Later newBestSchedule calls always keep the newest best schedule, but they redraw the
 * text and title only while automatic update is checked. Choosing a format in the view menu
 * rebuilds the formatter and re-renders whatever schedule is kept. The listener is removed again
 * when the window is closed.
 */
package de.welravo.tt.generator.gui;

import de.welravo.tt.generator.BensonFormatter;
import de.welravo.tt.generator.CSVFormatter;
import de.welravo.tt.generator.ProgressListener;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.ScheduleGenerator;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.TeamwiseFormatter;
import de.welravo.tt.generator.XMLFormatter;

import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Diese Klasse dient der Anzeige eines errechneten Spielplans.
 */
public class JScheduleFrame extends JFrame implements ProgressListener
{
	
	private static final long serialVersionUID = -5195726026078170975L;

	private final JTextArea m_schedule = new JTextArea();

	/**
	 * Set from the "automatisch aktualisieren" check box; it starts false to match the unchecked
	 * item.
	 */
	private boolean m_updateBest = false;
	
	/**
	 * Passed unchanged to every formatter created here, both at start and on each format switch.
	 */
	private final Date m_mid;
	
	/**
	 * Formatter used for all rendering; each format radio item replaces it.
	 */
	private ScheduleFormatter m_formatter;
	
	/**
	 * Latest best schedule received, kept even while the displayed text is not refreshed.
	 */
	private Schedule m_best;

	private final boolean m_winterTerm;
	
	private final boolean m_summerTerm;
	
	public JScheduleFrame( final ScheduleGenerator generator, Date mid, boolean winterTerm, boolean summerTerm )
			throws HeadlessException
	{
		m_mid = mid;
		m_formatter = new StandardFormatter( m_mid );
		m_winterTerm = winterTerm;
		m_summerTerm = summerTerm;
		m_formatter.showWinterTerm( m_winterTerm );
		m_formatter.showSummerTerm( m_summerTerm );
		// Polls every 200 ms until the generator has produced a best schedule. Interrupts are
		// swallowed and the wait goes on, so the constructor returns only after a first result
		// exists.
		while ((m_best = generator.getCurrentBest()) == null)
		{
			try
			{
				Thread.sleep( 200 );
			}
			catch (final InterruptedException e)
			{
			}
		}

		// The title shows the negated penalty divided by 1000, so a penalty of -2500 reads as 2.5.
		setTitle( "Bester Spielplan (" + -(double) m_best.getPenalties().getPenalty() / 1000 //$NON-NLS-1$
				+ " Strafpunkte)" ); //$NON-NLS-1$

		// Registered after the first best was fetched, so results arriving later replace m_best
		// through newBestSchedule.
		generator.addProgressListener( this );
		m_schedule.setEditable( false );
		m_schedule.setFont( new Font( "Monospaced", Font.PLAIN, 12 ) ); //$NON-NLS-1$
		m_schedule.setText( m_best.toString( m_formatter ) );
		getContentPane( ).add( new JScrollPane( m_schedule ) );

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Beabeiten");
		JMenuItem item = new JMenuItem("In Zwischenablage kopieren");
		item.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						StringSelection sel = new StringSelection(m_schedule.getText());
						// The selection object is passed as both content and clipboard owner.
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents( sel, sel );
					}
				} );
		menu.add(item);
		menuBar.add(menu);
		menu = new JMenu("Ansicht");
		JCheckBoxMenuItem cbItem = new JCheckBoxMenuItem( "automatisch aktualisieren" );
		cbItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_updateBest = ((JCheckBoxMenuItem)e.getSource()).isSelected();
			}
		} );
		menu.add(cbItem);
		menu.addSeparator();
		// The group keeps exactly one format selected; the standard item starts selected, matching
		// the formatter built above.
		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem rbItem;
		rbItem = new JRadioButtonMenuItem( "Standardformat", true );
		rbItem.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each format choice rebuilds the formatter with the same date and term flags
					// and re-renders m_best, which may be newer than the shown text if automatic
					// update was off.
					m_formatter = new StandardFormatter( m_mid );
					m_formatter.showWinterTerm( m_winterTerm );
					m_formatter.showSummerTerm( m_summerTerm );
					m_schedule.setText( m_best.toString( m_formatter ) );
				}
		} );
		bg.add( rbItem );
		menu.add( rbItem );
		rbItem = new JRadioButtonMenuItem( "CSV" );
		rbItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_formatter = new CSVFormatter( m_mid );
				m_formatter.showWinterTerm( m_winterTerm );
				m_formatter.showSummerTerm( m_summerTerm );
				m_schedule.setText( m_best.toString( m_formatter ) );
			}
		} );
		bg.add( rbItem );
		menu.add( rbItem );
		rbItem = new JRadioButtonMenuItem( "Benson" );
		rbItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_formatter = new BensonFormatter( m_mid );
				m_formatter.showWinterTerm( m_winterTerm );
				m_formatter.showSummerTerm( m_summerTerm );
				m_schedule.setText( m_best.toString( m_formatter ) );
			}
		} );
		bg.add( rbItem );
		menu.add( rbItem );
		rbItem = new JRadioButtonMenuItem( "XML" );
		rbItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_formatter = new XMLFormatter( m_mid );
				m_formatter.showWinterTerm( m_winterTerm );
				m_formatter.showSummerTerm( m_summerTerm );
				m_schedule.setText( m_best.toString( m_formatter ) );
			}
		} );
		bg.add( rbItem );
		menu.add( rbItem );
		rbItem = new JRadioButtonMenuItem( "nach Mannschaften sortiert" );
		rbItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_formatter = new TeamwiseFormatter( m_mid );
				m_formatter.showWinterTerm( m_winterTerm );
				m_formatter.showSummerTerm( m_summerTerm );
				m_schedule.setText( m_best.toString( m_formatter ) );
			}
		} );
		bg.add( rbItem );
		menu.add( rbItem );
		menuBar.add(menu);
		setJMenuBar( menuBar );
		addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Unregisters on close so the generator no longer calls this frame.
				generator.removeProgressListener( JScheduleFrame.this );
			}
		} );
	}

	@Override
	public void start()
	{
		// nichts tun
	}

	@Override
	public void finished(int time, long generatedSchedules, long averageViolations, Object best)
	{
		// nichts tun
	}

	@Override
	public void newBestSchedule(int time, long generatedSchedules, long averageViolations, Object best)
	{
		// The best is stored before the flag check so that a later format switch shows it even
		// with automatic update off.
		m_best = (Schedule) best;
		if (m_updateBest)
		{
			setTitle( "Bester Spielplan (" + -(double) m_best.getPenalties().getPenalty() / 1000 //$NON-NLS-1$
					+ " Strafpunkte)" ); //$NON-NLS-1$
			m_schedule.setText( m_best.toString( m_formatter ) );
		}
	}

	@Override
	public void generationNotification(int time, long generatedSchedules, long averageViolations, Object best)
	{
		// nichts tun
	}

	@Override
	public void newParameter(String parameter, Number value)
	{
		// nichts tun
	}

	@Override
	public void warning(String text)
	{
		// nichts tun
	}

	@Override
	public void info(String text)
	{
		// nichts tun
	}
}
