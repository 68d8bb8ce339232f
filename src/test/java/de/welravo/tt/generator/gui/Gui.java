/*
 * Static helpers shared by the GUI tests. onEdt runs a callable on the event dispatch thread and
 * waits, handing back its result or rethrowing its exception on the caller's thread. click only
 * queues the click, so a modal dialog it opens cannot block the test thread. find walks the
 * component tree depth first, menu items included, and the await-based helpers poll every 50
 * milliseconds for up to 60 seconds. field reads private fields by reflection, and transporter
 * hands an input stream to the panel as XML wishes.
 */
package de.welravo.tt.generator.gui;

import static org.junit.jupiter.api.Assertions.fail;

import de.welravo.tt.generator.ScheduleTransporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test: finds components, clicks them on the event thread and answers
 * the modal dialogs they open.
 */
final class Gui
{
	/**
	 * No instances; every member is static.
	 */
	private Gui()
	{
	}

	static <T> T onEdt(final Callable<T> callable) throws Exception
	{
		// Any Exception thrown on the event thread is captured and rethrown here as it was,
		// instead of arriving wrapped by invokeAndWait.
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(callable.call());
			}
			catch (final Exception ex)
			{
				failure.set(ex);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/**
	 * Clicks without waiting, since the click may open a modal dialog.
	 */
	static void click(final AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Depth first with the root checked before its children, it returns the first match or null. A
	 * JMenu's items live in its popup menu rather than among its children, so getMenuComponents is
	 * used for them.
	 */
	static <T extends Component> T find(final Component root, final Class<T> type, final Predicate<T> test)
	{
		if (type.isInstance(root) && test.test(type.cast(root)))
			return type.cast(root);
		final Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
		        : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (final Component child : children)
		{
			final T found = find(child, type, test);
			if (found != null)
				return found;
		}
		return null;
	}

	static <T extends AbstractButton> T button(final Component root, final Class<T> type, final String text)
	{
		// Matches the text exactly; fail throws, so this method does not return null.
		final T button = find(root, type, b -> text.equals(b.getText()));
		if (button == null)
			fail("no button " + text);
		return button;
	}

	static void await(final BooleanSupplier condition, final String what) throws InterruptedException
	{
		// The condition is evaluated on the calling thread, not the event thread, and once 60
		// seconds have passed the next false result fails the test.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean();)
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * @return the newest dialog on screen, or null
	 */
	static Dialog showingDialog()
	{
		// The last showing dialog in the window array wins.
		Dialog newest = null;
		for (final Window window : Window.getWindows())
			if (window instanceof Dialog && window.isShowing())
				newest = (Dialog) window;
		return newest;
	}

	/**
	 * Waits for the dialog with the title; message dialogs shown before it are closed.
	 */
	static Dialog awaitDialog(final String title) throws Exception
	{
		final AtomicReference<Dialog> found = new AtomicReference<Dialog>();
		// Each poll either records the dialog with the title or confirms an option pane that is in
		// the way, letting the wait move past messages shown before it.
		await(() -> {
			final Dialog dialog = showingDialog();
			if (dialog != null && title.equals(dialog.getTitle()))
				found.set(dialog);
			else if (dialog != null && find(dialog, JOptionPane.class, p -> true) != null)
				answer(dialog, JOptionPane.OK_OPTION);
			return found.get() != null;
		}, "dialog " + title);
		return found.get();
	}

	static JFileChooser awaitChooser() throws InterruptedException
	{
		final AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		await(() -> {
			final Dialog dialog = showingDialog();
			// The chooser is looked up only inside the newest showing dialog.
			chooser.set(dialog == null ? null : find(dialog, JFileChooser.class, c -> true));
			return chooser.get() != null;
		}, "file chooser");
		return chooser.get();
	}

	static String message(final Dialog dialog)
	{
		// String.valueOf turns a message of any type into text; the dialog must hold an option
		// pane.
		return String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
	}

	/**
	 * Answers an option pane's dialog, which closes it.
	 */
	static void answer(final Dialog dialog, final int option)
	{
		final JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
		// Setting the value on the event thread is what makes a dialog created by JOptionPane
		// close; the wait then checks that it did.
		SwingUtilities.invokeLater(() -> pane.setValue(option));
		try
		{
			await(() -> !dialog.isShowing(), "closing " + dialog.getTitle());
		}
		catch (final InterruptedException ex)
		{
			// The interrupt flag is restored so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(final Object object, final String name) throws Exception
	{
		// Walks from the runtime class up through every superclass, so inherited private fields
		// are found too; the cast to T is checked only where the caller uses the value.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			}
			catch (final NoSuchFieldException ex)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static ScheduleTransporter transporter(final InputStream wishes)
	{
		// Supplies the given stream as the wishes and asks for XML; saving through it is not
		// supported.
		return new ScheduleTransporter()
		{
			@Override
			public InputStream getInputData()
			{
				return wishes;
			}

			@Override
			public void saveSchedule(final String schedule)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public String getDesiredFormat()
			{
				return "xml";
			}
		};
	}
}
