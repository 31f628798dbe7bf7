/*
 * Polls for and operates the Swing windows under test from the test thread. waitFor is the shared
 * loop: it checks a Condition up to 200 times, 50 ms apart, about ten seconds, then fails the
 * test. frameTitled and pressOk build conditions that scan the open windows, while page and click
 * assume a frame whose content pane holds a JScrollPane around a JEditorPane. Actions on
 * components run through invokeAndWait so they happen on the event thread and finish before the
 * caller goes on.
 */
package org.elvelia.jnlp.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Assert;

/**
 * Finds and works the windows that the programs open, as a user would.
 */
public class Gui
{
	/**
	 * A check polled by waitFor; an exception it throws ends the wait and reaches the caller.
	 */
	public static abstract class Condition
	{
		public abstract boolean holds() throws Exception;
	}
	
	public static void waitFor(String what, Condition condition) throws Exception
	{
		for(int i = 0; i < 200; i++) {
			if(condition.holds()) return;
			Thread.sleep(50);
		}
		Assert.fail("timed out waiting for " + what);
	}
	
	public static JFrame frameTitled(final String title) throws Exception
	{
		// One-element array so the anonymous Condition can hand back the match.
		final JFrame[] found = new JFrame[1];
		waitFor("a window titled " + title, new Condition() {
			public boolean holds()
			{
				Frame[] frames = Frame.getFrames();
				for(int i = 0; i < frames.length; i++) {
					// Only showing frames count; when several match, the last one in getFrames
					// order is kept.
					if(frames[i].isShowing() && title.equals(frames[i].getTitle())) {
						found[0] = (JFrame) frames[i];
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}
	
	public static JEditorPane page(JFrame frame)
	{
		// Takes the content pane's first child as the scroll pane; any other layout ends in a
		// ClassCastException.
		JScrollPane scroll = (JScrollPane) frame.getContentPane().getComponent(0);
		return (JEditorPane) scroll.getViewport().getView();
	}
	
	/** Activates a link of the frame's page, as clicking it does. */
	public static void click(JFrame frame, String linkTarget) throws Exception
	{
		final JEditorPane pane = page(frame);
		// Built with a null URL and the raw target as description, so targets like load:next.html
		// that are not URLs still reach the listeners.
		final HyperlinkEvent event = new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
				null, linkTarget);
		// Listeners run on the event thread, and click returns only after they have, so callers
		// can assert direct effects at once.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				pane.fireHyperlinkUpdate(event);
			}
		});
	}
	
	/** Waits for a dialog that shows the message and presses its OK button. */
	public static void pressOk(final String message) throws Exception
	{
		final JButton[] ok = new JButton[1];
		waitFor("a dialog saying " + message, new Condition() {
			public boolean holds()
			{
				Window[] windows = Window.getWindows();
				for(int i = 0; i < windows.length; i++) {
					// Only showing JDialogs are searched, and the option pane's message must equal
					// the given text exactly.
					if(windows[i] instanceof JDialog && windows[i].isShowing()) {
						JOptionPane pane = (JOptionPane) find(windows[i], JOptionPane.class);
						if(pane != null && message.equals(pane.getMessage())) {
							// Keeps the first JButton found depth-first, the OK button when the
							// dialog has just one.
							ok[0] = (JButton) find(pane, JButton.class);
						}
					}
				}
				return ok[0] != null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				ok[0].doClick();
			}
		});
	}
	
	/**
	 * Depth-first search returning the first descendant of the given type, or null when there is
	 * none; the container itself is not tested.
	 */
	private static Component find(Container container, Class type)
	{
		Component[] components = container.getComponents();
		for(int i = 0; i < components.length; i++) {
			if(type.isInstance(components[i])) return components[i];
			if(components[i] instanceof Container) {
				Component found = find((Container) components[i], type);
				if(found != null) return found;
			}
		}
		return null;
	}
}
