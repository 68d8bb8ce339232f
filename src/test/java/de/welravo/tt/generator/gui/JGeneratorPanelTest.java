/*
 * Drives JGeneratorPanel inside a real frame. The tests load wishes from a file chooser or a
 * stream, set the check boxes and the settings dialog, start and stop generation, and show and
 * save the best plan. They also rate the existing schedule. The panel is built on the event thread
 * with a named configuration, and tests wait for buttons to change state. They then read the
 * panel's private fields by name to see what reached the parser, the generator and the static
 * constraint settings. After each test any run is stopped and every window disposed, so dialogs
 * and frames do not carry over to the next test. Buttons are found by their exact German texts.
 */
package de.welravo.tt.generator.gui;

import static de.welravo.tt.generator.Leagues.date;
import static de.welravo.tt.generator.Leagues.team;
import static de.welravo.tt.generator.gui.Gui.answer;
import static de.welravo.tt.generator.gui.Gui.await;
import static de.welravo.tt.generator.gui.Gui.awaitChooser;
import static de.welravo.tt.generator.gui.Gui.awaitDialog;
import static de.welravo.tt.generator.gui.Gui.click;
import static de.welravo.tt.generator.gui.Gui.field;
import static de.welravo.tt.generator.gui.Gui.message;
import static de.welravo.tt.generator.gui.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.BensonFormatter;
import de.welravo.tt.generator.ConstraintViolation;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.InputParser;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.StandardFormatter;
import de.welravo.tt.generator.Team;
import de.welravo.tt.generator.XMLFormatter;
import de.welravo.tt.generator.ga.GAScheduleGenerator;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JGeneratorPanelTest
{
	private JFrame frame;
	private JGeneratorPanel panel;

	@TempDir
	File dir;

	@AfterEach
	void closeAll() throws Exception
	{
		// Stops any run before the windows go, so no generator thread outlives the test.
		if (panel != null)
			panel.stopGenerator();
		// Disposes every window the program opened, dialogs included, on the event thread.
		onEdt(() -> {
			for (final Window window : Window.getWindows())
				window.dispose();
			return null;
		});
	}

	private void open(final String configuration) throws Exception
	{
		// The configuration is loaded on the test thread; the panel and its frame are built on the
		// event thread.
		final Configuration config = Configuration.loadNamedConfig(configuration);
		onEdt(() -> {
			panel = new JGeneratorPanel(config, null);
			frame = new JFrame();
			frame.getContentPane().add(panel);
			frame.pack();
			frame.setVisible(true);
			return null;
		});
	}

	private JButton button(final String text)
	{
		// Searches the whole frame for a button with exactly this text; a missing button fails the
		// test.
		return Gui.button(frame, JButton.class, text);
	}

	private JCheckBox checkBox(final String text)
	{
		return Gui.button(frame, JCheckBox.class, text);
	}

	private InputParser load(final InputStream wishes) throws Exception
	{
		// Always opens with BTTV; the start button turning enabled signals that loading is done,
		// and the parser is then read from the panel.
		open("BTTV");
		onEdt(() -> {
			panel.loadData(Gui.transporter(wishes));
			return null;
		});
		await(() -> button("Generierung starten").isEnabled(), "loaded wishes");
		return field(panel, "m_parser");
	}

	private GAScheduleGenerator generator() throws Exception
	{
		return field(panel, "m_generator");
	}

	/**
	 * Starts the generator and stops it once the labels show its progress.
	 */
	private void generate() throws Exception
	{
		click(button("Generierung starten"));
		final JLabel count = field(panel, "m_individualsCount");
		final JLabel penalty = field(panel, "m_penalty");
		// Both labels must show text, so at least one progress report has reached the panel.
		await(() -> !count.getText().isEmpty() && !penalty.getText().isEmpty(), "progress");
		assertTrue(generator().isRunning());
		assertFalse(button("Generierung starten").isEnabled());

		final GAScheduleGenerator generator = generator();
		// Stop is clicked and the buttons read within one event-thread task: start must not be
		// enabled while the stopped generator still runs.
		assertFalse(onEdt(() -> {
			button("Generierung beenden").doClick();
			return button("Generierung starten").isEnabled() && generator.isRunning();
		}), "start offered while the stopped run goes on");
		// Then waits for the show and start buttons to return and for the generator to end.
		await(() -> button("Spielplan anzeigen...").isEnabled() && button("Generierung starten").isEnabled(), "stop");
		await(() -> !generator.isRunning(), "generator to end");
	}

	@Test
	void startsWithTheChosenConfiguration() throws Exception
	{
		// main runs on a thread of its own so the test can answer the configuration dialog it
		// shows; its exceptions are only printed.
		new Thread(() -> {
			try
			{
				JGeneratorPanel.main(new String[0]);
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}).start();

		final Dialog chooser = awaitDialog("Konfiguration auswählen");
		click(Gui.button(chooser, JButton.class, "TTVWH"));
		// getFrames may list frames no longer showing, so only a showing frame with the TTVWH
		// label counts.
		await(() -> java.util.Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing()
		        && Gui.find(f, JLabel.class, l -> "Konfiguration: TTVWH".equals(l.getText())) != null),
		        "the program with TTVWH");
		// No dialog may stay open once the configuration was chosen.
		assertNull(Gui.showingDialog());
	}

	@Test
	void loadsTheWishesFromAFileAndEnablesTheControls() throws Exception
	{
		open("BTTV");
		click(button("Terminwünsche aus Datei laden..."));
		final JFileChooser chooser = awaitChooser();
		onEdt(() -> {
			// approveSelection acts as if the user had pressed the chooser's approve button.
			chooser.setSelectedFile(new File(Leagues.EXAMPLE).getAbsoluteFile());
			chooser.approveSelection();
			return null;
		});

		await(() -> button("Generierung starten").isEnabled(), "loaded wishes");
		assertTrue(button("erweiterte Einstellungen...").isEnabled());
		assertTrue(checkBox("Doppelrunde planen").isEnabled());
		assertTrue(button("vorhandenen Spielplan bewerten").isVisible());
		assertEquals("Bezirksliga Nord", ((InputParser) field(panel, "m_parser")).getName());
		assertNull(Gui.showingDialog());
	}

	@Test
	void wishesThatBreakTheSchemaShowAnErrorAndTheProgramGoesOn() throws Exception
	{
		open("BTTV");
		onEdt(() -> {
			// Wishes with this name element replaced by nothing break the schema; after the error
			// is answered, a valid load must still succeed.
			panel.loadData(Gui.transporter(Leagues.exampleWith("<name>TSV Probstheim</name>", "")));
			return null;
		});

		answer(awaitDialog("Fehler in XML-Datei"), JOptionPane.OK_OPTION);
		await(() -> button("Terminwünsche aus Datei laden...").isEnabled(), "load button");
		// A failed load leaves generation disabled.
		assertFalse(button("Generierung starten").isEnabled());

		onEdt(() -> {
			panel.loadData(Gui.transporter(new FileInputStream(Leagues.EXAMPLE)));
			return null;
		});
		await(() -> button("Generierung starten").isEnabled(), "loaded wishes");
	}

	@Test
	void theCheckBoxesReachTheParserAndTheGenerator() throws Exception
	{
		final InputParser parser = load(new FileInputStream(Leagues.EXAMPLE));

		// Each box is clicked once: both term boxes end unchecked, while the double round and
		// ignore boxes end checked.
		for (final String text : new String[] { "Hinrunde planen", "Rückrunde planen", "Doppelrunde planen",
		        "hohe Optimierung", "Termine aus anderen Ligen ignorieren" })
			onEdt(() -> {
				checkBox(text).doClick();
				return null;
			});

		assertFalse((Boolean) field(parser, "m_winterTermSchedule"));
		assertFalse((Boolean) field(parser, "m_summerTermSchedule"));
		assertTrue((Boolean) field(parser, "m_doubleRound"));
		assertTrue((Boolean) field(parser, "m_ignoreOtherLeagues"));
		// Checking high optimization sets the generator's population size to 250.
		assertEquals(250, generator().getSettings().populationSize);
	}

	@Test
	void theSettingsReachTheConstraintsTheParserAndTheGenerator() throws Exception
	{
		final InputParser parser = load(new FileInputStream(Leagues.EXAMPLE));
		click(button("erweiterte Einstellungen..."));
		final JSettingsDialog dialog = (JSettingsDialog) awaitDialog("Strafverhältnisse und weitere Einstellungen");

		final JTabbedPane tabs = Gui.find(dialog, JTabbedPane.class, t -> true);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		// BTTV shows exactly these four tabs, without the minimal-games tab.
		assertEquals(java.util.Arrays.asList("Gewichtungen", "Spielabstände", "Daten", "40km Regel"), titles);

		// Setting the controls must update the static constraint settings, the parser and the
		// generator right away, with no confirming button.
		onEdt(() -> {
			((JSlider) field(dialog, "m_noRoadCouple")).setValue(30);
			((JSlider) field(dialog, "m_minGameDateDiff")).setValue(7);
			((JSpinner) field(dialog, "m_winterTermEnd")).setValue(date("01.12.2024"));
			((JSpinner) field(dialog, "m_restartThreshold")).setValue(50000);
			return null;
		});
		// The slider's 30 arrives as a weight of 0.3, one hundredth of its value.
		assertEquals(0.3f, ConstraintViolation.getNoRoadCoupleWeight());
		assertEquals(7, ConstraintViolation.minGameDateDiff);
		assertEquals(date("01.12.2024"), parser.getManualWinterTermEnd());
		assertEquals(50000, generator().getSettings().restartThreshold);

		final JSpinner start = field(dialog, "m_winterTermStart");
		// Set with invokeLater instead of onEdt, because the error dialog it opens would otherwise
		// hold the event task and with it this thread.
		javax.swing.SwingUtilities.invokeLater(() -> {
			try
			{
				start.setValue(date("01.08.2024"));
			}
			catch (final Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		});
		final Dialog refusal = awaitDialog("Fehler");
		// A start before 01.09.2024 is refused, and the manual start falls back to the official
		// season start.
		assertEquals("Die Saison darf nicht vor dem 01.09.2024 beginnen", message(refusal));
		answer(refusal, JOptionPane.OK_OPTION);
		assertEquals(parser.getOfficialSeasonStart(), parser.getManualWinterTermStart());

		onEdt(() -> {
			// The check box inside JNoWeekGamePanel, found through its parent, must make the
			// parser ignore the no-week-game wish for a game between these two teams.
			Gui.find(dialog, JCheckBox.class, c -> c.getParent() instanceof JNoWeekGamePanel).doClick();
			// The radio button must switch the static weekend definition to Saturday to Sunday.
			Gui.button(dialog, JRadioButton.class, "Samstag, Sonntag").doClick();
			return null;
		});
		assertTrue(parser.isIgnoredNoWeekGame(new Game(team(parser, "TSV Probstheim"), team(parser, "SpVgg Nirgendwo"),
		        parser.getOfficialSeasonMid())));
		assertEquals(Game.WeekendDefinition.SaturdayToSunday, Game.weekendDefinition);
	}

	@Test
	void anOddHomeGameDifferenceStillOpensTheSettingsOfAnEvenLeague() throws Exception
	{
		open("BTTV");
		final InputParser parser = Leagues.example();
		// A static value of 1 is set before the dialog is built; for this even league the spinner
		// must show 0.
		ConstraintViolation.maxUnevenHomeGames = 1;

		final JSettingsDialog dialog = onEdt(
		        () -> new JSettingsDialog(frame, new GAScheduleGenerator(parser), parser, Configuration.loadNamedConfig("BTTV")));

		assertEquals(0, ((JSpinner) field(dialog, "m_maxUnevenHomeGames")).getValue());
	}

	@Test
	void theMinimalGamesPerMonthTabAppearsWhereTheConfigurationAsksForIt() throws Exception
	{
		open("DTTB");
		final InputParser parser = Leagues.example();
		final JSettingsDialog dialog = onEdt(
		        () -> new JSettingsDialog(frame, new GAScheduleGenerator(parser), parser, Configuration.loadNamedConfig("DTTB")));

		final JTabbedPane tabs = Gui.find(dialog, JTabbedPane.class, t -> true);
		final int tab = tabs.indexOfTab("Minimalspiele pro Monat");
		onEdt(() -> {
			// the first spinner is September's
			Gui.find(tabs.getComponentAt(tab), JSpinner.class, s -> true).setValue(2);
			return null;
		});
		// Months are zero-based, so September, the first spinner's month, is index 8.
		assertEquals(2, ConstraintViolation.minGamesPerMonth[8]);
	}

	@Test
	void generatesUntilStoppedAndShowsTheProgress() throws Exception
	{
		load(new FileInputStream(Leagues.EXAMPLE));

		generate();

		// The shown schedules start with the generator's current best.
		final List<? extends Schedule> schedules = field(panel, "m_schedules");
		assertEquals(generator().getCurrentBest(), schedules.get(0));
		final JLabel twoGamesPerDay = field(panel, "m_twoGamesPerDay");
		// The label shows the count after a space, as in " 3"; it is polled because the label may
		// update after the stop.
		final String shown = " " + schedules.get(0).getPenalties().twoGamesPerDay;
		await(() -> shown.equals(twoGamesPerDay.getText()), "the best schedule's violations");
		assertTrue(button("Spielplan in Datei speichern...").isEnabled());
	}

	@Test
	void wishesThatAllowNoPlanAreRefused() throws Exception
	{
		// A no-game span from 01.09.2024 to 30.04.2025 next to the no-week-game wish leaves the
		// team without a day to play.
		load(Leagues.exampleWith("<noWeekGame team=\"TSV Probstheim\"/>",
		        "<noGame from=\"01.09.2024\" until=\"30.04.2025\"/><noWeekGame team=\"TSV Probstheim\"/>"));
		click(button("Generierung starten"));

		// the parser's log records come first
		final Dialog severe = awaitDialog("Fehler");
		assertTrue(message(severe).endsWith("kann an keinem Tag gespielt werden! Möglicherweise muss die 40km Regel"
		        + " in den erweiterten Einstellungen außer Kraft gesetzt werden."), message(severe));
		answer(severe, JOptionPane.OK_OPTION);
		final Dialog refusal = awaitDialog("Falsche Daten");
		answer(refusal, JOptionPane.OK_OPTION);
		// Half a second lets the refused start settle before checking that no best exists and stop
		// stays disabled.
		Thread.sleep(500);
		assertNull(generator().getCurrentBest());
		assertFalse(button("Generierung beenden").isEnabled());
	}

	@Test
	void wishesThatHardlyAllowAPlanAskFirst() throws Exception
	{
		// A shorter span, to 31.12.2024, makes the program ask whether to go on instead of
		// refusing.
		load(Leagues.exampleWith("<noWeekGame team=\"TSV Probstheim\"/>",
		        "<noGame from=\"01.09.2024\" until=\"31.12.2024\"/><noWeekGame team=\"TSV Probstheim\"/>"));

		click(button("Generierung starten"));
		// No ends the attempt without a best; Yes on the second try lets generation produce one,
		// and that run is stopped afterwards.
		answer(awaitDialog("Fortfahren?"), JOptionPane.NO_OPTION);
		Thread.sleep(500);
		assertNull(generator().getCurrentBest());

		click(button("Generierung starten"));
		answer(awaitDialog("Fortfahren?"), JOptionPane.YES_OPTION);
		final GAScheduleGenerator generator = generator();
		await(() -> generator.getCurrentBest() != null, "generation");
		click(button("Generierung beenden"));
	}

	@Test
	void showsTheBestPlan() throws Exception
	{
		final InputParser parser = load(new FileInputStream(Leagues.EXAMPLE));
		generate();

		click(button("Spielplan anzeigen..."));
		// The schedule frame is taken as the last entry of getFrames, waited for until it holds a
		// text area.
		await(() -> Gui.find(Frame.getFrames()[Frame.getFrames().length - 1], JTextArea.class, t -> true) != null,
		        "the schedule frame");
		final JScheduleFrame scheduleFrame = (JScheduleFrame) Frame.getFrames()[Frame.getFrames().length - 1];
		assertTrue(scheduleFrame.getTitle().startsWith("Bester Spielplan ("));
		// The text area must show the current best in the standard format with the official season
		// mid.
		assertEquals(generator().getCurrentBest().toString(new StandardFormatter(parser.getOfficialSeasonMid())),
		        Gui.find(scheduleFrame, JTextArea.class, t -> true).getText());
	}

	@Test
	void savesThePlanInTheChosenFormat() throws Exception
	{
		final InputParser parser = load(new FileInputStream(Leagues.EXAMPLE));
		generate();
		// The shown best is the schedule each saved file must reproduce.
		final Schedule schedule = ((List<? extends Schedule>) field(panel, "m_schedules")).get(0);

		final File benson = save("Spielplan im Benson-Format (*.csv)", "plan.csv");
		final byte[] bytes = Files.readAllBytes(benson.toPath());
		// Benson output is compared byte for byte in ISO-8859-15, and "Rück" checks that the
		// umlaut survives that charset.
		assertArrayEquals(schedule.toString(new BensonFormatter(parser.getOfficialSeasonMid())).getBytes("ISO-8859-15"),
		        bytes);
		assertTrue(new String(bytes, Charset.forName("ISO-8859-15")).contains("Rück"));

		final File xml = save("Spielplan im XML-Format (*.xml)", "plan.xml");
		assertEquals(schedule.toString(new XMLFormatter(parser.getOfficialSeasonMid())),
		        new String(Files.readAllBytes(xml.toPath()), "ISO-8859-15"));
	}

	/**
	 * Chooses the filter by its description and gives the bare name "plan"; the panel must add the
	 * filter's extension, such as plan.csv for Benson. It waits until the file has content and no
	 * dialog is left.
	 */
	private File save(final String filter, final String expectedName) throws Exception
	{
		click(button("Spielplan in Datei speichern..."));
		final JFileChooser chooser = awaitChooser();
		onEdt(() -> {
			for (final FileFilter f : chooser.getChoosableFileFilters())
				if (f.getDescription().equals(filter))
					chooser.setFileFilter(f);
			chooser.setSelectedFile(new File(dir, "plan"));
			chooser.approveSelection();
			return null;
		});
		final File file = new File(dir, expectedName);
		await(() -> file.length() > 0 && Gui.showingDialog() == null, expectedName);
		return file;
	}

	@Test
	void scoresTheExistingSchedule() throws Exception
	{
		load(new FileInputStream(Leagues.EXAMPLE));

		onEdt(() -> {
			button("vorhandenen Spielplan bewerten").doClick();
			return null;
		});

		// The expected rating is rebuilt on a fresh parser with neither term generated. Per-team
		// violations are summed, the season-end check is added, and the justice penalty is set to
		// their standard deviation cast to int.
		final InputParser existing = Leagues.example();
		existing.generateWinterTerm(false);
		existing.generateSummerTerm(false);
		existing.reset();
		final ConstraintViolation expected = new ConstraintViolation();
		final List<ConstraintViolation> perTeam = new ArrayList<ConstraintViolation>();
		// Every team is told its dates changed in a first pass; only then are the violations read
		// in a second pass.
		for (final Team team : existing.getTeams())
			team.gameDatesChanged();
		for (final Team team : existing.getTeams())
		{
			perTeam.add(team.getConstraintViolations());
			expected.add(perTeam.get(perTeam.size() - 1));
		}
		Team.checkSeasonEnd(existing.getTeams(), expected);
		expected.justicePenalty = (int) ConstraintViolation.standardDeviation(perTeam);

		assertEquals(0, expected.getHardConstraintViolations());
		// The label shows the negated penalty divided by 1000 after a space; a penalty of -12345
		// reads " 12.345".
		assertEquals(" " + -expected.getPenalty() / 1000.0, ((JLabel) field(panel, "m_penalty")).getText());
		assertEquals(" " + expected.justicePenalty, ((JLabel) field(panel, "m_balance")).getText());
		// the next generation plans the terms that the check boxes show
		final InputParser parser = field(panel, "m_parser");
		assertTrue((Boolean) field(parser, "m_winterTermSchedule"));
		assertTrue((Boolean) field(parser, "m_summerTermSchedule"));
	}
}
