/*
 * Drives one HtmlLauncher through temporary HTML pages and checks each behaviour by what a user
 * would see: the window title, links fired through Gui.click, and output written to a redirected
 * System.err or System.out. Each test writes its pages into the TemporaryFolder with page(), loads
 * one, then waits with Gui.frameTitled for the expected title before working the window. Effects
 * that arrive later are awaited through Gui.waitFor instead of being asserted at once.
 */
package org.elvelia.deploy.html;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JFrame;

import org.elvelia.jnlp.installer.Gui;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlLauncherTest
{
	/**
	 * A fresh folder for each test, so names such as page.html can be rewritten by one test
	 * without touching another's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/** One launcher, as in the program: each launcher adds a Meta+R dispatcher of its own */
	private static HtmlLauncher launcher;
	
	/** Called by a java: link that names a class with no run() */
	public static class MainRecorder
	{
		/**
		 * Set by main so the test can compare the arguments a java: link passed; stays null until
		 * such a link runs.
		 */
		static String[] args;
		
		public static void main(String[] args)
		{
			MainRecorder.args = args;
		}
	}
	
	@BeforeClass
	public static void openLauncher()
	{
		launcher = new HtmlLauncher();
	}
	
	/**
	 * Overwrites any file of the same name; the reload and link tests rely on that to change a
	 * page under the same URL.
	 */
	private File page(String name, String title, String body) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
		writer.close();
		return file;
	}
	
	@Test
	public void pageTitleBecomesWindowTitle() throws Exception
	{
		launcher.load(page("plain.html", "Plain Page", "text").toURL());
		Gui.frameTitled("Plain Page");
	}
	
	@Test
	public void osNamedVariantIsPreferred() throws Exception
	{
		// The expected variant is os.name without spaces and lower-cased, e.g. "Mac OS X" gives
		// start.macosx.html, whose title must win over start.html's.
		String osName = System.getProperty("os.name").replaceAll(" ", "").toLowerCase();
		File plain = page("start.html", "Any OS", "");
		page("start." + osName + ".html", "This OS", "");
		launcher.load(plain.toURL());
		Gui.frameTitled("This OS");
	}
	
	@Test
	public void metaRReloadsPage() throws Exception
	{
		File file = page("page.html", "Before", "");
		launcher.load(file.toURL());
		JFrame frame = Gui.frameTitled("Before");
		// Rewritten after it is shown, so only a reload can make the title read After.
		page("page.html", "After", "");
		// Posts a Meta+R key release on the page pane through the event queue, as a real keypress
		// would arrive.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(Gui.page(frame),
				KeyEvent.KEY_RELEASED, System.currentTimeMillis(), KeyEvent.META_DOWN_MASK,
				KeyEvent.VK_R, 'r'));
		Gui.frameTitled("After");
	}
	
	@Test
	public void loadLinkLoadsRelativeOrAbsolutePage() throws Exception
	{
		File next = page("next.html", "Next Page", "");
		launcher.load(page("first.html", "First Page", "<a href=\"load:next.html\">next</a>").toURL());
		JFrame frame = Gui.frameTitled("First Page");
		// Relative target, expected to resolve against the current page's URL.
		Gui.click(frame, "load:next.html");
		Gui.frameTitled("Next Page");
		page("next.html", "Next Page Again", "");
		// The absolute form points at the rewritten file, so the new title proves the page was
		// loaded again.
		Gui.click(frame, "load:" + next.toURL());
		Gui.frameTitled("Next Page Again");
	}
	
	@Test
	public void javaLinkRunsRunnableWithSettersOrCallsMain() throws Exception
	{
		launcher.load(page("java.html", "Java Links", "").toURL());
		JFrame frame = Gui.frameTitled("Java Links");
		
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream systemErr = System.err;
		// Autoflushing stream, so each line printed becomes visible to the waiting condition at
		// once.
		System.setErr(new PrintStream(err, true));
		try {
			Gui.click(frame, "java:org.elvelia.jnlp.installer.ParamTester?text=Hello");
			Gui.waitFor("ParamTester's output", new Gui.Condition() {
				public boolean holds()
				{
					return err.toString().contains("text: Hello");
				}
			});
		} finally {
			System.setErr(systemErr);
		}
		
		// Asserted right after the click, so main must have run during the dispatch that click
		// waits for; the query is expected to split at & into "one" and "two=2".
		Gui.click(frame, "java:" + MainRecorder.class.getName() + "?one&two=2");
		assertArrayEquals(new String[] { "one", "two=2" }, MainRecorder.args);
	}
	
	@Test
	public void execLinkRunsCommandWithJarHome() throws Exception
	{
		launcher.load(page("exec.html", "Exec Link", "").toURL());
		JFrame frame = Gui.frameTitled("Exec Link");
		final File copy = new File(folder.getRoot(), "copy.html");
		// ${jar-home} is expected to be replaced by the launcher's home before cp runs; the copy
		// only gains length once the command has finished writing.
		Gui.click(frame, "exec:cp ${jar-home}/resources/index.html " + copy.getPath());
		Gui.waitFor("the command's copy", new Gui.Condition() {
			public boolean holds()
			{
				return copy.length() > 0;
			}
		});
		
		// more output than a pipe holds: the command ends only if its output is read
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Gui.click(frame, "exec:seq 20000");
			Gui.waitFor("the command's whole output", new Gui.Condition() {
				public boolean holds()
				{
					// seq prints 1 to 20000 one per line, so output ending in 20000 means the
					// whole stream was copied.
					return out.toString().endsWith("\n20000\n");
				}
			});
		} finally {
			System.setOut(systemOut);
		}
	}
}
