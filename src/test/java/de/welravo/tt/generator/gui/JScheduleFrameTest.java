/*
 * Generates one schedule with the GA for the example leagues before all tests, then opens a fresh
 * JScheduleFrame per test and drives its menu items on the event dispatch thread. Each check
 * compares the frame's text area with what a formatter makes of the same schedule. The frame is
 * disposed after every test, so each test must call open first.
 */
package de.welravo.tt.generator.gui;

import static de.welravo.tt.generator.gui.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.BensonFormatter;
import de.welravo.tt.generator.CSVFormatter;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.ScheduleFormatter;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.TeamwiseFormatter;
import de.welravo.tt.generator.XMLFormatter;
import de.welravo.tt.generator.ga.GAScheduleGenerator;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Date;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JScheduleFrameTest
{
	private static InputParser parser;
	private static GAScheduleGenerator generator;
	private JScheduleFrame frame;

	@BeforeAll
	static void generate() throws Exception
	{
		parser = Leagues.example();
		generator = new GAScheduleGenerator(parser);
		// Bounds the run so that generate() returns; the best schedule it leaves behind is what
		// every test compares against.
		generator.getSettings().maxIndividuals = 5000;
		generator.run();
	}

	@AfterEach
	void close() throws Exception
	{
		// Swing components are touched only on the event dispatch thread; onEdt takes a
		// value-returning lambda, hence the null.
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	/**
	 * The predicate accepts any text area, so the first one Gui.find reaches is taken as the
	 * schedule view.
	 */
	private JTextArea open(final boolean winterTerm, final boolean summerTerm) throws Exception
	{
		frame = onEdt(() -> new JScheduleFrame(generator, parser.getOfficialSeasonMid(), winterTerm, summerTerm));
		return Gui.find(frame, JTextArea.class, t -> true);
	}

	/**
	 * Clicks the radio menu item with the given label; the frame reacts by reformatting the text
	 * area.
	 */
	private void choose(final String view) throws Exception
	{
		onEdt(() -> {
			Gui.button(frame.getJMenuBar(), JRadioButtonMenuItem.class, view).doClick();
			return null;
		});
	}

	@Test
	void theViewMenuSwitchesTheFormatAndCopiesTheText() throws Exception
	{
		final JTextArea text = open(true, true);
		final Schedule best = generator.getCurrentBest();
		final Date mid = parser.getOfficialSeasonMid();
		// Before any choice the frame shows the standard format.
		assertEquals(best.toString(new StandardFormatter(mid)), text.getText());

		// Views and formatters are paired by index; ending with Standardformat checks that
		// switching back to the first view works too.
		final String[] views = { "CSV", "Benson", "XML", "nach Mannschaften sortiert", "Standardformat" };
		final ScheduleFormatter[] formatters = { new CSVFormatter(mid), new BensonFormatter(mid), new XMLFormatter(mid),
		        new TeamwiseFormatter(mid), new StandardFormatter(mid) };
		for (int i = 0; i < views.length; i++)
		{
			choose(views[i]);
			assertEquals(best.toString(formatters[i]), text.getText(), views[i]);
		}

		onEdt(() -> {
			Gui.button(frame.getJMenuBar(), JMenuItem.class, "In Zwischenablage kopieren").doClick();
			return null;
		});
		// Reads the system clipboard, so this test needs a desktop session that provides one.
		assertEquals(text.getText(),
		        Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void withOnlyTheSecondRoundPlannedOnlyItIsShown() throws Exception
	{
		final JTextArea text = open(false, true);

		// With only the second round planned, no date of the first round's year may appear; the
		// CSV check uses its ';' separator instead of ", ".
		assertFalse(text.getText().contains(".2024, "));
		assertTrue(text.getText().contains(".2025, "));
		choose("CSV");
		assertFalse(text.getText().contains(".2024;"));
	}

	@Test
	void aNewBestIsShownWhenUpdatingAutomatically() throws Exception
	{
		final JTextArea text = open(true, true);
		// A separate, smaller run yields a schedule object different from the one already shown.
		final GAScheduleGenerator other = new GAScheduleGenerator(Leagues.example());
		other.getSettings().maxIndividuals = 1000;
		final Schedule newBest = other.run().get(0);
		final String shown = text.getText();

		onEdt(() -> {
			frame.newBestSchedule(0, 0, 0, newBest);
			return null;
		});
		// Without automatic updating, a reported new best leaves the text unchanged.
		assertEquals(shown, text.getText());

		onEdt(() -> {
			// The click switches automatic updating on, and the same event dispatch thread task
			// then reports the new best, which must now be shown.
			Gui.button(frame.getJMenuBar(), JCheckBoxMenuItem.class, "automatisch aktualisieren").doClick();
			frame.newBestSchedule(0, 0, 0, newBest);
			return null;
		});
		assertEquals(newBest.toString(new StandardFormatter(parser.getOfficialSeasonMid())), text.getText());
	}
}
