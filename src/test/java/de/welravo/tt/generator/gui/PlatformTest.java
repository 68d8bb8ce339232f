/*
 * Starts a separate platform process once on a free loopback port, then checks that
 * HTTPScheduleTransporter loads the wishes and saves the plan, that an unknown session fails with
 * an I/O error dialog, and that the applet runs from loading through generation to transfer.
 * Saving and the web-launched main run on their own threads so that the test thread can wait for
 * the dialog they open and answer it. After each test the plan file is deleted and every window is
 * disposed.
 */
package de.welravo.tt.generator.gui;

import static de.welravo.tt.generator.gui.Gui.answer;
import static de.welravo.tt.generator.gui.Gui.await;
import static de.welravo.tt.generator.gui.Gui.awaitDialog;
import static de.welravo.tt.generator.gui.Gui.click;
import static de.welravo.tt.generator.gui.Gui.field;
import static de.welravo.tt.generator.gui.Gui.message;
import static de.welravo.tt.generator.gui.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welravo.tt.generator.CSVFormatter;
import de.welravo.tt.generator.Game;
import de.welravo.tt.generator.Leagues;
import de.welravo.tt.generator.Schedule;
import de.welravo.tt.generator.Team;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The transporter, the applet and the web-launched program against the platform's stand-in
 * (stubs/PlatformStandIn.java), started on the loopback address.
 */
class PlatformTest
{
	/**
	 * Child process that serves the wishes and plan endpoints; destroyed after all tests.
	 */
	private static Process platform;
	/**
	 * Base URL ending in '/', so endpoint names are simply appended.
	 */
	private static String base;
	/**
	 * File the platform writes a received plan to; it is not created here, so its existence shows
	 * whether a plan arrived.
	 */
	private static File plan;

	@BeforeAll
	static void startThePlatform() throws Exception
	{
		final int port;
		// Port 0 lets the system pick a free port; the socket is closed before the child binds, so
		// the port is only very likely still free.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		plan = Files.createTempDirectory("platform").resolve("plan.txt").toFile();
		// Runs the java launcher on a single source file; merging stderr makes the first line read
		// either the startup line or the error output.
		platform = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PlatformStandIn.java",
		        "--port=" + port, "--plan=" + plan).redirectErrorStream(true).start();
		// readLine blocks until the child prints, so the tests only start once the server has
		// announced itself; null means it exited without output.
		final String line = new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("Plattform-Ersatz"), line);
		base = "http://127.0.0.1:" + port + "/";
	}

	@AfterAll
	static void stopThePlatform()
	{
		platform.destroy();
	}

	@AfterEach
	void closeAll() throws Exception
	{
		plan.delete();
		onEdt(() -> {
			// Covers dialogs and frames left open by a failed test, not only the ones the test
			// opened.
			for (final java.awt.Window window : java.awt.Window.getWindows())
				window.dispose();
			return null;
		});
	}

	private static HTTPScheduleTransporter transporter(final String session) throws Exception
	{
		// Only the session differs between tests; "demo" is accepted and "falsch" is refused by
		// the platform.
		return new HTTPScheduleTransporter(new URI(base + "wishes"), new URI(base + "plan"), session, "", "csv", null);
	}

	@Test
	void theTransporterLoadsTheWishesAndSavesThePlan() throws Exception
	{
		final HTTPScheduleTransporter transporter = transporter("demo");

		// The wishes must arrive byte for byte as in the example file.
		assertArrayEquals(Files.readAllBytes(Paths.get(Leagues.EXAMPLE)), readAll(transporter.getInputData()));

		// The plan holds '&', '%', an umlaut and a comment line, and is compared byte for byte in
		// ISO-8859-15, so any change in encoding or escaping on the way fails the test.
		final String schedule = "15.09.2024;10:00;SV Beispielhausen;TTC Musterstadt\n# Rück & Vor = 100%\n";
		final Thread save = new Thread(() -> {
			try
			{
				transporter.saveSchedule(schedule);
			}
			catch (final IOException ex)
			{
				// Runnable cannot throw checked exceptions, so the I/O error is rethrown unchecked
				// and ends the thread.
				throw new IllegalStateException(ex);
			}
		});
		save.start();
		// Answering the closing dialog lets saveSchedule return, so join can finish.
		answer(awaitDialog("Übertragung beendet"), JOptionPane.OK_OPTION);
		save.join();
		assertEquals(schedule, new String(Files.readAllBytes(plan.toPath()), "ISO-8859-15"));
	}

	@Test
	void anUnknownSessionIsRefused() throws Exception
	{
		final HTTPScheduleTransporter transporter = transporter("falsch");

		assertEquals("Konnte Eingabedatei nicht lesen", assertThrows(IOException.class, transporter::getInputData).getMessage());

		final Thread save = new Thread(() -> {
			try
			{
				transporter.saveSchedule("plan");
			}
			catch (final IOException ex)
			{
				throw new IllegalStateException(ex);
			}
		});
		save.start();
		final java.awt.Dialog error = awaitDialog("Ein-/Ausgabefehler");
		// The error dialog's text must include the HTTP status 401 from the refused request.
		assertTrue(message(error).contains("401"), message(error));
		answer(error, JOptionPane.OK_OPTION);
		save.join();
		// A refused save must leave no plan file behind.
		assertFalse(plan.exists());
	}

	@Test
	void theWebLaunchedProgramShowsTheTransportersError() throws Exception
	{
		// The failing main shows its error dialog; the test thread waits for it while main runs
		// separately.
		new Thread(() -> JNLPGenerator.main(new String[] { base + "wishes", base + "plan", "falsch", "xml", "BTTV" }))
		        .start();

		assertEquals("Konnte Eingabedatei nicht lesen", message(awaitDialog("Ein-/Ausgabefehler")));
	}

	@Test
	void theAppletLoadsTheWishesAndTransfersThePlan() throws Exception
	{
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("source", "wishes");
		parameters.put("destination", "/plan");
		parameters.put("sessionID", "demo");
		parameters.put("scheduleFormat", "csv");
		parameters.put("configuration", "BTTV");
		parameters.put("bgColor", "#E8F0F8");
		final JGeneratorApplet applet = new JGeneratorApplet();
		applet.setStub(stub(new URL(base), parameters));
		// The applet is added, initialised and shown on the event dispatch thread, and the frame
		// is handed back to the test.
		final JFrame frame = onEdt(() -> {
			final JFrame f = new JFrame();
			f.getContentPane().add(applet);
			applet.init();
			f.pack();
			f.setVisible(true);
			return f;
		});
		final JGeneratorPanel panel = Gui.find(frame, JGeneratorPanel.class, p -> true);

		final JButton start = Gui.button(frame, JButton.class, "Generierung starten");
		// The start button becomes enabled only after the wishes are loaded, so the test polls for
		// it.
		await(start::isEnabled, "loaded wishes");
		click(start);
		final JLabel count = field(panel, "m_individualsCount");
		// A non-empty individuals count shows that generation has begun before the applet is
		// stopped.
		await(() -> !count.getText().isEmpty(), "progress");
		onEdt(() -> {
			applet.stop();
			return null;
		});
		final JButton transfer = Gui.button(frame, JButton.class, "Spielplan übertragen");
		// The transfer button is enabled only once the generator has ended after stop().
		await(transfer::isEnabled, "the generator to end");
		click(transfer);
		answer(awaitDialog("Übertragung beendet"), JOptionPane.OK_OPTION);

		final Schedule best = field(panel, "m_best");
		final String text = new String(Files.readAllBytes(plan.toPath()), "ISO-8859-15");
		// The saved plan must be exactly the CSV form of the panel's best schedule.
		assertEquals(best.toString(new CSVFormatter(null)), text);
		// Parsing the saved plan back together with the example wishes must give every game of
		// every team a date.
		final List<Team> teams = new CSVFormatter(null).parse(new FileInputStream(Leagues.EXAMPLE),
		        new FileInputStream(plan), Configuration.loadNamedConfig("BTTV"));
		for (final Team team : teams)
			for (final Game game : team.getGames())
				assertNotNull(game.getDate(), game.toString());
	}

	/**
	 * Stub with the code base also used as document base, parameters taken from the map and no
	 * applet context.
	 */
	private static AppletStub stub(final URL codeBase, final Map<String, String> parameters)
	{
		return new AppletStub()
		{
			@Override
			public boolean isActive()
			{
				return true;
			}

			@Override
			public URL getDocumentBase()
			{
				return codeBase;
			}

			@Override
			public URL getCodeBase()
			{
				return codeBase;
			}

			@Override
			public String getParameter(final String name)
			{
				return parameters.get(name);
			}

			@Override
			public AppletContext getAppletContext()
			{
				return null;
			}

			@Override
			public void appletResize(final int width, final int height)
			{
			}
		};
	}

	/**
	 * Copies the stream in 8192-byte chunks; read returns -1 at the end, which ends the loop.
	 */
	private static byte[] readAll(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
